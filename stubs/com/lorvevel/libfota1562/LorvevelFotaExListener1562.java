// Stand-in for the device maker's SDK (not to be had): what the extended FOTA manager reports.
package com.lorvevel.libfota1562;

public interface LorvevelFotaExListener1562 {
    void onFailed(int stage, int errorCode);

    void onTransferCompleted();

    void onCompleted();

    void onDeviceRebooted();

    void onAgentChannelReceived(boolean isAgentRight);

    /** role 0 is the agent, 1 the partner; progress is in percent. */
    void onProgressChanged(int role, int progress);
}
