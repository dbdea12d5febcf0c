// Stand-in for the device maker's SDK (not to be had): both sides' FOTA information.
package com.lorvevel.libfota1562.constant;

public class FotaDualInfo {
    public String agentVersion;
    public String partnerVersion;
    public String agentCompanyName;
    public String partnerCompanyName;
    public String agentModelName;
    public String partnerModelName;
    public String agentReleaseDate;
    public String partnerReleaseDate;
    public String agentFotaState;
    public String partnerFotaState;
    public byte agentAudioChannelSetting;
    public byte partnerAudioChannelSetting;
}
