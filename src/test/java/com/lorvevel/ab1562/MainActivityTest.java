/*
 * Drives MainActivity end to end through Launch. It covers connecting over both PHYs until the
 * menu appears, a malformed address that ends in a red host error, and the menu opening each
 * screen with the intent extras as arguments. Results are checked on the screen and in the log
 * text, the dialogs, the notifications and the service's fragment cache.
 */
package com.lorvevel.ab1562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startConnectsOverEachPhyAndShowsTheMenu() {
        // Each pass calls Launch.start, which builds a new service and activity for the same
        // address.
        for (String phy : new String[]{BluetoothService.PHY_SPP, BluetoothService.PHY_GATT}) {
            MainActivity activity = Launch.start("00:11:22:33:44:01", phy);
            // The title Menu shows that onHostInitialized ran with no screen open and opened MENU.
            assertEquals("Menu", activity.getTitle());
            assertTrue(activity.getBluetoothService().getLorvevelLinker().isConnected("00:11:22:33:44:01"));
            assertEquals(phy, activity.getBluetoothService().getTargetPhy());
            assertTrue(activity.getBluetoothService().getFragmentByIndex(MainActivity.FragmentIndex.MENU).isVisible());
            // The two lines come in this order because initialization is requested only from
            // onHostConnected.
            assertTrue(Launch.screen(activity).contains("Connected\nInitialized"));
            // The latest dialog is the connecting progress dialog, which is dismissed once the
            // link is initialized.
            assertTrue(!ShadowDialog.getLatestDialog().isShowing());
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Connecting also makes the service post its notification under notifyID.
            assertNotNull(shadowOf(manager).getNotification(BluetoothService.notifyID));
        }
    }

    @Test
    public void malformedAddressEndsInARedHostErrorAndNoMenu() {
        // The test expects this three-part address to make the host report error code 1.
        MainActivity activity = Launch.start("00:11:22", BluetoothService.PHY_SPP);
        TextView log = activity.findViewById(R.id.textView_msg);
        String text = log.getText().toString();
        assertTrue(text, text.endsWith("Host error: 1\n"));
        Spanned spanned = (Spanned) log.getText();
        // Searching for spans from where the error text starts finds the one red span that
        // updateMsg set on that line.
        ForegroundColorSpan[] spans = spanned.getSpans(text.indexOf("Host error"), text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // onHostInitialized never ran, so the cached menu fragment was never added and has no
        // activity.
        assertNull(activity.getBluetoothService().getFragmentByIndex(MainActivity.FragmentIndex.MENU).getActivity());
    }

    @Test
    public void menuOpensEachScreenWithTheDeviceExtrasAndOneClickReturns() {
        MainActivity activity = Launch.start("00:11:22:33:44:02", BluetoothService.PHY_SPP);
        BluetoothService service = activity.getBluetoothService();
        int[] buttons = {R.id.button_menu_mmi, R.id.button_menu_tws_fota, R.id.button_menu_simple_tws_fota,
                R.id.button_menu_single_one_click, R.id.button_menu_tws_one_click};
        MainActivity.FragmentIndex[] screens = {MainActivity.FragmentIndex.MMI, MainActivity.FragmentIndex.TWS_FOTA,
                MainActivity.FragmentIndex.SIMPLE_TWS_FOTA, MainActivity.FragmentIndex.SINGLE_ONE_CLICK,
                MainActivity.FragmentIndex.TWS_ONE_CLICK};
        BaseFragment menu = service.getFragmentByIndex(MainActivity.FragmentIndex.MENU);
        for (int i = 0; i < buttons.length; i++) {
            // The test returns to the menu first on each pass, since every button is on the menu's
            // view.
            activity.changeFragment(MainActivity.FragmentIndex.MENU);
            Launch.idle();
            assertTrue(menu.isVisible());
            menu.getView().findViewById(buttons[i]).performClick();
            Launch.idle();
            BaseFragment screen = service.getFragmentByIndex(screens[i]);
            assertTrue(screens[i] + " shown", screen.isVisible());
            // The menu is hidden, not removed, so its view and buttons remain for the next pass.
            assertTrue(menu.isHidden());
            assertEquals(screen.mTitle, activity.getTitle());
            // Each screen's arguments are a copy of the intent extras, so the address and PHY
            // match what start put in.
            Bundle arguments = screen.getArguments();
            assertEquals("00:11:22:33:44:02", arguments.getString(MainActivity.EXTRAS_DEVICE_BDA));
            assertEquals(BluetoothService.PHY_SPP, arguments.getString(MainActivity.EXTRAS_DEVICE_PHY));
        }
        // the TWS one-click screen is open; its failure dialog's OK goes back to the menu
        TwsOneClickFragment oneClick = (TwsOneClickFragment) service.getFragmentByIndex(MainActivity.FragmentIndex.TWS_ONE_CLICK);
        oneClick.showAlertDialog(activity, "ERROR", "test", true);
        Launch.idle();
        // Launch.clickDialog clicks the latest dialog's button and idles, so the fragment change
        // is committed before the checks.
        Launch.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(menu.isVisible());
        assertTrue(oneClick.isHidden());
        assertEquals("Menu", activity.getTitle());
    }
}
