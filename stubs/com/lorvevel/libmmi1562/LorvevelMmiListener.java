// Stand-in for the device maker's SDK (not to be had): the answers of the MMI manager.
package com.lorvevel.libmmi1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.model.A2dpInfo;
import com.lorvevel.libmmi1562.model.AntennaInfo;
import com.lorvevel.libmmi1562.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;

import java.util.List;

public interface LorvevelMmiListener {
    void onStopped(String targetAddress);

    void onResponseTimeout();

    void OnRespSuccess(String i_hdr);

    void OnGameModeStateChanged(boolean i_state);

    void OnBattery(byte i_lbat, byte i_rbat);

    void notifyPartnerIsExisting(boolean i_is_exist);

    void notifyAgentIsRight(boolean i_is_right);

    void notifyGameModeState(byte i_status);

    void notifyAncStatus(byte i_mode, short i_gain);

    void OnAncAdaptiveStatus(byte i_status, byte i_on_off_status, byte[] i_data, AgentPartnerEnum i_whose_status);

    void notifySetAncPassThruGain(short i_gain);

    void OnAncTurnOff(byte i_status);

    void OnAncTurnOn(byte i_status);

    void OnPassThrough(byte i_status);

    void notifyGetPassThruGain(short i_gain);

    void notifyFwInfo(byte i_status, String i_build_version, String i_build_time);

    void notifyFwVersion(byte i_status, String i_part_time);

    void notifyGetVaIndex(byte i_command_Id, boolean i_is_success, byte i_index);

    void notifySetVaIndex(byte i_command_Id, boolean i_is_success);

    void notifySetDeviceName(byte i_command_Id, boolean i_is_success);

    void notifyDeviceName(byte i_command_Id, boolean i_is_success, boolean i_is_single_mic, String i_name);

    void notifyFieldTrialRelatedNV(byte i_command_Id, FieldTrialRelatedNV fieldTrialRelatedNV);

    void notifyGetAntennaInfo(byte i_command_Id, AntennaInfo antennaInfo);

    void notifyCustomResp(byte[] i_custom_resp);

    void notifySetKeyMap(byte i_command_Id, boolean i_is_success);

    void notifyGetKeyMap(byte i_command_Id, boolean i_is_success, List<LorvevelGestureInfo> i_gesture_info_list);

    void notifyIrOnOff(byte i_on_off);

    void notifyDeviceType(boolean i_is_single_mic);

    void notifyReadAncNv(byte[] i_anc_nv);

    void notifyA2dpInfo(A2dpInfo i_a2dp_info);

    void notifyReloadNv(byte i_command_Id, boolean i_is_success);
}
