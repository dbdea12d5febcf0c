// Stand-in for the device maker's SDK (not to be had): an SPP link to an address.
package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.LinkTypeEnum;

public class SppLinkParam extends LinkParam {
    public SppLinkParam(String linkAddress) {
        super(linkAddress, LinkTypeEnum.SPP);
    }
}
