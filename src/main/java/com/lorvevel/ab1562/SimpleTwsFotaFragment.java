/*
 * Runs a dual-earbud (agent and partner) firmware update over Bluetooth from one Android screen,
 * built on the manager returned by getLorvevelFotaMgrEx(). The user picks firmware, ROFS or
 * file-system bin files, queries both devices, then starts, cancels or commits the update.
 * onResume registers the host listener and two FOTA listeners under TAG and asks for dual info.
 * onDualFotaInfoUpdated fills the device panels and enables the start button only when the two
 * devices report opposite audio channels. After a start, progress callbacks update the status
 * line, onTransferCompleted enables commit, onCompleted marks the reboot and onDeviceRebooted ends
 * the run.
 */
package com.lorvevel.ab1562;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaListener;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.LorvevelFotaExListener1562;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.libfota1562.constant.PartitionType;
import com.lorvevel.libfota1562.model.FotaDualSettings;
import com.lorvevel.liblinker.constant.LinkTypeEnum;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;
import java.util.LinkedList;

/**
 * Serves as the link host listener through onHostDisconnected and onHostInitialized, and owns the
 * two FOTA listener objects further down. The boolean fields below carry the run state between the
 * click handlers and the callbacks.
 */
public class SimpleTwsFotaFragment extends BaseFragment {
    /**
     * TAG is also the key for every listener added and removed, so addAllListener and
     * removeAllListener must use the same value.
     */
    private String TAG = SimpleTwsFotaFragment.class.getSimpleName();
    private String MSG_TAG = "[FOTA]";

    private View mView;
    /**
     * Set in onCreate and handed to the linker in addAllListener as the host listener object.
     */
    private SimpleTwsFotaFragment mFragment;

    private TextView mTextFlashSize;
    private TextView mTextCallBackState;
    private TextView mTextStateEnum;
    private TextView mTextOtaError;
    private TextView mTextOtaStatus;
    
    private TextView mTextViewAgentBatteryLevel;
    private TextView mTextViewPartnerBatteryLevel;
    private TextView mTextAudioChannel;
    private TextView mTextAgentCompany;
    private TextView mTextAgentModel;
    private TextView mTextAgentDate;
    private TextView mTextAgentVersion;
    private TextView mTextPartnerCompany;
    private TextView mTextPartnerModel;
    private TextView mTextPartnerDate;
    private TextView mTextPartnerVersion;
    private TextView mTextAgentRofsVersion;
    private TextView mTextPartnerRofsVersion;
    
    private EditText mEditPrePollSize;
    private EditText mEditRespTimeout;
    private EditText mEditBatteryThreshold;
    private EditText mEditLeftChannelFwBinPath;
    private EditText mEditRightChannelFwBinPath;
    private EditText mEditRofsBinPath;
    private EditText mEditFileSystemBinPath;

    private RadioGroup mRadioGroup;
    private RadioButton mRadioButtonOS;
    private RadioButton mRadioButtonFS;
    
    private Button mBtnLeftChannelFwBinFilePicker;
    private Button mBtnRightChannelFwBinFilePicker;
    private Button mBtnRofsBinFilePicker;
    private Button mBtnFileSystemBinFilePicker;
    private Button mBtnSetPrePollSize;
    private Button mBtn_1562_StartResumableEraseFota_V2;
    private Button mBtn_Cancel;
    private Button mBtn_Commit;
    private Button mBtnQueryPartitionAndState;


    private LinearLayout mLinearLayoutRofsImg;
    private LinearLayout mLinearLayoutRofsPkg;
    private FilePickerDialog mLeftChannelFwFilePickerDialog;
    private FilePickerDialog mRightChannelFwFilePickerDialog;
    private FilePickerDialog mRofsFilePickerDialog;
    private FilePickerDialog mFileSystemBinFilePickerDialog;
    private CheckBox mChkBackgroundMode;
    private String mLeftChannelSelectedFotaBinFileName;
    private String mRightChannelSelectedFotaBinFileName;
    private String mSelectedRofsBinFileName;
    private String mSelectedFileSystemBinFileName;
    /**
     * Collects the battery threshold field, the background checkbox and the two radio buttons as
     * they are found in initUiMember.
     */
    private LinkedList<View> mSettingsViewList;

    /**
     * Set true only in onDualFotaInfoUpdated when the agent and partner report channels 1 and 2 in
     * either order. Reset to false by the query button, so each new query must prove the pair
     * again before start is enabled.
     */
    private boolean mHasDetectAudioChannel = false;
    /**
     * Starts true, so until onFileSystemTypeReceived arrives the start button needs both channel
     * firmware paths and passes the file-system path as the third file.
     */
    private boolean mIsFileSystemNeedToUpgrade = true;
    private boolean mIsAgentLeftPartnerRight;

    /**
     * The start click writes batteryThreshold, partitionType and actionEnum here, and the pre-poll
     * button writes programInterval.
     */
    private FotaDualSettings mFotaSettings = new FotaDualSettings();

    /**
     * True from a start or commit click until a failure, an unexpected disconnection or
     * onDeviceRebooted. onHostInitialized uses it to choose between enabling cancel and enabling
     * query, and onDualFotaInfoUpdated leaves the buttons alone while it is true.
     */
    private boolean mIsFotaRunning = false;
    /**
     * Set by onCompleted and cleared by onDeviceRebooted, onHostInitialized, onFailed and the
     * start click. While it is true, disconnects are ignored and removeAllListener keeps the
     * extended FOTA listener.
     */
    private boolean mIsRebooting = false;
    /**
     * Recomputed on every dual info response. It is true only when a file-system upgrade is needed
     * and both FOTA states read exactly "01 01". The start click then chooses the file-system
     * restore action instead of a normal FOTA.
     */
    private boolean mIsUpdateFsAvailable = false;
    /**
     * The two progress values are shown together on one line. A restore run starts both at 50, and
     * a normal run starts both at 0.
     */
    private int mAgentProgress = 0;
    private int mPartnerProgress = 0;


    public SimpleTwsFotaFragment() {
        mTitle = "FOTA - MCSync";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to be a MainActivity; any other host throws
        // ClassCastException here.
        mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragment = this;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_simple_tws_fota,container,false);

        // initUiMember must run first, because the picker dialogs write into edit fields it finds.
        // The dialogs also use mActivity, which onAttach has already set.
        initUiMember();
        initLeftChannelFwFileDialog();
        initRightChannelFwFileDialog();
        initRofsFileDialog();
        initFileSystemFileDialog();
        return mView;
    }
    /**
     * The click handlers set up here refer to views assigned further down in this same method,
     * such as mTextCallBackState and mBtn_Cancel. This works because the handlers only run after
     * the whole method has finished.
     */
    private void initUiMember() {
        mSettingsViewList = new LinkedList<>();

        Bundle bundle = this.getArguments();
        // The fragment must be created with arguments. A null bundle throws NullPointerException
        // here. mTargetAddr keys the host listener and the log file, and mTargetPhy is later
        // compared with the GATT link type name.
        mTargetAddr = bundle.getString("EXTRAS_DEVICE_BDA");
        mTargetPhy = bundle.getString("EXTRAS_DEVICE_PHY");
        mBleScanRecord = bundle.getByteArray("EXTRAS_BLE_DEVICE_SCAN_RECORD");

        //Flash size
        mTextFlashSize = mView.findViewById(R.id.textFlashSize);
        //Firmware file path
        mEditLeftChannelFwBinPath = mView.findViewById(R.id.editTextLeftChannelFwBinPath);
        mEditRightChannelFwBinPath = mView.findViewById(R.id.editTextRightChannelFwBinPath);
        mEditFileSystemBinPath = mView.findViewById(R.id.editTextFileSystemBinPath);
        mEditBatteryThreshold = mView.findViewById(R.id.editText_batteryThreshold);
        mSettingsViewList.add(mEditBatteryThreshold);
        //Current Status
        mTextOtaStatus = mView.findViewById(R.id.textViewStatus);
        //Error Status
        mTextOtaError = mView.findViewById(R.id.textViewError);

        /**
         * @Summary: Get left channel ota bin file path
         */
        mBtnLeftChannelFwBinFilePicker = mView.findViewById(R.id.buttonLeftChannelFwBinFilePicker);
        mBtnLeftChannelFwBinFilePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG, "mBtnLeftChannelFwBinFilePicker is clicked");
                mLeftChannelFwFilePickerDialog.show();
            }
        });

        /**
         * @Summary: Get right channel ota bin file path
         */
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

        mBtnQueryPartitionAndState = mView.findViewById(R.id.btnQueryPartitionAndState);
        mBtnQueryPartitionAndState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG, "mBtnQueryPartitionAndState is clicked");
                // Only blank text is rejected here. Text that is not a number passes this check,
                // fails parseInt below and lands in the catch block.
                if(mEditBatteryThreshold.getText().toString().isEmpty()) {
                    mActivity.updateMsg(MainActivity.MsgType.ERROR, "Battery Threshold is invalid!");
                    return;
                }
                // Clears the results of the previous query so no stale values stay on screen while
                // the asynchronous reply is pending.
                mTextOtaStatus.setText("");
                mTextCallBackState.setText("");
                mTextStateEnum.setText("");
                mTextOtaError.setText("");
                mTextAgentVersion.setText("");
                mTextAgentRofsVersion.setText("");
                mTextAudioChannel.setText("");
                mTextPartnerVersion.setText("");
                mTextPartnerRofsVersion.setText("");

                // Both buttons stay disabled until onDualFotaInfoUpdated sees a valid channel pair
                // and re-enables them.
                mBtnQueryPartitionAndState.setEnabled(false);
                mBtn_1562_StartResumableEraseFota_V2.setEnabled(false);
                mHasDetectAudioChannel = false;

                try{
                    mActivity.updateMsg(MainActivity.MsgType.GENERAL, MSG_TAG + "query info");
                    int battThreshold = Integer.parseInt(mEditBatteryThreshold.getText().toString());

                    // The reply comes back later through
                    // mLorvevelFotaListener.onDualFotaInfoUpdated, not as a return value.
                    mActivity.getBluetoothService().getLorvevelFotaMgrEx().queryDualFotaInfo(battThreshold);
                }catch (Exception e) {
                    gLogger.e(TAG, e.getMessage());
                    mActivity.updateMsg(MainActivity.MsgType.ERROR, e.getMessage());
                    // Only the query button comes back after a failure. Start stays disabled until
                    // a successful info reply.
                    mBtnQueryPartitionAndState.setEnabled(true);
                }

            }
        });

        //Status shown in ui
        mTextCallBackState = mView.findViewById(R.id.textViewCallBackState);
        mTextStateEnum = mView.findViewById(R.id.textViewStateEnum);
        mTextAudioChannel = mView.findViewById(R.id.textViewAudioChannel);

        //Device information shown in ui
        //Battery Level
        mTextViewAgentBatteryLevel = mView.findViewById(R.id.textAgentBattLevel);
        mTextViewPartnerBatteryLevel = mView.findViewById(R.id.textPartnerBattLevel);

        //Agent
        mTextAgentCompany = mView.findViewById(R.id.textAgentCompany);
        mTextAgentModel = mView.findViewById(R.id.textAgentModel);
        mTextAgentDate = mView.findViewById(R.id.textAgentDate);
        mTextAgentVersion = mView.findViewById(R.id.textAgentVersion);
        mTextAgentRofsVersion = mView.findViewById(R.id.textAgentRofsVersion);
        //Partner
        mTextPartnerCompany = mView.findViewById(R.id.textPartnerCompany);
        mTextPartnerModel = mView.findViewById(R.id.textPartnerModel);
        mTextPartnerDate = mView.findViewById(R.id.textPartnerDate);
        mTextPartnerVersion = mView.findViewById(R.id.textPartnerVersion);
        mTextPartnerRofsVersion = mView.findViewById(R.id.textPartnerRofsVersion);

        /**
         * @Summary: 1.Setup 1562 FOTA Settings; 2.Start 1562 FOTA
         */
        mBtn_1562_StartResumableEraseFota_V2 = mView.findViewById(R.id.btn_1562_StartResumableFota_V2);
        mBtn_1562_StartResumableEraseFota_V2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG, "mBtn_1562_StartResumableEraseFota_V2 is clicked");
                // Clears any leftover reboot flag, so a disconnect during this new run is not
                // ignored.
                mIsRebooting = false;
                if(mEditBatteryThreshold.getText().toString().isEmpty()) {
                    mActivity.updateMsg(MainActivity.MsgType.ERROR, "Battery Threshold is invalid!");
                    return;
                }

                // Picks which files to hand over. When no file-system upgrade is needed, the radio
                // choice decides: OS passes the right then left firmware, and FS passes the ROFS
                // bin for both channels. When an upgrade is needed, both firmwares plus the
                // file-system bin are passed. If neither radio is checked, no path is set and the
                // start still goes ahead.
                if(!mIsFileSystemNeedToUpgrade) {
                    if(mRadioButtonOS.isChecked()) { //TWS OS
                        if(mRightChannelSelectedFotaBinFileName == null) {
                            mTextOtaError.setText("Right FW Bin file path is invalid");
                            return;
                        }

                        if(mLeftChannelSelectedFotaBinFileName == null) {
                            mTextOtaError.setText("Left FW Bin file path is invalid");
                            return;
                        }
                        
                        // The argument order is right channel first, then left. The third file is
                        // null for an OS-only update.
                        mActivity.getBluetoothService().getLorvevelFotaMgrEx().setFilePath(mRightChannelSelectedFotaBinFileName, mLeftChannelSelectedFotaBinFileName, null);
                    }else if(mRadioButtonFS.isChecked()) {
                        if(mSelectedRofsBinFileName == null) {
                            mTextOtaError.setText("ROFS Bin file path is invalid");
                            return;
                        }
                        // The ROFS bin is passed for both channels
                        mActivity.getBluetoothService().getLorvevelFotaMgrEx().setFilePath(mSelectedRofsBinFileName, mSelectedRofsBinFileName, null);
                    }
                }else {
                    if(mRightChannelSelectedFotaBinFileName == null) {
                        mTextOtaError.setText("Right FW Bin file path is invalid");
                        return;
                    }

                    if(mLeftChannelSelectedFotaBinFileName == null) {
                        mTextOtaError.setText("Left FW Bin file path is invalid");
                        return;
                    }

                    // Only the two channel paths are checked. The file-system path may still be
                    // null when it is passed here.
                    mActivity.getBluetoothService().getLorvevelFotaMgrEx().setFilePath(mRightChannelSelectedFotaBinFileName, mLeftChannelSelectedFotaBinFileName, mSelectedFileSystemBinFileName);
                }

                // During a run only cancel is usable. Commit waits for onTransferCompleted.
                mBtnQueryPartitionAndState.setEnabled(false);
                mBtn_1562_StartResumableEraseFota_V2.setEnabled(false);
                mBtn_Cancel.setEnabled(true);
                mBtn_Commit.setEnabled(false);

                mTextOtaStatus.setText("");
                mTextOtaError.setText("");

                try{
                    // For example, the text "30" becomes a threshold of 30. Non-numeric text
                    // throws, and the catch block restores the buttons.
                    mFotaSettings.batteryThreshold = Integer.parseInt(mEditBatteryThreshold.getText().toString());
                    
                    // A restore run starts both counters at 50, so the first progress line reads
                    // "[Agent]50%    [Partner]50%" until the real values arrive.
                    if(mIsUpdateFsAvailable) {
                        mFotaSettings.partitionType = PartitionType.FileSystem;
                        mFotaSettings.actionEnum = FotaDualActionEnum.RestoreNewFileSystem;
                        mAgentProgress = 50;
                        mPartnerProgress = 50;
                    }else {
                        mFotaSettings.partitionType = PartitionType.Fota;
                        mFotaSettings.actionEnum = FotaDualActionEnum.StartFota;
                        mAgentProgress = 0;
                        mPartnerProgress = 0;
                    }


                    mActivity.updateMsg(MainActivity.MsgType.GENERAL, MSG_TAG + "start MCSync FOTA");

                    LinkParam param;
                    // A null mTargetPhy throws NullPointerException here, which the catch block
                    // below reports.
                    if (mTargetPhy.equals(LinkTypeEnum.GATT.toString()))
                        param = new GattLinkParam(mTargetAddr, mBleScanRecord);
                    else
                        param = new SppLinkParam(mTargetAddr);


                    // The flag is raised before start, so callbacks that fire while start is still
                    // running already see a run in progress.
                    mIsFotaRunning = true;
                    mActivity.getBluetoothService().getLorvevelFotaMgrEx().start(param, mFotaSettings.batteryThreshold, mChkBackgroundMode.isChecked(), true, true);
                }catch (Exception e) {
                    gLogger.d(TAG, e.getMessage());
                    mActivity.updateMsg(MainActivity.MsgType.ERROR, e.getMessage());
                    mIsFotaRunning = false;
                    mBtn_1562_StartResumableEraseFota_V2.setEnabled(true);
                    mBtn_Cancel.setEnabled(false);
                    mBtn_Commit.setEnabled(false);
                }
            }
        });


        //Program Interval
        mEditPrePollSize = mView.findViewById(R.id.editPrePollSize);
        mBtnSetPrePollSize = mView.findViewById(R.id.btnSetPrePollSize);
        mBtnSetPrePollSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Non-numeric input throws and is shown as an error. A valid value is only
                    // stored in mFotaSettings.programInterval.
                    int programInterval = Integer.valueOf(mEditPrePollSize.getText().toString());

                    mFotaSettings.programInterval = programInterval;
                }catch (Exception e) {
                    mActivity.updateMsg(MainActivity.MsgType.ERROR, e.getMessage());
                }
            }
        });

        //Enable/Disbale Back ground mode
        mChkBackgroundMode = mView.findViewById(R.id.chkBackgroundMode);
        mSettingsViewList.add(mChkBackgroundMode);
        mChkBackgroundMode.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The change goes to the manager at once. The checkbox state is read again when
                // start is called.
                mActivity.getBluetoothService().getLorvevelFotaMgrEx().setBackgroundMode(isChecked);
            }
        });

        /**
         * @Summary: User cancel FOTA request
         */
        mBtn_Cancel = mView.findViewById(R.id.btn_Cancel);
        mBtn_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG, "mBtn_Cancel is clicked");
                
                // Cancel only disables itself and commit. Within this class, start and query come
                // back through delayedEnableStartBtn or the info and host callbacks.
                mBtn_Cancel.setEnabled(false);
                mBtn_Commit.setEnabled(false);

                mActivity.updateMsg(MainActivity.MsgType.GENERAL, MSG_TAG + "cancel FOTA");
                mActivity.getBluetoothService().getLorvevelFotaMgrEx().cancel();
            }
        });

        /**
         * @Summary: Response commit command from UI.
         *           When FOTA finishs, we need to send commit command to trigger device reboot.
         */
        mBtn_Commit = mView.findViewById(R.id.btn_Commit);
        mBtn_Commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.d(TAG, "mBtn_Commit is clicked");

                mActivity.updateMsg(MainActivity.MsgType.GENERAL, MSG_TAG + "FOTA committing...");
                // Marks the run active again so that, after the reboot, onHostInitialized enables
                // cancel rather than query, and info replies do not reset the buttons.
                mIsFotaRunning = true;
                mBtnQueryPartitionAndState.setEnabled(false);
                mBtn_1562_StartResumableEraseFota_V2.setEnabled(false);
                mBtn_Cancel.setEnabled(false);
                mBtn_Commit.setEnabled(false);


                mActivity.getBluetoothService().getLorvevelFotaMgrEx().startCommitProcess();
            }
        });


        //Setup process
        mEditRofsBinPath = mView.findViewById(R.id.editTextRofsBinPath);
        mLinearLayoutRofsImg = mView.findViewById(R.id.linearLayoutTwsFotaRofsImg);
        mLinearLayoutRofsPkg = mView.findViewById(R.id.linearLayoutTwsFotaRofsPkg);
        
        mRadioGroup = mView.findViewById(R.id.radioGroupTwsFota);
        mRadioButtonOS = mView.findViewById(R.id.radioBtnTwsBinOS);
        mSettingsViewList.add(mRadioButtonOS);
        mRadioButtonFS = mView.findViewById(R.id.radioBtnTwsBinFS);
        mSettingsViewList.add(mRadioButtonFS);

        // Radio listeners act only on the button becoming checked. OS mode enables the two channel
        // firmware pickers and disables the ROFS picker.
        mRadioButtonOS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    gLogger.d(TAG, "mRadioButtonOS is clicked");
                    mBtnLeftChannelFwBinFilePicker.setEnabled(true);
                    mBtnRightChannelFwBinFilePicker.setEnabled(true);
                    mBtnRofsBinFilePicker.setEnabled(false);
                    mBtn_1562_StartResumableEraseFota_V2.setText("START FOTA");
                }
            }
        });

        // FS mode is the reverse of OS mode: only the ROFS picker is enabled, and the start button
        // label changes to match.
        mRadioButtonFS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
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
     * Each of the four picker dialogs is built the same way: one file at a time, browsing from
     * /sdcard, filtered to the "bin", "BIN" and "ext" extensions. Only the first returned path is
     * kept. A null or empty result leaves the previous selection and its edit field unchanged.
     */
    private void initFileSystemFileDialog() {
        // Properties for firmware file picker dialog
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/sdcard");
        properties.extensions = new String[]{"bin", "BIN","ext"};
        mFileSystemBinFilePickerDialog = new FilePickerDialog(mActivity,properties);
        mFileSystemBinFilePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                if (files != null && files.length > 0) {
                    mSelectedFileSystemBinFileName = files[0].toString();
                    mEditFileSystemBinPath.setText(mSelectedFileSystemBinFileName);
                }
            }
        });
    }

    /**
     * Stores the chosen ROFS bin that the FS radio mode passes for both channels.
     */
    private void initRofsFileDialog() {
        // Properties for firmware file picker dialog
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/sdcard");
        properties.extensions = new String[]{"bin", "BIN","ext"};
        mRofsFilePickerDialog = new FilePickerDialog(mActivity,properties);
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
     * Stores the left-channel firmware that the start click passes as the second file.
     */
    private void initLeftChannelFwFileDialog() {
        // Properties for firmware file picker dialog
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/sdcard");
        properties.extensions = new String[]{"bin", "BIN","ext"};
        mLeftChannelFwFilePickerDialog = new FilePickerDialog(mActivity,properties);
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
     * Stores the right-channel firmware that the start click passes as the first file.
     */
    private void initRightChannelFwFileDialog() {
        // Properties for firmware file picker dialog
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/sdcard");
        properties.extensions = new String[]{"bin", "BIN","ext"};
        mRightChannelFwFilePickerDialog = new FilePickerDialog(mActivity,properties);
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




    @Override
    public void onResume() {
        gLogger.d(TAG, "onResume");
        super.onResume();

        // Listeners are registered and info is queried only while the manager reports it is not
        // busy. During an update, the listeners registered earlier stay in place across pause and
        // resume.
        if (!Lorvevel1562FotaMgr.isBusy()) {
            addAllListener();
            if(mActivity.getBluetoothService() != null) {
                mActivity.getBluetoothService().getLorvevelFotaMgrEx().queryDualFotaInfo();
            }
        }
    }

    @Override
    public void onPause() {
        gLogger.d(TAG, "onPause");
        // Mirrors onResume: while the manager is busy, the listeners stay registered so callbacks
        // keep arriving during a running update.
        if (!Lorvevel1562FotaMgr.isBusy()) {
            removeAllListener();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        gLogger.d(TAG, "onHiddenChanged");
        super.onHiddenChanged(hidden);

        // Hiding or showing the fragment removes or adds the listeners, under the same busy check
        // as pause and resume.
        if (!Lorvevel1562FotaMgr.isBusy()) {
            if (hidden)
                removeAllListener();
            else
                addAllListener();
        }

    }

    /**
     * After 3000 ms on the main looper, this disables cancel and commit and enables start and
     * query. It does not check whether a valid channel pair was ever detected.
     */
    private void delayedEnableStartBtn() {
        new Handler(mActivity.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mBtn_Cancel.setEnabled(false);
                mBtn_Commit.setEnabled(false);
                mBtn_1562_StartResumableEraseFota_V2.setEnabled(true);
                mBtnQueryPartitionAndState.setEnabled(true);
            }
        }, 3000);
    }
    @Override
    public void onHostDisconnected() {
        // A disconnect during the reboot that follows a commit is expected and skipped. Any other
        // disconnect ends the run and disables all four buttons until onHostInitialized or a new
        // info reply.
        if(mIsRebooting) return;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gLogger.d(TAG, "Unexpected disconnection!");
                mIsFotaRunning = false;
                mBtnQueryPartitionAndState.setEnabled(false);
                mBtn_1562_StartResumableEraseFota_V2.setEnabled(false);
                mBtn_Cancel.setEnabled(false);
                mBtn_Commit.setEnabled(false);
            }
        });

    }

    @Override
    public void onHostInitialized() {
        // When the link comes back, a running update gets cancel back and an idle screen gets
        // query back. Start waits for a fresh info reply.
        if (mIsRebooting)
            mIsRebooting = false;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsFotaRunning){
                    mBtn_Cancel.setEnabled(true);
                }else {
                    mBtnQueryPartitionAndState.setEnabled(true);
                }
            }
        });
    }

    /**
     * Runs only when the Bluetooth service exists. Otherwise nothing is removed.
     */
    void removeAllListener() {
        if (mActivity.getBluetoothService() != null) {
            gLogger.d(TAG, "removeAllListener");
            mActivity.getBluetoothService().getLorvevelLinker().removeHostListener(mTargetAddr, TAG);
            mActivity.getBluetoothService().getLorvevelFotaMgrEx().removeListener(TAG);
            // While the device reboots the listener stays, so onDeviceRebooted still ends the update.
            if (!mIsRebooting)
                mActivity.getBluetoothService().getLorvevelFotaMgrEx().removeLorvevelFotaListener(TAG);
        }
    }

    /**
     * Registers all three listeners under TAG. A null service skips this silently, so callbacks
     * will not reach this fragment until a later call succeeds.
     */
    void addAllListener() {
        if (mActivity.getBluetoothService() != null) {
            gLogger.d(TAG, "addAllListener");
            mActivity.getBluetoothService().getLorvevelLinker().addHostListener(mTargetAddr, TAG, mFragment);
            mActivity.getBluetoothService().getLorvevelFotaMgrEx().addListener(TAG, mLorvevelFotaListener);
            mActivity.getBluetoothService().getLorvevelFotaMgrEx().addLorvevelFotaListener(TAG, mLorvevelFotaExListener);

        }
    }


    /**
     * Carries the update run itself. These callbacks may come off the UI thread, so each view
     * change is posted with runOnUiThread, while some flags are written before that post.
     */
    private LorvevelFotaExListener1562 mLorvevelFotaExListener = new LorvevelFotaExListener1562() {
        /**
         * @Summary: Shows the failure and re-enables the start button.
         *           The error dialog is skipped for user cancellation and low battery.
         * */
        @Override
        public void onFailed(int stageEnum, int errorEnum) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the service has gone, this returns early and the run flags stay as they
                    // were.
                    if (mActivity.getBluetoothService() == null) {
                        return;
                    }
                    // The readable text comes from the manager's lookup for the error code, and
                    // the same text feeds the log line, the error field and the notification.
                    String errorMsg = mActivity.getBluetoothService().getLorvevelFotaMgrEx().findErrorMsg(errorEnum);
                    mActivity.updateMsg(MainActivity.MsgType.GENERAL, MSG_TAG + errorMsg);

                    String errMsg = "Stage: " + stageEnum + ", ErrorCode: " + errorEnum + ", ErrorMsg: " + errorMsg;

                    mTextOtaError.setText(errMsg);

                    mIsFotaRunning = false;
                    mIsRebooting = false;

                    // Start and query come back 3 seconds later rather than at once.
                    delayedEnableStartBtn();

                    showNotification(errMsg);

                    // The error code is compared with enum ordinals, so errorEnum must use
                    // FotaErrorEnum's ordinal numbering.
                    if (errorEnum == FotaErrorEnum.USER_CANCELLED.ordinal() || errorEnum == FotaErrorEnum.BATTERY_LOW.ordinal()) {
                    } else {
                        new Handler(mActivity.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The error dialog is posted 100 ms after this handler runs.
                                showErrorMsg(mActivity);
                            }
                        }, 100);
                    }
                }
            });
        }

        /**
         * @Summary: After FOTA finish, we need to call commit API to make device run committed bin file.
         */
        @Override
        public void onTransferCompleted() {
            // Transfer alone does not finish the update. Enabling commit hands the next step to
            // the user, whose commit click starts the commit process.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextOtaStatus.setText("Transformation is complete, click commit to reboot device.");
                    mActivity.updateMsg(MainActivity.MsgType.GENERAL, MSG_TAG + "Transformation is complete, click commit to reboot device.");
                    mBtn_Commit.setEnabled(true);
                }
            });
        }


        @Override
        public void onCompleted() {
            // Raised before the UI post, so a disconnect caused by the reboot is ignored as soon
            // as it happens.
            mIsRebooting = true;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextOtaStatus.setText(String.format("Rebooting..."));

                    mBtn_Cancel.setEnabled(false);
                    mBtn_Commit.setEnabled(false);
                    mActivity.updateMsg(MainActivity.MsgType.GENERAL, MSG_TAG + "Rebooting...");
                }
            });

        }

        @Override
        public void onDeviceRebooted() {
            // Ends the run, removes the current file log printer by name if one exists, and opens
            // a fresh log file for the same target address.
            mIsFotaRunning = false;
            mIsRebooting = false;
            if (mFilePrinter != null) {
                gLogger.removePrinter(mFilePrinter.getPrinterName());
            }
            mFilePrinter = createLogFile(mTargetAddr);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextOtaStatus.setText("FOTA complete!");
                    mActivity.updateMsg(MainActivity.MsgType.GENERAL, MSG_TAG + "FOTA complete!");
                    mTextOtaError.setText("");

                    mBtn_Cancel.setEnabled(false);
                    mBtn_Commit.setEnabled(false);
                    delayedEnableStartBtn();
                }
            });
        }

        @Override
        public void onAgentChannelReceived(boolean isRightChannel) {
            gLogger.d(TAG, "onAgentChannelReceived, isRightSide = " + isRightChannel);
        }

        // Role 0 updates the agent and role 1 the partner. Any other role changes neither value
        // but still redraws the line.
        @Override
        public void onProgressChanged(int role, int progress) {
            if (role == 0) {
                mAgentProgress = progress;
            } else if (role == 1) {
                mPartnerProgress = progress;
            }

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For example, agent 40 and partner 55 show as "[Agent]40%    [Partner]55%".
                    mTextOtaStatus.setText(String.format("[Agent]%d%%    [Partner]%d%%", mAgentProgress, mPartnerProgress));
                }
            });
        }

    };

    /**
     * Of its callbacks, only onFileSystemTypeReceived, onDualFotaInfoUpdated and
     * onBatteryStatusReceived do anything; the rest leave the screen as it is.
     */
    private Lorvevel1562FotaListener mLorvevelFotaListener = new Lorvevel1562FotaListener() {

        @Override
        public void notifyCompleted(String fotaLogs) {

        }

        @Override
        public void notifyError(int stage, int errorCode, String errorMessage) {

        }

        @Override
        public void notifyStatus(String status) {

        }

        @Override
        public void notifyInterrupted(String status) {

        }

        @Override
        public void onProgressUpdated(String stageName, int stageNum, int stageTotalNum, int process, int total) {

        }

        @Override
        public void onFileSystemTypeReceived(boolean needToUpgrade) {
            // Stored before the UI post, because the start click and onDualFotaInfoUpdated both
            // read this flag.
            mIsFileSystemNeedToUpgrade = needToUpgrade;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An upgrade-needed device shows "2M", hides the radio group and shows the
                    // image row. Otherwise it shows "4M", shows the radio group and the package
                    // row, and selects OS unless FS is already checked.
                    if(mIsFileSystemNeedToUpgrade) {
                        mTextFlashSize.setText("2M");
                        mRadioGroup.setVisibility(View.GONE);

                        mLinearLayoutRofsPkg.setVisibility(View.GONE);
                        mLinearLayoutRofsImg.setVisibility(View.VISIBLE);
                    }else {
                        mTextFlashSize.setText("4M");
                        mRadioGroup.setVisibility(View.VISIBLE);

                        mLinearLayoutRofsPkg.setVisibility(View.VISIBLE);
                        mLinearLayoutRofsImg.setVisibility(View.GONE);

                        if(!mRadioButtonFS.isChecked()) {
                            // performClick checks OS and fires its listener, which sets the
                            // pickers and the start label as if the user had tapped it.
                            mRadioButtonOS.performClick();
                        }
                    }
                }
            });
        }

        @Override
        public void onFileSystemVersionReceived(AgentPartnerEnum agentPartnerEnum, String strFileSystemVersion) {

        }


        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum fotaActionEnum) {

        }

        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum fotaActionEnum) {

        }

        @Override
        public void onSingleFotaInfoUpdated(FotaSingleInfo fotaSingleInfo) {

        }

        @Override
        public void onDualFotaInfoUpdated(FotaDualInfo fotaDualInfo) {
            gLogger.d(TAG, "onDualFotaInfoUpdated");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mTextAgentVersion.setText(String.format("V%s", fotaDualInfo.agentVersion));
                    mTextPartnerVersion.setText(String.format("V%s", fotaDualInfo.partnerVersion));

                    mTextAgentCompany.setText(fotaDualInfo.agentCompanyName);
                    mTextPartnerCompany.setText(fotaDualInfo.partnerCompanyName);
                    mTextAgentModel.setText(fotaDualInfo.agentModelName);
                    mTextPartnerModel.setText(fotaDualInfo.partnerModelName);
                    mTextAgentDate.setText(fotaDualInfo.agentReleaseDate);
                    mTextPartnerDate.setText(fotaDualInfo.partnerReleaseDate);

                    mTextStateEnum.setText(String.format("Agent: %s, Partner: %s", fotaDualInfo.agentFotaState, fotaDualInfo.partnerFotaState));

                    // Reset on every reply, so the restore action is chosen only when the latest
                    // reply supports it.
                    mIsUpdateFsAvailable = false;
                    if(mIsFileSystemNeedToUpgrade) {
                        // A null state string throws NullPointerException here.
                        if(fotaDualInfo.agentFotaState.equals("01 01") && fotaDualInfo.partnerFotaState.equals("01 01")) {
                            mIsUpdateFsAvailable = true;
                        }
                    }

                    // Only the pair 1 and 2, in either order, counts as detected. With any other
                    // pair, mHasDetectAudioChannel keeps whatever value it had, which the query
                    // button sets to false.
                    if(fotaDualInfo.agentAudioChannelSetting == 1 && fotaDualInfo.partnerAudioChannelSetting == 2) {
                        mIsAgentLeftPartnerRight = true;
                        mHasDetectAudioChannel = true;
                    }else if(fotaDualInfo.agentAudioChannelSetting == 2 && fotaDualInfo.partnerAudioChannelSetting == 1) {
                        mIsAgentLeftPartnerRight = false;
                        mHasDetectAudioChannel = true;
                    }

                    if(mHasDetectAudioChannel) {
                        mTextAudioChannel.setText(String.format("Agent (%s), Partner (%s)", getChannelSettingStr(fotaDualInfo.agentAudioChannelSetting), getChannelSettingStr(fotaDualInfo.partnerAudioChannelSetting)));

                        mTextOtaError.setText("");
                        gLogger.d(TAG, "mIsFotaRunning = " + mIsFotaRunning);
                        // While a run is active the buttons are left as they are, so an info reply
                        // cannot re-enable start in the middle of an update.
                        if (!mIsFotaRunning) {
                            mBtnQueryPartitionAndState.setEnabled(true);
                            mBtn_1562_StartResumableEraseFota_V2.setEnabled(true);
                            mBtn_Cancel.setEnabled(false);
                            mBtn_Commit.setEnabled(false);
                        }
                    }else {
                        // (byte)0xFF is -1, which falls to the default case and shows "NOT
                        // DEFINED" for both devices.
                        mTextAudioChannel.setText(String.format("Agent (%s), Partner (%s)", getChannelSettingStr((byte)0xFF), getChannelSettingStr((byte)0xFF)));
                        mBtn_1562_StartResumableEraseFota_V2.setEnabled(false);
                        mTextOtaError.setText("Detect mode should be in sw mode, and sw setting of agent and partner should have right side and left side each.");
                    }

                }
            });
        }

        @Override
        public void onBatteryStatusReceived(byte role, final int batteryLevel) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The role byte is matched against the enum ids. A role that matches neither
                    // updates nothing.
                    if (role == AgentPartnerEnum.AGENT.getId()) {
                        mTextViewAgentBatteryLevel.setText(String.valueOf(batteryLevel));
                    } else if (role == AgentPartnerEnum.PARTNER.getId()) {
                        mTextViewPartnerBatteryLevel.setText(String.valueOf(batteryLevel));
                    }
                }
            });
        }
    };

    /**
     * Maps the raw channel byte to a fixed label, for example 2 becomes "AU_DSP_CH_R". Values
     * outside 0 to 5 become "NOT DEFINED".
     */
    private String getChannelSettingStr(byte channelSetting) {
        String channelSettingStr;

        switch (channelSetting) {
            case 0:
                channelSettingStr = "AU_DSP_CH_LR";
                break;
            case 1:
                channelSettingStr = "AU_DSP_CH_L";
                break;
            case 2:
                channelSettingStr = "AU_DSP_CH_R";
                break;
            case 3:
                channelSettingStr = "AU_DSP_CH_SWAP";
                break;
            case 4:
                channelSettingStr = "AU_DSP_CH_MIX";
                break;
            case 5:
                channelSettingStr = "AU_DSP_CH_MIX_SHIFT";
                break;
            default:
                channelSettingStr = "NOT DEFINED";
                break;
        }

        return channelSettingStr;
    }
}
