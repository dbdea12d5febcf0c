// Stand-in for the device maker's SDK (not to be had): the gesture report the MMI listener names;
// the app reads none of it.
package com.lorvevel.libutils;

public class Common {
    public static class LorvevelGestureInfo {
    }
}
