// Stand-in for the device maker's SDK (not to be had): a GATT link to an address; the stand-in
// link needs no scan record.
package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.LinkTypeEnum;

public class GattLinkParam extends LinkParam {
    public GattLinkParam(String linkAddress, byte[] scanRecord) {
        super(linkAddress, LinkTypeEnum.GATT);
    }
}
