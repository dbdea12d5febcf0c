// Stand-in for the device maker's SDK (not to be had): the extended FOTA manager, for one device
// or an earbud pair. It learns which side the agent is, sends the right file to the right-side
// earbud and the left file to the left one (or the file system, where the device waits for it),
// and on commit lets the device reboot and links to it again.
package com.lorvevel.libfota1562;

import android.os.Handler;
import android.os.Looper;

import com.lorvevel.libbase.TaggedListeners;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.LinkParam;

import java.util.ArrayList;
import java.util.List;

import standin.DeviceStandIn;

public class LorvevelFotaMgrEx1562 extends Lorvevel1562FotaMgr {
    private static final String TAG = LorvevelFotaMgrEx1562.class.getSimpleName();
    /** How long the device takes to reboot after a commit. */
    static final long REBOOT_MS = 3000;

    private final TaggedListeners<LorvevelFotaExListener1562> mExListeners = new TaggedListeners<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mFirstPath;
    private String mSecondPath;
    private String mFileSystemPath;
    private LinkParam mReconnectParam;
    private boolean mIsRebooting;

    public LorvevelFotaMgrEx1562(String targetAddr, LorvevelLinker linker, LinkParam linkParam) {
        super(targetAddr, linker, linkParam);
        linker.addHostListener(targetAddr, TAG, mRebootListener);
    }

    public void addLorvevelFotaListener(String tag, LorvevelFotaExListener1562 listener) {
        mExListeners.add(tag, listener);
    }

    public void removeLorvevelFotaListener(String tag) {
        mExListeners.remove(tag);
    }

    @Override
    public void destroy() {
        super.destroy();
        mExListeners.clear();
        mLinker.removeHostListener(mTargetAddr, TAG);
    }

    public void querySingleFotaInfo() {
        mHost.send(device -> {
            mListeners.tell(l -> l.onBatteryStatusReceived(AgentPartnerEnum.AGENT.getId(), device.agent.battery));
            FotaSingleInfo info = new FotaSingleInfo();
            info.agentModelName = device.model;
            info.agentFotaState = device.agent.fotaState;
            info.agentVersion = device.agent.version;
            mListeners.tell(l -> l.onSingleFotaInfoUpdated(info));
        });
    }

    /** A pair: the right side's file and the left side's file. One device: its image and its file system. */
    public void setFilePath(String firstPath, String secondPath) {
        setFilePath(firstPath, secondPath, null);
    }

    /** A pair: the right side's file, the left side's file and the file system. */
    public void setFilePath(String rightPath, String leftPath, String fileSystemPath) {
        mFirstPath = rightPath;
        mSecondPath = leftPath;
        mFileSystemPath = fileSystemPath;
    }

    /**
     * Sends the files set before; with reconnectAfterReboot the manager links to the device again
     * after the reboot that the commit starts.
     */
    public void start(LinkParam linkParam, int batteryThreshold, boolean backgroundMode, boolean isTws,
                      boolean reconnectAfterReboot) {
        mBackgroundMode = backgroundMode;
        mReconnectParam = reconnectAfterReboot ? linkParam : null;
        mHost.send(device -> {
            if (isBatteryLow(device, batteryThreshold, isTws)) {
                fail(FotaErrorEnum.BATTERY_LOW.ordinal());
                return;
            }
            List<Transfer.Part> parts = new ArrayList<>();
            boolean restoreFileSystem = isFileSystemPending(device, isTws);
            if (isTws) {
                if (!isPairLeftRight(device)) {
                    fail(FotaErrorEnum.AUDIO_CHANNEL_INVALID.ordinal());
                    return;
                }
                boolean isAgentRight = device.agent.channel == DeviceStandIn.CHANNEL_RIGHT;
                mExListeners.tell(l -> l.onAgentChannelReceived(isAgentRight));
                if (restoreFileSystem) {
                    parts.add(new Transfer.Part(true, mFileSystemPath, DeviceStandIn.PARTITION_FILE_SYSTEM, mFotaFileSystemInputStreamSize));
                    parts.add(new Transfer.Part(false, mFileSystemPath, DeviceStandIn.PARTITION_FILE_SYSTEM, mFotaFileSystemInputStreamSize));
                } else {
                    parts.add(new Transfer.Part(true, isAgentRight ? mFirstPath : mSecondPath, DeviceStandIn.PARTITION_FOTA, 0));
                    parts.add(new Transfer.Part(false, isAgentRight ? mSecondPath : mFirstPath, DeviceStandIn.PARTITION_FOTA, 0));
                }
            } else if (restoreFileSystem) {
                parts.add(new Transfer.Part(true, mSecondPath, DeviceStandIn.PARTITION_FILE_SYSTEM, mFotaFileSystemInputStreamSize));
            } else {
                parts.add(new Transfer.Part(true, mFirstPath, DeviceStandIn.PARTITION_FOTA, 0));
            }
            startTransfer(device, parts, PRE_POLL_SIZE, 0, new Transfer.Callback() {
                @Override
                public void onProgress(Transfer.Part part, int partIndex, long sent, long total) {
                    int percent = total == 0 ? 100 : (int) (sent * 100 / total);
                    mExListeners.tell(l -> l.onProgressChanged(part.isAgent ? 0 : 1, percent));
                }

                @Override
                public void onDone() {
                    mExListeners.tell(LorvevelFotaExListener1562::onTransferCompleted);
                }

                @Override
                public void onError(int errorCode) {
                    fail(errorCode);
                }
            });
        });
    }

    public void cancel() {
        cancelTransfer();
    }

    /** The device takes the images into use and reboots: its link drops and, if asked, comes back. */
    public void startCommitProcess() {
        mHost.send(device -> {
            device.commit();
            mIsRebooting = true;
            mExListeners.tell(LorvevelFotaExListener1562::onCompleted);
            mHost.close();
            LinkParam reconnectParam = mReconnectParam;
            if (reconnectParam != null) {
                mHandler.postDelayed(() -> mHost.open(reconnectParam), REBOOT_MS);
            }
        });
    }

    private void fail(int errorCode) {
        mExListeners.tell(l -> l.onFailed(STAGE_TRANSFER, errorCode));
    }

    private final HostStateListener mRebootListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
        }

        @Override
        public void onHostDisconnected() {
        }

        @Override
        public void onHostInitialized() {
            if (mIsRebooting) {
                mIsRebooting = false;
                mExListeners.tell(LorvevelFotaExListener1562::onDeviceRebooted);
            }
        }

        @Override
        public void onHostError(int errorCode) {
        }
    };
}
