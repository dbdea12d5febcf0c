/*
 * Holds what each screen shares and the helpers the screens call. onAttach stores the host as
 * MainActivity, and both showNotification and createLogFile work through that stored activity;
 * createLogFile also adds its printer to the one shared logger. The four HostStateListener
 * callbacks do nothing here, so subclasses override only those they need. Subclasses set mTitle,
 * which MainActivity.changeFragment shows as the window title.
 */
package com.lorvevel.ab1562;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblogger.LorvevelFilePrinter;
import com.lorvevel.liblogger.LorvevelLogger;

import java.io.File;

/**
 * What every screen shares: the device it works on (from its arguments), the activity, the
 * logger, and empty defaults for the host callbacks.
 */
public class BaseFragment extends Fragment implements HostStateListener {
    public enum PrivilegeState {
        CustomerMode
    }

    /**
     * Both folder paths are built from the external storage root when each fragment is
     * constructed, and each ends with a slash so a file name can be appended directly.
     */
    protected final String SINGLE_LOCAL_FW_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/AB1562_Headset/";
    protected final String MCSYNC_LOCAL_FW_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/AB1562_MCSync/";

    protected String mTitle;
    protected String mTargetAddr;
    protected String mTargetPhy;
    protected byte[] mBleScanRecord;
    protected MainActivity mActivity;
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();
    protected LorvevelFilePrinter mFilePrinter;
    protected PrivilegeState mPrivilegeState = PrivilegeState.CustomerMode;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity,
        // and mActivity stays null until this runs, so showNotification and createLogFile need the
        // fragment attached.
        mActivity = (MainActivity) context;
    }

    public void changePrivilege(PrivilegeState privilegeState) {
        mPrivilegeState = privilegeState;
    }

    public void showNotification(String message) {
        // Does nothing while the activity has no bound service, both before its service connection
        // arrives and after it drops.
        if (mActivity.getBluetoothService() != null) {
            mActivity.getBluetoothService().showNotification(message);
        }
    }

    /**
     * The dialog has fixed text, and its OK button has no listener, so it only closes the dialog.
     */
    public void showErrorMsg(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Error")
                .setMessage("The operation failed. See the message log for details.")
                .setPositiveButton("OK", null)
                .show();
    }

    /** Starts a log file for the device and adds it to the logger. */
    public LorvevelFilePrinter createLogFile(String addr) {
        // For address 00:11:22:33:44:55 at millisecond 1234, the name is
        // log_001122334455_1234.txt, in the app's external files folder.
        File file = new File(mActivity.getExternalFilesDir(null),
                "log_" + addr.replace(":", "") + "_" + System.currentTimeMillis() + ".txt");
        LorvevelFilePrinter printer = new LorvevelFilePrinter(file);
        // From here on, the shared logger also writes every line to this file.
        gLogger.addPrinter(printer);
        return printer;
    }

    @Override
    public void onHostConnected() {
    }

    @Override
    public void onHostDisconnected() {
    }

    @Override
    public void onHostInitialized() {
    }

    @Override
    public void onHostError(int errorCode) {
    }
}
