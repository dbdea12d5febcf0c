// Stand-in for the device maker's SDK (not to be had): what a link is opened with.
package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.LinkTypeEnum;

public abstract class LinkParam {
    private final String mLinkAddress;
    private final LinkTypeEnum mLinkType;

    protected LinkParam(String linkAddress, LinkTypeEnum linkType) {
        mLinkAddress = linkAddress;
        mLinkType = linkType;
    }

    public String getLinkAddress() {
        return mLinkAddress;
    }

    public LinkTypeEnum getLinkType() {
        return mLinkType;
    }
}
