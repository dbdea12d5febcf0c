/*
 * Drives the connection for one device and hosts its screens. onCreate shows a progress dialog,
 * then starts and binds BluetoothService; the service connection asks the service to connect over
 * GATT or SPP and hands it mHostStateListener. That listener inits the linker once connected,
 * dismisses the dialog on initialization or error, and opens the menu on the first initialization.
 * changeFragment swaps screens taken from the service's cache, and updateMsg appends each status
 * line to the on-screen log on the UI thread.
 */
package com.lorvevel.ab1562;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.HashMap;

/**
 * Holds the screens for one device. Started with the device's address and PHY, it starts and binds
 * BluetoothService, connects to the device and shows the menu once the link is initialized.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Serves both as the log tag and as the key under which this activity's listener is handed to
     * the service.
     */
    private static final String TAG = "Lorvevel_" + MainActivity.class.getSimpleName();

    public static final String EXTRAS_DEVICE_BDA = "EXTRAS_DEVICE_BDA";
    public static final String EXTRAS_DEVICE_PHY = "EXTRAS_DEVICE_PHY";
    public static final String EXTRAS_BLE_DEVICE_SCAN_RECORD = "EXTRAS_BLE_DEVICE_SCAN_RECORD";

    public enum FragmentIndex {
        INFO,
        MENU,
        SIMPLE_SINGLE_FOTA,
        SIMPLE_TWS_FOTA,
        SINGLE_FOTA,
        TWS_FOTA,
        PEQ,
        MMI,
        KEY_ACTION,
        ANTENNA,
        TWO_MIC_DUMP,
        ANC_DUMP,
        MINI_DUMP,
        OFFLINE_DUMP,
        ONLINE_DUMP,
        SINGLE_ONE_CLICK,
        TWS_ONE_CLICK
    }

    public enum MsgType {
        GENERAL,
        ERROR
    }

    private final LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * Null until the service connection arrives and again after onServiceDisconnected; the host
     * callbacks and changeFragment use it without a null check.
     */
    private BluetoothService mBluetoothService;
    /**
     * Null until the first changeFragment; onHostInitialized relies on that to open the menu only
     * on the first initialization.
     */
    private BaseFragment mCurrentFragment;
    private TextView mTextViewMsg;
    private String mTargetAddr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTextViewMsg = findViewById(R.id.textView_msg);
        // Read once here; the same address is used for the dialog text, the connection and the
        // linker init.
        mTargetAddr = getIntent().getStringExtra(EXTRAS_DEVICE_BDA);

        // The dialog stays up until onHostInitialized or onHostError dismisses it, or until
        // onDestroy does.
        ProgressDialogUtil.show(this, "Connecting to " + mTargetAddr + "...");
        Intent intent = new Intent(this, BluetoothService.class);
        // Starting the service as well as binding it keeps it running after unbindService in
        // onDestroy, until it is stopped.
        startService(intent);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        ProgressDialogUtil.dismiss();
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    public BluetoothService getBluetoothService() {
        return mBluetoothService;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothService = ((BluetoothService.LocalBinder) service).getService();
            // A new map is built on each connection, and the service receives this activity's
            // listener under TAG.
            HashMap<String, HostStateListener> listeners = new HashMap<>();
            listeners.put(TAG, mHostStateListener);
            updateMsg(MsgType.GENERAL, "Connecting " + mTargetAddr);
            // The constant is compared against the extra, so a missing PHY extra gives false and
            // takes the SPP branch; only an exact PHY_GATT value connects over GATT with the scan
            // record.
            if (BluetoothService.PHY_GATT.equals(getIntent().getStringExtra(EXTRAS_DEVICE_PHY))) {
                mBluetoothService.connect(new GattLinkParam(mTargetAddr,
                        getIntent().getByteArrayExtra(EXTRAS_BLE_DEVICE_SCAN_RECORD)), listeners);
            } else {
                mBluetoothService.connect(new SppLinkParam(mTargetAddr), listeners);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothService = null;
        }
    };

    private final HostStateListener mHostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
            updateMsg(MsgType.GENERAL, "Connected");
            // Initialization is requested only after the link reports connected, and its
            // completion arrives as onHostInitialized.
            mBluetoothService.getLorvevelLinker().init(mTargetAddr);
        }

        @Override
        public void onHostDisconnected() {
            updateMsg(MsgType.GENERAL, "Disconnected");
        }

        @Override
        public void onHostInitialized() {
            updateMsg(MsgType.GENERAL, "Initialized");
            ProgressDialogUtil.dismiss();
            // A link that comes back, as after a FOTA reboot, leaves the open screen in place.
            if (mCurrentFragment == null) {
                changeFragment(FragmentIndex.MENU);
            }
        }

        @Override
        public void onHostError(int errorCode) {
            ProgressDialogUtil.dismiss();
            // The error code goes into the log as a red line, such as Host error: 1 in
            // MainActivityTest, and no screen is opened.
            updateMsg(MsgType.ERROR, "Host error: " + errorCode);
        }
    };

    /** Adds a line to the message log on screen; an ERROR line stands out in red. */
    public void updateMsg(final MsgType type, final String msg) {
        // The line is logged at once from the caller's thread, while the on-screen append waits
        // for the UI thread.
        gLogger.d(TAG, type + ": " + msg);
        // Posting to the UI thread lets callbacks from any thread call this method; only the UI
        // thread touches the TextView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpannableString line = new SpannableString(msg + "\n");
                if (type == MsgType.ERROR) {
                    // The span covers the whole line including its newline, so each error line
                    // carries exactly one red span.
                    line.setSpan(new ForegroundColorSpan(Color.RED), 0, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mTextViewMsg.append(line);
            }
        });
    }

    /**
     * Shows the screen for the index, hiding the current one. A screen gets the device extras as its
     * arguments before it is first added.
     */
    public void changeFragment(FragmentIndex index) {
        // The service keeps one fragment per index, so the same instance comes back on every visit
        // and keeps its state.
        BaseFragment fragment = mBluetoothService.getFragmentByIndex(index);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Arguments are set only before the first add; a fragment that is already added keeps the
        // copy it got then.
        if (!fragment.isAdded()) {
            // A copy of the intent extras, so each screen gets the address, PHY and any scan
            // record under MainActivity's extra keys.
            fragment.setArguments(new Bundle(getIntent().getExtras()));
            transaction.add(R.id.fragment_container, fragment);
        }
        // Reopening the screen already shown must not hide it, and the null check covers the first
        // call.
        if (mCurrentFragment != null && mCurrentFragment != fragment) {
            transaction.hide(mCurrentFragment);
        }
        // commit is asynchronous while mCurrentFragment and the title change at once, so the tests
        // idle the main looper before they check visibility.
        transaction.show(fragment).commit();
        mCurrentFragment = fragment;
        // Each screen sets mTitle in its constructor, as MenuFragment does with Menu.
        setTitle(fragment.mTitle);
    }
}
