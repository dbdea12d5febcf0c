// Stand-in for the device maker's SDK (not to be had): a logger printer that appends each line to
// a file.
package com.lorvevel.liblogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LorvevelFilePrinter {
    private final File mFile;

    public LorvevelFilePrinter(File file) {
        mFile = file;
    }

    public String getPrinterName() {
        return mFile.getName();
    }

    void print(String level, String tag, String msg) {
        try (FileWriter writer = new FileWriter(mFile, true)) {
            writer.write(level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // a log line that can't be written is dropped
        }
    }
}
