/*
 * Runs a firmware update for a paired agent and partner device from one screen: it shows the
 * pair's model, firmware versions, channels and battery levels, lists firmware versions from a
 * local folder or a web directory listing, and starts the update through the activity's Bluetooth
 * service. The dual-info callback sets the model name, and that name picks the folder the version
 * buttons are built from. A version button sets mVersionName. The Go button's caution dialog then
 * either starts the update from local files, or downloads the bin files on a worker thread and
 * starts the update when the download completes. Progress, commit, reboot and failure arrive
 * through two listener objects registered under TAG, and mIsFotaRunning keeps those listeners
 * attached and suppresses UI refreshes while an update is in progress.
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
import com.lorvevel.libfota1562.model.FotaDualSettings;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//TWS
public class TwsOneClickFragment extends BaseFragment {
    /**
     * Used both as the log tag and as the key under which the linker and FOTA listeners are added
     * and removed, so the add and remove calls must keep using the same value.
     */
    private String TAG = TwsOneClickFragment.class.getSimpleName();

    //Log prefix
    private String LOG_TAG = "[FOTA] ";

    //notification constant
    final String channelID = "Lorvevel";
    final int notifyID = 56;

    /**
     * File names are matched by substring after upper-casing, and LR_FOTA is tested before L_FOTA
     * and R_FOTA because a name containing LR_FOTA also contains R_FOTA; LR_FOTA_A.bin would
     * otherwise be taken as the right-side file.
     */
    private final String LR_BIN_FILE_PREFIX = "LR_FOTA";
    private final String L_BIN_FILE_PREFIX = "L_FOTA";
    private final String R_BIN_FILE_PREFIX = "R_FOTA";
    private final String LR_FILE_SYSTEM_PREFIX = "LR_FILESYSTEM";
    private String mModelName = null;
    private String mVersionName = null;

    /**
     * Bin file names found for the chosen version, filled by getLocalBinFileName or
     * getServerBinFileName; each stays null when no file matched, and when several files match the
     * same prefix the last one scanned wins.
     */
    private String mBinFileName_LR = null;
    private String mBinFileName_L = null;
    private String mBinFileName_R = null;
    private String mFileSystemBinName = null;

    private FotaDualSettings mFotaDualSettings = new FotaDualSettings();

    //UI
    private View mView;
    private TextView mTextViewModel, mTextViewAgentChannel, mTextViewAgentFotaState, mTextViewAgentFwVersion,
            mTextViewAgentBatteryLevel, mTextViewPartnerFotaState, mTextViewPartnerFwVersion, mTextViewPartnerBatteryLevel,
            mTextViewSelectedVersion, mTextViewStageCounter, mTextViewTaskCounter;

    private ProgressBar mProgressBar_main;

    private RadioButton mRadioButtonLocal, mRadioButtonServer;
    private Button mButtonGo;
    private LinearLayout mLinearLayoutVersionList;

    /**
     * One toggle per valid version folder, in display order; its size gates setBtnEnabled, which
     * does nothing while the list is empty.
     */
    private List<ToggleButton> mVersionToggleButtonList;

    /**
     * Static, so every instance of this fragment shares one dialog reference; dismissDialog closes
     * it before another alert or completion dialog replaces it.
     */
    private static AlertDialog mAlertDialog;

    //parent
    private MainActivity mActivity;
    /**
     * Set in onCreate and passed to the linker as the host listener, so this fragment's onHost
     * callbacks receive link events for mTargetAddr.
     */
    private TwsOneClickFragment mFragment;

    //telephony
    MyPhoneStateListener mPhoneStateListener;
    TelephonyManager mTelephonyManager;

    //timer
    private Timer mRoleSwitchTimer;
    private final int ROLE_SWITCH_TIMEOUT = 30 * 1000;

    //global variables
    private volatile boolean mIsFotaRunning = false;
    /**
     * Set from the audio channel settings or from the channel callback, and read in
     * onProgressChanged to turn a device role into a Left or Right label.
     */
    private volatile boolean mIsAgentRightSide = false;

    public TwsOneClickFragment() {
        mTitle = "FOTA - MCSync Mode";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the host to MainActivity, so this fragment can only be attached to that activity;
        // every later service, dialog and UI-thread call goes through mActivity.
        mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound and cleared before initTelMgr runs, because checkPhoneState in
        // initTelMgr enables or disables mButtonGo and needs it already bound.
        mView = inflater.inflate(R.layout.fragment_tws_one_click, container,false);
        initUImember();
        initTelMgr();

        mFotaDualSettings.programInterval = 0;
        mFotaDualSettings.batteryThreshold = 20;

        return mView;
    }

    /**
     * Reads the target address, link type and BLE scan record from the fragment arguments, which
     * must be present, then binds every view and clears the shown text, the chosen version and the
     * file names; onHiddenChanged runs it again, so a reshown fragment starts from a blank state.
     */
    private void initUImember(){
        //clear data for fragment restart
        Bundle bundle = getArguments();
        mTargetAddr = bundle.getString("EXTRAS_DEVICE_BDA");
        mTargetPhy = bundle.getString("EXTRAS_DEVICE_PHY");
        mBleScanRecord = bundle.getByteArray("EXTRAS_BLE_DEVICE_SCAN_RECORD");

        mLinearLayoutVersionList = mView.findViewById(R.id.linearLayout_version_list);
        mVersionToggleButtonList = new LinkedList<ToggleButton>();

        mTextViewModel = mView.findViewById(R.id.textView_tws_model);
        mTextViewAgentChannel = mView.findViewById(R.id.textView_tws_agent_channel);
        mTextViewAgentFotaState = mView.findViewById(R.id.textView_tws_agent_fota_state);
        mTextViewAgentFwVersion = mView.findViewById(R.id.textView_tws_agent_fw_version);
        mTextViewAgentBatteryLevel = mView.findViewById(R.id.textView_tws_agent_battery_level);
        mTextViewPartnerFotaState = mView.findViewById(R.id.textView_tws_partner_fota_state);
        mTextViewPartnerFwVersion = mView.findViewById(R.id.textView_tws_partner_fw_version);
        mTextViewPartnerBatteryLevel = mView.findViewById(R.id.textView_tws_partner_battery_level);

        mRadioButtonLocal = mView.findViewById(R.id.radioButton_tws_local_file);
        mRadioButtonServer = mView.findViewById(R.id.radioButton_tws_server_file);
        mRadioButtonLocal.setOnClickListener(mOnClickListener);
        mRadioButtonServer.setOnClickListener(mOnClickListener);

        mTextViewSelectedVersion = mView.findViewById(R.id.textView_tws_selected_version);
        mTextViewStageCounter = mView.findViewById(R.id.textView_tws_stage_counter);
        mTextViewTaskCounter = mView.findViewById(R.id.textView_tws_task_counter);

        mProgressBar_main = mView.findViewById(R.id.progressBar_main);

        mButtonGo = mView.findViewById(R.id.button_tws_go);
        // Go starts disabled, but checkPhoneState, which runs right after this in onCreateView,
        // enables it again when the phone is not in a call.
        mButtonGo.setEnabled(false);
        mButtonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG, "click button: GO");

                // The update starts only from the OK button of this dialog.
                showCautionDialog(mActivity, "Active FOTA Cannot Play Music", "Please DON'T play music during active FOTA");
            }
        });

        mTextViewModel.setText("");
        mTextViewAgentChannel.setText("");
        mTextViewAgentFotaState.setText("");
        mTextViewAgentFwVersion.setText("");
        mTextViewAgentBatteryLevel.setText("");
        mTextViewPartnerFotaState.setText("");
        mTextViewPartnerFwVersion.setText("");
        mTextViewPartnerBatteryLevel.setText("");
        mTextViewStageCounter.setText("");
        mTextViewTaskCounter.setText("");

        mProgressBar_main.setProgress(0);
        mLinearLayoutVersionList.removeAllViews();
        mModelName = null;
        mVersionName = null;
        mBinFileName_LR = null;
        mBinFileName_L = null;
        mBinFileName_R = null;


        // Because the list is empty here, the setBtnEnabled call below does nothing, and the radio
        // buttons and Go keep their current enabled state.
        mVersionToggleButtonList.clear();
        setBtnEnabled(false);
    }

    private void initTelMgr(){
        mTelephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new MyPhoneStateListener();
        // Only call-state changes are observed; MyPhoneStateListener enables or disables Go as
        // calls start and end.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Reads the current audio mode directly as well, so an ongoing call is caught when the
        // view is created.
        checkPhoneState(mActivity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are attached on every resume. Device info is queried only when no update runs,
        // so an update in progress is left alone; the answer arrives in onDualFotaInfoUpdated.
        addAllListener();

        if(mActivity.getBluetoothService() != null && !mIsFotaRunning){
            ProgressDialogUtil.dismiss();
            mActivity.getBluetoothService().getLorvevelFotaMgrEx().queryDualFotaInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Listeners stay attached while an update runs, so progress, commit and reboot callbacks
        // are still handled when the fragment is paused.
        if(!mIsFotaRunning)
            removeAllListener();
    }

    @Override
    public void onDestroy() {
        gLogger.d(TAG, "onDestroy");

        // Drops the file printer created in onDeviceRebooted, so the logger stops writing to it
        // once this fragment is destroyed.
        if(mFilePrinter != null){
            gLogger.removePrinter(mFilePrinter.getPrinterName());
        }

        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        gLogger.d(TAG, "onHiddenChanged: hidden=" + hidden);

        super.onHiddenChanged(hidden);

        // Hiding or showing resets state only when idle; reshowing rebuilds the UI from the
        // arguments and re-queries the device, and the reply then rebuilds the version list.
        if(!mIsFotaRunning){
            if(hidden){
                removeAllListener();
            }else{
                initUImember();
                addAllListener();
                mActivity.getBluetoothService().getLorvevelFotaMgrEx().queryDualFotaInfo();
            }
        }
    }

    //Click Button Listner
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switching the source discards the current buttons and selection, then rebuilds the
            // list from the local folder or from the server listing for the current model; the
            // server list is fetched on a worker thread, so its buttons appear later.
            switch (v.getId()) {
                case R.id.radioButton_tws_local_file: {
                    mLinearLayoutVersionList.removeAllViews();
                    mVersionToggleButtonList.clear();
                    mVersionName = null;
                    // getLocalBinFileList returns false when the folder is missing or has no
                    // version-named subfolder; the alert passes isBackToMenu=false, so the user
                    // stays on this screen with Go disabled.
                    if(getLocalBinFileList(MCSYNC_LOCAL_FW_FOLDER + mModelName) == false)
                        showAlertDialog(mActivity, "Caution", "No valid bin folders/files in " + MCSYNC_LOCAL_FW_FOLDER + mModelName, false);
                }
                break;

                case R.id.radioButton_tws_server_file: {
                    mLinearLayoutVersionList.removeAllViews();
                    mVersionToggleButtonList.clear();
                    mVersionName = null;
                    getServerBinFileList("http://fw.vendor.example/ota-upload/Demo/AB1562_MCSync/" + mModelName);
                }
                break;

                default:
                    break;
            }
        }
    };

    /**
     * Clears the static reference as well, so a later dismissDialog call does nothing until
     * another dialog is stored.
     */
    public void dismissDialog(){
        if(mAlertDialog != null){
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    private void showAlertDialog(final Context context, final String title, final String message){
        showAlertDialog(context, title, message, true);
    }

    /**
     * Closes any shown dialog and progress dialog, logs the message as an error and builds the
     * alert on the UI thread, so it can be called from worker threads. With isBackToMenu true, OK
     * clears the running flag, detaches the listeners, resets the UI and returns to the menu; with
     * false, OK only disables Go and closes the dialog.
     */
    public void showAlertDialog(final Context context, final String title, final String message, final boolean isBackToMenu){
        dismissDialog();
        ProgressDialogUtil.dismiss();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.updateMsg(MainActivity.MsgType.ERROR, LOG_TAG + message);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(isBackToMenu){
                            mIsFotaRunning = false;
                            removeAllListener();
                            resetUi();
                            mActivity.changeFragment(MainActivity.FragmentIndex.MENU);
                        }else{
                            mButtonGo.setEnabled(false);
                            // mAlertDialog is read when OK is pressed, so this dismisses whichever
                            // dialog the static field holds at that moment.
                            mAlertDialog.dismiss();
                        }
                    }
                });

                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        });
    }

    /**
     * Shown after the device reports a reboot. OK always clears the running flag and detaches the
     * listeners before leaving for the menu.
     */
    public void showCompletedDialog(final String title, final String message){
        dismissDialog();
        ProgressDialogUtil.dismiss();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.updateMsg(MainActivity.MsgType.GENERAL, LOG_TAG + message);

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsFotaRunning = false;
                        removeAllListener();
                        resetUi();
                        mActivity.changeFragment(MainActivity.FragmentIndex.MENU);
                    }
                });

                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        });
    }

    /**
     * Confirmation step before an update. Cancel does nothing. OK marks the update as running and
     * disables the controls before starting it, and any exception thrown while starting clears the
     * flag and enables the controls again.
     */
    public void showCautionDialog(final Context context, final String title, final String message){
        ProgressDialogUtil.dismiss();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //change state
                        mIsFotaRunning = true;
                        // setBtnEnabled posts to the UI thread and also calls resetUi, which
                        // clears the stage and task text and the progress bar.
                        setBtnEnabled(false);

                        try{
                            if(mRadioButtonServer.isChecked()){
                                // Server source: the bin files are located and downloaded on a
                                // worker thread, and the update then starts from
                                // mFileDownloadListener once the download finishes.
                                downloadBinFile("http://fw.vendor.example/ota-upload/Demo/AB1562_MCSync/", mModelName);
                            }else{
                                //FOTA parameter checker
                                String filePath = MCSYNC_LOCAL_FW_FOLDER + mModelName + "/" + mVersionName + "/";
                                // Fills the bin file name fields from the chosen version folder;
                                // the null checks below decide which file layout is used.
                                getLocalBinFileName(filePath);

                                String agent_path, partner_path, fileSystem_path;
                                // A combined LR image plus a file-system image is preferred and
                                // goes to both sides. Otherwise separate R (agent) and L (partner)
                                // images plus a file-system image are needed, and any other mix
                                // aborts with an alert that returns to the menu.
                                if (mBinFileName_LR != null && mFileSystemBinName != null){
                                    agent_path = filePath + mBinFileName_LR;
                                    partner_path = filePath + mBinFileName_LR;
                                    fileSystem_path =filePath + mFileSystemBinName;
                                }
                                else if (mBinFileName_R != null && mBinFileName_L != null && mFileSystemBinName != null){
                                    agent_path = filePath + "/" + mBinFileName_R;
                                    partner_path = filePath + "/" + mBinFileName_L;
                                    fileSystem_path =filePath + mFileSystemBinName;
                                }
                                else{
                                    showAlertDialog(mActivity, "FOTA", "No valid Bin File");
                                    return;
                                }

                                // Paths are given in the order agent, partner, file system.
                                mActivity.getBluetoothService().getLorvevelFotaMgrEx().setFilePath(agent_path, partner_path, fileSystem_path);

                                LinkParam param;
                                // mTargetPhy holds the link type name from the arguments; a GATT
                                // link also carries the BLE scan record, and any other value uses
                                // an SPP link to the same address.
                                if(mTargetPhy.equals(LinkTypeEnum.GATT.toString()))
                                    param = new GattLinkParam(mTargetAddr, mBleScanRecord);
                                else
                                    param = new SppLinkParam(mTargetAddr);
                                mActivity.getBluetoothService().getLorvevelFotaMgrEx().start(param, 20, false, true, true);
                            }
                        }catch (Exception e){
                            Log.e(TAG, e.getMessage());
                            // Clearing the flag lets the phone-state checks and the lifecycle
                            // listener handling act again.
                            mIsFotaRunning = false;
                            setBtnEnabled(true);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.create().show();
            }
        });
    }

    /**
     * Fetches the version directory listing, extracts the link names and sorts them by prefix into
     * the four name fields, returning true if at least one name matched. An empty response shows a
     * Network issue alert that keeps the user on this screen and returns false, leaving the
     * previous names in place.
     */
    private boolean getServerBinFileName(String link_path){
        boolean isSuccess = false;
        String htmlContent;

        htmlContent = getUrlContent(link_path);
        if(htmlContent.length() == 0){
            showAlertDialog(mActivity, "FOTA", "Network issue", false);
            return isSuccess;
        }

        List<String> fileList = getWebItemList(htmlContent);
        mBinFileName_LR = null;
        mBinFileName_L = null;
        mBinFileName_R = null;
        mFileSystemBinName = null;
        if(fileList.size() > 0){
            for (String fileName: fileList){
                if(fileName.toUpperCase().contains(LR_BIN_FILE_PREFIX)){
                    mBinFileName_LR = fileName;
                    isSuccess = true;
                }else if(fileName.toUpperCase().contains(L_BIN_FILE_PREFIX)){
                    mBinFileName_L = fileName;
                    isSuccess = true;
                }else if(fileName.toUpperCase().contains(R_BIN_FILE_PREFIX)){
                    mBinFileName_R = fileName;
                    isSuccess = true;
                }else if(fileName.toUpperCase().contains(LR_FILE_SYSTEM_PREFIX)){
                    mFileSystemBinName = fileName;
                    isSuccess = true;
                }
            }
        }

        return isSuccess;
    }

    /**
     * Same prefix sorting as getServerBinFileName, applied to the entries of a local directory;
     * returns false without touching the fields when the path is not an existing directory.
     */
    private boolean getLocalBinFileName(String path){
        File dir = new File(path);
        if(!dir.exists() || !dir.isDirectory())
            return false;

        File[] files = dir.listFiles();
        mBinFileName_LR = null;
        mBinFileName_L = null;
        mBinFileName_R = null;
        mFileSystemBinName = null;
        boolean isSuccess = false;
        for (int j = 0; j < files.length; j++) {
            String fileName = files[j].getName();
            if(fileName.toUpperCase().contains(LR_BIN_FILE_PREFIX)){
                mBinFileName_LR = fileName;
                isSuccess = true;
            }else if(fileName.toUpperCase().contains(L_BIN_FILE_PREFIX)){
                mBinFileName_L = fileName;
                isSuccess = true;
            }else if(fileName.toUpperCase().contains(R_BIN_FILE_PREFIX)){
                mBinFileName_R = fileName;
                isSuccess = true;
            }else if(fileName.toUpperCase().contains(LR_FILE_SYSTEM_PREFIX)){
                mFileSystemBinName = fileName;
                isSuccess = true;
            }
        }

        return isSuccess;
    }

    /**
     * Receives the DownloadFileFromURL results. Downloads are written to the external storage
     * root, so the paths here are built from that same directory.
     */
    private FileDownloadListener mFileDownloadListener = new FileDownloadListener() {
        @Override
        public void onFileDownloadCompleted() {
            String filePath = Environment.getExternalStorageDirectory().toString();
            String agent_path, partner_path;
            // An LR image goes to both sides; otherwise the R file goes to the agent and the L
            // file to the partner, as in the local-file branch. The two-argument setFilePath is
            // used, so no file-system path is passed.
            if (mBinFileName_LR != null) {
                agent_path = filePath + "/" + mBinFileName_LR;
                partner_path = filePath + "/" + mBinFileName_LR;
            } else {//r first l second
                agent_path = filePath + "/" + mBinFileName_R;
                partner_path = filePath + "/" + mBinFileName_L;
            }
            mActivity.getBluetoothService().getLorvevelFotaMgrEx().setFilePath(agent_path, partner_path);

            LinkParam param;
            if (mTargetPhy.equals(LinkTypeEnum.GATT.toString()))
                param = new GattLinkParam(mTargetAddr, mBleScanRecord);
            else
                param = new SppLinkParam(mTargetAddr);
            mActivity.getBluetoothService().getLorvevelFotaMgrEx().start(param, 50, false, true, true);
        }

        @Override
        public void onFileDownloadProgressUpdate(final int progress) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Download percent is shown on the same 0-100 bar that update progress uses
                    // later.
                    mProgressBar_main.setMax(100);
                    mProgressBar_main.setProgress(progress);
                }
            });
        }

        @Override
        public void onFileDownloadFailed(String errorMsg) {
            // Called from the download task's background thread; showAlertDialog moves the dialog
            // to the UI thread, and its OK returns to the menu.
            showAlertDialog(mActivity, "Bin File Download", errorMsg);
        }
    };

    /**
     * Must be called on the UI thread because it sets the stage text directly. The listing fetch
     * and name checks then run on a new thread, which keeps network I/O off the UI thread.
     */
    private void downloadBinFile(final String link_path, final String model_name){
        mTextViewStageCounter.setText("File Download...");
        mActivity.updateMsg(MainActivity.MsgType.GENERAL, LOG_TAG + "File downloading.");

        Thread binDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Version directory URL: base + model + "/" + version + "/", for example
                // base/M/V1.0.0/ for model M; file names are appended to it in
                // DownloadFileFromURL.
                String server_path = link_path + model_name + "/" + mVersionName + "/";
                if (getServerBinFileName(server_path)) {
                    List<String> binFileList = new LinkedList<String>();
                    // Only two layouts are accepted: an LR file alone, or both L and R without LR.
                    // Any other mix, such as L without R, shows an alert and re-enables the
                    // controls. The file-system name is not part of this check.
                    if (mBinFileName_LR != null && mBinFileName_L == null && mBinFileName_R == null) {//Use LR
                        binFileList.add(mBinFileName_LR);
                    } else if (mBinFileName_LR == null && mBinFileName_L != null && mBinFileName_R != null) {//use L then R
                        // L is downloaded before R, and the progress value is weighted by position
                        // in this list.
                        binFileList.add(mBinFileName_L);
                        binFileList.add(mBinFileName_R);
                    } else {
                        showAlertDialog(mActivity, "FOTA", "Bin File Name is invalid");
                        setBtnEnabled(true);
                        return;
                    }

                    if (binFileList.size() > 0) {
                        new DownloadFileFromURL(mFileDownloadListener, server_path, binFileList).execute();
                    }
                } else {
                    showAlertDialog(mActivity, "FOTA", "No valid Bin File");
                    setBtnEnabled(true);
                }
            }
        });

        binDownloadThread.start();
    }

    /**
     * Fetches the model directory listing on a new thread, then builds one disabled toggle per
     * valid version name on the UI thread. setBtnEnabled(true) enables them afterwards, or an
     * alert is shown if none were valid.
     */
    private void getServerBinFileList(final String link_path){
        Thread binFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String htmlContent;

                htmlContent = getUrlContent(link_path);
                if(htmlContent.length() == 0){
                    showAlertDialog(mActivity, "FOTA", "Network issue", false);
                    return;
                }

                final List<String> versionList = getWebItemList(htmlContent);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Walks the listing from its last entry, so the last listed version
                        // becomes the top button and, when nothing is selected yet, the default
                        // target.
                        for (int i = versionList.size() - 1; i >= 0 ; i--){
                            String version = versionList.get(i);
                            if(isVersionNameValid(version)){
                                ToggleButton toggleButton = new ToggleButton(mActivity);
                                toggleButton.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                                toggleButton.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                                toggleButton.setText(version);
                                toggleButton.setTextOn(version);
                                toggleButton.setTextOff(version);
                                // Buttons start disabled; the setBtnEnabled(true) call after the
                                // loop enables them together with Go and the radio buttons.
                                toggleButton.setEnabled(false);
                                toggleButton.setOnClickListener(mVersionButtonClickListener);
                                mLinearLayoutVersionList.addView(toggleButton);
                                mVersionToggleButtonList.add(toggleButton);

                                if(mVersionName == null){
                                    mVersionName = version;
                                    mTextViewSelectedVersion.setText("Target Version: " + mVersionName);
                                    toggleButton.setChecked(true);
                                }
                            }
                        }

                        if(mVersionToggleButtonList.size() > 0)
                            setBtnEnabled(true);
                        else
                            showAlertDialog(mActivity, "Caution", "No valid bin folders/files in http://fw.vendor.example/ota-upload/Demo/AB1562_MCSync/" + mModelName, false);
                    }
                });
            }
        });

        binFileThread.start();
    }

    /**
     * Builds version buttons from subdirectories whose names pass isVersionNameValid, in the order
     * listFiles returns them, and the first such directory becomes the default when nothing is
     * selected. Returns true and enables the controls only if the button list is non-empty
     * afterwards.
     */
    private boolean getLocalBinFileList(String path){
        File dir = new File(path);
        if(!dir.exists() || !dir.isDirectory())
            return false;

        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++){
            File file = files[i];
            if(file.isDirectory() && isVersionNameValid(file.getName())){
                String version = file.getName();
                ToggleButton toggleButton = new ToggleButton(mActivity);
                toggleButton.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                toggleButton.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                toggleButton.setText(version);
                toggleButton.setTextOn(version);
                toggleButton.setTextOff(version);
                toggleButton.setEnabled(false);
                toggleButton.setOnClickListener(mVersionButtonClickListener);
                mLinearLayoutVersionList.addView(toggleButton);
                mVersionToggleButtonList.add(toggleButton);

                if(mVersionName == null){
                    mVersionName = version;
                    mTextViewSelectedVersion.setText("Target Version: " + mVersionName);
                    toggleButton.setChecked(true);
                }
            }
        }

        if(mVersionToggleButtonList.size() > 0) {
            setBtnEnabled(true);
            return true;
        }

        return false;
    }

    /**
     * Extracts each link text without whitespace that sits between "> and an upper-case </A>, as
     * in a plain HTML directory listing; for <A HREF="V1.0.0/">V1.0.0/</A> it yields V1.0.0/.
     * Lower-case </a> tags and link texts containing spaces are not matched.
     */
    public List<String> getWebItemList(String content){
        List<String> list = new ArrayList<String>();

        Pattern pattern = Pattern.compile("\">(\\S+)</A>");
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            list.add(matcher.group(1));
        }

        return list;
    }

    /**
     * The dots are unescaped and find() searches for a substring, so any name containing V, digit,
     * any character, digit, any character, digit passes: V1.2.3 and FW_V1.2.3_b both match, while
     * V1.23 does not.
     */
    private boolean isVersionNameValid(String version){
        String reg = "V[0-9].[0-9].[0-9]";
        Pattern pattern = Pattern.compile(reg);

        Matcher matcher = pattern.matcher(version);
        return matcher.find();
    }

    /**
     * Reads the whole response line by line, joining lines with a newline, and decodes with the
     * value of getContentEncoding or with UTF-8 when that is null. Any IOException is logged and
     * turns into an empty string, which callers treat as a network failure.
     */
    public String getUrlContent(String urlString) {

        StringBuilder html = new StringBuilder();

        try {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            String encoding = connection.getContentEncoding();
            if(encoding == null)
                encoding = "UTF-8";

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), encoding));

            try{
                String line;
                while ((line = br.readLine()) != null) {
                    html.append(line);
                    html.append("\n");
                }

            }finally {
                // Closed in finally, so a read failure still releases the reader before the catch
                // below returns an empty string.
                br.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return "";
        }

        return html.toString();
    }

    /**
     * Makes the toggles behave as a single choice: all are unchecked, the clicked one is
     * re-checked, and its text becomes mVersionName, which both start paths use.
     */
    private View.OnClickListener mVersionButtonClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            ToggleButton btn = (ToggleButton)v;

            for (ToggleButton button: mVersionToggleButtonList){
                button.setChecked(false);
            }

            btn.setChecked(true);
            mVersionName = btn.getText().toString();
            mTextViewSelectedVersion.setText("Target Version: " + mVersionName);
        }
    };

    /**
     * Callable from worker threads because the work is posted to the UI thread. resetUi runs first
     * and enables Go and the version buttons, and then the requested state overrides it; with an
     * empty button list nothing changes at all.
     */
    private void setBtnEnabled(final boolean isEnabled){
        if(mVersionToggleButtonList.size() > 0){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetUi();
                    mRadioButtonLocal.setEnabled(isEnabled);
                    mRadioButtonServer.setEnabled(isEnabled);
                    mButtonGo.setEnabled(isEnabled);
                    gLogger.d(TAG, "setEnabled: ButtonGo= " + isEnabled);

                    for (ToggleButton button: mVersionToggleButtonList){
                        button.setEnabled(isEnabled);
                    }
                }
            });
        }
    }

    /**
     * Must run on the UI thread. It clears the stage and task text and the bar and enables Go and
     * every version button, but leaves the radio buttons as they are.
     */
    private void resetUi(){
        mTextViewStageCounter.setText("");
        mTextViewTaskCounter.setText("");

        mProgressBar_main.setProgress(0);
        mButtonGo.setEnabled(true);
        gLogger.d(TAG, "setEnabled: ButtonGo= true");
        for (ToggleButton button: mVersionToggleButtonList){
            button.setEnabled(true);
        }
    }

    /**
     * Ignores call changes while an update runs; otherwise an idle line enables Go, and a ringing
     * or off-hook line disables it.
     */
    class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (mIsFotaRunning)
                return;

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    mButtonGo.setEnabled(true);
                    gLogger.d(TAG, "enable button: GO");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    mButtonGo.setEnabled(false);
                    gLogger.d(TAG, "disable button: GO");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Skipped while an update runs. In-call audio mode shows an alert that returns to the menu on
     * OK and disables Go; any other mode enables Go.
     */
    private void checkPhoneState(Context context){
        if(mIsFotaRunning)
            return;

        //handle call state change
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager.getMode() == AudioManager.MODE_IN_CALL) {
            showAlertDialog(mActivity, "Caution", "Active FOTA is disabled because phone is in call");
            mButtonGo.setEnabled(false);
            gLogger.d(TAG, "disable button: GO");
        } else {
            mButtonGo.setEnabled(true);
            gLogger.d(TAG, "enable button: GO");
        }
    }

    //override FotaExListener
    private LorvevelFotaExListener1562 mLorvevelFotaExListener = new LorvevelFotaExListener1562() {
        @Override
        public void onProgressChanged(final int role, final int progress) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String deviceRole;
                    // Role 0 is labelled with the agent's side and any other role with the
                    // opposite side: with the agent on the left, role 0 gives true ^ false = Left;
                    // with the agent on the right, true ^ true gives Right.
                    if ((role == 0) ^ mIsAgentRightSide)
                        deviceRole = "Left device ";
                    else
                        deviceRole = "Right device ";

                    mTextViewStageCounter.setText(String.format("%s Progress : %d", deviceRole, progress));

                    mProgressBar_main.setMax(100);
                    mProgressBar_main.setProgress(progress);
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

                    // Once the transfer is done, the commit step is started here; its end is
                    // reported through onCompleted and then onDeviceRebooted.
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
        public void onFailed(final int stageEnum, final int errorEnum) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message combines the stage and error numbers with the library's text for
                    // the error. The flag is cleared before the notification and dialog, so the
                    // phone-state and lifecycle handlers treat the update as stopped.
                    String msg = "Stage: " + stageEnum + ", ErrorCode: " + errorEnum + ", ErrorMsg: " + mActivity.getBluetoothService().getLorvevelFotaMgrEx().findErrorMsg(errorEnum);
                    mIsFotaRunning = false;
                    showNotification(msg);
                    showAlertDialog(mActivity, "ERROR", msg);
                }
            });
        }

        @Override
        public void onAgentChannelReceived(final boolean isRightChannel) {
            // Stored outside the UI-thread post, so the new side takes effect at once for later
            // progress labels.
            mIsAgentRightSide = isRightChannel;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isRightChannel)
                        mTextViewAgentChannel.setText("Right");
                    else
                        mTextViewAgentChannel.setText("Left");
                }
            });
        }

        @Override
        public void onDeviceRebooted() {
            // A new file printer for the target address replaces any earlier one after the reboot;
            // onDestroy removes it again.
            if(mFilePrinter != null){
                gLogger.removePrinter(mFilePrinter.getPrinterName());
            }

            mFilePrinter = createLogFile(mTargetAddr);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the flag lets onPause and onHiddenChanged detach the listeners
                    // again.
                    mIsFotaRunning = false;
                    mTextViewStageCounter.setText("Rebooted");
                    mActivity.updateMsg(MainActivity.MsgType.GENERAL, LOG_TAG + "Rebooted");
                    showCompletedDialog("FOTA", "FOTA is complete!");
                }
            });
        }
    };

    /**
     * Detaches both FOTA listeners and the link host listener registered under TAG; does nothing
     * when the Bluetooth service is not available.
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
     * Registers this fragment for link events on mTargetAddr and adds both FOTA listeners under
     * the key TAG; removeAllListener must use the same address and key.
     */
    void addAllListener(){
        if(mActivity.getBluetoothService() != null){
            gLogger.d(TAG, "addAllListener");
            mActivity.getBluetoothService().getLorvevelLinker().addHostListener(mTargetAddr, TAG, mFragment);
            mActivity.getBluetoothService().getLorvevelFotaMgrEx().addLorvevelFotaListener(TAG, mLorvevelFotaExListener);
            mActivity.getBluetoothService().getLorvevelFotaMgrEx().addListener(TAG, mLorvevelFotaListener);
        }
    }

    @Override
    public void onHostInitialized() {
        // When the link becomes ready and no update runs, device info is queried again on the UI
        // thread; an exception from the query shows an alert that returns to the menu.
        if(mIsFotaRunning)
            return;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    ProgressDialogUtil.dismiss();

                    mActivity.getBluetoothService().getLorvevelFotaMgrEx().queryDualFotaInfo();
                }catch (Exception e){
                    showAlertDialog(mActivity, "ERROR", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onHostError(final int errorCode) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogUtil.dismiss();
                // Any link error, even during an update, dismisses the progress dialog and shows
                // an alert that returns to the menu on OK.
                showAlertDialog(mActivity, "ERROR", "Error: " + errorCode);
            }
        });
    }

    @Override
    public void onHostDisconnected() {
    }

    //override Lorvevel1562FotaListener
    private Lorvevel1562FotaListener mLorvevelFotaListener = new Lorvevel1562FotaListener() {
        @Override
        public void notifyStatus(String msg) {
        }

        @Override
        public void notifyCompleted(String msg) {
        }

        @Override
        public void notifyInterrupted(final String msg) {
            showAlertDialog(mActivity, "FOTA Interrupted", msg);
        }

        @Override
        public void notifyError(int stage, int errorCode, String errorMessage) {
        }

        @Override
        public void onProgressUpdated(String stageName, int stageNum, int stageTotalNum, int process, int total) {
        }

        @Override
        public void onDualFotaInfoUpdated(final FotaDualInfo fotaDualInfo) {
            // The model name is stored before posting, because the source radio handlers build
            // folder and URL paths from mModelName.
            mModelName = fotaDualInfo.agentModelName;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextViewAgentFotaState.setText(fotaDualInfo.agentFotaState);
                    mTextViewPartnerFotaState.setText(fotaDualInfo.partnerFotaState);
                    mTextViewAgentFwVersion.setText(fotaDualInfo.agentVersion);
                    mTextViewPartnerFwVersion.setText(fotaDualInfo.partnerVersion);
                    mTextViewModel.setText(mModelName);

                    //Check Audio Channel
                    if(fotaDualInfo.agentAudioChannelSetting == 1 && fotaDualInfo.partnerAudioChannelSetting == 2){
                        mIsAgentRightSide = false;
                        mTextViewAgentChannel.setText("Left");
                    }else if(fotaDualInfo.agentAudioChannelSetting == 2 && fotaDualInfo.partnerAudioChannelSetting == 1){
                        mIsAgentRightSide = true;
                        mTextViewAgentChannel.setText("Right");
                    }else{
                        showAlertDialog(mActivity, "ERROR", "AudioChannelSetting is invalid: Agent= " + fotaDualInfo.agentAudioChannelSetting + ", Partner= " + fotaDualInfo.partnerAudioChannelSetting);
                        return;
                    }

                    // The version list is rebuilt only when idle, from the chosen source and the
                    // model text set just above, so an info refresh during an update leaves the
                    // selection alone.
                    if(mIsFotaRunning == false){
                        //refresh version list
                        mLinearLayoutVersionList.removeAllViews();
                        mVersionToggleButtonList.clear();
                        if(mRadioButtonServer.isChecked()){
                            getServerBinFileList("http://fw.vendor.example/ota-upload/Demo/AB1562_MCSync/" + mTextViewModel.getText().toString());
                        }else{
                            String folderPath = MCSYNC_LOCAL_FW_FOLDER + mTextViewModel.getText().toString();
                            if(getLocalBinFileList(folderPath) == false)
                                showAlertDialog(mActivity, "Caution", "No valid bin folders/files in " + folderPath, false);
                        }
                    }
                }
            });
        }

        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum fotaSingleActionEnum) {
            
        }

        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum fotaDualActionEnum) {
            
        }

        @Override
        public void onSingleFotaInfoUpdated(FotaSingleInfo fotaSingleInfo) {
            
        }

        @Override
        public void onBatteryStatusReceived(final byte role, final int batteryLevel) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The role byte is compared with the library's agent and partner ids; any
                    // other value is ignored.
                    if(role == AgentPartnerEnum.AGENT.getId()){
                        mTextViewAgentBatteryLevel.setText(String.valueOf(batteryLevel));
                    }else if(role == AgentPartnerEnum.PARTNER.getId()){
                        mTextViewPartnerBatteryLevel.setText(String.valueOf(batteryLevel));
                    }
                }
            });
        }

        @Override
        public void onFileSystemVersionReceived(AgentPartnerEnum role, String version) {
            
        }

        @Override
        public void onFileSystemTypeReceived(boolean needToUpgrade) {
            
        }
    };

    /**
     * Returns baseDir/fileName only if its canonical path starts with baseDir's canonical path
     * plus a separator; a name such as ../x.bin resolves outside that directory and throws
     * IOException, which fails the download.
     */
    private File resolveDownloadFile(File baseDir, String fileName) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        File file = new File(baseDir, fileName);
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return file;
    }

    /**
     * Callbacks of DownloadFileFromURL: completion comes from onPostExecute, while progress and
     * failure come from the task itself.
     */
    public interface FileDownloadListener{
        void onFileDownloadCompleted();
        void onFileDownloadProgressUpdate(int percent);
        void onFileDownloadFailed(String errorMsg);
    }

    /**
     * Downloads each name in the list from the base URL into the external storage root, one file
     * after another, and reports one combined percent. On failure it reports once and cancels, and
     * AsyncTask then skips onPostExecute, so completion is reported only when every file was
     * written.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        FileDownloadListener mFileDownloadListener = null;
        String mWebServerUrl = null;
        List<String> mFileNameList = null;

        public DownloadFileFromURL(FileDownloadListener listener, String url, List<String> fileNameList){
            mFileDownloadListener = listener;
            mWebServerUrl = url;
            mFileNameList = fileNameList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                int fileNameCount = mFileNameList.size();
                Iterator<String> iter = mFileNameList.iterator();
                int fileIndex = 1;
                while (iter.hasNext()){
                    String fileName = iter.next();
                    // The output file is checked against the storage root before any connection is
                    // opened.
                    File outputFile = resolveDownloadFile(Environment.getExternalStorageDirectory(), fileName);
                    URL url = new URL(mWebServerUrl + fileName);
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    // this will be useful so that you can show a tipical 0-100%
                    // progress bar
                    int lengthOfFile = connection.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream(),
                            8192);

                    // Output stream
                    OutputStream output = new FileOutputStream(outputFile);

                    byte data[] = new byte[1024];

                    long total = 0;

                    // Percent of the current file, scaled by its 1-based position: with two files,
                    // the first at 100% reports 100 * (1/2) = 50, and the second at 40% reports 40
                    // * (2/2) = 40.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (int) ((total * 100 / lengthOfFile) * (fileIndex / (float) fileNameCount)));

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();
                    // fileIndex counts the file being downloaded and feeds the weighting above.
                    fileIndex++;
                }
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                mFileDownloadListener.onFileDownloadFailed(e.getMessage());
                // cancel(false) marks the task as cancelled without interrupting it, and AsyncTask
                // then calls onCancelled instead of onPostExecute.
                cancel(false);
            }

            return null;
        }

        /**
         * Updating progress bar
         * */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            mFileDownloadListener.onFileDownloadProgressUpdate(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread after every file is written; there the listener builds the
            // paths and starts the update.
            mFileDownloadListener.onFileDownloadCompleted();
        }

    }
}
