// Stand-in for the device maker's SDK (not to be had): the app's one logger; each line goes to
// logcat and to every printer added.
package com.lorvevel.liblogger;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LorvevelLogger {
    private static final LorvevelLogger INSTANCE = new LorvevelLogger();
    private final Map<String, LorvevelFilePrinter> mPrinters = new LinkedHashMap<>();

    public static LorvevelLogger getInstance() {
        return INSTANCE;
    }

    public synchronized void addPrinter(LorvevelFilePrinter printer) {
        mPrinters.put(printer.getPrinterName(), printer);
    }

    public synchronized void removePrinter(String printerName) {
        mPrinters.remove(printerName);
    }

    public void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        print("D", tag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        print("E", tag, msg);
    }

    private void print(String level, String tag, String msg) {
        ArrayList<LorvevelFilePrinter> printers;
        synchronized (this) {
            printers = new ArrayList<>(mPrinters.values());
        }
        for (LorvevelFilePrinter printer : printers) {
            printer.print(level, tag, msg);
        }
    }
}
