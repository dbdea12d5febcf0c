// Stand-in for the device maker's SDK (not to be had): keeps one host (link) per device address.
package com.lorvevel.liblinker;

import android.content.Context;

import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.LorvevelHost;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;

import java.util.HashMap;
import java.util.Map;

public class LorvevelLinker {
    private final Context mContext;
    private final Map<String, LorvevelHost> mHosts = new HashMap<>();

    public LorvevelLinker(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public synchronized LorvevelHost getHost(String address) {
        LorvevelHost host = mHosts.get(address);
        if (host == null) {
            host = new LorvevelHost(address);
            mHosts.put(address, host);
        }
        return host;
    }

    public void connect(SppLinkParam sppLinkParam, HashMap<String, HostStateListener> hostStateListeners) {
        open(sppLinkParam, hostStateListeners);
    }

    public void connect(GattLinkParam gattLinkParam, HashMap<String, HostStateListener> hostStateListeners) {
        open(gattLinkParam, hostStateListeners);
    }

    private void open(LinkParam linkParam, HashMap<String, HostStateListener> hostStateListeners) {
        String address = linkParam.getLinkAddress();
        for (Map.Entry<String, HostStateListener> entry : hostStateListeners.entrySet()) {
            addHostListener(address, entry.getKey(), entry.getValue());
        }
        getHost(address).open(linkParam);
    }

    public void disconnect(String address) {
        getHost(address).close();
    }

    public void init(String address) {
        getHost(address).init();
    }

    public boolean isConnected(String address) {
        return getHost(address).isConnected();
    }

    public void addHostListener(String address, String tag, HostStateListener listener) {
        getHost(address).addListener(tag, listener);
    }

    public void removeHostListener(String address, String tag) {
        getHost(address).removeListener(tag);
    }
}
