// Stand-in for the device maker's SDK (not to be had): the listener names this type; the stand-in
// reports no single-device action.
package com.lorvevel.libfota1562.constant;

public enum FotaSingleActionEnum {
}
