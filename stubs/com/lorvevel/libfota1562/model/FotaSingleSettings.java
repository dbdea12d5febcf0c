// Stand-in for the device maker's SDK (not to be had): how one device's FOTA runs.
package com.lorvevel.libfota1562.model;

public class FotaSingleSettings {
    public int batteryThreshold;
    public int programInterval;
}
