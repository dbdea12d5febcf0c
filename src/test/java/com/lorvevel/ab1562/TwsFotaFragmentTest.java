/*
 * Tests the TWS FOTA screen over the SPP link. Setup starts MainActivity for a new address and
 * opens the screen; each test then picks left and right firmware of 3000 and 2500 bytes through
 * pickFirmware. Query must run before start, since it fills the battery, flash, version and
 * channel fields and enables the start and NVR buttons. Start then writes each side's file, and
 * the FOTA manager's isBusy reports whether a transfer is still running. Cancel, missing files,
 * low battery and file-system restore are each checked through the error and status texts and the
 * device partitions.
 */
package com.lorvevel.ab1562;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.angads25.filepicker.view.FilePickerDialog;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class TwsFotaFragmentTest {
    private MainActivity mActivity;
    private TwsFotaFragment mScreen;
    private View mView;
    private DeviceStandIn mDevice;
    private File mLeft;
    private File mRight;

    @Before
    public void openTwsFota() throws Exception {
        String address = Launch.newAddress();
        mDevice = DeviceStandIn.get(address);
        mActivity = Launch.start(address, BluetoothService.PHY_SPP);
        mScreen = (TwsFotaFragment) Launch.open(mActivity, R.id.button_menu_tws_fota, MainActivity.FragmentIndex.TWS_FOTA);
        mView = mScreen.getView();
        mLeft = Launch.file("left.bin", 3000);
        mRight = Launch.file("right.bin", 2500);
    }

    private String text(int id) {
        return ((TextView) mView.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        mView.findViewById(id).performClick();
        Launch.idle();
    }

    private void query() {
        click(R.id.btnQueryPartitionAndState);
    }

    private void pickFirmware() throws Exception {
        Launch.pick(mScreen, "mLeftChannelFwFilePickerDialog", mLeft.getPath());
        Launch.pick(mScreen, "mRightChannelFwFilePickerDialog", mRight.getPath());
    }

    @Test
    public void startFotaGivesEachSideItsFileAndIntegrityCheckSeesThemWhole() throws Exception {
        // The pre-poll size field starts at 4.
        assertEquals("4", text(R.id.editPrePollSize));
        // With read-storage permission granted, the picker button opens a FilePickerDialog. It is
        // dismissed, and the files are set directly instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.buttonLeftChannelFwBinFilePicker);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FilePickerDialog);
        ShadowDialog.getLatestDialog().dismiss();
        pickFirmware();
        query();
        assertEquals("80", text(R.id.textAgentBattLevel));
        assertEquals("4M", text(R.id.textFlashSize));
        assertEquals("V1.0.0", text(R.id.textPartnerVersion));
        // Query shows the agent as the left channel and the partner as the right one, which
        // decides which file each side receives.
        assertEquals("Agent (AU_DSP_CH_L), Partner (AU_DSP_CH_R)", text(R.id.textViewAudioChannel));
        assertEquals("notifyStartFota", text(R.id.textViewCallBackState));
        assertTrue(mView.findViewById(R.id.btn_1562_StartResumableFota_V2).isEnabled());

        click(R.id.btn_1562_StartResumableFota_V2);
        Launch.idleFor(100);
        // After 100 ms of idle the transfer is finished and the manager is no longer busy.
        assertFalse(Lorvevel1562FotaMgr.isBusy());
        assertEquals("FOTA completed", text(R.id.textViewStatus));
        assertArrayEquals(Files.readAllBytes(mLeft.toPath()), mDevice.agent.image(DeviceStandIn.PARTITION_FOTA));
        assertArrayEquals(Files.readAllBytes(mRight.toPath()), mDevice.partner.image(DeviceStandIn.PARTITION_FOTA));

        Launch.pick(mScreen, "mLeftChannelNvrBinFilePickerDialog", Launch.file("left.nvr", 100).getPath());
        Launch.pick(mScreen, "mRightChannelNvrBinFilePickerDialog", Launch.file("right.nvr", 120).getPath());
        click(R.id.btnUpdateNvr);
        Launch.idleFor(100);
        // NVR files of 100 and 120 bytes show that each side received its own file.
        assertEquals(100, mDevice.agent.image(DeviceStandIn.PARTITION_NVR).length);
        assertEquals(120, mDevice.partner.image(DeviceStandIn.PARTITION_NVR).length);

        click(R.id.btnDebugIntegrityCheck);
        // The status text is passed as the message so a failed check shows it. A complete update
        // must report no incomplete partition.
        assertTrue(text(R.id.textViewStatus), text(R.id.textViewStatus).startsWith("Integrity: Agent ["));
        assertFalse(text(R.id.textViewStatus).contains("incomplete"));
    }

    @Test
    public void aRightAgentGetsTheRightFileAndAPairWithoutBothSidesDisablesStart() throws Exception {
        mDevice.agent.channel = DeviceStandIn.CHANNEL_RIGHT;
        mDevice.partner.channel = DeviceStandIn.CHANNEL_LEFT;
        pickFirmware();
        query();
        click(R.id.btn_1562_StartResumableFota_V2);
        Launch.idleFor(100);
        assertArrayEquals(Files.readAllBytes(mRight.toPath()), mDevice.agent.image(DeviceStandIn.PARTITION_FOTA));
        assertArrayEquals(Files.readAllBytes(mLeft.toPath()), mDevice.partner.image(DeviceStandIn.PARTITION_FOTA));

        mDevice.partner.channel = DeviceStandIn.CHANNEL_RIGHT;
        query();
        // With both sides on the right channel, query marks both channels NOT DEFINED and disables
        // start and NVR update.
        assertFalse(mView.findViewById(R.id.btn_1562_StartResumableFota_V2).isEnabled());
        assertFalse(mView.findViewById(R.id.btnUpdateNvr).isEnabled());
        assertEquals("Agent (NOT DEFINED), Partner (NOT DEFINED)", text(R.id.textViewAudioChannel));
    }

    @Test
    public void theBatteryThresholdIsRequiredAndALowBatteryStopsTheStart() throws Exception {
        pickFirmware();
        ((EditText) mView.findViewById(R.id.editText_batteryThreshold)).setText("");
        query();
        // An empty threshold makes query log "Battery Threshold is invalid!" and leaves the query
        // button enabled.
        assertTrue(((TextView) mActivity.findViewById(R.id.textView_msg)).getText().toString().endsWith("Battery Threshold is invalid!\n"));
        assertTrue(mView.findViewById(R.id.btnQueryPartitionAndState).isEnabled());

        ((EditText) mView.findViewById(R.id.editText_batteryThreshold)).setText("50");
        // Only the partner's level of 49 is below the threshold of 50, and that alone stops the
        // start before the agent receives anything.
        mDevice.partner.battery = 49;
        click(R.id.btn_1562_StartResumableFota_V2);
        Launch.idleFor(100);
        assertEquals("Stage: 1, ErrorCode: 0, ErrorMsg: Battery level is under the threshold", text(R.id.textViewError));
        assertNull(mDevice.agent.image(DeviceStandIn.PARTITION_FOTA));
    }

    @Test
    public void cancelAndAMissingFileEndInTheirErrors() throws Exception {
        // A 64 KiB left file, a pre-poll size of 1 and a command interval of 10 go with a transfer
        // that is still busy when checked after 100 ms.
        Launch.pick(mScreen, "mLeftChannelFwFilePickerDialog", Launch.file("big-left.bin", 64 * 1024).getPath());
        Launch.pick(mScreen, "mRightChannelFwFilePickerDialog", mRight.getPath());
        query();
        ((EditText) mView.findViewById(R.id.editPrePollSize)).setText("1");
        ((EditText) mView.findViewById(R.id.editCmdInterval)).setText("10");
        click(R.id.btn_1562_StartResumableFota_V2);
        Launch.idleFor(100);
        assertTrue(text(R.id.textViewStatus), text(R.id.textViewStatus).startsWith("Agent("));
        assertTrue(Lorvevel1562FotaMgr.isBusy());
        click(R.id.btn_Cancel);
        Launch.idleFor(1000);
        assertEquals("Stage: 1, ErrorCode: 3, ErrorMsg: Cancelled by user", text(R.id.textViewError));
        assertFalse(Lorvevel1562FotaMgr.isBusy());
        // Cancelling leaves a partial agent image, which the integrity check reports as "Agent
        // [Fota incomplete]".
        assertFalse(mDevice.agent.isImageWhole(DeviceStandIn.PARTITION_FOTA));
        click(R.id.btnDebugIntegrityCheck);
        assertTrue(text(R.id.textViewStatus).contains("Agent [Fota incomplete]"));

        // A path to a file that does not exist makes the next start fail at stage 1 with error
        // code 1.
        Launch.pick(mScreen, "mLeftChannelFwFilePickerDialog", new File(mLeft.getParent(), "missing.bin").getPath());
        click(R.id.btn_1562_StartResumableFota_V2);
        Launch.idleFor(100);
        assertEquals("Stage: 1, ErrorCode: 1, ErrorMsg: Bin file not found", text(R.id.textViewError));
    }

    @Test
    public void aDeviceWaitingForItsFileSystemGetsItRestored() throws Exception {
        mDevice.fileSystemNeedsUpgrade = true;
        // Both sides start out waiting for a file system, so query shows 2M of flash and offers
        // the restore button.
        mDevice.agent.fotaState = mDevice.partner.fotaState = DeviceStandIn.STATE_FILE_SYSTEM_PENDING;
        File fileSystem = Launch.file("fs.bin", 5000);
        Launch.pick(mScreen, "mFileSystemBinFilePickerDialog", fileSystem.getPath());
        query();
        assertEquals("2M", text(R.id.textFlashSize));
        assertEquals(View.VISIBLE, mView.findViewById(R.id.btn_1562_RestoreNewFileSystem).getVisibility());
        assertTrue(mView.findViewById(R.id.btn_1562_RestoreNewFileSystem).isEnabled());
        click(R.id.btn_1562_RestoreNewFileSystem);
        Launch.idleFor(100);
        // Restore writes the picked file-system image to both the partner and the agent.
        assertArrayEquals(Files.readAllBytes(fileSystem.toPath()), mDevice.partner.image(DeviceStandIn.PARTITION_FILE_SYSTEM));
        assertArrayEquals(Files.readAllBytes(fileSystem.toPath()), mDevice.agent.image(DeviceStandIn.PARTITION_FILE_SYSTEM));
    }
}
