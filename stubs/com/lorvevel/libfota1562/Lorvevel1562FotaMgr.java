// Stand-in for the device maker's SDK (not to be had): the FOTA manager of an earbud pair. It
// queries the device stand-in, checks batteries against the threshold, sends the picked files to
// the sides it is given in chunks (Transfer), and reports to its listeners by tag.
package com.lorvevel.libfota1562;

import com.lorvevel.libbase.LorvevelBaseMgr;
import com.lorvevel.libbase.TaggedListeners;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.PartitionType;
import com.lorvevel.libfota1562.model.FotaDualSettings;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.model.LinkParam;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.DeviceStandIn;

public class Lorvevel1562FotaMgr extends LorvevelBaseMgr {
    public static final int STAGE_QUERY = 0;
    public static final int STAGE_TRANSFER = 1;
    static final int PRE_POLL_SIZE = 4;
    /** In background mode a step waits at least this long, leaving the link to the audio. */
    static final long BACKGROUND_INTERVAL_MS = 100;

    private static volatile boolean sBusy;

    /** Bytes of the file-system file that a file-system transfer sends; 0 sends the whole file. */
    public long mFotaFileSystemInputStreamSize = 0L;

    protected final LorvevelLinker mLinker;
    protected final TaggedListeners<Lorvevel1562FotaListener> mListeners = new TaggedListeners<>();
    protected boolean mBackgroundMode;
    private Transfer mTransfer;

    public Lorvevel1562FotaMgr(String targetAddr, LorvevelLinker linker) {
        this(targetAddr, linker, linker.getHost(targetAddr).getLinkParam());
    }

    protected Lorvevel1562FotaMgr(String targetAddr, LorvevelLinker linker, LinkParam linkParam) {
        super(targetAddr, linker.getHost(targetAddr), linkParam);
        mLinker = linker;
    }

    public static boolean isBusy() {
        return sBusy;
    }

    public int getFotaStagePrePollSize() {
        return PRE_POLL_SIZE;
    }

    public void setBackgroundMode(boolean backgroundMode) {
        mBackgroundMode = backgroundMode;
    }

    public String findErrorMsg(int errorCode) {
        return FotaErrorEnum.findMessage(errorCode);
    }

    public void addListener(String tag, Lorvevel1562FotaListener listener) {
        mListeners.add(tag, listener);
    }

    public void removeListener(String tag) {
        mListeners.remove(tag);
    }

    @Override
    public void destroy() {
        mListeners.clear();
        if (mTransfer != null && !mTransfer.isEnded()) {
            mTransfer.drop();
            sBusy = false;
        }
    }

    public void queryDualFotaInfo() {
        queryDualFotaInfo(0);
    }

    public void queryDualFotaInfo(int batteryThreshold) {
        mHost.send(device -> {
            mListeners.tell(l -> l.onBatteryStatusReceived(AgentPartnerEnum.AGENT.getId(), device.agent.battery));
            mListeners.tell(l -> l.onBatteryStatusReceived(AgentPartnerEnum.PARTNER.getId(), device.partner.battery));
            mListeners.tell(l -> l.onFileSystemTypeReceived(device.fileSystemNeedsUpgrade));
            FotaDualInfo info = new FotaDualInfo();
            info.agentVersion = device.agent.version;
            info.partnerVersion = device.partner.version;
            info.agentCompanyName = info.partnerCompanyName = device.company;
            info.agentModelName = info.partnerModelName = device.model;
            info.agentReleaseDate = info.partnerReleaseDate = device.releaseDate;
            info.agentFotaState = device.agent.fotaState;
            info.partnerFotaState = device.partner.fotaState;
            info.agentAudioChannelSetting = device.agent.channel;
            info.partnerAudioChannelSetting = device.partner.channel;
            mListeners.tell(l -> l.onDualFotaInfoUpdated(info));
            if (isBatteryLow(device, batteryThreshold, true)) {
                notifyError(STAGE_QUERY, FotaErrorEnum.BATTERY_LOW.ordinal());
            } else if (isPairLeftRight(device)) {
                FotaDualActionEnum action = isFileSystemPending(device, true)
                        ? FotaDualActionEnum.RestoreNewFileSystem : FotaDualActionEnum.StartFota;
                mListeners.tell(l -> l.onAvailableDualActionUpdated(action));
            }
        });
    }

    /** Sends the agent's file to the agent and the partner's file to the partner. */
    public void startDualFota(String agentFile, String partnerFile, FotaDualSettings settings) {
        String partition = settings.actionEnum == FotaDualActionEnum.UpdateNvr ? DeviceStandIn.PARTITION_NVR
                : settings.partitionType == PartitionType.FileSystem ? DeviceStandIn.PARTITION_FILE_SYSTEM
                : DeviceStandIn.PARTITION_FOTA;
        long limit = DeviceStandIn.PARTITION_FILE_SYSTEM.equals(partition) ? mFotaFileSystemInputStreamSize : 0;
        int threshold = settings.batteryThreshold;
        int window = settings.slidingWindow;
        long interval = settings.programInterval;
        mHost.send(device -> {
            if (isBatteryLow(device, threshold, true)) {
                notifyError(STAGE_TRANSFER, FotaErrorEnum.BATTERY_LOW.ordinal());
                return;
            }
            startTransfer(device, Arrays.asList(new Transfer.Part(true, agentFile, partition, limit),
                    new Transfer.Part(false, partnerFile, partition, limit)), window, interval, new Transfer.Callback() {
                @Override
                public void onProgress(Transfer.Part part, int partIndex, long sent, long total) {
                    String stageName = part.isAgent ? "Agent" : "Partner";
                    mListeners.tell(l -> l.onProgressUpdated(stageName, partIndex + 1, 2, (int) sent, (int) total));
                }

                @Override
                public void onDone() {
                    mListeners.tell(l -> l.notifyCompleted("FOTA completed"));
                }

                @Override
                public void onError(int errorCode) {
                    notifyError(STAGE_TRANSFER, errorCode);
                }
            });
        });
    }

    public void cancelDualFota() {
        cancelTransfer();
    }

    /** Reports, for each side, whether each image it holds is whole. */
    public void testDualIntegrityCheck() {
        mHost.send(device -> {
            String status = "Integrity: Agent " + integrity(device.agent) + ", Partner " + integrity(device.partner);
            mListeners.tell(l -> l.notifyStatus(status));
        });
    }

    private static String integrity(DeviceStandIn.Side side) {
        if (side.images.isEmpty()) {
            return "[no image]";
        }
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, Integer> entry : side.announcedSizes.entrySet()) {
            result.append('[').append(entry.getKey())
                    .append(side.isImageWhole(entry.getKey()) ? " whole]" : " incomplete]");
        }
        return result.toString();
    }

    private void notifyError(int stage, int errorCode) {
        mListeners.tell(l -> l.notifyError(stage, errorCode, findErrorMsg(errorCode)));
    }

    static boolean isBatteryLow(DeviceStandIn device, int threshold, boolean withPartner) {
        return device.agent.battery < threshold || (withPartner && device.partner.battery < threshold);
    }

    /** A pair can be updated only when one side is left and the other right. */
    static boolean isPairLeftRight(DeviceStandIn device) {
        return device.agent.channel != device.partner.channel
                && device.agent.channel + device.partner.channel == DeviceStandIn.CHANNEL_LEFT + DeviceStandIn.CHANNEL_RIGHT;
    }

    static boolean isFileSystemPending(DeviceStandIn device, boolean withPartner) {
        return device.fileSystemNeedsUpgrade
                && DeviceStandIn.STATE_FILE_SYSTEM_PENDING.equals(device.agent.fotaState)
                && (!withPartner || DeviceStandIn.STATE_FILE_SYSTEM_PENDING.equals(device.partner.fotaState));
    }

    /** Starts a transfer; the manager is busy until it ends. */
    void startTransfer(DeviceStandIn device, List<Transfer.Part> parts, int window, long interval, Transfer.Callback callback) {
        long stepInterval = mBackgroundMode ? Math.max(interval, BACKGROUND_INTERVAL_MS) : interval;
        sBusy = true;
        mTransfer = new Transfer(mHost, parts, window, stepInterval, new Transfer.Callback() {
            @Override
            public void onProgress(Transfer.Part part, int partIndex, long sent, long total) {
                callback.onProgress(part, partIndex, sent, total);
            }

            @Override
            public void onDone() {
                sBusy = false;
                callback.onDone();
            }

            @Override
            public void onError(int errorCode) {
                sBusy = false;
                callback.onError(errorCode);
            }
        });
        mTransfer.start(device);
    }

    /** The cancel reaches the transfer on the main looper, after the steps already sent. */
    void cancelTransfer() {
        Transfer transfer = mTransfer;
        if (transfer != null) {
            mHost.send(device -> transfer.cancel());
        }
    }
}
