// Stand-in for the device maker's SDK (not to be had): what every manager holds, the link it was
// made for and the host (link) that carries its commands to the device.
package com.lorvevel.libbase;

import com.lorvevel.liblinker.host.LorvevelHost;
import com.lorvevel.liblinker.model.LinkParam;

public class LorvevelBaseMgr {
    protected final String mTargetAddr;
    protected final LorvevelHost mHost;
    private final LinkParam mLinkParam;

    public LorvevelBaseMgr(String targetAddr, LorvevelHost host, LinkParam linkParam) {
        mTargetAddr = targetAddr;
        mHost = host;
        mLinkParam = linkParam;
    }

    public LinkParam getLinkParam() {
        return mLinkParam;
    }

    public void destroy() {
    }
}
