// Stand-in for the device maker's SDK (not to be had): the two link types.
package com.lorvevel.liblinker.constant;

public enum LinkTypeEnum {
    SPP,
    GATT
}
