/*
 * Runs as a bound Android foreground service that owns one link manager and remembers the current
 * connection target, which is the address, transport name and link parameters. The connect
 * overloads record that target before handing it to the linker. The PEQ, MMI, FOTA and log-dump
 * getters then build their managers lazily from it, or rebuild them when the target changes, so
 * connect should come first. The service also caches one fragment per screen index and pushes
 * privilege changes to every cached fragment. Manager getters and fragment lookup are synchronized
 * on the service instance; connect, privilege changes and notification calls are not.
 */
package com.lorvevel.ab1562;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.LorvevelFotaMgrEx1562;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libpeq1562.LorvevelPeqMgr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BluetoothService extends Service {
    private static final String TAG = "Lorvevel_" + BluetoothService.class.getSimpleName();

    /**
     * Transport names that the two connect overloads store in mTargetPhy and that getTargetPhy
     * returns.
     */
    public static final String PHY_GATT = "GATT";
    public static final String PHY_SPP = "SPP";
    /**
     * Null until the first connect call.
     */
    private String mTargetPhy;

    /**
     * Address taken from the latest link parameters; it is the key passed to getHost and to every
     * manager constructor.
     */
    private String mTargetAddr;

    /**
     * Created in onCreate and set to null in onDestroy.
     */
    private LorvevelLinker mLorvevelLinker;
    private LorvevelPeqMgr mLorvevelPeqMgr;
    private LorvevelMmiMgr mLorvevelMmiMgr;
    private Lorvevel1562FotaMgr mLorvevelFotaMgr;
    private LorvevelFotaMgrEx1562 mLorvevelFotaMgrEx;
    private LorvevelDumpMgr mLorvevelLogDumpMgr;

    /**
     * Link parameters from the latest connect; each manager getter compares their link type and
     * address with the manager's own to decide whether to rebuild.
     */
    private LinkParam mLinkParam;
    /**
     * Holds at most one fragment per index, because creatFragmentByIndex replaces any earlier
     * entry for the same key.
     */
    private HashMap<MainActivity.FragmentIndex, BaseFragment> mFragmentMap;
    /**
     * Used both by startForeground and by showNotification, so showNotification updates the posted
     * foreground notification instead of adding a second one.
     */
    public static final int notifyID = 21862;
    /**
     * Starts in customer mode and is changed only through changePrivilege.
     */
    private BaseFragment.PrivilegeState mPrivilegeState = BaseFragment.PrivilegeState.CustomerMode;

    /**
     * Only stored and returned here; callers set it with setDeviceType and it starts as UNKNOWN.
     */
    public enum DeviceType {
        UNKNOWN,
        TWS,
        HEADSET
    }

    /**
     * When the app's task is swiped away, any dump in progress is ended. The online dump is
     * stopped only while its fragment reports logging. The air dump is stopped whenever the
     * two-mic fragment has been created. getLorvevelLogDumpMgr may build a manager on the spot.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // finish online log
        if(mFragmentMap.containsKey(MainActivity.FragmentIndex.ONLINE_DUMP)) {
            // The cast holds because creatFragmentByIndex stores an OnlineLogTabFragment under
            // ONLINE_DUMP.
            if (((OnlineLogTabFragment) mFragmentMap.get(MainActivity.FragmentIndex.ONLINE_DUMP)).isStartLogging()) {
                getLorvevelLogDumpMgr().stopOnlineDump();
            }
        }
        if(mFragmentMap.containsKey(MainActivity.FragmentIndex.TWO_MIC_DUMP)) {
            getLorvevelLogDumpMgr().stopAirDump();
        }
    }

    /**
     * onBind returns an instance of this binder, so clients in the same process can reach this
     * service object directly through getService.
     */
    public class LocalBinder extends Binder {

        BluetoothService getService() {
            return BluetoothService.this;
        }
    }

     /**
      * Built in onCreate with icon and ongoing flag; showNotification reuses it and changes only
      * title and text, so those settings carry over.
      */
     Notification.Builder mNotificationBuilder;

    /**
     * Posts under notifyID, so the message replaces the text of the foreground notification
     * started in onCreate.
     */
    public void showNotification(String message) {

        // Obtain the NotificationManager
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationBuilder
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message);

        mNotificationManager.notify(notifyID, mNotificationBuilder.build());
    }

    public void stopNotification(){
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The app name is the channel id that setForeground creates from onCreate and that
        // mNotificationBuilder uses on Android 8.0 and above. Below 8.0 this method does nothing.
        String channelId = getResources().getString(R.string.app_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.deleteNotificationChannel(channelId);
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        // Called with the app name, so on Android 8.0 and above the channel id, channel name and
        // notification title all equal the app name.
        setForeground(getResources().getString(R.string.app_name));

        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android 8.0以上才有notificationchannel
            // The channel id matches the one created by setForeground just above, so notifications
            // built here post to that existing channel.
            mNotificationBuilder = new Notification.Builder(getApplicationContext(),getResources().getString(R.string.app_name));
        }else {
            mNotificationBuilder = new Notification.Builder(getApplicationContext());
        }

        mNotificationBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("Lorvevel APP")
                .setOngoing(true);

        // The fragment map is created here, so onTaskRemoved and the fragment methods depend on
        // onCreate having run, which the service lifecycle ensures.
        mLorvevelLinker = new LorvevelLinker(this);
        mFragmentMap = new HashMap<>();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        mLorvevelLinker = null;
        // Passing true also removes the foreground notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * One binder instance is shared by every client that binds.
     */
    private final IBinder mBinder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;

    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    public String getTargetAddr() {
        return mTargetAddr;
    }

    public String getTargetPhy() {
        return mTargetPhy;
    }

    /**
     * Shared logger singleton used by the getters and connect methods.
     */
    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    public synchronized LorvevelLinker getLorvevelLinker() {
        return mLorvevelLinker;
    }

    //create LorvevelPeqMgr
    public synchronized LorvevelPeqMgr getLorvevelPeqMgr() {
        if (mLorvevelPeqMgr == null) {
            gLogger.d(TAG, "create LorvevelPeqMgr");
            // The first call builds the manager from the current address, the host the linker
            // keeps for that address, and mLinkParam.
            mLorvevelPeqMgr = new LorvevelPeqMgr(mTargetAddr, mLorvevelLinker.getHost(mTargetAddr), mLinkParam);
        } else if (!(mLinkParam.getLinkType() == mLorvevelPeqMgr.getLinkParam().getLinkType())
                || !mLinkParam.getLinkAddress().equals(mLorvevelPeqMgr.getLinkParam().getLinkAddress())) {
            // re-connect case
            mLorvevelPeqMgr.destroy();
            gLogger.d(TAG, "re-create LorvevelPeqMgr");
            // Example: after a GATT connect to an address that the manager first used over SPP,
            // the link types differ, so the old manager is destroyed and a new one is bound to the
            // GATT host. With the same type and address, the cached instance is returned.
            mLorvevelPeqMgr = new LorvevelPeqMgr(mTargetAddr, mLorvevelLinker.getHost(mTargetAddr), mLinkParam);

        }
        return mLorvevelPeqMgr;
    }

    //create LorvevelMmiMgr
    public synchronized LorvevelMmiMgr getLorvevelMmiMgr() {
        if (mLorvevelMmiMgr == null) {
            gLogger.d(TAG, "create LorvevelMmiMgr");
            // Built and rebuilt the same way as the PEQ manager; a changed link type or address
            // destroys the old instance first.
            mLorvevelMmiMgr = new LorvevelMmiMgr(mTargetAddr, mLorvevelLinker.getHost(mTargetAddr), mLinkParam);
        } else if (!(mLinkParam.getLinkType() == mLorvevelMmiMgr.getLinkParam().getLinkType())
                || !mLinkParam.getLinkAddress().equals(mLorvevelMmiMgr.getLinkParam().getLinkAddress())) {
            // re-connect case
            mLorvevelMmiMgr.destroy();
            gLogger.d(TAG, "re-create LorvevelMmiMgr");
            mLorvevelMmiMgr = new LorvevelMmiMgr(mTargetAddr, mLorvevelLinker.getHost(mTargetAddr), mLinkParam);
        }
        return mLorvevelMmiMgr;
    }

    //create Lorvevel1562FotaMgr
    public synchronized Lorvevel1562FotaMgr getLorvevelFotaMgr() {
        // Only one of the two FOTA managers is kept at a time: asking for this one destroys and
        // drops the extended manager first, and getLorvevelFotaMgrEx does the reverse. Callers must
        // not hold on to the other manager after switching.
        if (mLorvevelFotaMgrEx != null) {
            gLogger.d(TAG, "destroy LorvevelFotaMgrEx");
            mLorvevelFotaMgrEx.destroy();
            mLorvevelFotaMgrEx = null;
        }

        if (mLorvevelFotaMgr == null) {
            gLogger.d(TAG, "create Lorvevel1562FotaMgr");
            // Unlike the other managers, this one receives the whole linker and no link
            // parameters, yet the rebuild check below still reads its getLinkParam.
            mLorvevelFotaMgr = new Lorvevel1562FotaMgr(mTargetAddr, mLorvevelLinker);
        } else if (!(mLinkParam.getLinkType() == mLorvevelFotaMgr.getLinkParam().getLinkType())
                || !mLinkParam.getLinkAddress().equals(mLorvevelFotaMgr.getLinkParam().getLinkAddress())) {
            // re-connect case
            mLorvevelFotaMgr.destroy();
            gLogger.d(TAG, "re-create Lorvevel1562FotaMgr");
            mLorvevelFotaMgr = new Lorvevel1562FotaMgr(mTargetAddr, mLorvevelLinker);
        }
        return mLorvevelFotaMgr;
    }

    //create LorvevelFotaMgrEx1562
    public synchronized LorvevelFotaMgrEx1562 getLorvevelFotaMgrEx() {
        // This mirrors getLorvevelFotaMgr: the plain FOTA manager is destroyed and dropped before
        // the extended one is created or reused.
        if (mLorvevelFotaMgr != null) {
            gLogger.d(TAG, "destroy Lorvevel1562FotaMgr");
            mLorvevelFotaMgr.destroy();
            mLorvevelFotaMgr = null;
        }

        if (mLorvevelFotaMgrEx == null) {
            gLogger.d(TAG, "create LorvevelFotaMgrEx1562");
            // The extended manager receives the link parameters as well as the linker.
            mLorvevelFotaMgrEx = new LorvevelFotaMgrEx1562(mTargetAddr, mLorvevelLinker, mLinkParam);
        } else if (!(mLinkParam.getLinkType() == mLorvevelFotaMgrEx.getLinkParam().getLinkType())
                || !mLinkParam.getLinkAddress().equals(mLorvevelFotaMgrEx.getLinkParam().getLinkAddress())) {
            // re-connect case
            mLorvevelFotaMgrEx.destroy();
            gLogger.d(TAG, "re-create LorvevelFotaMgrEx1562");
            mLorvevelFotaMgrEx = new LorvevelFotaMgrEx1562(mTargetAddr, mLorvevelLinker, mLinkParam);
        }
        return mLorvevelFotaMgrEx;
    }

    public synchronized LorvevelDumpMgr getLorvevelLogDumpMgr() {
        if (mLorvevelLogDumpMgr == null) {
            gLogger.d(TAG, "create LorvevelDumpMgr");
            // onTaskRemoved also goes through this getter, so swiping the task away with no dump
            // manager yet creates one for the current target.
            mLorvevelLogDumpMgr = new LorvevelDumpMgr(mTargetAddr, mLorvevelLinker.getHost(mTargetAddr), mLinkParam);
        } else if (!(mLinkParam.getLinkType() == mLorvevelLogDumpMgr.getLinkParam().getLinkType())
                || !mLinkParam.getLinkAddress().equals(mLorvevelLogDumpMgr.getLinkParam().getLinkAddress())) {
            // re-connect case
            mLorvevelLogDumpMgr.destroy();
            gLogger.d(TAG, "re-create LorvevelDumpMgr");
            mLorvevelLogDumpMgr = new LorvevelDumpMgr(mTargetAddr, mLorvevelLinker.getHost(mTargetAddr), mLinkParam);
        }
        return mLorvevelLogDumpMgr;
    }

    private DeviceType mDeviceType = DeviceType.UNKNOWN;

    public void setDeviceType(DeviceType deviceType) {
        mDeviceType = deviceType;
    }

    public DeviceType getDeviceType(){
        return mDeviceType;
    }

    /**
     * change privilege of all created fragments
     * @param privilegeState
     */
    public void changePrivilege(BaseFragment.PrivilegeState privilegeState) {
        // The state is saved before fragments are notified, so fragments created later can read it
        // through getPrivilegeState.
        mPrivilegeState = privilegeState;

        BaseFragment fragment = null;
        Iterator<Map.Entry<MainActivity.FragmentIndex, BaseFragment>> iter = mFragmentMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<MainActivity.FragmentIndex, BaseFragment> entry = iter.next();
            fragment = entry.getValue();
            // Only fragments already in the map are told; fragments created afterwards are not
            // pushed the new state here.
            fragment.changePrivilege(privilegeState);
        }
    }

    public BaseFragment.PrivilegeState getPrivilegeState() {
        return mPrivilegeState;
    }

    /**
     * Returns the cached fragment for the index if one exists, and otherwise delegates creation,
     * which also caches the result.
     */
    public synchronized BaseFragment getFragmentByIndex(MainActivity.FragmentIndex index) {
        Iterator<Map.Entry<MainActivity.FragmentIndex, BaseFragment>> iter = mFragmentMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<MainActivity.FragmentIndex, BaseFragment> entry = iter.next();
            MainActivity.FragmentIndex tag = entry.getKey();
            // Enum constants are singletons, so reference comparison is enough to match the key.
            if (tag == index)
                return entry.getValue();
        }
        // Reached only when no entry matched, so no cached fragment is discarded here.
        return creatFragmentByIndex(index);
    }

    /**
     * Always builds a new fragment for the index and replaces any cached one. Calling it directly,
     * rather than through getFragmentByIndex, therefore drops the previous instance from the map.
     */
    public synchronized BaseFragment creatFragmentByIndex(MainActivity.FragmentIndex index) {
        Iterator<Map.Entry<MainActivity.FragmentIndex, BaseFragment>> iter = mFragmentMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<MainActivity.FragmentIndex, BaseFragment> entry = iter.next();
            MainActivity.FragmentIndex tag = entry.getKey();
            if (tag == index) {
                mFragmentMap.remove(index);
                // Leaving the loop right after the removal keeps the iterator from advancing over
                // a map changed under it, which would throw ConcurrentModificationException.
                break;
            }
        }

        BaseFragment fragment = null;
        switch (index) {
            case INFO:
                fragment = new InfoFragment();
                break;
            case MENU:
                fragment = new MenuFragment();
                break;
            case SIMPLE_SINGLE_FOTA:
                fragment = new SimpleSingleFotaFragment();
                break;
            case SIMPLE_TWS_FOTA:
                fragment = new SimpleTwsFotaFragment();
                break;
            case SINGLE_FOTA:
                fragment = new SingleFotaFragment();
                break;
            case TWS_FOTA:
                fragment = new TwsFotaFragment();
                break;
            case PEQ:
                fragment = new PeqFragment();
                break;
            case MMI:
                fragment = new MmiFragment();
                break;
            case KEY_ACTION:
                fragment = new KeyActionFragment();
                break;
            case ANTENNA:
                fragment = new AntennaFragment();
                break;
            case TWO_MIC_DUMP:
                fragment = new TwoMicDumpFragment();
                break;
            case ANC_DUMP:
                fragment = new AncDumpFragment();
                break;
            case MINI_DUMP:
                fragment = new MiniDumpFragment();
                break;
            case OFFLINE_DUMP:
                fragment = new OfflineDumpFragment();
                break;
            case ONLINE_DUMP:
                fragment = new OnlineLogTabFragment();
                break;
            case SINGLE_ONE_CLICK:
                fragment = new SingleOneClickFragment();
                break;
            case TWS_ONE_CLICK:
                fragment = new TwsOneClickFragment();
                break;
        }
        // Overwrites any entry for the index, keeping one fragment per key.
        mFragmentMap.put(index, fragment);
        return fragment;
    }

    public void setForeground(String name) {
        // Below Android 8.0 no channel is needed, so a plain notification starts foreground mode
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Notification notification =
                    new Notification.Builder(this)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(name)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .build();
            startForeground(notifyID, notification);
        } else {
            // The given name serves as both channel id and channel name; from onCreate that is the
            // app name, the id stopNotification later deletes.
            NotificationChannel channel = new NotificationChannel(name, name,
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // With no notification manager, the method returns before startForeground, so the
            // service is not placed in the foreground.
            if (manager == null) return;
            manager.createNotificationChannel(channel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, name);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setContentTitle(name)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setAutoCancel(true)
                    .build();
            startForeground(notifyID, notification);
        }
    }


    //connect
    public void connect(SppLinkParam sppLinkParam, HashMap<String, HostStateListener> hostStateListenerHashMap) {
        // The target address, transport and parameters are stored before linking, so manager
        // getters called afterwards compare against the new target and rebuild stale managers.
        gLogger.d(TAG, "connect SPP");
        mTargetAddr = sppLinkParam.getLinkAddress();
        mTargetPhy = PHY_SPP;
        mLinkParam = sppLinkParam;
        // The listener map is passed to the linker unchanged.
        mLorvevelLinker.connect(sppLinkParam, hostStateListenerHashMap);
    }

    public void connect(GattLinkParam gattLinkParam, HashMap<String, HostStateListener> hostStateListenerHashMap) {
        // Same steps as the SPP overload, but records GATT as the transport.
        gLogger.d(TAG, "connect GATT");
        mTargetAddr = gattLinkParam.getLinkAddress();
        mTargetPhy = PHY_GATT;
        mLinkParam = gattLinkParam;
        mLorvevelLinker.connect(gattLinkParam, hostStateListenerHashMap);
    }

    //disconnect
    public void disconnect(String purposedAddr) {
        gLogger.d(TAG, "disconnect: " + purposedAddr);
        // Only the linker is asked to disconnect; the stored target and cached managers stay, so a
        // later connect with the same type and address lets the getters reuse those managers.
        mLorvevelLinker.disconnect(purposedAddr);
    }
}
