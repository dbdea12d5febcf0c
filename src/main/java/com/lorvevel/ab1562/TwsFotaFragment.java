/*
 * Drives a firmware update screen for a pair of earbuds, an agent and a partner. It wires file
 * pickers that record the chosen image paths. On each button press it fills one shared
 * FotaDualSettings object and hands the paths and settings to the Bluetooth service's
 * Lorvevel1562FotaMgr. Results come back through mLorvevelFotaListener, whose callbacks move onto
 * the UI thread to show versions, battery levels, progress and errors, and to turn the action
 * buttons on or off. A query must come first: Start and NVR stay disabled until a dual info reply
 * shows one side on the left channel and the other on the right, and that reply also fixes the
 * order of the left and right files. Listener registration follows onResume, onPause and
 * onHiddenChanged, but is left as it is while the manager reports busy.
 */
package com.lorvevel.ab1562;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaListener;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.libfota1562.constant.PartitionType;
import com.lorvevel.libfota1562.model.FotaDualSettings;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;
import java.util.LinkedList;

/**
 * A fragment that is also registered as the linker's host listener, so onHostDisconnected and
 * onHostInitialized arrive here alongside the FOTA manager callbacks.
 */
public class TwsFotaFragment extends BaseFragment{
    /**
     * Holds this instance so that addAllListener can pass the fragment itself to addHostListener
     * from code that runs inside anonymous classes.
     */
    private TwsFotaFragment mFragment;
    private View mView;
    private String TAG = TwsFotaFragment.class.getSimpleName();
    private MainActivity mActivity;
    private TextView mTextFlashSize;

    private EditText mEditLeftChannelFwBinPath;
    private EditText mEditRightChannelFwBinPath;
    private EditText mEditFileSystemBinPath;
    private EditText mEditLeftChannelNvrBinPath;
    private EditText mEditRightChannelNvrBinPath;
    private EditText mEditBatteryThreshold;

    private TextView mTextOtaStatus;
    private TextView mTextOtaError;
    private String mLeftChannelSelectedFotaBinFileName;
    private String mRightChannelSelectedFotaBinFileName;
    private String mSelectedFileSystemBinFileName;
    private FilePickerDialog mLeftChannelFwFilePickerDialog;
    private FilePickerDialog mRightChannelFwFilePickerDialog;
    private FilePickerDialog mRofsFilePickerDialog;
    private FilePickerDialog mFileSystemBinFilePickerDialog;
    private Button mBtnLeftChannelFwBinFilePicker;
    private Button mBtnRightChannelFwBinFilePicker;
    private Button mBtnRofsBinFilePicker;
    private Button mBtnFileSystemBinFilePicker;
    private Button mBtnLeftChannelNvrBinFilePicker;
    private Button mBtnRightChannelNvrBinFilePicker;
    private Button mBtn_1562_StartResumableEraseFota_V2;
    private Button mBtn_1562_RestoreNewFileSystem;
    private Button mBtnQueryPartitionAndState;
    private CheckBox mChkBackgroundMode;

    private TextView mTextCallBackState;
    private TextView mTextStateEnum;
    private TextView mTextAudioChannel;

    private ListView mPairedListView;
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;

    private int mDownloadedCounter = 0;
    private String mUpdatingRightBinFileName;
    private String mUpdatingLeftBinFileName;
    /**
     * Decides how the left and right file paths are ordered in every startDualFota call. It is set
     * only by onDualFotaInfoUpdated when the two channel settings form a left/right pair.
     */
    private boolean mIsAgentLeftPartnerRight;
    /**
     * Gates the Start and NVR buttons. Only the query button resets it to false. A later info
     * update whose settings match neither pair leaves the earlier value in place.
     */
    private boolean mHasDetectAudioChannel = false;
    /**
     * Starts true, so before any onFileSystemTypeReceived reply the Start button takes the branch
     * that uses the left and right FW selections without consulting the radio buttons. The
     * callback writes this field off the UI thread.
     */
    private boolean mIsFileSystemNeedToUpgrade = true;

    private Button mBtnDebugGetBatteryRelay;
    private Button mBtnDebugFlashControlRelay;
    private Button mBtnDebugIntegrityCheck;

    private TextView mTextAgentVersion;
    private TextView mTextAgentDate;
    private TextView mTextAgentModel;
    private TextView mTextAgentCompany;
    private TextView mTextPartnerVersion;
    private TextView mTextPartnerDate;
    private TextView mTextPartnerModel;
    private TextView mTextPartnerCompany;

    private TextView mTextViewAgentBatteryLevel;
    private TextView mTextViewPartnerBatteryLevel;

    /**
     * Collects the battery threshold box, the background-mode check box and both radio buttons as
     * initUiMember finds them.
     */
    private LinkedList<View> mSettingsViewList;
    /**
     * One settings object is reused by the Start, Restore and NVR buttons. Each button overwrites
     * only the fields it sets, so the NVR path keeps whatever partitionType the previous Start or
     * Restore left behind.
     */
    private FotaDualSettings mFotaSettings = new FotaDualSettings();

    private EditText mEditPrePollSize;
    private EditText mEditCmdInterval;

    private Button mBtnDualCommit;
    private Button mBtnDualReset;

    private Button mBtnUpdateNvr;
    private String mLeftChannelSelectedNvrBinFileName;
    private String mRightChannelSelectedNvrBinFileName;
    private FilePickerDialog mLeftChannelNvrBinFilePickerDialog;
    private FilePickerDialog mRightChannelNvrBinFilePickerDialog;
    private Button mBtn_Cancel;
    private EditText mEditRofsBinPath;
    private String mSelectedRofsBinFileName;
    private RadioButton mRadioButtonOS;
    private RadioButton mRadioButtonFS;
    private RadioGroup mRadioGroup;
    private LinearLayout mLinearLayoutRofsImg;
    private LinearLayout mLinearLayoutRofsPkg;

    private String mSubStrFileFileSystem;
    private String mSubStrLeftChannelFileFota;
    private String mSubStrLeftChannelNvr;
    private String mSubStrRightChannelFileFota;
    private String mSubStrRightChannelNvr;

    public TwsFotaFragment() {
        // Sets the title text held by BaseFragment.
        mTitle = "FOTA - MCSync";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, because every service lookup goes through mActivity.
        // Any other host makes this cast throw ClassCastException.
        mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_tws_fota, container, false);
        // The order matters here. initUiMember must run before the dialog setup and before the
        // pre-poll box is filled, because those steps use views it looks up.
        initUiMember();

        initLeftChannelFwFileDialog();
        initRightChannelFwFileDialog();
        initRofsFileDialog();
        initFileSystemFileDialog();
        initLeftChannelNvrFileDialog();
        initRightChannelNvrFileDialog();

        initPreferences();

        // Seeds the pre-poll box, which the action buttons later read into slidingWindow, with the
        // manager's current pre-poll size. The Bluetooth service is not null-checked here.
        mEditPrePollSize.setText(String.valueOf(mActivity.getBluetoothService().getLorvevelFotaMgr().getFotaStagePrePollSize()));

        return mView;
    }

    private void initUiMember() {
        // Reads the device address, PHY and scan record from the fragment arguments. The address
        // is later the key for host listener registration. getArguments() is used without a null
        // check, so the fragment must be created with these extras.
        mSettingsViewList = new LinkedList<>();
        Bundle bundle = getArguments();
        mTargetAddr = bundle.getString("EXTRAS_DEVICE_BDA");
        mTargetPhy = bundle.getString("EXTRAS_DEVICE_PHY");
        mBleScanRecord = bundle.getByteArray("EXTRAS_BLE_DEVICE_SCAN_RECORD");

        mTextFlashSize = mView.findViewById(R.id.textFlashSize);

        mEditLeftChannelFwBinPath = mView.findViewById(R.id.editTextLeftChannelFwBinPath);
        mEditRightChannelFwBinPath = mView.findViewById(R.id.editTextRightChannelFwBinPath);
        mEditFileSystemBinPath = mView.findViewById(R.id.editTextFileSystemBinPath);
        mEditLeftChannelNvrBinPath = mView.findViewById(R.id.editTextLeftChannelNvrBinPath);
        mEditRightChannelNvrBinPath = mView.findViewById(R.id.editTextRightChannelNvrBinPath);

        mEditBatteryThreshold = mView.findViewById(R.id.editText_batteryThreshold);
        mSettingsViewList.add(mEditBatteryThreshold);

        mTextOtaStatus = mView.findViewById(R.id.textViewStatus);
        mTextOtaError = mView.findViewById(R.id.textViewError);

        mBtnLeftChannelFwBinFilePicker = mView.findViewById(R.id.buttonLeftChannelFwBinFilePicker);
        // The click handlers below refer to buttons and dialogs that are assigned later, either
        // further down in this method or in the init dialog methods. This works because clicks can
        // only happen after onCreateView has finished all of that setup.
        mBtnLeftChannelFwBinFilePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG, "mBtnLeftChannelFwBinFilePicker is clicked");
                mLeftChannelFwFilePickerDialog.show();
            }
        });

        mBtnRightChannelFwBinFilePicker = mView.findViewById(R.id.buttonRightChannelFwBinFilePicker);
        mBtnRightChannelFwBinFilePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG, "mBtnRightChannelFwBinFilePicker is clicked");
                mRightChannelFwFilePickerDialog.show();
            }
        });

        mBtnRofsBinFilePicker = mView.findViewById(R.id.buttonRofsBinFilePicker);
        mBtnRofsBinFilePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG, "mBtnRofsBinFilePicker is clicked");
                mRofsFilePickerDialog.show();
            }
        });

        mBtnFileSystemBinFilePicker = mView.findViewById(R.id.buttonFileSystemBinFilePicker);
        mBtnFileSystemBinFilePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG, "mBtnFileSystemBinFilePicker is clicked");
                mFileSystemBinFilePickerDialog.show();
            }
        });

        mBtnLeftChannelNvrBinFilePicker = mView.findViewById(R.id.buttonLeftChannelNvrBinFilePicker);
        mBtnLeftChannelNvrBinFilePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG, "mBtnLeftChannelNvrBinFilePicker is clicked");
                mLeftChannelNvrBinFilePickerDialog.show();
            }
        });

        mBtnRightChannelNvrBinFilePicker = mView.findViewById(R.id.buttonRightChannelNvrBinFilePicker);
        mBtnRightChannelNvrBinFilePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG, "mBtnRightChannelNvrBinFilePicker is clicked");
                mRightChannelNvrBinFilePickerDialog.show();
            }
        });

        mChkBackgroundMode = mView.findViewById(R.id.chkBackgroundMode);
        mSettingsViewList.add(mChkBackgroundMode);
        mChkBackgroundMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Passes each change of the check box straight to the manager. Nothing is stored
                // in the fragment.
                mActivity.getBluetoothService().getLorvevelFotaMgr().setBackgroundMode(isChecked);
            }
        });

        mBtnQueryPartitionAndState = mView.findViewById(R.id.btnQueryPartitionAndState);
        mBtnQueryPartitionAndState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG,"mBtnQueryPartitionAndState is clicked");
                // An empty box is rejected here. Non-numeric text gets past this check and is
                // caught by the try block below as a parse failure.
                if(mEditBatteryThreshold.getText().toString().isEmpty()){
                    mActivity.updateMsg(MainActivity.MsgType.ERROR, "Battery Threshold is invalid!");
                    return;
                }
                cleanDebugUiMessage();
                // Query is disabled while the request is in flight. It comes back on through
                // notifyError, notifyCompleted or onHostInitialized, or right away if the request
                // throws.
                mBtnQueryPartitionAndState.setEnabled(false);
                // Clearing detection here forces a fresh left/right check. Start and NVR stay
                // disabled until onDualFotaInfoUpdated sees a valid pair.
                mHasDetectAudioChannel = false;
                mBtn_1562_StartResumableEraseFota_V2.setEnabled(mHasDetectAudioChannel);
                mBtnUpdateNvr.setEnabled(mHasDetectAudioChannel);
                try{
                    // For example, the text "12abc" makes parseInt throw NumberFormatException.
                    // The catch block shows the message and turns Query back on.
                    int threshold =Integer.parseInt(mEditBatteryThreshold.getText().toString());
                    mActivity.getBluetoothService().getLorvevelFotaMgr().queryDualFotaInfo(threshold);
                }catch (Exception e){
                    mActivity.updateMsg(MainActivity.MsgType.ERROR, e.getMessage());
                    mBtnQueryPartitionAndState.setEnabled(true);
                }
            }
        });

        mTextCallBackState = mView.findViewById(R.id.textViewCallBackState);
        mTextStateEnum = mView.findViewById(R.id.textViewStateEnum);
        mTextAudioChannel = mView.findViewById(R.id.textViewAudioChannel);

        mTextViewAgentBatteryLevel = mView.findViewById(R.id.textAgentBattLevel);
        mTextViewPartnerBatteryLevel = mView.findViewById(R.id.textPartnerBattLevel);

        mTextAgentCompany = mView.findViewById(R.id.textAgentCompany);
        mTextAgentModel = mView.findViewById(R.id.textAgentModel);
        mTextAgentDate = mView.findViewById(R.id.textAgentDate);
        mTextAgentVersion = mView.findViewById(R.id.textAgentVersion);
        mTextPartnerCompany = mView.findViewById(R.id.textPartnerCompany);
        mTextPartnerModel = mView.findViewById(R.id.textPartnerModel);
        mTextPartnerDate = mView.findViewById(R.id.textPartnerDate);
        mTextPartnerVersion = mView.findViewById(R.id.textPartnerVersion);


        // The main update button. Its label, set by the radio listeners, switches between START
        // FOTA and START ROFS UPDATE.
        mBtn_1562_StartResumableEraseFota_V2 = mView.findViewById(R.id.btn_1562_StartResumableFota_V2);
        mBtn_1562_StartResumableEraseFota_V2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG,"mBtn_1562_StartResumableEraseFota_V2 is clicked");
                // When the device reports no file system upgrade is needed, the OS/FS radio group
                // is visible and picks the source. OS sends separate left and right FW images, and
                // FS sends the one ROFS image to both sides. If neither radio is checked, the file
                // names from the previous run are kept.
                if(!mIsFileSystemNeedToUpgrade) {
                    if(mRadioButtonOS.isChecked()) {
                        if (mLeftChannelSelectedFotaBinFileName == null || mRightChannelSelectedFotaBinFileName == null) {
                            mTextOtaError.setText("FW Bin file path is invalid");
                            return;
                        }
                        mUpdatingLeftBinFileName = mLeftChannelSelectedFotaBinFileName;
                        mUpdatingRightBinFileName = mRightChannelSelectedFotaBinFileName;
                    }else if(mRadioButtonFS.isChecked()){
                        if (mSelectedRofsBinFileName == null) {
                            mTextOtaError.setText("ROFS Bin file path is invalid");
                            return;
                        }
                        // The same ROFS path is used for both earbuds, so the left/right order
                        // below makes no difference for this case.
                        mUpdatingLeftBinFileName = mSelectedRofsBinFileName;
                        mUpdatingRightBinFileName = mSelectedRofsBinFileName;
                    }
                }else {
                    // On this branch the radio group is hidden and the FW selections are passed on
                    // as they are, with no null check before the call.
                    mUpdatingLeftBinFileName = mLeftChannelSelectedFotaBinFileName;
                    mUpdatingRightBinFileName = mRightChannelSelectedFotaBinFileName;
                }

                // The threshold is checked after the file checks, so a missing file is reported in
                // mTextOtaError before a missing threshold is reported through updateMsg.
                if(mEditBatteryThreshold.getText().toString().isEmpty()){
                    mActivity.updateMsg(MainActivity.MsgType.ERROR, "Battery Threshold is invalid!");
                    return;
                }

                // All four action buttons are disabled before the request. Cancel is enabled only
                // after startDualFota returns without throwing.
                mBtnQueryPartitionAndState.setEnabled(false);
                mBtn_1562_StartResumableEraseFota_V2.setEnabled(false);
                mBtn_1562_RestoreNewFileSystem.setEnabled(false);
                mBtnUpdateNvr.setEnabled(false);

                try {
                    // Empty or non-numeric text in the threshold, pre-poll or interval box throws
                    // here, before any startDualFota call, and the catch block below restores the
                    // buttons.
                    mFotaSettings.batteryThreshold=Integer.parseInt(mEditBatteryThreshold.getText().toString());
                    mFotaSettings.partitionType = PartitionType.Fota;
                    mFotaSettings.actionEnum = FotaDualActionEnum.StartFota;

                    mFotaSettings.slidingWindow = Integer.parseInt(mEditPrePollSize.getText().toString());
                    mFotaSettings.programInterval = Integer.parseInt(mEditCmdInterval.getText().toString());

                    // The arguments are ordered by role, so the agent's channel file always comes
                    // first. For example, with agent setting 2 and partner setting 1, the flag is
                    // false and the call gets the right file first and the left file second.
                    if(mIsAgentLeftPartnerRight){
                        mActivity.getBluetoothService().getLorvevelFotaMgr().startDualFota(mUpdatingLeftBinFileName, mUpdatingRightBinFileName, mFotaSettings);
                    }else{
                        mActivity.getBluetoothService().getLorvevelFotaMgr().startDualFota(mUpdatingRightBinFileName, mUpdatingLeftBinFileName, mFotaSettings);
                    }

                    mBtn_Cancel.setEnabled(true);
                }catch (Exception e){
                    gLogger.d(TAG, e.getMessage());
                    mActivity.updateMsg(MainActivity.MsgType.ERROR, e.getMessage());
                    // On failure, Start, NVR and Query are re-enabled. Restore comes back with the
                    // answer to a new query.
                    mBtnQueryPartitionAndState.setEnabled(true);
                    mBtn_1562_StartResumableEraseFota_V2.setEnabled(true);
                    mBtnUpdateNvr.setEnabled(true);
                    mBtn_Cancel.setEnabled(false);
                }
            }
        });

        mBtn_1562_RestoreNewFileSystem = mView.findViewById(R.id.btn_1562_RestoreNewFileSystem);
        // Restores the file system partition on both earbuds from one image, so the same path is
        // passed twice and the channel order does not apply.
        mBtn_1562_RestoreNewFileSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG,"mBtn_1562_RestoreNewFileSystem is clicked");
                if(mEditBatteryThreshold.getText().toString().isEmpty()){
                    mActivity.updateMsg(MainActivity.MsgType.ERROR, "Battery Threshold is invalid!");
                    return;
                }

                mBtnQueryPartitionAndState.setEnabled(false);
                mBtn_1562_RestoreNewFileSystem.setEnabled(false);
                mBtn_1562_StartResumableEraseFota_V2.setEnabled(false);
                mBtnUpdateNvr.setEnabled(false);

                try {
                    mFotaSettings.batteryThreshold = Integer.parseInt(mEditBatteryThreshold.getText().toString());
                    mFotaSettings.partitionType = PartitionType.FileSystem;
                    mFotaSettings.actionEnum = FotaDualActionEnum.RestoreNewFileSystem;

                    mFotaSettings.slidingWindow = Integer.parseInt(mEditPrePollSize.getText().toString());
                    mFotaSettings.programInterval = Integer.parseInt(mEditCmdInterval.getText().toString());

                    // mSelectedFileSystemBinFileName is null until the file system picker returns
                    // a file. It is passed as it is, with no check here.
                    mActivity.getBluetoothService().getLorvevelFotaMgr().startDualFota(mSelectedFileSystemBinFileName,
                            mSelectedFileSystemBinFileName, mFotaSettings);

                    mBtn_Cancel.setEnabled(true);
                }catch (Exception e){
                    gLogger.d(TAG, e.getMessage());
                    mActivity.updateMsg(MainActivity.MsgType.ERROR, e.getMessage());
                    // The restore and query buttons come back on failure. Start and NVR wait for the
                    // answer to a new query.
                    mBtnQueryPartitionAndState.setEnabled(true);
                    mBtn_1562_RestoreNewFileSystem.setEnabled(true);
                    mBtn_Cancel.setEnabled(false);
                }
            }
        });

        mBtnUpdateNvr = mView.findViewById(R.id.btnUpdateNvr);
        // Sends NVR files to both earbuds using the same agent-first order as the Start button.
        // This path never sets partitionType, so the value from the last Start or Restore is
        // reused.
        mBtnUpdateNvr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG,"mBtnUpdateNvr is clicked");
                if(mEditBatteryThreshold.getText().toString().isEmpty()){
                    mActivity.updateMsg(MainActivity.MsgType.ERROR, "Battery Threshold is invalid!");
                    return;
                }

                mBtnQueryPartitionAndState.setEnabled(false);
                mBtn_1562_StartResumableEraseFota_V2.setEnabled(false);
                mBtn_1562_RestoreNewFileSystem.setEnabled(false);
                mBtnUpdateNvr.setEnabled(false);

                try {
                    mFotaSettings.batteryThreshold=Integer.parseInt(mEditBatteryThreshold.getText().toString());
                    mFotaSettings.actionEnum = FotaDualActionEnum.UpdateNvr;

                    mFotaSettings.slidingWindow = Integer.parseInt(mEditPrePollSize.getText().toString());
                    mFotaSettings.programInterval = Integer.parseInt(mEditCmdInterval.getText().toString());

                    // The mapping is agent left: left NVR first; otherwise right NVR first. The
                    // NVR names are not null-checked before the call.
                    if(mIsAgentLeftPartnerRight){
                        mActivity.getBluetoothService().getLorvevelFotaMgr().startDualFota(mLeftChannelSelectedNvrBinFileName,
                                mRightChannelSelectedNvrBinFileName, mFotaSettings);
                    }else{
                        mActivity.getBluetoothService().getLorvevelFotaMgr().startDualFota(mRightChannelSelectedNvrBinFileName,
                                mLeftChannelSelectedNvrBinFileName,mFotaSettings);
                    }

                    mBtn_Cancel.setEnabled(true);
                }catch (Exception e){
                    gLogger.d(TAG, e.getMessage());
                    mActivity.updateMsg(MainActivity.MsgType.ERROR, e.getMessage());
                    // Only NVR comes back on failure. Query and Start stay disabled, and in the
                    // shown code notifyError, notifyCompleted and onHostInitialized are the paths
                    // that turn Query back on.
                    mBtnUpdateNvr.setEnabled(true);
                    mBtn_Cancel.setEnabled(false);
                }
            }
        });

        // These two boxes feed slidingWindow and programInterval for every action. They are looked
        // up before onCreateView fills the pre-poll box.
        mEditPrePollSize = mView.findViewById(R.id.editPrePollSize);
        mEditCmdInterval = mView.findViewById(R.id.editCmdInterval);

        mBtn_Cancel = mView.findViewById(R.id.btn_Cancel);
        mBtn_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG,"mBtn_Cancel is clicked");
                // Cancel only asks the manager to stop. The buttons are restored later by
                // notifyError or notifyCompleted, not here.
                mActivity.getBluetoothService().getLorvevelFotaMgr().cancelDualFota();
            }
        });

        mBtnDebugGetBatteryRelay = mView.findViewById(R.id.btnDebugGetBatteryRelay);
        mBtnDebugGetBatteryRelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanDebugUiMessage();
            }
        });

        mBtnDebugFlashControlRelay = mView.findViewById(R.id.btnDebugFlashControlRelay);
        mBtnDebugFlashControlRelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanDebugUiMessage();
            }
        });

        mBtnDebugIntegrityCheck = mView.findViewById(R.id.btnDebugIntegrityCheck);
        mBtnDebugIntegrityCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanDebugUiMessage();
                // Clears the debug texts before asking the manager for a dual integrity check, so
                // any new results are not mixed with old ones.
                mActivity.getBluetoothService().getLorvevelFotaMgr().testDualIntegrityCheck();
            }
        });

        mBtnDualCommit = mView.findViewById(R.id.btn_1562_DualCommit);
        mBtnDualCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mBtnDualReset = mView.findViewById(R.id.btn_1562_DualReset);
        mBtnDualReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mEditRofsBinPath = mView.findViewById(R.id.editTextRofsBinPath);
        mLinearLayoutRofsImg = mView.findViewById(R.id.linearLayoutTwsFotaRofsImg);
        mLinearLayoutRofsPkg = mView.findViewById(R.id.linearLayoutTwsFotaRofsPkg);

        // The radio group chooses between an OS image, given as separate left and right FW files,
        // and a file system image, given as one ROFS file. It is shown only when
        // onFileSystemTypeReceived reports that no upgrade is needed.
        mRadioGroup = mView.findViewById(R.id.radioGroupTwsFota);
        mRadioButtonOS = mView.findViewById(R.id.radioBtnTwsBinOS);
        mSettingsViewList.add(mRadioButtonOS);
        mRadioButtonFS = mView.findViewById(R.id.radioBtnTwsBinFS);
        mSettingsViewList.add(mRadioButtonFS);
        // Each listener acts only on the newly checked button and ignores the uncheck event. This
        // enables only the pickers that match the chosen mode and relabels the Start button.
        mRadioButtonOS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    gLogger.d(TAG, "mRadioButtonOS is clicked");
                    mBtnLeftChannelFwBinFilePicker.setEnabled(true);
                    mBtnRightChannelFwBinFilePicker.setEnabled(true);
                    mBtnRofsBinFilePicker.setEnabled(false);
                    mBtn_1562_StartResumableEraseFota_V2.setText("START FOTA");
                }

            }
        });
        mRadioButtonFS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    gLogger.d(TAG, "mRadioButtonFS is clicked");
                    mBtnLeftChannelFwBinFilePicker.setEnabled(false);
                    mBtnRightChannelFwBinFilePicker.setEnabled(false);
                    mBtnRofsBinFilePicker.setEnabled(true);
                    mBtn_1562_StartResumableEraseFota_V2.setText("START ROFS UPDATE");
                }
            }
        });
    }

    /**
     * Clears the status texts that a new query or debug action will fill again. The partner
     * version and battery texts are left as they are.
     */
    protected void cleanDebugUiMessage() {
        mTextCallBackState.setText("");
        mTextStateEnum.setText("");
        mTextOtaError.setText("");
        mTextAgentVersion.setText("");
        mTextAudioChannel.setText("");
    }

    /**
     * Picker for the file system image used by the Restore button. Like the others, it allows one
     * file at a time, starts at /sdcard and filters by extension.
     */
    private void initFileSystemFileDialog(){
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/sdcard");
        properties.extensions = new String[]{"bin", "BIN", "ext"};
        mFileSystemBinFilePickerDialog = new FilePickerDialog(mActivity, properties);

        mFileSystemBinFilePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                // Only the first selected path is used. A null or empty result leaves the previous
                // selection unchanged.
                if (files != null && files.length > 0) {
                    mSelectedFileSystemBinFileName = files[0].toString();
                    mEditFileSystemBinPath.setText(mSelectedFileSystemBinFileName);
                    // Zeroes the manager's public mFotaFileSystemInputStreamSize field on each new
                    // file system pick. No other picker touches this field.
                    mActivity.getBluetoothService().getLorvevelFotaMgr().mFotaFileSystemInputStreamSize = 0L;
                }
            }
        });
    }

    /**
     * Picker for the ROFS image that the FS radio mode sends to both earbuds.
     */
    private void initRofsFileDialog(){
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/sdcard");
        properties.extensions = new String[]{"bin", "BIN", "ext"};
        mRofsFilePickerDialog = new FilePickerDialog(mActivity, properties);

        mRofsFilePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                if (files != null && files.length > 0) {
                    mSelectedRofsBinFileName = files[0].toString();
                    mEditRofsBinPath.setText(mSelectedRofsBinFileName);
                }
            }
        });
    }

    /**
     * Picker for the left-channel firmware image. Its path fills
     * mLeftChannelSelectedFotaBinFileName, which the Start button reads.
     */
    private void initLeftChannelFwFileDialog() {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/sdcard");
        properties.extensions = new String[]{"bin", "BIN", "ext"};
        mLeftChannelFwFilePickerDialog = new FilePickerDialog(mActivity, properties);

        mLeftChannelFwFilePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                if (files != null && files.length > 0) {
                    mLeftChannelSelectedFotaBinFileName = files[0].toString();
                    mEditLeftChannelFwBinPath.setText(mLeftChannelSelectedFotaBinFileName);
                }
            }
        });
    }

    /**
     * Picker for the right-channel firmware image, the counterpart of the left picker.
     */
    private void initRightChannelFwFileDialog() {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/sdcard");
        properties.extensions = new String[]{"bin", "BIN", "ext"};
        mRightChannelFwFilePickerDialog = new FilePickerDialog(mActivity, properties);

        mRightChannelFwFilePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                if (files != null && files.length > 0) {
                    mRightChannelSelectedFotaBinFileName = files[0].toString();
                    mEditRightChannelFwBinPath.setText(mRightChannelSelectedFotaBinFileName);
                }
            }
        });
    }

    /**
     * The NVR pickers differ from the firmware pickers only in their extension filter, which here
     * lists nvr alone.
     */
    private void initLeftChannelNvrFileDialog(){
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/sdcard");
        properties.extensions = new String[]{"nvr"};
        mLeftChannelNvrBinFilePickerDialog = new FilePickerDialog(mActivity, properties);

        mLeftChannelNvrBinFilePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                if (files != null && files.length > 0) {
                    mLeftChannelSelectedNvrBinFileName = files[0].toString();
                    mEditLeftChannelNvrBinPath.setText(mLeftChannelSelectedNvrBinFileName);
                }
            }
        });
    }

    /**
     * Picker for the right-channel NVR file used by the NVR button.
     */
    private void initRightChannelNvrFileDialog(){
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/sdcard");
        properties.extensions = new String[]{"nvr"};
        mRightChannelNvrBinFilePickerDialog = new FilePickerDialog(mActivity, properties);

        mRightChannelNvrBinFilePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                if (files != null && files.length > 0) {
                    mRightChannelSelectedNvrBinFileName = files[0].toString();
                    mEditRightChannelNvrBinPath.setText(mRightChannelSelectedNvrBinFileName);
                }
            }
        });
    }


    private void initPreferences() {
    }

    private void savePreferences() {
    }

    @Override
    public void onResume() {
        gLogger.d(TAG, "onResume");
        super.onResume();

        // Registration and the no-argument query are skipped while an update runs. Listeners left
        // attached in onPause are then still in place, so callbacks keep arriving.
        if(!Lorvevel1562FotaMgr.isBusy()) {
            addAllListener();

            // addAllListener already checks for a null service. This check also keeps the query
            // from running without one.
            if(mActivity.getBluetoothService() != null)
                mActivity.getBluetoothService().getLorvevelFotaMgr().queryDualFotaInfo();
        }
    }

    @Override
    public void onPause() {
        gLogger.d(TAG, "onPause");

        // While busy, the listeners stay registered across the pause so progress and completion
        // still reach this fragment.
        if(!Lorvevel1562FotaMgr.isBusy())
            removeAllListener();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        savePreferences();
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        gLogger.d(TAG, "onHiddenChanged: hidden=" + hidden);

        gLogger.d(TAG, "onHiddenChanged");
        super.onHiddenChanged(hidden);

        // Hiding works like pausing and showing works like resuming, except that showing does not
        // send a new query.
        if(!Lorvevel1562FotaMgr.isBusy()) {
            if (hidden)
                removeAllListener();
            else
                addAllListener();
        }
    }

    /**
     * Runs on the linker's thread, so the UI changes are posted to the UI thread. Every action
     * button, including Cancel, is turned off when the link drops.
     */
    @Override
    public void onHostDisconnected() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBtnQueryPartitionAndState.setEnabled(false);
                mBtn_1562_RestoreNewFileSystem.setEnabled(false);
                mBtn_1562_StartResumableEraseFota_V2.setEnabled(false);
                mBtnUpdateNvr.setEnabled(false);
                mBtn_Cancel.setEnabled(false);
            }
        });
    }


    @Override
    public void onHostInitialized() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only Query comes back when the link is ready. Start and NVR still need a query
                // reply that shows a left/right pair.
                mBtnQueryPartitionAndState.setEnabled(true);
            }
        });
    }

    /**
     * Registered under TAG by addAllListener. Each callback that touches views posts its work
     * through runOnUiThread, because the manager may call it from another thread.
     */
    private Lorvevel1562FotaListener mLorvevelFotaListener = new Lorvevel1562FotaListener() {

        @Override
        public void notifyError(int stage, int err, String msg) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The service can be gone by the time the posted block runs, and the error
                    // text needs findErrorMsg from its manager.
                    if (mActivity.getBluetoothService() == null) {
                        return;
                    }

                    // For example, stage 3 and error 5 produce "Stage: 3, ErrorCode: 5, ErrorMsg:
                    // " followed by the manager's text for code 5.
                    String str = "Stage: " + stage
                            + ", ErrorCode: " + err
                            + ", ErrorMsg: " + mActivity.getBluetoothService().getLorvevelFotaMgr().findErrorMsg(err);

                    mTextOtaError.setText(str);
                    mTextOtaError.setTextColor(Color.RED);
                    mBtnQueryPartitionAndState.setEnabled(true);
                    // An error ends the running action, so Cancel goes off and Query comes back.
                    // Start and NVR wait for the next query reply.
                    mBtn_Cancel.setEnabled(false);
                }
            });
        }


        @Override
        public void notifyStatus(final String msg) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextOtaStatus.setText(msg);
                }
            });
        }

        @Override
        public void notifyCompleted(final String msg) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextOtaStatus.setText(msg);
                    // Completion returns the buttons to the same state as an error, ready for a
                    // new query.
                    mBtnQueryPartitionAndState.setEnabled(true);
                    mBtn_Cancel.setEnabled(false);
                }
            });
        }

        @Override
        public void notifyInterrupted(final String msg) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextOtaError.setText(msg);
                }
            });
        }

        @Override
        public void onBatteryStatusReceived(final byte role, final int level) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The role byte is compared with the enum ids, so the level shows only in the
                    // matching agent or partner text. Any other role value is ignored.
                    if(role == AgentPartnerEnum.AGENT.getId()) {
                        mTextViewAgentBatteryLevel.setText(String.valueOf(level));
                    }else if(role == AgentPartnerEnum.PARTNER.getId()) {
                        mTextViewPartnerBatteryLevel.setText(String.valueOf(level));
                    }
                }
            });
        }

        @Override
        public void onFileSystemTypeReceived(final boolean needToUpgrade) {
            // Written before the post, on the caller's thread. The Start button reads this field
            // to choose between the FW-only path and the OS/FS radio path.
            mIsFileSystemNeedToUpgrade = needToUpgrade;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When an upgrade is needed, the radio group and ROFS package row are hidden
                    // and the Restore button is shown. Otherwise the radio group and ROFS package
                    // row are shown and Restore is hidden.
                    if(mIsFileSystemNeedToUpgrade){
                        mTextFlashSize.setText("2M");
                        mRadioGroup.setVisibility(View.GONE);
                        mLinearLayoutRofsImg.setVisibility(View.VISIBLE);
                        mLinearLayoutRofsPkg.setVisibility(View.GONE);
                        mBtn_1562_RestoreNewFileSystem.setVisibility(View.VISIBLE);
                    }else{
                        mTextFlashSize.setText("4M");
                        mRadioGroup.setVisibility(View.VISIBLE);
                        mLinearLayoutRofsImg.setVisibility(View.GONE);
                        mLinearLayoutRofsPkg.setVisibility(View.VISIBLE);
                        mBtn_1562_RestoreNewFileSystem.setVisibility(View.GONE);
                        // performClick checks the OS radio, which fires its listener and enables
                        // the FW pickers. A user's earlier FS choice is kept.
                        if(!mRadioButtonFS.isChecked()) mRadioButtonOS.performClick();
                    }

                }
            });

        }

        @Override
        public void onFileSystemVersionReceived(AgentPartnerEnum role, String fileSystemVersion) {

        }

        @Override
        public void onSingleFotaInfoUpdated(FotaSingleInfo info) {

        }

        @Override
        public void onDualFotaInfoUpdated(final FotaDualInfo info) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Versions get a V prefix. For example, agentVersion "1.0.3" shows as
                    // "V1.0.3".
                    mTextAgentVersion.setText(String.format("V%s",info.agentVersion));
                    mTextPartnerVersion.setText(String.format("V%s",info.partnerVersion));
                    mTextAgentCompany.setText(info.agentCompanyName);
                    mTextPartnerCompany.setText(info.partnerCompanyName);
                    mTextAgentModel.setText(info.agentModelName);
                    mTextPartnerModel.setText(info.partnerModelName);
                    mTextAgentDate.setText(info.agentReleaseDate);
                    mTextPartnerDate.setText(info.partnerReleaseDate);

                    // The agent and partner FOTA states are shown through their string forms.
                    String states = String.format("Agent State: %s, Partner State: %s", info.agentFotaState, info.partnerFotaState);
                    mTextStateEnum.setText(states);

                    // 1 = left channel, 2 = right channel
                    if(info.agentAudioChannelSetting == 1 && info.partnerAudioChannelSetting == 2 ){
                        // With agent 1 and partner 2, the agent takes the left files. The reverse
                        // pair below sets the flag to false.
                        mIsAgentLeftPartnerRight = true;
                        mHasDetectAudioChannel = true;
                    } else if(info.agentAudioChannelSetting == 2 && info.partnerAudioChannelSetting == 1 ){
                        mIsAgentLeftPartnerRight = false;
                        mHasDetectAudioChannel = true;
                    }

                    // A valid pair enables Start and NVR and shows both channel names. Anything
                    // else, for example both sides set to 1, shows NOT DEFINED for both and sets
                    // the red error message.
                    if(mHasDetectAudioChannel){
                        mBtn_1562_StartResumableEraseFota_V2.setEnabled(mHasDetectAudioChannel);
                        mBtnUpdateNvr.setEnabled(mHasDetectAudioChannel);

                        String mergeString = String.format("Agent (%s), Partner (%s)", getChannelSettingStr(info.agentAudioChannelSetting),
                                getChannelSettingStr(info.partnerAudioChannelSetting));
                        mTextAudioChannel.setText(mergeString);
                        mTextOtaError.setText("");
                    }else{
                        // The value -1 matches no case in getChannelSettingStr, so it falls to its
                        // default.
                        mTextAudioChannel.setText(String.format("Agent (%s), Partner (%s)", getChannelSettingStr((byte) -1),
                                getChannelSettingStr((byte) -1)));
                        mBtn_1562_StartResumableEraseFota_V2.setEnabled(mHasDetectAudioChannel);
                        mBtnUpdateNvr.setEnabled(mHasDetectAudioChannel);

                        mTextOtaError.setText("Detect mode should be in sw mode, and sw setting of agent and partner should have right side and left side each.");
                        mTextOtaError.setTextColor(Color.RED);
                    }

                }
            });
        }

        @Override
        public void onProgressUpdated(final String stage_name, int stage_num, int stage_total_num, final int process, final int total) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The stage number and stage total are not shown. For example, stage "Erase"
                    // with 3 of 10 shows "Erase(3/10)".
                    mTextOtaStatus.setText(String.format("%s(%d/%d)",stage_name, process, total));
                }
            });
        }

        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum action) {

        }

        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum action) {
            gLogger.d(TAG, "onAvailableDualActionUpdated: " + action);
            // The three checks are separate ifs rather than else-ifs, but one action value can
            // match at most one of them. StartFota enables both Start and NVR, and
            // RestoreNewFileSystem enables only Restore.
            if(FotaDualActionEnum.StartFota == action) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTextCallBackState.setText("notifyStartFota");
                        mBtn_1562_StartResumableEraseFota_V2.setEnabled(true);
                        mBtnUpdateNvr.setEnabled(true);
                    }
                });


            }if(FotaDualActionEnum.RestoreNewFileSystem == action){
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTextCallBackState.setText("RestoreNewFileSystem");
                        mBtn_1562_RestoreNewFileSystem.setEnabled(true);

                    }
                });
            }if(FotaDualActionEnum.TwsCommit == action){
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTextCallBackState.setText("TwsCommit");

                    }
                });
            }
        }

    };


    void removeAllListener(){
        if(mActivity.getBluetoothService() != null) {
            gLogger.d(TAG, "removeAllListener");
            // Both registrations are keyed by TAG, and the host one also by mTargetAddr, so the
            // keys match the ones used in addAllListener.
            mActivity.getBluetoothService().getLorvevelLinker().removeHostListener(mTargetAddr, TAG);
            mActivity.getBluetoothService().getLorvevelFotaMgr().removeListener(TAG);
        }
    }

    void addAllListener(){
        if(mActivity.getBluetoothService() != null) {
            gLogger.d(TAG, "addAllListener");
            // The fragment itself is the host listener and mLorvevelFotaListener is the FOTA
            // listener. Both are skipped when the service is null.
            mActivity.getBluetoothService().getLorvevelLinker().addHostListener(mTargetAddr, TAG, mFragment);
            mActivity.getBluetoothService().getLorvevelFotaMgr().addListener(TAG, mLorvevelFotaListener);
        }
    }

    private String getChannelSettingStr(byte setting){
        // Maps the byte setting 0 to 5 onto channel mode names, so 1 gives AU_DSP_CH_L and 2 gives
        // AU_DSP_CH_R. Any other value, including -1, gives NOT DEFINED.
        switch(setting){
            case 0:
                return "AU_DSP_CH_LR";
            case 1:
                return "AU_DSP_CH_L";
            case 2:
                return "AU_DSP_CH_R";
            case 3:
                return "AU_DSP_CH_SWAP";
            case 4:
                return "AU_DSP_CH_MIX";
            case 5:
                return "AU_DSP_CH_MIX_SHIFT";
            default:
                return "NOT DEFINED";
        }
    }
}
