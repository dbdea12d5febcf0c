/*
 * Checks BluetoothService through a MainActivity that Launch starts over SPP for one fixed
 * address. It covers when the service rebuilds its managers, how its fragment cache behaves, when
 * onTaskRemoved stops a dump, and how notifications and disconnect reach the screen and the log.
 * Each test reads device state through DeviceStandIn and runs the main looper with Launch.idle or
 * idleFor before checking.
 */
package com.lorvevel.ab1562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.lorvevel.libfota1562.Lorvevel1562FotaListener;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    /**
     * Used for every start here; DeviceStandIn.get with the same address returns the device state
     * the tests set and read.
     */
    private static final String ADDRESS = "00:11:22:33:99:01";
    private MainActivity mActivity;
    private BluetoothService mService;

    @Before
    public void start() {
        // Launch.start has already idled the looper, so the service is bound and the link set up
        // when the test body runs.
        mActivity = Launch.start(ADDRESS, BluetoothService.PHY_SPP);
        mService = mActivity.getBluetoothService();
    }

    /** A FOTA listener that records the name of each call it hears. */
    private static Lorvevel1562FotaListener recorder(List<String> heard) {
        // The proxy answers every listener method by adding that method's name to the list, so the
        // test sees which callbacks a manager fired and in what order.
        return (Lorvevel1562FotaListener) Proxy.newProxyInstance(Lorvevel1562FotaListener.class.getClassLoader(),
                new Class<?>[]{Lorvevel1562FotaListener.class}, (proxy, method, args) -> heard.add(method.getName()));
    }

    @Test
    public void managersAreRebuiltForANewAddressOrPhyAndOnlyOneFotaManagerIsKept() {
        LorvevelMmiMgr mmi = mService.getLorvevelMmiMgr();
        // Asking again for the same address and PHY returns the same manager.
        assertSame(mmi, mService.getLorvevelMmiMgr());
        // A new address alone makes the service build a new MMI manager.
        mService.connect(new SppLinkParam("00:11:22:33:99:02"), new HashMap<String, HostStateListener>());
        Launch.idle();
        LorvevelMmiMgr other = mService.getLorvevelMmiMgr();
        assertNotSame(mmi, other);
        // The address is the same as before but the PHY is GATT, and the manager changes again, so
        // the PHY counts as well as the address.
        mService.connect(new GattLinkParam("00:11:22:33:99:02", null), new HashMap<String, HostStateListener>());
        Launch.idle();
        assertNotSame(other, mService.getLorvevelMmiMgr());

        List<String> heard = new ArrayList<>();
        Lorvevel1562FotaMgr fota = mService.getLorvevelFotaMgr();
        // The recorder is registered on this first FOTA manager only.
        fota.addListener("test", recorder(heard));
        fota.queryDualFotaInfo();
        Launch.idle();
        // A dual FOTA info query answers through onDualFotaInfoUpdated.
        assertTrue(heard.contains("onDualFotaInfoUpdated"));
        heard.clear();
        // Calling getLorvevelFotaMgrEx is expected to retire the first manager: its query then
        // reaches no listener, and getLorvevelFotaMgr hands back a different instance.
        mService.getLorvevelFotaMgrEx();
        fota.queryDualFotaInfo();
        Launch.idle();
        // Comparing with an empty list, rather than asserting isEmpty, puts the names heard into
        // the failure message.
        assertEquals(new ArrayList<String>(), heard);
        assertNotSame(fota, mService.getLorvevelFotaMgr());
    }

    @Test
    public void theFragmentCacheKeepsOneFragmentPerIndex() {
        BaseFragment mmi = mService.getFragmentByIndex(MainActivity.FragmentIndex.MMI);
        assertSame(mmi, mService.getFragmentByIndex(MainActivity.FragmentIndex.MMI));
        // creatFragmentByIndex builds a new fragment and puts it in the cache in place of the old
        // one, as the next assert checks.
        BaseFragment fresh = mService.creatFragmentByIndex(MainActivity.FragmentIndex.MMI);
        assertNotSame(mmi, fresh);
        assertSame(fresh, mService.getFragmentByIndex(MainActivity.FragmentIndex.MMI));
        // The one-click indexes map to their own fragment classes.
        assertTrue(mService.getFragmentByIndex(MainActivity.FragmentIndex.TWS_ONE_CLICK) instanceof TwsOneClickFragment);
        assertTrue(mService.getFragmentByIndex(MainActivity.FragmentIndex.SINGLE_ONE_CLICK) instanceof SingleOneClickFragment);
    }

    @Test
    public void onTaskRemovedStopsTheAirDumpOnlyWhenTheTwoMicScreenExists() {
        DeviceStandIn device = DeviceStandIn.get(ADDRESS);
        // Both dumps are marked as running on the device before the task is removed.
        device.airDumpOn = true;
        device.onlineDumpOn = true;
        // With no dump screen created yet, onTaskRemoved leaves the air dump on.
        mService.onTaskRemoved(null);
        Launch.idle();
        assertTrue(device.airDumpOn);

        // getFragmentByIndex creates and caches the online dump screen, and that alone still
        // leaves both dumps on.
        mService.getFragmentByIndex(MainActivity.FragmentIndex.ONLINE_DUMP);
        mService.onTaskRemoved(null);
        Launch.idle();
        assertTrue(device.onlineDumpOn);
        assertTrue(device.airDumpOn);

        // Only once the two-mic dump screen exists does onTaskRemoved turn the air dump off, and
        // the online dump stays on throughout.
        mService.getFragmentByIndex(MainActivity.FragmentIndex.TWO_MIC_DUMP);
        mService.onTaskRemoved(null);
        Launch.idle();
        assertFalse(device.airDumpOn);
        assertTrue(device.onlineDumpOn);
    }

    @Test
    public void notificationAndDisconnect() {
        NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts under BluetoothService.notifyID, and the message becomes the
        // notification text.
        mService.showNotification("FOTA failed");
        Notification notification = shadowOf(manager).getNotification(BluetoothService.notifyID);
        assertEquals("FOTA failed", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // stopNotification is expected to remove the channel named after the app.
        mService.stopNotification();
        assertNull(manager.getNotificationChannel(mActivity.getString(R.string.app_name)));

        BaseFragment mmi = Launch.open(mActivity, R.id.button_menu_mmi, MainActivity.FragmentIndex.MMI);
        // The 200 ms run lets the MMI screen's delayed answers arrive before its reset button is
        // read.
        Launch.idleFor(200);
        assertTrue(mmi.getView().findViewById(R.id.btnReset).isEnabled());
        // Disconnecting reaches both the linker state and the listeners: the MMI screen disables
        // reset, and the activity logs Disconnected as its last line.
        mService.disconnect(ADDRESS);
        Launch.idle();
        assertFalse(mService.getLorvevelLinker().isConnected(ADDRESS));
        assertFalse(mmi.getView().findViewById(R.id.btnReset).isEnabled());
        assertTrue(((TextView) mActivity.findViewById(R.id.textView_msg)).getText().toString().endsWith("Disconnected\n"));
    }
}
