/*
 * Tests the simple TWS FOTA screen over the GATT link. Setup starts MainActivity for a new
 * address, opens the screen from the menu, and sets its left and right firmware pickers to files
 * of 3000 and 2500 bytes so the two images can be told apart. Tests press query, start and commit
 * in that order through click, which idles after each press. They then check the status and error
 * texts, the notification, and the images in the agent and partner partitions. updateAndCommit
 * carries that whole order and checks each status along the way.
 */
package com.lorvevel.ab1562;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SimpleTwsFotaFragmentTest {
    private MainActivity mActivity;
    private SimpleTwsFotaFragment mScreen;
    private View mView;
    private DeviceStandIn mDevice;
    private File mLeft;
    private File mRight;

    @Before
    public void openSimpleTwsFota() throws Exception {
        String address = Launch.newAddress();
        mDevice = DeviceStandIn.get(address);
        // This screen is started on the GATT link, while the other screen tests here use SPP.
        mActivity = Launch.start(address, BluetoothService.PHY_GATT);
        mScreen = (SimpleTwsFotaFragment) Launch.open(mActivity, R.id.button_menu_simple_tws_fota, MainActivity.FragmentIndex.SIMPLE_TWS_FOTA);
        mView = mScreen.getView();
        mLeft = Launch.file("left.bin", 3000);
        mRight = Launch.file("right.bin", 2500);
        // Each picker is named by a string, with the path set as if the user had chosen it.
        Launch.pick(mScreen, "mLeftChannelFwFilePickerDialog", mLeft.getPath());
        Launch.pick(mScreen, "mRightChannelFwFilePickerDialog", mRight.getPath());
    }

    private String text(int id) {
        return ((TextView) mView.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        mView.findViewById(id).performClick();
        // Idling after each press lets the screen's responses land before the next read.
        Launch.idle();
    }

    private void updateAndCommit() {
        click(R.id.btnQueryPartitionAndState);
        click(R.id.btn_1562_StartResumableFota_V2);
        // Commit is pressed only after the status reports the transfer complete.
        assertEquals("Transformation is complete, click commit to reboot device.", text(R.id.textViewStatus));
        click(R.id.btn_Commit);
        assertEquals("Rebooting...", text(R.id.textViewStatus));
        // Gives 5000 ms of looper time for the reboot and reconnect that follow commit.
        Launch.idleFor(5000);
    }

    private String notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text of the notification posted under BluetoothService.notifyID, the same id
        // the failure tests compare with the error text.
        return shadowOf(manager).getNotification(BluetoothService.notifyID).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void eachSideHoldsItsFileAfterCommitAndReboot() throws Exception {
        click(R.id.btnQueryPartitionAndState);
        assertEquals("4M", text(R.id.textFlashSize));
        assertEquals("80", text(R.id.textPartnerBattLevel));
        assertTrue(mView.findViewById(R.id.btn_1562_StartResumableFota_V2).isEnabled());
        updateAndCommit();
        assertEquals("FOTA complete!", text(R.id.textViewStatus));
        // The message log must show disconnect, reconnect and initialization in that order after
        // the reboot.
        assertTrue(((TextView) mActivity.findViewById(R.id.textView_msg)).getText().toString().contains("Disconnected\nConnected\nInitialized"));
        assertEquals("FOTA - MCSync", mActivity.getTitle());
        assertArrayEquals(Files.readAllBytes(mLeft.toPath()), mDevice.agent.image(DeviceStandIn.PARTITION_FOTA));
        assertArrayEquals(Files.readAllBytes(mRight.toPath()), mDevice.partner.image(DeviceStandIn.PARTITION_FOTA));
    }

    @Test
    public void anAppLeftWhileTheDeviceRebootsStillEndsTheUpdate() {
        click(R.id.btnQueryPartitionAndState);
        click(R.id.btn_1562_StartResumableFota_V2);
        click(R.id.btn_Commit);
        // Pausing the activity across the 5000 ms reboot and then resuming it must still end in
        // "FOTA complete!".
        Launch.controller().pause();
        Launch.idleFor(5000);
        Launch.controller().resume();
        Launch.idle();
        assertEquals("FOTA complete!", text(R.id.textViewStatus));
    }

    @Test
    public void aRightAgentGetsTheRightFile() throws Exception {
        // With the channels swapped, the right file goes to the agent and the left file to the
        // partner.
        mDevice.agent.channel = DeviceStandIn.CHANNEL_RIGHT;
        mDevice.partner.channel = DeviceStandIn.CHANNEL_LEFT;
        updateAndCommit();
        assertArrayEquals(Files.readAllBytes(mRight.toPath()), mDevice.agent.image(DeviceStandIn.PARTITION_FOTA));
        assertArrayEquals(Files.readAllBytes(mLeft.toPath()), mDevice.partner.image(DeviceStandIn.PARTITION_FOTA));
    }

    @Test
    public void aDeviceWhoseFileSystemNeedsUpgradingGetsItAfterItsOs() throws Exception {
        mDevice.fileSystemNeedsUpgrade = true;
        File fileSystem = Launch.file("fs.bin", 4000);
        Launch.pick(mScreen, "mFileSystemBinFilePickerDialog", fileSystem.getPath());
        updateAndCommit();
        // In the first round the device reports 2M of flash and the agent stays
        // file-system-pending with no file-system image. Only the second round writes the
        // file-system image to both sides and clears the flag.
        assertEquals("2M", text(R.id.textFlashSize));
        assertEquals(DeviceStandIn.STATE_FILE_SYSTEM_PENDING, mDevice.agent.fotaState);
        assertNull(mDevice.agent.image(DeviceStandIn.PARTITION_FILE_SYSTEM));

        updateAndCommit();
        assertArrayEquals(Files.readAllBytes(fileSystem.toPath()), mDevice.agent.image(DeviceStandIn.PARTITION_FILE_SYSTEM));
        assertArrayEquals(Files.readAllBytes(fileSystem.toPath()), mDevice.partner.image(DeviceStandIn.PARTITION_FILE_SYSTEM));
        assertFalse(mDevice.fileSystemNeedsUpgrade);
        assertEquals(DeviceStandIn.STATE_IDLE, mDevice.partner.fotaState);
    }

    @Test
    public void cancelAndLowBatteryFailWithoutTheDialogAndAMissingFileWithIt() throws Exception {
        // A 64 KiB left file (65536 bytes) keeps the transfer running after 300 ms, when the
        // status starts with "[Agent]" and cancel can interrupt it.
        Launch.pick(mScreen, "mLeftChannelFwFilePickerDialog", Launch.file("big-left.bin", 64 * 1024).getPath());
        ((CheckBox) mView.findViewById(R.id.chkBackgroundMode)).setChecked(true);
        click(R.id.btnQueryPartitionAndState);
        click(R.id.btn_1562_StartResumableFota_V2);
        Launch.idleFor(300);
        assertTrue(text(R.id.textViewStatus), text(R.id.textViewStatus).startsWith("[Agent]"));
        click(R.id.btn_Cancel);
        Launch.idleFor(300);
        assertEquals("Stage: 1, ErrorCode: 3, ErrorMsg: Cancelled by user", text(R.id.textViewError));
        assertEquals(text(R.id.textViewError), notification());
        // In background mode, cancel and low battery set the error text and notification but show
        // no dialog. The missing file at the end is the case that does show one.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Battery 5 fails the next start at stage 1 with error code 0. The 3000 ms idle before it
        // separates this attempt from the cancelled one.
        mDevice.agent.battery = 5;
        Launch.idleFor(3000);
        click(R.id.btn_1562_StartResumableFota_V2);
        Launch.idleFor(300);
        assertEquals("Stage: 1, ErrorCode: 0, ErrorMsg: Battery level is under the threshold", notification());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        mDevice.agent.battery = 90;
        // missing.bin sits beside the real files but does not exist, so the start fails with error
        // code 1.
        Launch.pick(mScreen, "mLeftChannelFwFilePickerDialog", new File(mLeft.getParent(), "missing.bin").getPath());
        Launch.idleFor(3000);
        click(R.id.btn_1562_StartResumableFota_V2);
        Launch.idleFor(300);
        assertEquals("Stage: 1, ErrorCode: 1, ErrorMsg: Bin file not found", notification());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
