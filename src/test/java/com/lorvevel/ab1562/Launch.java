package com.lorvevel.ab1562;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.view.FilePickerDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android would: the service is created and its binder handed to bindService. */
public class Launch {
    private static int sDevices;
    private static ActivityController<MainActivity> sController;

    /** An address no earlier test has used, so each test gets a device stand-in of its own. */
    public static String newAddress() {
        return String.format("00:11:22:33:AA:%02X", ++sDevices);
    }

    public static MainActivity start(String address, String phy) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(null));
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRAS_DEVICE_BDA, address)
                .putExtra(MainActivity.EXTRAS_DEVICE_PHY, phy);
        sController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return sController.get();
    }

    /** The lifecycle of the activity started last, for leaving the app and coming back. */
    public static ActivityController<MainActivity> controller() {
        return sController;
    }

    /** Clicks the menu's button for a screen and returns the screen shown. */
    public static BaseFragment open(MainActivity activity, int menuButton, MainActivity.FragmentIndex index) {
        BaseFragment menu = activity.getBluetoothService().getFragmentByIndex(MainActivity.FragmentIndex.MENU);
        menu.getView().findViewById(menuButton).performClick();
        idle();
        return activity.getBluetoothService().getFragmentByIndex(index);
    }

    /** Picks a file in one of a screen's file pickers, as the picker's own selection does. */
    public static void pick(Object screen, String pickerField, String path) throws ReflectiveOperationException {
        Field field = screen.getClass().getDeclaredField(pickerField);
        field.setAccessible(true);
        Object picker = field.get(screen);
        Field callbacks = FilePickerDialog.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        ((DialogSelectionListener) callbacks.get(picker)).onSelectedFilePaths(new String[]{path});
    }

    /** Writes a file of the given size with bytes that differ from file to file. */
    public static File file(String name, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] data = new byte[size];
        new java.util.Random(name.hashCode()).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Runs what is due on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, as the time passes for the delayed answers. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for background threads that post to it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idleFor(10);
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** Clicks the button of the latest dialog. */
    public static void clickDialog(int which) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** The title, each shown text of the screen (a checked button marked), the latest dialog and the log. */
    public static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getTitle() + "\n");
        texts(activity.findViewById(R.id.fragment_container), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("== dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
            texts(dialog.getWindow().getDecorView(), out);
        }
        out.append("== log\n").append(((TextView) activity.findViewById(R.id.textView_msg)).getText());
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String mark = view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? "(x) " : "";
            out.append(mark).append(((TextView) view).getText()).append('\n');
        }
    }
}
