/*
 * Exercises the MMI screen against the DeviceStandIn for a fresh address in each test. It covers
 * ANC and pass-through modes, their gain bars, game mode and reset, refusals for modes the device
 * lacks, a status gain outside the bar's range, and a hidden screen ignoring answers. The helpers
 * click a view or release a seek bar, then idle the main looper, and log reads the activity's
 * message log, where the screen writes its results.
 */
package com.lorvevel.ab1562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MmiFragmentTest {
    private MainActivity mActivity;
    private View mView;
    private DeviceStandIn mDevice;

    @Before
    public void openMmi() {
        // A new address gives each test its own device state, so changes made in one test don't
        // carry into the next.
        String address = Launch.newAddress();
        mActivity = Launch.start(address, BluetoothService.PHY_SPP);
        mView = Launch.open(mActivity, R.id.button_menu_mmi, MainActivity.FragmentIndex.MMI).getView();
        mDevice = DeviceStandIn.get(address);
        // The 200 ms run lets the answers to the queries made on opening arrive before the first
        // checks.
        Launch.idleFor(200);
    }

    private SeekBar bar(int id) {
        return mView.findViewById(id);
    }

    private void click(int id) {
        mView.findViewById(id).performClick();
        Launch.idle();
    }

    private void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // The screen's listener is told the touch ended, which is the point at which the tests
        // expect the gain to be sent to the device.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Launch.idle();
    }

    private String log() {
        return ((TextView) mActivity.findViewById(R.id.textView_msg)).getText().toString();
    }

    @Test
    public void eachControlChangesTheDeviceAndTheScreenShowsItsAnswer() {
        // opening queried the device: ANC off, default gains, normal mode
        assertTrue(((RadioButton) mView.findViewById(R.id.radioButton_mmi_anc_pt_off)).isChecked());
        assertTrue(((RadioButton) mView.findViewById(R.id.radioButton_mmi_normal_mode)).isChecked());
        assertEquals(500, bar(R.id.seekBar_passthru_gain).getProgress());

        // Filter 2 opens a choice dialog; picking item 1 sets mode 2 on the agent and filter
        // control 1 on the partner, and relabels the button Feed-forward.
        click(R.id.radioButton_mmi_anc_filter2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Launch.idle();
        assertEquals(2, mDevice.agent.ancMode);
        assertEquals(1, mDevice.partner.ancFilterControl);
        assertEquals("Feed-forward", ((RadioButton) mView.findViewById(R.id.radioButton_mmi_anc_filter2)).getText().toString());
        assertTrue(bar(R.id.seekBar_anc_gain).isEnabled());
        assertTrue(log().contains("Turn on Anc success."));

        // Progress 750 becomes gain -250, that is, progress minus 1000, which the screen shows in
        // hundredths as -2.50.
        release(bar(R.id.seekBar_anc_gain), 750);
        assertEquals(-250, mDevice.agent.ancGain);
        assertEquals("-2.50", ((TextView) mView.findViewById(R.id.textView_anc_gain)).getText().toString());
        // The bar is zeroed so that the status query must restore 750 from the device's gain.
        bar(R.id.seekBar_anc_gain).setProgress(0);
        click(R.id.buttonGetAncStatus);
        assertEquals(750, bar(R.id.seekBar_anc_gain).getProgress());

        // Filter 4 sets mode 4 with no dialog item picked, unlike filter 2.
        click(R.id.radioButton_mmi_anc_filter4);
        assertEquals(4, mDevice.agent.ancMode);

        // Pass-through 3 is mode 11 on the device and enables the pass-through bar.
        click(R.id.radioButton_mmi_passthru3);
        assertEquals(11, mDevice.agent.ancMode);
        assertTrue(bar(R.id.seekBar_passthru_gain).isEnabled());
        // Progress 900 gives -100 by the same minus-1000 rule, and the ANC gain set earlier stays
        // at -250.
        release(bar(R.id.seekBar_passthru_gain), 900);
        assertEquals(-100, mDevice.agent.passThruGain);
        assertEquals(-250, mDevice.agent.ancGain);

        click(R.id.radioButton_mmi_game_mode);
        assertTrue(mDevice.agent.gameMode);
        assertTrue(((RadioButton) mView.findViewById(R.id.radioButton_mmi_game_mode)).isChecked());
        assertTrue(mView.findViewById(R.id.btnReset).isEnabled());

        click(R.id.radioButton_mmi_anc_pt_off);
        assertEquals(0, mDevice.agent.ancMode);
        assertTrue(log().contains("Turn off Anc success"));

        // Reset clears game mode on agent and partner and returns the partner's pass-through gain
        // to DEFAULT_GAIN.
        click(R.id.btnReset);
        assertFalse(mDevice.agent.gameMode);
        assertFalse(mDevice.partner.gameMode);
        assertEquals(DeviceStandIn.DEFAULT_GAIN, mDevice.partner.passThruGain);
        assertTrue(log().endsWith("Reset, Success.\n"));
    }

    @Test
    public void aModeTheDeviceLacksIsRefusedWithTheErrorDialog() {
        // The device now accepts only modes 0, 1, 2 and 4, so filter 3 is refused with status 1.
        mDevice.ancModes = new byte[]{0, 1, 2, 4};
        click(R.id.radioButton_mmi_anc_filter3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Launch.idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn on Anc fail, status = 1", shadowOf(error).getMessage().toString());
        // After the refusal the mode stays off and the ANC gain bar stays disabled.
        assertEquals(0, mDevice.agent.ancMode);
        assertFalse(bar(R.id.seekBar_anc_gain).isEnabled());

        // With only mode 1 left, both pass-through 1 and turning ANC off are refused, each shown
        // in the error dialog and written to the log.
        mDevice.ancModes = new byte[]{1};
        click(R.id.radioButton_mmi_passthru1);
        assertEquals("Enable pass through fail, status = 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(R.id.radioButton_mmi_anc_pt_off);
        assertEquals("Turn off Anc fail, status = 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(log().endsWith("Turn off Anc fail, status = 1\n"));
    }

    @Test
    public void aStatusGainOutsideTheBarsRangeHidesTheAncBar() {
        // Gain -1000 maps to progress 0, which is still inside the bar, so the gain row stays
        // visible.
        mDevice.agent.ancGain = -1000;
        click(R.id.buttonGetAncStatus);
        assertEquals(View.VISIBLE, mView.findViewById(R.id.linearLayout_mmi_realtime_anc_gain).getVisibility());
        assertEquals(0, bar(R.id.seekBar_anc_gain).getProgress());
        // Gain 1 would need progress 1001, and the test expects the whole gain row to be hidden
        // instead.
        mDevice.agent.ancGain = 1;
        click(R.id.buttonGetAncStatus);
        assertEquals(View.GONE, mView.findViewById(R.id.linearLayout_mmi_realtime_anc_gain).getVisibility());
    }

    @Test
    public void aHiddenScreenHearsNothing() {
        // Switching to the menu hides the MMI screen while the MMI manager keeps working.
        mActivity.changeFragment(MainActivity.FragmentIndex.MENU);
        Launch.idle();
        // The command still reaches the device as mode 9, but the hidden screen logs no success
        // line for it.
        mActivity.getBluetoothService().getLorvevelMmiMgr().turnAncOn((byte) 9, (byte) 4);
        Launch.idle();
        assertEquals(9, mDevice.agent.ancMode);
        assertFalse(log().contains("Enable pass through success"));
    }
}
