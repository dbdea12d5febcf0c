// Device stand-in (the headset or earbud pair is a device that can't be had here): a plain
// in-memory agent and partner. Its state changes only by the commands the SDK stand-ins carry to
// it, and each answer is read from that state. One device lives per Bluetooth address.
package standin;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class DeviceStandIn {
    public static final byte CHANNEL_LEFT = 1;
    public static final byte CHANNEL_RIGHT = 2;
    public static final short DEFAULT_GAIN = -500;
    public static final String STATE_IDLE = "00 00";
    /** An OS updated on a device whose file system still needs upgrading. */
    public static final String STATE_FILE_SYSTEM_PENDING = "01 01";
    public static final String PARTITION_FOTA = "Fota";
    public static final String PARTITION_FILE_SYSTEM = "FileSystem";
    public static final String PARTITION_NVR = "Nvr";

    private static final Map<String, DeviceStandIn> DEVICES = new HashMap<>();

    public static synchronized DeviceStandIn get(String address) {
        DeviceStandIn device = DEVICES.get(address);
        if (device == null) {
            device = new DeviceStandIn();
            DEVICES.put(address, device);
        }
        return device;
    }

    public String model = "AB1562";
    public String company = "Lorvevel";
    public String releaseDate = "2026/08/01";
    public boolean hasPartner = true;
    public boolean fileSystemNeedsUpgrade = false;
    /** ANC and pass-through modes this device has: 0 off, 1-4 ANC filters, 9-11 pass-through. */
    public byte[] ancModes = {0, 1, 2, 3, 4, 9, 10, 11};
    public boolean airDumpOn;
    public boolean onlineDumpOn;
    public final Side agent = new Side(CHANNEL_LEFT);
    public final Side partner = new Side(CHANNEL_RIGHT);

    public static class Side {
        public byte channel;
        public int battery = 80;
        public String version = "1.0.0";
        public String fotaState = STATE_IDLE;
        public byte ancMode;
        public byte ancFilterControl;
        public short ancGain = DEFAULT_GAIN;
        public short passThruGain = DEFAULT_GAIN;
        public boolean gameMode;
        /** Images received per partition, and the size each was announced with. */
        public final Map<String, ByteArrayOutputStream> images = new HashMap<>();
        public final Map<String, Integer> announcedSizes = new HashMap<>();

        Side(byte channel) {
            this.channel = channel;
        }

        public byte[] image(String partition) {
            ByteArrayOutputStream image = images.get(partition);
            return image == null ? null : image.toByteArray();
        }

        public boolean isImageWhole(String partition) {
            ByteArrayOutputStream image = images.get(partition);
            return image != null && image.size() == announcedSizes.get(partition);
        }

        void resetMmi() {
            ancMode = 0;
            ancFilterControl = 0;
            ancGain = DEFAULT_GAIN;
            passThruGain = DEFAULT_GAIN;
            gameMode = false;
        }
    }

    public Side side(boolean isAgent) {
        return isAgent ? agent : partner;
    }

    /** The sides a command reaches: the agent relays it to its partner when there is one. */
    private Side[] sides() {
        return hasPartner ? new Side[]{agent, partner} : new Side[]{agent};
    }

    // ---- MMI ----

    /** Returns the status: 0 when the device has the mode, 1 when it doesn't. */
    public byte setAncMode(byte mode, byte filterControl) {
        boolean has = false;
        for (byte m : ancModes) {
            has |= m == mode;
        }
        if (!has) {
            return 1;
        }
        for (Side side : sides()) {
            side.ancMode = mode;
            side.ancFilterControl = filterControl;
        }
        return 0;
    }

    public static boolean isPassThrough(byte mode) {
        return mode >= 9 && mode <= 11;
    }

    /** The gain goes to the pass-through gain in a pass-through mode, else to the ANC gain. */
    public void setGain(short gain) {
        for (Side side : sides()) {
            if (isPassThrough(side.ancMode)) {
                side.passThruGain = gain;
            } else {
                side.ancGain = gain;
            }
        }
    }

    public void setGameMode(boolean on) {
        for (Side side : sides()) {
            side.gameMode = on;
        }
    }

    public void reset(boolean resetAgent, boolean resetPartner) {
        if (resetAgent) {
            agent.resetMmi();
        }
        if (resetPartner && hasPartner) {
            partner.resetMmi();
        }
    }

    // ---- FOTA ----

    public void beginImage(Side side, String partition, int size) {
        side.images.put(partition, new ByteArrayOutputStream());
        side.announcedSizes.put(partition, size);
    }

    public void writeImage(Side side, String partition, byte[] data, int length) {
        side.images.get(partition).write(data, 0, length);
    }

    /**
     * Takes the whole images into use, as a reboot does: a new OS on a device whose file system
     * needs upgrading leaves the file-system-pending state, and a whole file system in that state
     * ends the upgrade.
     */
    public void commit() {
        for (Side side : sides()) {
            if (STATE_FILE_SYSTEM_PENDING.equals(side.fotaState) && side.isImageWhole(PARTITION_FILE_SYSTEM)) {
                side.fotaState = STATE_IDLE;
                fileSystemNeedsUpgrade = false;
            } else if (fileSystemNeedsUpgrade && side.isImageWhole(PARTITION_FOTA)) {
                side.fotaState = STATE_FILE_SYSTEM_PENDING;
            }
        }
    }
}
