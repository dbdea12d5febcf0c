/*
 * Drives a single-device firmware update screen. It shows the device's model, firmware version,
 * state and battery level as the FOTA manager reports them, lists candidate versions found as
 * local folders or on an HTTP directory listing, and starts the update once the user confirms. For
 * a local source, the image and file-system image paths go straight to the manager. For a server
 * source, a background task first fetches both files into external storage, and the manager is
 * started from that task's completion callback. The volatile mIsFotaRunning flag is shared by UI,
 * worker and callback threads; it keeps listeners registered across pause and stops phone-state,
 * info-refresh and lifecycle code from touching the controls during a run.
 */
package com.lorvevel.ab1562;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaListener;
import com.lorvevel.libfota1562.LorvevelFotaExListener1562;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.libfota1562.model.FotaSingleSettings;
import com.lorvevel.liblinker.constant.LinkTypeEnum;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SingleOneClickFragment extends BaseFragment {

    /**
     * TAG is also the key under which every listener is registered with the Bluetooth service and
     * removed again, so add and remove calls must pass the same value.
     */
    private String TAG = SingleOneClickFragment.class.getSimpleName();
    /**
     * Prefix put before every message this screen sends to the activity's message log.
     */
    private String LOG_TAG = "[FOTA] ";
    private View mView;
    private MainActivity mActivity;
    private SingleOneClickFragment mFragment;
    private LinearLayout mLinearLayoutVersionList;
    private TextView mTextViewModel, mTextViewFotaState, mTextViewFwVersion, mTextViewSelectedVersion, mTextViewBatteryLevel, mTextViewStageCounter, mTextViewTaskCounter;
    private RadioButton mRadioButtonLocal, mRadioButtonServer;
    private Button mButtonGo;
    private ProgressBar mProgressBar_main;
    private List<ToggleButton> mVersionToggleButtonList;
    /**
     * Static, so one dialog reference is shared by all instances of this fragment; dismissDialog
     * closes whichever alert was recorded last.
     */
    private static AlertDialog mAlertDialog = null;
    /**
     * Scan record taken from the arguments; it is used only when a GATT link parameter is built.
     */
    byte[] mBleScanRecord;
    TelephonyManager mTelephonyManager;
    MyPhoneStateListener mPhoneStateListener;
    final String channelID = "FotaChannel";
    final int notifyID = 56;

    /**
     * Upper-case markers are searched for inside upper-cased file names, so case is ignored on the
     * file side; for example "lr_fota_app.bin" contains LR_BIN_FILE_PREFIX once upper-cased.
     */
    private final String LR_BIN_FILE_PREFIX = "LR_FOTA";
    private final String LR_FILE_SYSTEM_PREFIX = "LR_FILESYSTEM";

    /**
     * Model reported by the device; it names the sub-folder or sub-path under which versions are
     * listed.
     */
    private String mModelName = null;
    /**
     * Version picked in the list; null means none is picked yet, and the next list build then
     * auto-selects its first valid entry.
     */
    private String mVersionName = null;
    /**
     * Names of the main image and the file-system image resolved for the chosen version; for
     * server runs they also name the downloaded files in external storage.
     */
    private String mBinFileName = null;
    private String mFileSystemBinName = null;

    private FotaSingleActionEnum mSingleActionEnum = null;
    private FotaSingleSettings mFotaSingleSettings = new FotaSingleSettings();

    /**
     * Written from the UI thread, download threads and library callbacks, hence volatile. While
     * true, pause and hide keep listeners attached, info updates leave the version list alone and
     * call-state changes leave the Go button alone.
     */
    private volatile boolean mIsFotaRunning = false;

    public SingleOneClickFragment() {
        mTitle = "FOTA - Single Mode";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other host makes this cast throw
        // ClassCastException.
        mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so addAllListener can register the fragment itself as host listener from inside
        // other code.
        mFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_single_one_click, container, false);
        // initUImember has to run before initTelMgr, because checkPhoneState in the latter enables
        // or disables the Go button that initUImember looks up.
        initUImember();
        initTelMgr();

        mFotaSingleSettings.programInterval = 0;
        mFotaSingleSettings.batteryThreshold = 20;
        return mView;
    }

    private void initUImember() {

        // The arguments must carry the target address and link type; without a Bundle the first
        // getString call throws a NullPointerException.
        Bundle extras = getArguments();
        mTargetAddr = extras.getString("EXTRAS_DEVICE_BDA");
        mTargetPhy = extras.getString("EXTRAS_DEVICE_PHY");
        mBleScanRecord = extras.getByteArray("EXTRAS_BLE_DEVICE_SCAN_RECORD");

        mLinearLayoutVersionList = mView.findViewById(R.id.linearLayout_version_list);
        // A fresh list on every call, so toggle buttons from an earlier build are dropped along
        // with the views removed below.
        mVersionToggleButtonList = new LinkedList<>();

        mTextViewModel = mView.findViewById(R.id.textView_single_model);
        mTextViewFotaState = mView.findViewById(R.id.textView_single_fota_state);
        mTextViewFwVersion = mView.findViewById(R.id.textView_single_fw_version);
        mTextViewBatteryLevel = mView.findViewById(R.id.textView_single_battery_level);

        mRadioButtonLocal = mView.findViewById(R.id.radioButton_single_local_file);
        mRadioButtonServer = mView.findViewById(R.id.radioButton_single_server_file);
        mRadioButtonLocal.setOnClickListener(mOnClickListener);
        mRadioButtonServer.setOnClickListener(mOnClickListener);

        mTextViewSelectedVersion = mView.findViewById(R.id.textView_single_selected_version);
        mTextViewStageCounter = mView.findViewById(R.id.textView_single_stage_counter);
        mTextViewTaskCounter = mView.findViewById(R.id.textView_single_task_counter);

        mProgressBar_main = mView.findViewById(R.id.progressBar_main);
        mButtonGo = mView.findViewById(R.id.button_single_go);
        mButtonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gLogger.d(TAG, "click button: GO");
                showCautionDialog(mActivity, "Active FOTA Cannot Play Music", "Please DON'T play music during active FOTA");
            }
        });

        // Clears device info and progress so nothing from a previous visit shows until the next
        // info callback fills them in.
        mTextViewModel.setText("");
        mTextViewFotaState.setText("");
        mTextViewFwVersion.setText("");
        mTextViewBatteryLevel.setText("");
        mTextViewStageCounter.setText("");
        mTextViewTaskCounter.setText("");
        mProgressBar_main.setProgress(0);
        mLinearLayoutVersionList.removeAllViews();

        mModelName = null;
        mVersionName = null;
        mBinFileName = null;
        mSingleActionEnum = null;

        mVersionToggleButtonList.clear();
        setBtnEnabled(false);


    }

    private void initTelMgr() {
        mTelephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new MyPhoneStateListener();
        // Call-state changes are delivered to MyPhoneStateListener from now on; checkPhoneState
        // also checks the audio mode once at setup.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        checkPhoneState(mActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        addAllListener();

        // Skipped during a run. Otherwise the controls are locked (when a list exists) and device
        // info is queried again; the answer arrives in onSingleFotaInfoUpdated, which rebuilds the
        // list and reopens the controls.
        if ((mActivity.getBluetoothService() != null) && !mIsFotaRunning) {
            setBtnEnabled(false);
            ProgressDialogUtil.dismiss();
            mActivity.getBluetoothService().getLorvevelFotaMgrEx().querySingleFotaInfo();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // During a run the listeners stay registered, so progress, commit and reboot callbacks
        // still reach this fragment while it is paused.
        if (!mIsFotaRunning) {
            removeAllListener();
        }
    }

    @Override
    public void onDestroy() {
        gLogger.d(TAG, "onDestroy");
        // Detaches the log file printer that onDeviceRebooted may have created.
        if (mFilePrinter != null) {
            gLogger.removePrinter(mFilePrinter.getPrinterName());
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        gLogger.d(TAG, "onHiddenChanged: hidden=" + hidden);
        super.onHiddenChanged(hidden);

        // Hide and show are ignored during a run. Showing again resets the UI, re-registers
        // listeners and re-queries info, which rebuilds the version list through
        // onSingleFotaInfoUpdated.
        if (!mIsFotaRunning) {
            if (hidden) {
                removeAllListener();
            } else {
                initUImember();
                addAllListener();
                mActivity.getBluetoothService().getLorvevelFotaMgrEx().querySingleFotaInfo();
            }
        }

    }

    /**
     * Does nothing when no alert is recorded; only showAlertDialog and showCompletedDialog record
     * one.
     */
    public void dismissDialog() {
        if(mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * Error alert whose OK returns to the menu.
     */
    private void showAlertDialog(final Context activityContext, final String title, final String message) {
        showAlertDialog(activityContext, title, message, true);
    }

    /**
     * May be called from any thread: open dialogs are closed at once and the new alert is built on
     * the UI thread. With back_to_menu true, OK clears the run flag, detaches listeners, resets
     * the controls and switches to the menu. With false, OK only closes the alert and the screen
     * stays usable.
     */
    public void showAlertDialog(final Context activityContext, final String title, final String message, final boolean back_to_menu) {
        // use to dismiss progressdialog to show aleretdialog first
        dismissDialog();
        ProgressDialogUtil.dismiss();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Copies the message into the activity log as an error before the alert appears.
                mActivity.updateMsg(MainActivity.MsgType.ERROR, LOG_TAG + message);

                AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        if (back_to_menu) {
                            mIsFotaRunning = false;
                            removeAllListener();
                            resetUi();
                            mActivity.changeFragment(MainActivity.FragmentIndex.MENU);
                        } else {
                            mAlertDialog.dismiss();
                        }

                    }
                });
                // Stored so the next dialog call, or the false branch of OK, can dismiss it.
                mAlertDialog = alert.create();
                mAlertDialog.show();
            }
        });


    }

    /**
     * Success alert; its OK always ends the run state and returns to the menu, as showAlertDialog
     * does with back_to_menu true.
     */
    public void showCompletedDialog(final String title, final String message) {
        // use to dismiss progressdialog to show aleretdialog first
        dismissDialog();
        ProgressDialogUtil.dismiss();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.updateMsg(MainActivity.MsgType.GENERAL, LOG_TAG + message);

                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mIsFotaRunning = false;
                        removeAllListener();
                        resetUi();
                        mActivity.changeFragment(MainActivity.FragmentIndex.MENU);
                    }
                });
                mAlertDialog = alert.create();
                mAlertDialog.show();

            }
        });

    }

    /**
     * Confirmation shown before an update. Only OK starts anything; Cancel leaves the flag and the
     * controls as they were. This dialog is not stored in mAlertDialog, so dismissDialog cannot
     * close it.
     */
    public void showCautionDialog(final Context activityContext, final String title, final String message) {
        // use to dismiss progressdialog to show aleretdialog first
        ProgressDialogUtil.dismiss();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The flag is raised and the controls are locked before any file lookup,
                        // so phone-state and info callbacks stop changing the screen while the run
                        // is being set up.
                        mIsFotaRunning = true;
                        setBtnEnabled(false);

                        String folderPath;
                        try {

                            if (mRadioButtonServer.isChecked()) {
                                // Server source: name lookup and download run on background
                                // threads, and FOTA starts from mFileDownloadListener once both
                                // files are saved.
                                downloadBinFile("http://fw-server.example/ota-upload/Demo/AB1562_Headset/", mModelName);

                            } else {

                                //===================================
                                // use local bin file to update
                                //===================================
                                // get bin file names
                                folderPath = SINGLE_LOCAL_FW_FOLDER + mModelName + "/" + mVersionName + "/";
                                // Expected layout is SINGLE_LOCAL_FW_FOLDER/model/version/,
                                // holding one file whose name contains LR_FOTA and one containing
                                // LR_FILESYSTEM; for each marker, the first match in listing order
                                // is used.
                                mBinFileName = getLocalBinFileName(folderPath, LR_BIN_FILE_PREFIX);
                                // When a file is missing, the alert's OK clears mIsFotaRunning and
                                // returns to the menu; until then the flag stays set.
                                if (mBinFileName.length() == 0) {
                                    showAlertDialog(mActivity, "FOTA", "No valid Bin File");
                                    return;
                                }

                                mFileSystemBinName = getLocalBinFileName(folderPath, LR_FILE_SYSTEM_PREFIX);

                                if(mFileSystemBinName.length() == 0){
                                    showAlertDialog(mActivity, "FOTA", "No valid FileSystem Bin");
                                    return;
                                }

                                // pass bin file paths to FOTA handler
                                mActivity.getBluetoothService().getLorvevelFotaMgrEx().setFilePath(folderPath + mBinFileName, folderPath + mFileSystemBinName);
                                // The link type string comes from the arguments. Exactly the GATT
                                // enum name selects a GATT link carrying the scan record; any
                                // other value selects an SPP link by address.
                                LinkParam linkParam;
                                if(mTargetPhy.equals(LinkTypeEnum.GATT.toString())){
                                    linkParam = new GattLinkParam(mTargetAddr, mBleScanRecord);
                                }else{
                                    linkParam = new SppLinkParam(mTargetAddr);
                                }

                                // From here on the manager reports the run through
                                // mLorvevelFotaExListener.
                                mActivity.getBluetoothService().getLorvevelFotaMgrEx().start(linkParam, 20, false, false, true);
                            }
                        } catch (Exception e) {

                            // Any setup failure clears the flag and unlocks the controls so the
                            // user can try again.
                            Log.e(TAG, e.getMessage());
                            mIsFotaRunning = false;
                            setBtnEnabled(true);
                        }
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                AlertDialog dialog = alert.create();
                dialog.show();
            }
        });

    }


    /**
     * Switching source empties the list and forgets the selection, then rebuilds the list from
     * local folders or the server; the first valid version becomes the default.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.radioButton_single_local_file:
                    mLinearLayoutVersionList.removeAllViews();
                    mVersionToggleButtonList.clear();
                    mVersionName = null;
                    if(!getLocalBinFileList(SINGLE_LOCAL_FW_FOLDER + mModelName)){
                        // back_to_menu is false, so the user stays on this screen and can pick the
                        // other source.
                        showAlertDialog(mActivity, "Caution", "No valid bin folders/files in " + SINGLE_LOCAL_FW_FOLDER + mModelName, false);
                    }
                    break;

                case R.id.radioButton_single_server_file:
                    mLinearLayoutVersionList.removeAllViews();
                    mVersionToggleButtonList.clear();
                    mVersionName = null;
                    getServerBinFileList("http://fw-server.example/ota-upload/Demo/AB1562_Headset/" + mModelName);
                    break;
            }
        }
    };

    /**
     * Run lifecycle callbacks. Progress moves the bar, transfer completion triggers the commit
     * step, completion shows the reboot wait, and the reboot notice ends the run with a success
     * alert; failure ends it with an error alert. View work is posted to the UI thread.
     */
    private LorvevelFotaExListener1562 mLorvevelFotaExListener = new LorvevelFotaExListener1562() {
        @Override
        public void onProgressChanged(int stage, int percentage) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only percentage drives the label and the bar, which has a maximum of 100;
                    // stage is not shown.
                    mTextViewStageCounter.setText(String.format("Progress : %d%%", percentage));
                    mProgressBar_main.setMax(100);
                    mProgressBar_main.setProgress(percentage);
                }
            });

        }

        @Override
        public void onTransferCompleted() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextViewStageCounter.setText("Transformation is complete, committing....");
                    mActivity.updateMsg(MainActivity.MsgType.GENERAL, LOG_TAG + "Transformation is complete, committing....");
                    // The commit is issued from this callback, so the run only moves on to reboot
                    // if this listener is registered when the transfer finishes.
                    mActivity.getBluetoothService().getLorvevelFotaMgrEx().startCommitProcess();
                }
            });
        }

        @Override
        public void onCompleted() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextViewStageCounter.setText("Rebooting...(timeout is 4 minutes)");
                    mActivity.updateMsg(MainActivity.MsgType.GENERAL, LOG_TAG + "Rebooting...(timeout is 4 minutes)");
                }
            });
        }

        @Override
        public void onFailed(int stageEnum, int errorCode) {
            mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The error text combines stage, error code and the
                                            // manager's message lookup for that code.
                                            String errMsg = "Stage: " + stageEnum + ", ErrorCode: " + errorCode + ", ErrorMsg: " + mActivity.getBluetoothService().getLorvevelFotaMgrEx().findErrorMsg(errorCode);
                                            mIsFotaRunning = false;
                                            // The failure is posted as a notification and then
                                            // shown in an alert whose OK returns to the menu.
                                            showNotification(errMsg);
                                            showAlertDialog(mActivity, "FOTA Failed", errMsg);
                                        }
                                    }
            );
        }

        @Override
        public void onDeviceRebooted() {
            // Runs on the callback thread: any previous file printer is detached, and a new log
            // file for the target address replaces it before the UI is updated.
            if(mFilePrinter != null){
                gLogger.removePrinter(mFilePrinter.getPrinterName());
            }
            mFilePrinter = createLogFile(mTargetAddr);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsFotaRunning = false;
                    mTextViewStageCounter.setText("Rebooted");
                    mActivity.updateMsg(MainActivity.MsgType.GENERAL, LOG_TAG + "Rebooted");
                    showCompletedDialog("FOTA", "FOTA is complete!");
                }
            });
        }

        @Override
        public void onAgentChannelReceived(boolean isRightChannel) {

        }


    };

    /**
     * Device-info callbacks; only single-device info and battery level are acted on here.
     */
    private Lorvevel1562FotaListener mLorvevelFotaListener = new Lorvevel1562FotaListener() {
        @Override
        public void notifyCompleted(String message) {

        }

        @Override
        public void notifyError(int stage, int errorCode, String errorMessage) {
        }

        @Override
        public void notifyInterrupted(String message) {

        }

        @Override
        public void notifyStatus(String message) {

        }

        @Override
        public void onProgressUpdated(String stageName, int stageNum, int stageTotalNum, int process, int total) {

        }

        @Override
        public void onSingleFotaInfoUpdated(final FotaSingleInfo fotaSingleInfo) {
            // The model name is stored before posting, so the posted UI code and later source
            // switches already see it.
            mModelName = fotaSingleInfo.agentModelName;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextViewFotaState.setText(fotaSingleInfo.agentFotaState);
                    mTextViewModel.setText(mModelName);
                    mTextViewFwVersion.setText(fotaSingleInfo.agentVersion);

                    // During a run the info labels still update, but the version list and the
                    // selection are left intact.
                    if(!mIsFotaRunning) {
                        mLinearLayoutVersionList.removeAllViews();
                        mVersionToggleButtonList.clear();
                        if (mRadioButtonServer.isChecked()) {
                            // The label was just set to mModelName, so this path matches the one
                            // the radio buttons build.
                            getServerBinFileList("http://fw-server.example/ota-upload/Demo/AB1562_Headset/" + mTextViewModel.getText().toString());
                        } else {
                            String localUrl = SINGLE_LOCAL_FW_FOLDER + mTextViewModel.getText().toString();
                            if(!getLocalBinFileList(localUrl)){
                                showAlertDialog(mActivity, "Caution", "No valid bin folders/files in " + localUrl, false);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onBatteryStatusReceived(byte agent_index, final int batteryLevel) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextViewBatteryLevel.setText(String.valueOf(batteryLevel));
                }
            });
        }

        @Override
        public void onDualFotaInfoUpdated(FotaDualInfo dualFotaInfo) {

        }

        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum available_action) {

        }

        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum available_action) {

        }

        @Override
        public void onFileSystemTypeReceived(boolean needToUpgrade) {

        }

        @Override
        public void onFileSystemVersionReceived(AgentPartnerEnum agent, String fileSystemVersion) {

        }


    };

    /**
     * Makes the toggle buttons act as a single choice: every one is unchecked, then the clicked
     * one is checked and its label becomes the target version.
     */
    private View.OnClickListener mVersionButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            ToggleButton tb = (ToggleButton) view;
            for (ToggleButton btn : mVersionToggleButtonList
            ) {
                btn.setChecked(false);
            }
            tb.setChecked(true);

            mVersionName = tb.getText().toString();
            mTextViewSelectedVersion.setText("Target Version: " + mVersionName);
        }
    };

    /**
     * Adds one disabled toggle for each sub-directory of localUrl whose name passes
     * isVersionNameValid, in listFiles order. Returns true and enables the controls only when at
     * least one was added. A missing path, a plain file or no valid folder returns false and
     * leaves the controls untouched.
     */
    private boolean getLocalBinFileList(String localUrl) {

        File file = new File(localUrl);
        if (file.exists()) {
            // get all the files from a directory
            if (file.isDirectory()) {
                File[] fList = file.listFiles();
                for (int i = 0; i < fList.length; i++) {
                    File f = fList[i];
                    // check if is directory
                    if (f.isDirectory()) {
                        if(isVersionNameValid(f.getName())) {
                            String boxStr = f.getName();
                            ToggleButton toggleButton = new ToggleButton(mActivity);
                            toggleButton.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                            toggleButton.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                            toggleButton.setText(boxStr);
                            toggleButton.setTextOn(boxStr);
                            toggleButton.setTextOff(boxStr);
                            toggleButton.setEnabled(false);
                            toggleButton.setOnClickListener(mVersionButtonClickListener);
                            mLinearLayoutVersionList.addView(toggleButton);
                            mVersionToggleButtonList.add(toggleButton);

                            // The first valid entry becomes the default only when nothing is
                            // selected, which is why the radio handlers reset mVersionName first.
                            if (mVersionName == null) {
                                mVersionName = boxStr;
                                mTextViewSelectedVersion.setText("Target Version: " + mVersionName);
                                toggleButton.setChecked(true);
                            }
                        }
                    }
                }
                if (mVersionToggleButtonList.size() > 0) {
                    setBtnEnabled(true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fetches the directory listing on a new thread, then posts button creation to the UI thread.
     * An empty reply is treated as a network failure, with an alert that keeps the user on this
     * screen.
     */
    private void getServerBinFileList(final String link_path) {

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        String content = getUrlContent(link_path);
                        if (content.length() == 0) {
                            showAlertDialog(mActivity, "FOTA", "Network issue", false);
                            return;
                        }

                        final List<String> versionList = getWebItemList(content);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Walks the listing from its end, so the page's last entry is
                                // shown first and becomes the default; a listing of V1.0.0 then
                                // V1.0.1 shows V1.0.1 on top and selects it.
                                for (int i=versionList.size()-1 ; i>=0 ; i--) {
                                    String boxStr = versionList.get(i);
                                    if(isVersionNameValid(boxStr)) {
                                        ToggleButton toggleButton = new ToggleButton(mActivity);
                                        toggleButton.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                                        toggleButton.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                                        toggleButton.setText(boxStr);
                                        toggleButton.setTextOn(boxStr);
                                        toggleButton.setTextOff(boxStr);
                                        toggleButton.setEnabled(false);
                                        toggleButton.setOnClickListener(mVersionButtonClickListener);
                                        mLinearLayoutVersionList.addView(toggleButton);
                                        mVersionToggleButtonList.add(toggleButton);

                                        if (mVersionName == null) {
                                            mVersionName = boxStr;
                                            mTextViewSelectedVersion.setText("Target Version: " + mVersionName);
                                            toggleButton.setChecked(true);
                                        }
                                    }
                                }
                                // Unlike the local path, an empty result is reported here with its
                                // own alert.
                                if (mVersionToggleButtonList.size() > 0) {
                                    setBtnEnabled(true);
                                }else{
                                    showAlertDialog(mActivity, "FOTA", "No valid version", false);
                                }
                            }
                        });
                    }
                }
        ).start();

    }



    /**
     * Blocking, and called from the download thread. Returns the first listing entry whose
     * upper-cased text contains the marker, or "" when nothing matches or the fetch fails; a
     * failed fetch also raises an alert that returns to the menu.
     */
    private String getServerBinFileName(String link_path, String strStartWith) {

        String content = getUrlContent(link_path);
        if (content.length() == 0) {
            showAlertDialog(mActivity, "FOTA", "Network issue");
            return "";
        }

        List<String> fileList = getWebItemList(content);
        if (fileList.size() > 0) {
            for (String str :
                    fileList) {
                if (str.toUpperCase().contains(strStartWith)) {
                    return str;
                }
            }
        }

        return "";
    }

    /**
     * Local counterpart: returns the first entry of filePath in listFiles order, sub-directories
     * included, whose upper-cased name contains the marker, or "" when the folder is missing or
     * nothing matches.
     */
    private String getLocalBinFileName(String filePath, String strStartWith) {

        File file = new File(filePath);
        if (file.exists()) {
            // get all the files from a directory
            if (file.isDirectory()) {
                File[] fList = file.listFiles();
                for (int i = 0; i < fList.length; i++) {
                    File f = fList[i];
                    if ((f.getName().toUpperCase()).contains(strStartWith)) {
                        return f.getName();
                    }
                }
            }
        }

        return "";
    }

    /**
     * Called on the UI thread, since it sets a label. Both names are resolved on a new thread, and
     * the download starts only if both are found; otherwise the run flag is cleared and the
     * controls reopen.
     */
    private void downloadBinFile(final String link_path, final String model_name) {

        mTextViewStageCounter.setText("File Download...");
        mActivity.updateMsg(MainActivity.MsgType.GENERAL, LOG_TAG + "File downloading.");

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // URL shape is base + model + "/" + version + "/"; the task appends each
                        // file name to it.
                        String web_file_path = link_path + model_name + "/" + mVersionName + "/";
                        mBinFileName = getServerBinFileName(web_file_path, LR_BIN_FILE_PREFIX);
                        mFileSystemBinName = getServerBinFileName(web_file_path, LR_FILE_SYSTEM_PREFIX);

                        if (mBinFileName.length() > 0 && mFileSystemBinName.length() > 0) {
                            List<String> binFileNameList = new LinkedList<>();
                            binFileNameList.add(mBinFileName);
                            binFileNameList.add(mFileSystemBinName);
                            mIsFotaRunning = true;
                            // Both names go into one list, so the task fetches them in order and
                            // reports one combined progress.
                            new DownloadFileFromURL(mFileDownloadListener, web_file_path, binFileNameList).execute();
                        } else {
                            mIsFotaRunning = false;
                            showAlertDialog(mActivity, "FOTA", "No valid Bin File", false);
                            setBtnEnabled(true);
                        }
                    }
                }
        ).start();
    }

    /**
     * Collects the text of every anchor in an HTML listing, in page order; for example `<A
     * HREF="V1.2.3/">V1.2.3</A>` yields "V1.2.3". The closing tag must be upper-case "</A>", and
     * anchor text containing whitespace is not matched.
     */
    public List<String> getWebItemList(final String content) {

        final List<String> tagValue = new ArrayList<String>();

        // use regular expression to get file name
        final Pattern p = Pattern.compile("\">(\\S+)</A>");
        final Matcher m = p.matcher(content);
        while (m.find()) {
            tagValue.add(m.group(1));
        }

        return tagValue;
    }

    /**
     * Accepts any string containing "V", a digit, any character, a digit, any character, a digit,
     * because "." is unescaped and find() searches anywhere; "V1.2.3" and "FW_V1_2_3" both pass,
     * "v1.2.3" does not.
     */
    private boolean isVersionNameValid(String str) {

        // use regular expression to judgeing version name is correct or not
        final Pattern p = Pattern.compile("V[0-9].[0-9].[0-9]");
        final Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the whole response of a blocking request as text, ending each line with "\n", and
     * returns "" on any IOException, which callers treat as a network problem. The
     * Content-Encoding header, when present, is used as the charset name; otherwise UTF-8 is used.
     */
    public String getUrlContent(String urlString) {
        StringBuilder sb = new StringBuilder();
        try {
            URLConnection con = new URL(urlString).openConnection();
            String encoding = con.getContentEncoding();
            if (encoding == null) {
                encoding = "UTF-8";
            }
            BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream(), encoding));
            String inputLine;
            try {
                while ((inputLine = rd.readLine()) != null) {
                    sb.append(inputLine).append("\n");
                }
            } finally {
                // Closing in finally releases the stream even if a read fails part way through.
                rd.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return "";
        }
        return sb.toString();
    }

    /**
     * Downloads each named file from mWebServerUrl into external storage in list order. It reports
     * progress through the listener and signals completion from onPostExecute; the execute
     * arguments are not read.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        FileDownloadListener mFileDownloadListener;
        String mWebServerUrl;
        List<String> mFileNameList;

        public DownloadFileFromURL(FileDownloadListener listener, String webServerUrl, List<String> fileNameList) {
            mFileDownloadListener = listener;
            mWebServerUrl = webServerUrl;
            mFileNameList = fileNameList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            // 1-based index of the file being fetched, used to scale the progress.
            int fileIndex = 1;
            try {
                int fileCount = mFileNameList.size();
                for(String fileName: mFileNameList) {
                    // The target path is checked before any network request, so a rejected name
                    // fails the task before a download starts.
                    File outFile = resolveDownloadFile(fileName);
                    URL url = new URL(mWebServerUrl + fileName);
                    URLConnection connection = url.openConnection();
                    // This connection is opened only to read the length; the data comes through a
                    // second stream opened by url.openStream.
                    connection.connect();
                    // getting file length
                    int lengthOfFile = connection.getContentLength();
                    // input stream to read file - with 8k buffer
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    // Output stream to write file
                    OutputStream output = new FileOutputStream(outFile);
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (int) ((total * 100) / lengthOfFile * (fileIndex / (float) fileCount)));
                        // writing data to file
                        output.write(data, 0, count);
                    }
                    // flushing output
                    output.flush();
                    // closing streams
                    output.close();
                    input.close();
                    fileIndex++;
                }
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                mFileDownloadListener.onFileDownloadFailed(e.getMessage());
                // The failure callback runs on this background thread. Cancelling makes AsyncTask
                // skip onPostExecute, so onFileDownloadCompleted, which starts the FOTA run, is
                // not called.
                cancel(false);
            }

            return null;
        }

        /**
         * Runs on the UI thread and turns the published string back into an int.
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            mFileDownloadListener.onFileDownloadProgressUpdate(Integer.parseInt(progress[0]));
        }


        @Override
        protected void onPostExecute(String file_url) {
            // Reached only when doInBackground ended without cancelling.
            mFileDownloadListener.onFileDownloadCompleted();
        }

    }

    /**
     * Canonicalizes the external storage root and the joined path, and accepts the result only
     * when it lies strictly below the root. "fw.bin" maps to a file in the root, while
     * "../fw.bin", or a name that resolves to the root itself, throws IOException.
     */
    private File resolveDownloadFile(String fileName) throws IOException {
        File base = Environment.getExternalStorageDirectory().getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target;
    }

    /**
     * Carries results from the download task back to this fragment.
     */
    public interface FileDownloadListener {
        void onFileDownloadFailed(String message);

        void onFileDownloadCompleted();

        void onFileDownloadProgressUpdate(int percentage);
    }

    private FileDownloadListener mFileDownloadListener = new FileDownloadListener() {
        @Override
        public void onFileDownloadFailed(final String message) {
            // Runs on the download thread; the alert and the button changes are posted to the UI
            // thread, and the user stays on this screen to retry.
            mIsFotaRunning = false;
            showAlertDialog(mActivity, "Bin File Download", message, false);
            setBtnEnabled(true);
        }

        @Override
        public void onFileDownloadCompleted() {
            // Rebuilds the paths the download wrote to: the external storage root plus each file
            // name.
            String binFilePath = Environment.getExternalStorageDirectory().toString() + "/" + mBinFileName;
            String filesystemBinFilePath = Environment.getExternalStorageDirectory().toString() + "/" + mFileSystemBinName;
            mActivity.getBluetoothService().getLorvevelFotaMgrEx().setFilePath(binFilePath, filesystemBinFilePath);

            LinkParam linkParam;
            if(mTargetPhy.equals(LinkTypeEnum.GATT.toString())){
                linkParam = new GattLinkParam(mTargetAddr, mBleScanRecord);
            }else{
                linkParam = new SppLinkParam(mTargetAddr);
            }

            // Starts the run with the same link choice the local path makes.
            mActivity.getBluetoothService().getLorvevelFotaMgrEx().start(linkParam, 50, false, false, true);
        }

        @Override
        public void onFileDownloadProgressUpdate(final int percentage) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar_main.setMax(100);
                    mProgressBar_main.setProgress(percentage);
                }
            });
        }
    };

    /**
     * Posts a clear of the counters and progress, then enables or disables the source radios, Go
     * and every version toggle together. Does nothing while the version list is empty, so the
     * controls keep their state until a list exists.
     */
    private void setBtnEnabled(final boolean isEnabled) {
        if(mVersionToggleButtonList.size() > 0) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextViewStageCounter.setText("");
                    mTextViewTaskCounter.setText("");
                    mProgressBar_main.setProgress(0);
                    mRadioButtonLocal.setEnabled(isEnabled);
                    mRadioButtonServer.setEnabled(isEnabled);
                    mButtonGo.setEnabled(isEnabled);
                    gLogger.d(TAG, "setEnabled: ButtonGo= " + isEnabled);

                    for (ToggleButton btn :
                            mVersionToggleButtonList) {
                        btn.setEnabled(isEnabled);
                    }
                    if(isEnabled) {
                        mProgressBar_main.setProgress(0);
                    }
                }
            });
        }
    }



    /**
     * Touches views directly, so it must run on the UI thread. It re-enables Go and every version
     * toggle but leaves the source radio buttons unchanged; the dialog OK handlers call it before
     * switching to the menu.
     */
    private void resetUi(){
        mTextViewStageCounter.setText("");
        mTextViewTaskCounter.setText("");
        mProgressBar_main.setProgress(0);
        mButtonGo.setEnabled(true);
        gLogger.d(TAG, "setEnabled: ButtonGo= true");

        for (ToggleButton btn :
                mVersionToggleButtonList) {
            btn.setEnabled(true);
        }
        mProgressBar_main.setProgress(0);
    }

    /**
     * Keeps Go enabled only while no call is active, and ignores changes during a run so a call
     * ending cannot unlock the controls mid-update.
     */
    class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if(mIsFotaRunning){
                return;
            }

            if (state == TelephonyManager.CALL_STATE_IDLE) {
                mButtonGo.setEnabled(true);
                gLogger.d(TAG, "enable button: GO");
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                mButtonGo.setEnabled(false);
                gLogger.d(TAG, "disable button: GO");
            } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                mButtonGo.setEnabled(false);
                gLogger.d(TAG, "disable button: GO");
            }
        }
    }

    /**
     * Checks the audio mode once. MODE_IN_CALL disables Go and shows an alert whose OK returns to
     * the menu; any other mode enables Go. Skipped during a run.
     */
    private void checkPhoneState(Context activityContext) {

        if(mIsFotaRunning){
            return;
        }

        if(((AudioManager) activityContext.getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL){

            showAlertDialog(mActivity, "Caution", "Active FOTA is disabled because phone is in call");

            mButtonGo.setEnabled(false);
            gLogger.d(TAG, "disable button: GO");

        }else{
            mButtonGo.setEnabled(true);
            gLogger.d(TAG, "enable button: GO");

        }
    }

    /**
     * When the host link reports ready, the progress dialog is closed and device info is queried;
     * the answer rebuilds the screen through onSingleFotaInfoUpdated. An exception from the query
     * ends in an alert that returns to the menu.
     */
    @Override
    public void onHostInitialized(){
        gLogger.d(TAG, "onHostInitialized");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ProgressDialogUtil.dismiss();
                    mActivity.getBluetoothService().getLorvevelFotaMgrEx().querySingleFotaInfo();
                } catch (Exception e) {
                    showAlertDialog(mActivity, "ERROR", e.getMessage());
                }
            }
        });

    }

    /**
     * Any host error closes the progress dialog and ends in an alert whose OK returns to the menu.
     */
    @Override
    public void onHostError(final int errorCode){
        gLogger.d(TAG, "onHostError");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogUtil.dismiss();
                showAlertDialog(mActivity, "ERROR", "Host Error: " + errorCode);
            }
        });
    }

    @Override
    public void onHostDisconnected(){

    }

    /**
     * Detaches the host listener for the target address and both FOTA listeners, all keyed by TAG,
     * mirroring addAllListener. Does nothing when no Bluetooth service is bound.
     */
    void removeAllListener(){
        if(mActivity.getBluetoothService() != null){
            gLogger.d(TAG, "removeAllListener");
            mActivity.getBluetoothService().getLorvevelLinker().removeHostListener(mTargetAddr, TAG);
            mActivity.getBluetoothService().getLorvevelFotaMgrEx().removeLorvevelFotaListener(TAG);
            mActivity.getBluetoothService().getLorvevelFotaMgrEx().removeListener(TAG);
        }
    }

    /**
     * Registers this fragment as host listener for the target address, plus both FOTA listeners,
     * under TAG; called on resume and when the fragment is shown again.
     */
    void addAllListener(){
        if(mActivity.getBluetoothService() != null){
            gLogger.d(TAG, "addAllListener");
            mActivity.getBluetoothService().getLorvevelLinker().addHostListener(mTargetAddr, TAG, mFragment);
            mActivity.getBluetoothService().getLorvevelFotaMgrEx().addLorvevelFotaListener(TAG, mLorvevelFotaExListener);
            mActivity.getBluetoothService().getLorvevelFotaMgrEx().addListener(TAG, mLorvevelFotaListener);
        }
    }
}
