/*
 * Drives the single and TWS one-click update screens of MainActivity under Robolectric from start
 * to finish. Each test lays out version folders either under external storage or under a temporary
 * directory served by FirmwareServer. It then opens a screen from the menu for a new device
 * address, presses GO, and checks what lands in the DeviceStandIn partitions or which dialog
 * appears. Server tests send HTTP through the local server by setting the http.proxyHost and
 * http.proxyPort system properties before the server radio button is clicked. stopServer stops the
 * server and clears both properties after every test.
 */
package com.lorvevel.ab1562;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import fwserver.FirmwareServer;
import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class OneClickFragmentTest {
    /**
     * The activity from the latest open; goAndFinish reads its title, and tests use it to reach
     * system services.
     */
    private MainActivity mActivity;
    /**
     * The DeviceStandIn for the latest address. Each call to open replaces it, so a test that
     * opens a second screen checks only the second device after that.
     */
    private DeviceStandIn mDevice;
    /**
     * Null unless serve ran, and stopServer skips stop when it is null. That is why the test that
     * stops the server early sets it back to null.
     */
    private FirmwareServer mServer;

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
        }
        // The proxy properties are JVM-wide, so leaving them set would route the next test's HTTP
        // to a port nothing listens on.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private View open(int menuButton, MainActivity.FragmentIndex index) {
        // A fresh address per call gives each screen its own device. The device is fetched for the
        // same address the activity is started with, so the partition checks read the device the
        // screen updated.
        String address = Launch.newAddress();
        mDevice = DeviceStandIn.get(address);
        mActivity = Launch.start(address, BluetoothService.PHY_SPP);
        View view = Launch.open(mActivity, menuButton, index).getView();
        Launch.idle();
        return view;
    }

    /** Makes a folder with files of different sizes, so each file's bytes are its own. */
    private static File folder(File parent, String path, String... files) throws IOException {
        // mkdirs creates the whole chain, a model folder and its version folder, in one call. When
        // no file names are given, the folder stays empty, which tests use for non-version folders
        // such as beta or latest.
        File folder = new File(parent, path);
        folder.mkdirs();
        for (int i = 0; i < files.length; i++) {
            // File i gets size 2000 + 100 * i, so the first file has 2000 bytes and the second
            // 2100. Its bytes are copied from Launch.file's output into this folder under the same
            // name.
            Files.write(new File(folder, files[i]).toPath(), Files.readAllBytes(Launch.file(files[i], 2000 + 100 * i).toPath()));
        }
        return folder;
    }

    private static File local(String root) {
        // Local version trees are rooted at the external storage directory, one subfolder per
        // product tree as the tests name it.
        return new File(Environment.getExternalStorageDirectory(), root);
    }

    private void serve(File root) throws IOException {
        // The port passed is 0, and the port actually in use is read back with getPort for the
        // proxy setting.
        mServer = new FirmwareServer(root, 0);
        // While these properties are set, HTTP requests made through the JDK's URL connections go
        // to this server, which answers from the files under root.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
    }

    private String dialogMessage() {
        // Reads the message of the most recent alert dialog, whether or not it is still showing.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** GO, OK on the caution dialog, then the update, the commit and the reboot run to the completed dialog. */
    private void goAndFinish(View view, int goButton) throws InterruptedException {
        view.findViewById(goButton).performClick();
        Launch.idle();
        Launch.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // A single idle is not enough here because the update, commit and reboot finish later.
        // Checking both isShowing and the message means an earlier dialog with other text does not
        // end the wait.
        Launch.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "FOTA is complete!".equals(dialogMessage()));
        // OK on the completed dialog must bring the activity back to the menu, which the title
        // check confirms.
        Launch.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Menu", mActivity.getTitle());
    }

    private static byte[] bytes(File folder, String name) throws IOException {
        return Files.readAllBytes(new File(folder, name).toPath());
    }

    @Test
    public void singleUpdatesFromALocalVersionFolder() throws Exception {
        File version = folder(local("AB1562_Headset"), "AB1562/V1.0.1", "AB1562_LR_FOTA_V101.bin", "AB1562_LR_FILESYSTEM.bin");
        folder(local("AB1562_Headset"), "AB1562/beta");
        View view = open(R.id.button_menu_single_one_click, MainActivity.FragmentIndex.SINGLE_ONE_CLICK);
        assertEquals("AB1562", ((TextView) view.findViewById(R.id.textView_single_model)).getText().toString());
        LinearLayout versions = view.findViewById(R.id.linearLayout_version_list);
        // The empty beta folder beside V1.0.1 is not listed, so the list holds exactly one version
        // and it starts out selected.
        assertEquals(1, versions.getChildCount());
        assertTrue(((ToggleButton) versions.getChildAt(0)).isChecked());
        goAndFinish(view, R.id.button_single_go);
        // The LR FOTA file ends up in the agent's FOTA partition; the file-system file is not
        // checked here.
        assertArrayEquals(bytes(version, "AB1562_LR_FOTA_V101.bin"), mDevice.agent.image(DeviceStandIn.PARTITION_FOTA));
    }

    @Test
    public void twsUpdatesFromTheServerWithLeftAndRightFiles() throws Exception {
        File root = Files.createTempDirectory("fw").toFile();
        File version = folder(root, "ota-upload/Demo/AB1562_MCSync/AB1562/V1.0.2", "AB1562_L_FOTA.bin", "AB1562_R_FOTA.bin");
        // The Headset tree's V9.9.9 must not appear on the TWS screen, whose first entry is V1.0.2
        // from the MCSync tree.
        folder(root, "ota-upload/Demo/AB1562_Headset/AB1562/V9.9.9");
        serve(root);
        View view = open(R.id.button_menu_tws_one_click, MainActivity.FragmentIndex.TWS_ONE_CLICK);
        // Choosing server files starts the listing. The list fills later, hence the wait for a
        // first child.
        view.findViewById(R.id.radioButton_tws_server_file).performClick();
        LinearLayout versions = view.findViewById(R.id.linearLayout_version_list);
        Launch.waitFor(() -> versions.getChildCount() > 0);
        assertEquals("V1.0.2", ((ToggleButton) versions.getChildAt(0)).getText().toString());
        // The agent reports the Left channel, so it gets the L file and the partner gets the R
        // file.
        assertEquals("Left", ((TextView) view.findViewById(R.id.textView_tws_agent_channel)).getText().toString());
        goAndFinish(view, R.id.button_tws_go);
        assertArrayEquals(bytes(version, "AB1562_L_FOTA.bin"), mDevice.agent.image(DeviceStandIn.PARTITION_FOTA));
        assertArrayEquals(bytes(version, "AB1562_R_FOTA.bin"), mDevice.partner.image(DeviceStandIn.PARTITION_FOTA));
    }

    @Test
    public void anLrFileGoesToBothSidesAndAVersionWithoutABinFileIsRefused() throws Exception {
        // The version holds an LR file and no L or R file, and the same LR bytes are expected on
        // both sides.
        File version = folder(local("AB1562_MCSync"), "AB1562/V2.0.0", "AB1562_LR_FOTA.bin", "AB1562_LR_FILESYSTEM.bin");
        View view = open(R.id.button_menu_tws_one_click, MainActivity.FragmentIndex.TWS_ONE_CLICK);
        goAndFinish(view, R.id.button_tws_go);
        assertArrayEquals(bytes(version, "AB1562_LR_FOTA.bin"), mDevice.agent.image(DeviceStandIn.PARTITION_FOTA));
        assertArrayEquals(bytes(version, "AB1562_LR_FOTA.bin"), mDevice.partner.image(DeviceStandIn.PARTITION_FOTA));

        // V3.0.0 holds only a text file. Selecting it, the last list entry, and confirming the
        // caution dialog gives "No valid Bin File" instead of an update.
        folder(local("AB1562_Headset"), "AB1562/V3.0.0", "notes.txt");
        // This second open uses a new address, so mDevice and mActivity now belong to the single
        // screen.
        view = open(R.id.button_menu_single_one_click, MainActivity.FragmentIndex.SINGLE_ONE_CLICK);
        LinearLayout versions = view.findViewById(R.id.linearLayout_version_list);
        versions.getChildAt(versions.getChildCount() - 1).performClick();
        view.findViewById(R.id.button_single_go).performClick();
        Launch.idle();
        Launch.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("No valid Bin File", dialogMessage());
    }

    @Test
    public void aCallInProgressDisablesGo() throws Exception {
        folder(local("AB1562_MCSync"), "AB1562/V2.0.0", "AB1562_LR_FOTA.bin", "AB1562_LR_FILESYSTEM.bin");
        View view = open(R.id.button_menu_tws_one_click, MainActivity.FragmentIndex.TWS_ONE_CLICK);
        assertTrue(view.findViewById(R.id.button_tws_go).isEnabled());
        TelephonyManager telephony = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // No idle runs between setCallState and the check, so the GO button's state changes as the
        // call state is set: ringing disables it and idle enables it again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(view.findViewById(R.id.button_tws_go).isEnabled());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(view.findViewById(R.id.button_tws_go).isEnabled());
    }

    @Test
    public void aSingleServerUpdateSendsTheFileSystemTheDeviceWaitsFor() throws Exception {
        File root = Files.createTempDirectory("fw").toFile();
        File version = folder(root, "ota-upload/Demo/AB1562_Headset/AB1562/V1.0.3", "AB1562_LR_FOTA.bin", "AB1562_LR_FILESYSTEM.bin");
        serve(root);
        View view = open(R.id.button_menu_single_one_click, MainActivity.FragmentIndex.SINGLE_ONE_CLICK);
        // The device is marked as needing a file-system upgrade and pending before the list loads.
        // The update must then write the FILESYSTEM file to the agent's file-system partition and
        // leave it idle.
        mDevice.fileSystemNeedsUpgrade = true;
        mDevice.agent.fotaState = DeviceStandIn.STATE_FILE_SYSTEM_PENDING;
        view.findViewById(R.id.radioButton_single_server_file).performClick();
        LinearLayout versions = view.findViewById(R.id.linearLayout_version_list);
        Launch.waitFor(() -> versions.getChildCount() > 0);
        goAndFinish(view, R.id.button_single_go);
        assertArrayEquals(bytes(version, "AB1562_LR_FILESYSTEM.bin"), mDevice.agent.image(DeviceStandIn.PARTITION_FILE_SYSTEM));
        assertEquals(DeviceStandIn.STATE_IDLE, mDevice.agent.fotaState);
    }

    /** A file that the listing names but the server no longer has: the download fails and no update starts. */
    @Test
    public void aFailedDownloadStartsNoUpdate() throws Exception {
        File root = Files.createTempDirectory("fw").toFile();
        File single = folder(root, "ota-upload/Demo/AB1562_Headset/AB1562/V1.0.1", "AB1562_LR_FOTA.bin");
        // Each version has one real file and a symbolic link to a "gone" path that does not exist,
        // so the name is in the folder while reading its bytes fails.
        Files.createSymbolicLink(new File(single, "AB1562_LR_FILESYSTEM.bin").toPath(), new File(root, "gone").toPath());
        File tws = folder(root, "ota-upload/Demo/AB1562_MCSync/AB1562/V1.0.2", "AB1562_L_FOTA.bin");
        Files.createSymbolicLink(new File(tws, "AB1562_R_FOTA.bin").toPath(), new File(root, "gone").toPath());
        serve(root);
        // Each row holds the menu button, the server-file radio button and the GO button. Row 0 is
        // the single screen and row 1 is the TWS screen, matched by position with indexes.
        int[][] screens = {{R.id.button_menu_single_one_click, R.id.radioButton_single_server_file, R.id.button_single_go},
                {R.id.button_menu_tws_one_click, R.id.radioButton_tws_server_file, R.id.button_tws_go}};
        MainActivity.FragmentIndex[] indexes = {MainActivity.FragmentIndex.SINGLE_ONE_CLICK, MainActivity.FragmentIndex.TWS_ONE_CLICK};
        for (int i = 0; i < screens.length; i++) {
            View view = open(screens[i][0], indexes[i]);
            view.findViewById(screens[i][1]).performClick();
            LinearLayout versions = view.findViewById(R.id.linearLayout_version_list);
            Launch.waitFor(() -> versions.getChildCount() > 0);
            view.findViewById(screens[i][2]).performClick();
            Launch.idle();
            Launch.clickDialog(DialogInterface.BUTTON_POSITIVE);
            Launch.waitFor(() -> "Bin File Download".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            // Thirty rounds of a 10 ms real sleep plus 100 ms of idle give about 0.3 s of wall
            // time and 3 s of looper time for anything late to happen. The download dialog must
            // still be the latest one afterwards.
            for (int step = 0; step < 30; step++) {
                Thread.sleep(10);
                Launch.idleFor(100);
            }
            assertEquals("Bin File Download", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            // mDevice belongs to this round's address, so each screen is checked on its own
            // device.
            assertEquals(null, mDevice.agent.image(DeviceStandIn.PARTITION_FOTA));
        }
    }

    @Test
    public void aLowBatteryShowsTheFailureDialogAndNotification() throws Exception {
        folder(local("AB1562_Headset"), "AB1562/V1.0.1", "AB1562_LR_FOTA_V101.bin", "AB1562_LR_FILESYSTEM.bin");
        // The simple TWS FOTA screen, once hidden, hears nothing of this screen's update.
        View simple = open(R.id.button_menu_simple_tws_fota, MainActivity.FragmentIndex.SIMPLE_TWS_FOTA);
        // Returning to the menu hides the simple screen while its view stays referenced for the
        // last assertion.
        mActivity.changeFragment(MainActivity.FragmentIndex.MENU);
        View view = Launch.open(mActivity, R.id.button_menu_single_one_click, MainActivity.FragmentIndex.SINGLE_ONE_CLICK).getView();
        Launch.idle();
        // A battery level of 19 makes the update stop at stage 1 with error code 0 once the
        // caution dialog is confirmed.
        mDevice.agent.battery = 19;
        view.findViewById(R.id.button_single_go).performClick();
        Launch.idle();
        Launch.clickDialog(DialogInterface.BUTTON_POSITIVE);
        String failure = "Stage: 1, ErrorCode: 0, ErrorMsg: Battery level is under the threshold";
        assertEquals(failure, dialogMessage());
        NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same failure text is posted as the notification under BluetoothService.notifyID.
        assertEquals(failure, shadowOf(manager).getNotification(BluetoothService.notifyID).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(null, mDevice.agent.image(DeviceStandIn.PARTITION_FOTA));
        // The hidden simple screen's error field stays empty.
        assertEquals("", ((TextView) simple.findViewById(R.id.textViewError)).getText().toString());
    }

    @Test
    public void aModelFolderWithoutVersionsAndAServerThatDoesNotAnswerShowTheirDialogs() throws Exception {
        folder(local("AB1562_Headset"), "AB1562/latest");
        // Clears any folder whose name starts with V so the model folder holds only "latest".
        // Files are deleted first because a folder is removed only when empty.
        for (File version : local("AB1562_Headset/AB1562").listFiles()) {
            if (version.getName().startsWith("V")) {
                for (File file : version.listFiles()) {
                    file.delete();
                }
                version.delete();
            }
        }
        View view = open(R.id.button_menu_single_one_click, MainActivity.FragmentIndex.SINGLE_ONE_CLICK);
        // The message is passed as the assertion text so that a failure shows what the dialog
        // said.
        assertTrue(dialogMessage(), dialogMessage().startsWith("No valid bin folders/files in "));

        // Starting and then stopping a server leaves the proxy pointing at a port nothing answers
        // on, so the server listing ends in "Network issue". Nulling mServer keeps stopServer from
        // stopping it twice, while the properties are still cleared.
        serve(Files.createTempDirectory("fw").toFile());
        mServer.stop();
        mServer = null;
        view.findViewById(R.id.radioButton_single_server_file).performClick();
        Launch.waitFor(() -> "Network issue".equals(dialogMessage()));
    }
}
