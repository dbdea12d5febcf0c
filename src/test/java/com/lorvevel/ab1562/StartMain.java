package com.lorvevel.ab1562;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity under Robolectric for the address and PHY given on the command line and
 * prints what the screen and the log show: java StartMain ADDRESS SPP|GATT
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

    @Test
    public void start() {
        MainActivity activity = Launch.start(System.getProperty("start.address"), System.getProperty("start.phy"));
        Launch.idleFor(100);
        System.out.println(Launch.screen(activity));
    }

    public static void main(String[] args) {
        System.setProperty("start.address", args[0]);
        System.setProperty("start.phy", args.length > 1 ? args[1] : BluetoothService.PHY_SPP);
        Result result = JUnitCore.runClasses(StartMain.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
