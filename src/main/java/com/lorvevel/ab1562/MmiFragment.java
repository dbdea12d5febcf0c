/*
 * Runs a test screen for the MMI controls of one Bluetooth device: ANC filters, pass-through
 * modes, their runtime gain, game mode and reset. Clicks and seek-bar releases send requests
 * through the activity's Bluetooth service to its MMI manager. Replies come back on
 * mLorvevelMmiListener, which posts to the UI thread to check radio buttons, enable the gain bars
 * and log messages. Listeners are registered in onResume or when the fragment is shown, and
 * removed in onPause or when it is hidden, keyed by TAG. Buttons in mViewList are disabled while a
 * game-mode change is pending, and are enabled again by its reply or by host link events.
 */
package com.lorvevel.ab1562;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiListener;
import com.lorvevel.libmmi1562.model.A2dpInfo;
import com.lorvevel.libmmi1562.model.AntennaInfo;
import com.lorvevel.libmmi1562.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The target address, PHY, scan record, logger, file printer and title used below are fields
 * inherited from BaseFragment, not declared here.
 */
public class MmiFragment extends BaseFragment{
    /**
     * Host activity, cast in onAttach. Every service call and UI-thread post goes through it, so
     * the attaching context must be a MainActivity or the cast throws.
     */
    private MainActivity mActivity;
    /**
     * Self-reference set in onCreate and passed as the host listener when registering with the
     * linker.
     */
    private MmiFragment mMmiFragment;

    private String TAG = MmiFragment.class.getSimpleName();

    /**
     * Prefix put in front of the messages this screen sends to the activity's message log.
     */
    private String LOG_TAG = "[MMI] ";
    private View mView;
    private Button mBtnReset;
    private Button mBtnGetAncStatus;
    private RadioButton mRadioButtonAncFilter1;
    private RadioButton mRadioButtonAncFilter2;
    private RadioButton mRadioButtonAncFilter3;
    private RadioButton mRadioButtonAncFilter4;
    private RadioButton mRadioButtonPassThrough1;
    private RadioButton mRadioButtonPassThrough2;
    private RadioButton mRadioButtonPassThrough3;
    private RadioButton mRadioButtonAncPtOff;
    private RadioButton mRadioButtonGameMode;
    private RadioButton mRadioButtonNormalMode;
    /**
     * All eight ANC, pass-through and off radio buttons, so resetAncRadioButtons can uncheck each
     * of them in one loop before exactly one is checked again.
     */
    private List<RadioButton> mAncRadioButtonList;
    /**
     * Row holding the ANC gain bar. notifyAncStatus shows it only when a reported gain lies in
     * [-1000, 0].
     */
    private LinearLayout mLinearLayoutAncBar;

    private TextView mTextViewAncGain;
    private AppCompatSeekBar mSeekBarAncGain;
    private TextView mTextViewPassThroughGain;
    private AppCompatSeekBar mSeekBarPassThroughGain;

    /**
     * Views that enableAllButtons and disableAllButtons switch together. The two seek bars are not
     * in it; the ANC replies enable them separately.
     */
    private List<View> mViewList = new ArrayList<>();
    /**
     * Last value reported by notifyPartnerIsExisting and passed to reset. It stays false until
     * that reply arrives.
     */
    private boolean mIsPartnerExist = false;
    /**
     * Holds the most recent error dialog built by showAlertDialog.
     */
    private AlertDialog mAlertDialog = null;

    /**
     * ANC filter code (1, 2 or 3) picked by a filter radio button. The item handler in
     * showAncModeSelection reads it later as the first argument of turnAncOn.
     */
    private byte mAncModeSelected = 0x00;

    public MmiFragment(){
        super();
        super.mTitle = "MMI UT";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to MainActivity; any other host fails here, before any view
        // exists.
        mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMmiFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be inflated first, because initUImember finds every view through mView.
        mView = inflater.inflate(R.layout.fragment_mmi, container, false);
        initUImember();
        // Buttons start disabled. initFlow enables them only when the Bluetooth service already
        // exists; otherwise they stay off until onStart or a host event enables them.
        disableAllButtons();
        if(mActivity.getBluetoothService() != null) {
            initFlow();
        }
        return mView;
    }

    private void initFlow() {
        // Enables the buttons, then queries status, but only while the link to mTargetAddr is up.
        gLogger.d(TAG, "initFlow");
        // ENABLE UI RESOURCE
        enableButtonsAsConnected();

        // Status is queried only while the link is up. The replies arrive through
        // mLorvevelMmiListener.
        if (mActivity.getBluetoothService().getLorvevelLinker().isConnected(mTargetAddr)) {
            mActivity.getBluetoothService().getLorvevelMmiMgr().getAncStatus();
            mActivity.getBluetoothService().getLorvevelMmiMgr().getPassThruGain();

            // The game-mode reply goes to notifyGameModeState, which checks the matching radio
            // button and enables all buttons again.
            mActivity.getBluetoothService().getLorvevelMmiMgr().getGameModeState();
        }
    }

    void initUImember() {
        // Arguments must be set before the view is created; a null bundle throws here. The device
        // address read here is the key for every later linker and listener call.
        Bundle bundle = getArguments();
        mTargetAddr = bundle.getString("EXTRAS_DEVICE_BDA");
        mTargetPhy = bundle.getString("EXTRAS_DEVICE_PHY");
        mBleScanRecord = bundle.getByteArray("EXTRAS_BLE_DEVICE_SCAN_RECORD");

        mRadioButtonNormalMode = mView.findViewById(R.id.radioButton_mmi_normal_mode);
        mRadioButtonGameMode = mView.findViewById(R.id.radioButton_mmi_game_mode);
        mRadioButtonNormalMode.setOnClickListener(mOnClickListener);
        mRadioButtonGameMode.setOnClickListener(mOnClickListener);
        // Mode radios join mViewList so they are disabled while a game-mode change is pending.
        addToViewList(mRadioButtonNormalMode);
        addToViewList(mRadioButtonGameMode);

        mBtnReset = mView.findViewById(R.id.btnReset);
        mBtnReset.setOnClickListener(mOnClickListener);
        addToViewList(mBtnReset);

        mBtnGetAncStatus = mView.findViewById(R.id.buttonGetAncStatus);
        addToViewList(mBtnGetAncStatus);
        // Refresh button: re-reads ANC status and pass-through gain. The replies land in
        // notifyAncStatus and notifyGetPassThruGain.
        mBtnGetAncStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.getBluetoothService().getLorvevelMmiMgr().getAncStatus();
                mActivity.getBluetoothService().getLorvevelMmiMgr().getPassThruGain();
            }
        });

        // Filled in the same order as the fields, and only used for bulk unchecking.
        mAncRadioButtonList = new ArrayList<>();
        mRadioButtonAncFilter1 = mView.findViewById(R.id.radioButton_mmi_anc_filter1);
        addToViewList(mRadioButtonAncFilter1);
        mAncRadioButtonList.add(mRadioButtonAncFilter1);
        mRadioButtonAncFilter2 = mView.findViewById(R.id.radioButton_mmi_anc_filter2);
        addToViewList(mRadioButtonAncFilter2);
        mAncRadioButtonList.add(mRadioButtonAncFilter2);
        mRadioButtonAncFilter3 = mView.findViewById(R.id.radioButton_mmi_anc_filter3);
        addToViewList(mRadioButtonAncFilter3);
        mAncRadioButtonList.add(mRadioButtonAncFilter3);
        mRadioButtonAncFilter4 = mView.findViewById(R.id.radioButton_mmi_anc_filter4);
        addToViewList(mRadioButtonAncFilter4);
        mAncRadioButtonList.add(mRadioButtonAncFilter4);
        mRadioButtonPassThrough1 = mView.findViewById(R.id.radioButton_mmi_passthru1);
        addToViewList(mRadioButtonPassThrough1);
        mAncRadioButtonList.add(mRadioButtonPassThrough1);
        mRadioButtonPassThrough2 = mView.findViewById(R.id.radioButton_mmi_passthru2);
        addToViewList(mRadioButtonPassThrough2);
        mAncRadioButtonList.add(mRadioButtonPassThrough2);
        mRadioButtonPassThrough3 = mView.findViewById(R.id.radioButton_mmi_passthru3);
        addToViewList(mRadioButtonPassThrough3);
        mAncRadioButtonList.add(mRadioButtonPassThrough3);
        mRadioButtonAncPtOff = mView.findViewById(R.id.radioButton_mmi_anc_pt_off);
        addToViewList(mRadioButtonAncPtOff);
        mAncRadioButtonList.add(mRadioButtonAncPtOff);

        mLinearLayoutAncBar = mView.findViewById(R.id.linearLayout_mmi_realtime_anc_gain);
        mTextViewAncGain = mView.findViewById(R.id.textView_anc_gain);
        mSeekBarAncGain = mView.findViewById(R.id.seekBar_anc_gain);
        mTextViewPassThroughGain = mView.findViewById(R.id.textView_passthru_gain);
        mSeekBarPassThroughGain = mView.findViewById(R.id.seekBar_passthru_gain);
        // Both bars start at their midpoint until a status reply moves them. With a max of 1000
        // that is progress 500, shown as -5.00.
        mSeekBarAncGain.setProgress(mSeekBarAncGain.getMax() / 2);
        mSeekBarPassThroughGain.setProgress(mSeekBarPassThroughGain.getMax() / 2);

        mRadioButtonAncFilter1.setOnClickListener(mOnClickListener);
        mRadioButtonAncFilter2.setOnClickListener(mOnClickListener);
        mRadioButtonAncFilter3.setOnClickListener(mOnClickListener);
        mRadioButtonAncFilter4.setOnClickListener(mOnClickListener);
        mRadioButtonPassThrough1.setOnClickListener(mOnClickListener);
        mRadioButtonPassThrough2.setOnClickListener(mOnClickListener);
        mRadioButtonPassThrough3.setOnClickListener(mOnClickListener);
        mRadioButtonAncPtOff.setOnClickListener(mOnClickListener);
        mSeekBarAncGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to a gain that is never positive: (progress - max) / 100. With a
                // max of 1000, progress 1000 gives 0.00 and progress 250 gives -7.50. The
                // setProgress calls made by device replies also land here, so the label tracks
                // replies as well as drags.
                float progressValue = (float)(progress - mSeekBarAncGain.getMax()) / 100;

                // Fixed locale so the text can be parsed back with Float.valueOf
                mTextViewAncGain.setText(String.format(Locale.US, "%.2f", progressValue));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                gLogger.d(TAG, "ANC_SET_RUNTIME_VOL");
                // Only the release sends a request. The label text is parsed back and scaled by
                // 100, so "-7.50" becomes -750, the same unit the replies feed back into
                // setProgress as gain + max.
                short progress = (short)(Float.valueOf(mTextViewAncGain.getText().toString()) * 100);
                mActivity.getBluetoothService().getLorvevelMmiMgr().setAncPassThruGain(progress);
            }
        });
        mSeekBarPassThroughGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float progressValue = (float)(progress - mSeekBarPassThroughGain.getMax()) / 100;

                // Fixed locale so the text can be parsed back with Float.valueOf
                mTextViewPassThroughGain.setText(String.format(Locale.US, "%.2f", progressValue));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                gLogger.d(TAG, "PASS_THROUGH_SET_RUNTIME_VOL");
                // Both bars send through the same setAncPassThruGain call, and the request does
                // not say which bar it came from. notifySetAncPassThruGain applies the reply to
                // whichever bar is enabled.
                short progress = (short)(Float.valueOf(mTextViewPassThroughGain.getText().toString()) * 100);
                mActivity.getBluetoothService().getLorvevelMmiMgr().setAncPassThruGain(progress);
            }
        });
        // Leaves every listed button off once wiring is done, whatever state the layout defined.
        disableAllButtons();
    }

    /**
     * One click handler for reset, the two mode radios and the eight ANC radios, dispatched by
     * view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(final View view) {

            switch (view.getId()) {
                case R.id.btnReset: {
                    // Sends the partner flag last reported by notifyPartnerIsExisting, false if no
                    // report has come yet.
                    mActivity.getBluetoothService().getLorvevelMmiMgr().reset(true, mIsPartnerExist);
                }break;

                case R.id.radioButton_mmi_normal_mode: {
                    RadioButton radioButton = (RadioButton) view;
                    if (radioButton.isChecked()) {
                        // Buttons stay off until notifyGameModeState or OnGameModeStateChanged
                        // reports the new state and enables them again. A lost reply leaves them
                        // disabled.
                        disableAllButtons();
                        mActivity.getBluetoothService().getLorvevelMmiMgr().setGameModeState(false);
                    }
                }break;

                case R.id.radioButton_mmi_game_mode: {
                    RadioButton radioButton = (RadioButton) view;
                    if (radioButton.isChecked()) {
                        disableAllButtons();
                        mActivity.getBluetoothService().getLorvevelMmiMgr().setGameModeState(true);
                    }
                }break;

                case R.id.radioButton_mmi_anc_filter1: {
                    RadioButton radioButton = (RadioButton) view;
                    if (radioButton.isChecked()) {
                        // resetAncRadioButtons also unchecks the clicked button, so it is checked
                        // again right after. The filter code is stored before the dialog opens
                        // because the dialog's item handler reads it.
                        resetAncRadioButtons();
                        radioButton.setChecked(true);
                        mAncModeSelected = 0x01;
                        showAncModeSelection();
                    }
                }break;

                case R.id.radioButton_mmi_anc_filter2: {
                    RadioButton radioButton = (RadioButton) view;
                    if (radioButton.isChecked()) {
                        resetAncRadioButtons();
                        radioButton.setChecked(true);
                        // Same flow as filter 1, with code 2 passed to the strength dialog.
                        mAncModeSelected = 0x02;
                        showAncModeSelection();
                    }
                }break;

                case R.id.radioButton_mmi_anc_filter3: {
                    RadioButton radioButton = (RadioButton) view;
                    if (radioButton.isChecked()) {
                        resetAncRadioButtons();
                        radioButton.setChecked(true);
                        // Same flow as filter 1, with code 3 passed to the strength dialog.
                        mAncModeSelected = 0x03;
                        showAncModeSelection();
                    }
                }break;

                case R.id.radioButton_mmi_anc_filter4: {
                    RadioButton radioButton = (RadioButton) view;
                    if (radioButton.isChecked()) {
                        resetAncRadioButtons();
                        // Filter 4 sends at once, with no strength dialog. Passing 0 only clears
                        // the labels of filters 1–3, because the switch in setAncRadioButtonText
                        // has no case 0.
                        setAncRadioButtonText(0, "");
                        radioButton.setChecked(true);
                        mActivity.getBluetoothService().getLorvevelMmiMgr().turnAncOn((byte) 4);
                    }
                }break;

                case R.id.radioButton_mmi_anc_pt_off: {
                    RadioButton radioButton = (RadioButton) view;
                    if (radioButton.isChecked()) {
                        resetAncRadioButtons();
                        setAncRadioButtonText(0, "");
                        radioButton.setChecked(true);
                        // The device's answer comes back in OnAncTurnOff, which disables both gain
                        // bars on success.
                        mActivity.getBluetoothService().getLorvevelMmiMgr().turnAncOff();
                    }
                }break;

                case R.id.radioButton_mmi_passthru1: {
                    RadioButton radioButton = (RadioButton) view;
                    if (radioButton.isChecked()) {
                        resetAncRadioButtons();
                        setAncRadioButtonText(0, "");
                        radioButton.setChecked(true);
                        // Pass-through modes 9, 10 and 11 are sent with a fixed second argument of
                        // 4. notifyAncStatus maps these same mode codes back to these buttons.
                        mActivity.getBluetoothService().getLorvevelMmiMgr().turnAncOn((byte) 9, (byte) 4);
                    }
                }break;

                case R.id.radioButton_mmi_passthru2: {
                    RadioButton radioButton = (RadioButton) view;
                    if (radioButton.isChecked()) {
                        resetAncRadioButtons();
                        setAncRadioButtonText(0, "");
                        radioButton.setChecked(true);
                        mActivity.getBluetoothService().getLorvevelMmiMgr().turnAncOn((byte) 10, (byte) 4);
                    }
                }break;

                case R.id.radioButton_mmi_passthru3: {
                    RadioButton radioButton = (RadioButton) view;
                    if (radioButton.isChecked()) {
                        resetAncRadioButtons();
                        setAncRadioButtonText(0, "");
                        radioButton.setChecked(true);
                        mActivity.getBluetoothService().getLorvevelMmiMgr().turnAncOn((byte) 11, (byte) 4);
                    }
                }break;
            }

        }
    };

    /**
     * Callbacks that touch views post their work with runOnUiThread so view updates run on the
     * main thread. Handlers with empty bodies ignore those events on this screen.
     */
    private LorvevelMmiListener mLorvevelMmiListener = new LorvevelMmiListener() {

        @Override
        public void onStopped(String targetAddress) {

        }

        @Override
        public void onResponseTimeout() {

        }

        @Override
        public void OnRespSuccess(String i_hdr) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.updateMsg(MainActivity.MsgType.GENERAL, i_hdr + ", Success.");
                }
            });
        }

        @Override
        public void OnGameModeStateChanged(boolean i_state) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (i_state) {
                        mRadioButtonGameMode.setChecked(true);
                    } else {
                        mRadioButtonNormalMode.setChecked(true);
                    }

                    enableAllButtons();
                }
            });
        }

        @Override
        public void OnBattery(byte i_lbat, byte i_rbat) {

        }

        @Override
        public void notifyPartnerIsExisting(boolean i_is_exist) {
            // Written before the delayed query is posted, so a reset pressed after this reply
            // sends the current partner flag.
            mIsPartnerExist = i_is_exist;

            // Schedules a game-mode query 100 ms later on the main looper of the linker's context.
            // Its reply then enables the buttons. The chain starts from checkPartnerExistence in
            // onStart.
            Handler handler = new Handler(mActivity.getBluetoothService().getLorvevelLinker().getContext().getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mActivity.getBluetoothService().getLorvevelMmiMgr().getGameModeState();
                }
            }, 100);
        }

        @Override
        public void notifyAgentIsRight(boolean i_is_right) {

        }

        @Override
        public void notifyGameModeState(byte i_status) {
            // Only status 1 counts as game mode on; any other value checks Normal.
            final boolean game_mode_on = i_status == 1;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (game_mode_on) {
                        mRadioButtonGameMode.setChecked(true);
                    } else {
                        mRadioButtonNormalMode.setChecked(true);
                    }

                    enableAllButtons();
                }
            });
        }

        @Override
        public void notifyAncStatus(byte i_mode, short i_gain) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Clears every check and the filter labels first, so at most one button ends
                    // up checked. Unknown modes fall to default and leave none checked.
                    resetAncRadioButtons();
                    switch (i_mode) {
                        case 0:
                            mRadioButtonAncPtOff.setChecked(true);
                            break;

                        case 1:
                            mRadioButtonAncFilter1.setChecked(true);
                            break;

                        case 2:
                            mRadioButtonAncFilter2.setChecked(true);
                            break;

                        case 3:
                            mRadioButtonAncFilter3.setChecked(true);
                            break;

                        case 4:
                            mRadioButtonAncFilter4.setChecked(true);
                            break;

                        case 9:
                            mRadioButtonPassThrough1.setChecked(true);
                            break;

                        case 10:
                            mRadioButtonPassThrough2.setChecked(true);
                            break;

                        case 11:
                            mRadioButtonPassThrough3.setChecked(true);
                            break;

                        default:
                            break;
                    }

                    // Only pass-through modes 9–11 enable the pass-through bar, and only filters
                    // 1–3 enable the ANC bar. Filter 4, off and unknown modes leave both disabled.
                    if (9 == i_mode
                            || 10 == i_mode
                            || 11 == i_mode) {
                        mSeekBarPassThroughGain.setEnabled(true);
                    } else {
                        mSeekBarPassThroughGain.setEnabled(false);
                    }

                    if (1 == i_mode
                            || 2 == i_mode
                            || 3 == i_mode) {
                        mSeekBarAncGain.setEnabled(true);
                    } else {
                        mSeekBarAncGain.setEnabled(false);
                    }

                    // Gain is in hundredths within [-1000, 0], and progress = gain + max. With a
                    // max of 1000, a gain of -300 gives progress 700 and the label -3.00. Outside
                    // that range the ANC row is hidden and the bar keeps its old value.
                    if (i_gain <= 0 && i_gain >= -1000) {
                        mLinearLayoutAncBar.setVisibility(View.VISIBLE);
                        mSeekBarAncGain.setProgress(i_gain + mSeekBarAncGain.getMax());
                    } else {
                        mLinearLayoutAncBar.setVisibility(View.GONE);
                    }

                    mActivity.updateMsg(MainActivity.MsgType.GENERAL, LOG_TAG + "Get Anc status success.");
                }
            });
        }

        @Override
        public void OnAncAdaptiveStatus(byte i_status, byte i_on_off_status, byte[] i_data, AgentPartnerEnum i_whose_status) {

        }

        @Override
        public void notifySetAncPassThruGain(short i_gain) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The reply carries no target, so the gain goes to whichever bar is enabled.
                    // If neither is enabled, the reply changes nothing and logs nothing.
                    if (mSeekBarAncGain.isEnabled()) {
                        mSeekBarAncGain.setProgress(i_gain + mSeekBarAncGain.getMax());
                        mActivity.updateMsg(MainActivity.MsgType.GENERAL, LOG_TAG + "Set Anc gain success.");
                    }
                    if (mSeekBarPassThroughGain.isEnabled()) {
                        mSeekBarPassThroughGain.setProgress(i_gain + mSeekBarPassThroughGain.getMax());
                        mActivity.updateMsg(MainActivity.MsgType.GENERAL, LOG_TAG + "Set pass through gain success.");
                    }
                }
            });
        }

        @Override
        public void OnAncTurnOff(byte i_status) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A non-zero status is a failure: it shows a dialog and logs an error, and
                    // leaves the radio buttons as the user set them.
                    if (i_status != 0) {
                        showAlertDialog(mActivity,"Error","Turn off Anc fail, status = " + i_status);
                        mActivity.updateMsg(MainActivity.MsgType.ERROR, LOG_TAG + "Turn off Anc fail, status = " + i_status);
                    } else {
                        // On success neither gain applies, so both bars are disabled.
                        mSeekBarAncGain.setEnabled(false);
                        mSeekBarPassThroughGain.setEnabled(false);
                        mActivity.updateMsg(MainActivity.MsgType.GENERAL, LOG_TAG + "Turn off Anc success");
                    }
                }
            });
        }

        @Override
        public void OnAncTurnOn(byte i_status) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (i_status != 0) {
                        showAlertDialog(mActivity, "Error", "Turn on Anc fail, status = " + i_status);
                        mActivity.updateMsg(MainActivity.MsgType.ERROR, LOG_TAG + "Turn on Anc fail, status = " + i_status);
                    } else {
                        // Pass-through never applies after an ANC turn-on. The ANC bar is enabled
                        // only if filter 1, 2 or 3 is checked, so filter 4 leaves both bars off.
                        mSeekBarPassThroughGain.setEnabled(false);
                        if (mRadioButtonAncFilter1.isChecked()
                                || mRadioButtonAncFilter2.isChecked()
                                || mRadioButtonAncFilter3.isChecked()) {
                            mSeekBarAncGain.setEnabled(true);
                        }

                        mActivity.updateMsg(MainActivity.MsgType.GENERAL, LOG_TAG + "Turn on Anc success.");
                    }
                }
            });
        }

        @Override
        public void OnPassThrough(byte i_status) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (i_status != 0) {
                        showAlertDialog(mActivity, "Error", "Enable pass through fail, status = " + i_status);
                        mActivity.updateMsg(MainActivity.MsgType.ERROR, LOG_TAG + "Enable pass through fail, stauts = " + i_status);
                    } else {
                        // The opposite of OnAncTurnOn: only the pass-through bar is left enabled.
                        mSeekBarAncGain.setEnabled(false);
                        mSeekBarPassThroughGain.setEnabled(true);
                        mActivity.updateMsg(MainActivity.MsgType.GENERAL, LOG_TAG + "Enable pass through success");
                    }
                }
            });
        }

        @Override
        public void notifyGetPassThruGain(short i_gain) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Applied even when the bar is disabled, so the bar already shows the stored
                    // gain before a pass-through mode is picked.
                    mSeekBarPassThroughGain.setProgress(i_gain + mSeekBarPassThroughGain.getMax());
                    mActivity.updateMsg(MainActivity.MsgType.GENERAL, LOG_TAG + "Get pass through gain success.");
                }
            });
        }

        @Override
        public void notifyFwInfo(byte i_status, String i_build_version, String i_build_time) {
        }

        @Override
        public void notifyFwVersion(byte i_status, String i_part_time) {

        }

        @Override
        public void notifyGetVaIndex(byte i_command_Id, boolean i_is_success, byte i_index) {

        }

        @Override
        public void notifySetVaIndex(byte i_command_Id, boolean i_is_success) {

        }

        @Override
        public void notifySetDeviceName(byte i_command_Id, boolean i_is_success){

        }

        @Override
        public void notifyDeviceName(byte i_command_Id, boolean i_is_success, boolean i_is_single_mic, String i_name){

        }

        @Override
        public void notifyFieldTrialRelatedNV(byte i_command_Id, FieldTrialRelatedNV fieldTrialRelatedNV) {

        }

        @Override
        public void notifyGetAntennaInfo(byte i_command_Id, AntennaInfo antennaInfo) {

        }

        @Override
        public void notifyCustomResp(byte[] i_custom_resp) {

        }

        @Override
        public void notifySetKeyMap(byte i_command_Id, boolean i_is_success) {

        }

        @Override
        public void notifyGetKeyMap(byte i_command_Id, boolean i_is_success, List<LorvevelGestureInfo> i_gesture_info_list) {

        }

        @Override
        public void notifyIrOnOff(byte i_on_off) {

        }

        @Override
        public void notifyDeviceType(boolean i_is_single_mic) {

        }

        @Override
        public void notifyReadAncNv(byte[] i_anc_nv) {

        }

        @Override
        public void notifyA2dpInfo(A2dpInfo i_a2dp_info) {

        }

        @Override
        public void notifyReloadNv(byte i_command_Id, boolean i_is_success) {

        }

    };

    /**
     * Takes a Button; RadioButton is a Button subclass, so the mode and filter radios fit as well.
     */
    private void addToViewList(Button i_button) {
        mViewList.add(i_button);
    }

    private void enableAllButtons() {
        for (View view : mViewList) {
            // Enables each listed view, including radios that a pending game-mode change had
            // disabled.
            view.setEnabled(true);
        }
    }

    private void disableAllButtons() {
        for (View view : mViewList) {
            view.setEnabled(false);
        }
    }

    public void showAlertDialog(final Context context, final String title, final String message) {
        // Posted to the UI thread so it can be called from any callback thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                // The OK handler is empty; pressing it dismisses the dialog through the builder's
                // default button behaviour.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                // Overwrites the previous reference, so only the newest error dialog is kept.
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mActivity.getBluetoothService() != null) {
            // Asks whether a partner device exists. notifyPartnerIsExisting then stores the answer
            // and schedules the game-mode query.
            mActivity.getBluetoothService().getLorvevelMmiMgr().checkPartnerExistence();
            // Buttons are enabled before any reply arrives, even if the link is down.
            enableAllButtons();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (null != mActivity.getBluetoothService()) {
            // Paired with the removals in onPause and mirrored in onHiddenChanged, so replies
            // reach this fragment only while it is resumed and shown.
            mActivity.getBluetoothService().getLorvevelLinker().addHostListener(mTargetAddr, TAG, mMmiFragment);
            mActivity.getBluetoothService().getLorvevelMmiMgr().addListener(TAG, mLorvevelMmiListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();


        gLogger.d(TAG, "onPause");

        if(mActivity.getBluetoothService() != null) {
            // Both the host and MMI listeners are removed under the same TAG they were added with.
            mActivity.getBluetoothService().getLorvevelLinker().removeHostListener(mTargetAddr, TAG);
            mActivity.getBluetoothService().getLorvevelMmiMgr().removeListener(TAG);
        }
    }

    @Override
    public void onHostConnected() {
        // A new connection is followed by init of the link for this device. onHostInitialized then
        // enables the buttons.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //ENABLE UTIL RESOURCES
                mActivity.getBluetoothService().getLorvevelLinker().init(mTargetAddr);
            }
        });
    }

    @Override
    public void onHostDisconnected() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Disconnection only disables the listed buttons; the gain bars keep their state.
                disableAllButtons();
            }
        });
    }

    @Override
    public void onHostInitialized() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs once init completes after onHostConnected.
                enableButtonsAsConnected();
            }
        });
    }

    @Override
    public void onDestroy() {
        gLogger.d(TAG, "onDestroy");
        // Detaches the inherited file printer from the shared logger, if one exists, before
        // super.onDestroy.
        if(mFilePrinter != null) {
            gLogger.removePrinter(mFilePrinter.getPrinterName());
        }

        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        gLogger.d(TAG, "onHiddenChanged: hidden=" + hidden);
        super.onHiddenChanged(hidden);

        // Without the service there is nothing to register or remove.
        if(mActivity.getBluetoothService() == null) {
            return;
        }

        // Hiding mirrors onPause and showing mirrors onResume, so fragments switched by show/hide
        // stop and resume receiving replies.
        if(hidden) {
            mActivity.getBluetoothService().getLorvevelLinker().removeHostListener(mTargetAddr, TAG);
            mActivity.getBluetoothService().getLorvevelMmiMgr().removeListener(TAG);
        } else {
            mActivity.getBluetoothService().getLorvevelLinker().addHostListener(mTargetAddr, TAG, mMmiFragment);
            mActivity.getBluetoothService().getLorvevelMmiMgr().addListener(TAG, mLorvevelMmiListener);
            // Buttons are enabled again on show only while the link is up; otherwise they keep
            // their current state.
            if(mActivity.getBluetoothService().getLorvevelLinker().isConnected(mTargetAddr)) {
                enableButtonsAsConnected();
            }
        }
    }

    /**
     * Used to enable buttons as connected.
     */
    private void enableButtonsAsConnected() {
        // Same loop as enableAllButtons; the seek bars are untouched.
        for(View view : mViewList) {
            view.setEnabled(true);
        }
    }

    private void resetAncRadioButtons() {
        // Clears the strength labels of filters 1–3, then unchecks all eight radios, including the
        // one being clicked.
        mRadioButtonAncFilter1.setText("");
        mRadioButtonAncFilter2.setText("");
        mRadioButtonAncFilter3.setText("");
        for (RadioButton rb : mAncRadioButtonList) {
            rb.setChecked(false);
        }
    }

    /**
     * Clears the labels of filters 1–3, then labels only the numbered filter. Any other number,
     * such as 0, just clears them.
     */
    private void setAncRadioButtonText(int filter_num, String text) {

        mRadioButtonAncFilter1.setText("");
        mRadioButtonAncFilter2.setText("");
        mRadioButtonAncFilter3.setText("");

        switch (filter_num) {
            case 1:
                mRadioButtonAncFilter1.setText(text);
                break;

            case 2:
                mRadioButtonAncFilter2.setText(text);
                break;

            case 3:
                mRadioButtonAncFilter3.setText(text);
                break;

            default:
                break;
        }
    }

    /**
     * Strength picker for filters 1–3. It sends the stored filter code together with the chosen
     * list index.
     */
    private void showAncModeSelection() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

        AlertDialog alertDialog = alertDialogBuilder
                .setTitle("Select ANC Mode")
                .setItems(R.array.ANC_Filter_Control, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the same array the dialog lists, so which indexes the chosen
                        // label. That index is sent as turnAncOn's second argument, next to
                        // mAncModeSelected.
                        String[] anc_filter_control = getResources().getStringArray(R.array.ANC_Filter_Control);
                        gLogger.d(TAG, "Select ANC Mode: " + anc_filter_control[which]);
                        mActivity.getBluetoothService().getLorvevelMmiMgr().turnAncOn(mAncModeSelected, (byte)which);
                        // mAncModeSelected is 1, 2 or 3 here, so the chosen label shows on the
                        // matching filter button.
                        setAncRadioButtonText(mAncModeSelected,anc_filter_control[which]);
                    }
                })
                .create();

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {

                // Returning true consumes every key, including Back. With outside touches also
                // blocked, picking an item is the only way to close the dialog.
                return true;
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }
}
