// Stand-in for the device maker's SDK (not to be had): one link to one device stand-in. Every
// request and every change of the link is carried out later on the main looper, as a real link
// answers after a round trip, never inside the call.
package com.lorvevel.liblinker.host;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.lorvevel.libbase.TaggedListeners;
import com.lorvevel.liblinker.model.LinkParam;

import java.util.function.Consumer;

import standin.DeviceStandIn;

public class LorvevelHost {
    public static final int ERROR_INVALID_ADDRESS = 1;

    private final String mAddress;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TaggedListeners<HostStateListener> mListeners = new TaggedListeners<>();
    private LinkParam mLinkParam;
    private DeviceStandIn mDevice;
    private boolean mConnected;

    public LorvevelHost(String address) {
        mAddress = address;
    }

    public LinkParam getLinkParam() {
        return mLinkParam;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void addListener(String tag, HostStateListener listener) {
        mListeners.add(tag, listener);
    }

    public void removeListener(String tag) {
        mListeners.remove(tag);
    }

    /** Opens the link; a malformed address ends in onHostError. */
    public void open(LinkParam linkParam) {
        mLinkParam = linkParam;
        mHandler.post(() -> {
            if (!BluetoothAdapter.checkBluetoothAddress(mAddress)) {
                mListeners.tell(l -> l.onHostError(ERROR_INVALID_ADDRESS));
                return;
            }
            mDevice = DeviceStandIn.get(mAddress);
            mConnected = true;
            mListeners.tell(HostStateListener::onHostConnected);
        });
    }

    public void init() {
        mHandler.post(() -> {
            if (mConnected) {
                mListeners.tell(HostStateListener::onHostInitialized);
            }
        });
    }

    public void close() {
        mHandler.post(() -> {
            if (mConnected) {
                mConnected = false;
                mListeners.tell(HostStateListener::onHostDisconnected);
            }
        });
    }

    /** Carries a request to the device later; a link that is down drops it, as a radio would. */
    public void send(Consumer<DeviceStandIn> request) {
        sendDelayed(request, 0);
    }

    public void sendDelayed(Consumer<DeviceStandIn> request, long delayMillis) {
        mHandler.postDelayed(() -> {
            if (mConnected) {
                request.accept(mDevice);
            }
        }, delayMillis);
    }
}
