// Stand-in for the device maker's SDK (not to be had): what the FOTA managers report.
package com.lorvevel.libfota1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;

public interface Lorvevel1562FotaListener {
    void notifyError(int stage, int errorCode, String errorMessage);

    void notifyStatus(String status);

    void notifyCompleted(String message);

    void notifyInterrupted(String message);

    void onBatteryStatusReceived(byte role, int level);

    void onFileSystemTypeReceived(boolean needToUpgrade);

    void onFileSystemVersionReceived(AgentPartnerEnum role, String fileSystemVersion);

    void onSingleFotaInfoUpdated(FotaSingleInfo info);

    void onDualFotaInfoUpdated(FotaDualInfo info);

    void onProgressUpdated(String stageName, int stageNum, int stageTotalNum, int process, int total);

    void onAvailableSingleActionUpdated(FotaSingleActionEnum action);

    void onAvailableDualActionUpdated(FotaDualActionEnum action);
}
