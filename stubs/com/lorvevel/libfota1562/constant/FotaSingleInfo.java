// Stand-in for the device maker's SDK (not to be had): one device's FOTA information.
package com.lorvevel.libfota1562.constant;

public class FotaSingleInfo {
    public String agentModelName;
    public String agentFotaState;
    public String agentVersion;
}
