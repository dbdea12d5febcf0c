// Stand-in for the device maker's SDK (not to be had): sends image files to the device stand-in,
// one part (one side's file) after another, reading each file in chunks: each step sends a
// window of chunks, and the next step follows after the program interval.
package com.lorvevel.libfota1562;

import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.liblinker.host.LorvevelHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import standin.DeviceStandIn;

class Transfer {
    static final int CHUNK_SIZE = 1024;

    interface Callback {
        void onProgress(Part part, int partIndex, long sent, long total);

        void onDone();

        void onError(int errorCode);
    }

    static class Part {
        final boolean isAgent;
        final String path;
        final String partition;
        /** How many bytes of the file to send; 0 sends the whole file. */
        final long limit;
        long size;
        InputStream stream;

        Part(boolean isAgent, String path, String partition, long limit) {
            this.isAgent = isAgent;
            this.path = path;
            this.partition = partition;
            this.limit = limit;
        }
    }

    private final LorvevelHost mHost;
    private final List<Part> mParts;
    private final int mWindow;
    private final long mInterval;
    private final Callback mCallback;
    private int mPartIndex;
    private long mSent;
    private volatile boolean mEnded;

    Transfer(LorvevelHost host, List<Part> parts, int window, long interval, Callback callback) {
        mHost = host;
        mParts = parts;
        mWindow = Math.max(1, window);
        mInterval = Math.max(0, interval);
        mCallback = callback;
    }

    /** Opens every file first, so a missing or unreadable one ends the transfer before a byte is sent. */
    void start(DeviceStandIn device) {
        for (Part part : mParts) {
            File file = part.path == null ? null : new File(part.path);
            if (file == null || !file.isFile()) {
                end(FotaErrorEnum.FILE_NOT_FOUND.ordinal());
                return;
            }
            try {
                part.stream = new FileInputStream(file);
            } catch (IOException e) {
                end(FotaErrorEnum.FILE_READ_ERROR.ordinal());
                return;
            }
            part.size = part.limit > 0 ? Math.min(part.limit, file.length()) : file.length();
        }
        for (Part part : mParts) {
            device.beginImage(device.side(part.isAgent), part.partition, (int) part.size);
        }
        step(device);
    }

    private void step(DeviceStandIn device) {
        if (mEnded) {
            return;
        }
        Part part = mParts.get(mPartIndex);
        byte[] chunk = new byte[CHUNK_SIZE];
        try {
            for (int i = 0; i < mWindow && mSent < part.size; i++) {
                int read = part.stream.read(chunk, 0, (int) Math.min(CHUNK_SIZE, part.size - mSent));
                if (read < 0) {
                    throw new IOException("file ended early");
                }
                device.writeImage(device.side(part.isAgent), part.partition, chunk, read);
                mSent += read;
            }
        } catch (IOException e) {
            end(FotaErrorEnum.FILE_READ_ERROR.ordinal());
            return;
        }
        mCallback.onProgress(part, mPartIndex, mSent, part.size);
        if (mSent == part.size) {
            mPartIndex++;
            mSent = 0;
            if (mPartIndex == mParts.size()) {
                end(-1);
                return;
            }
        }
        mHost.sendDelayed(this::step, mInterval);
    }

    void cancel() {
        if (!mEnded) {
            end(FotaErrorEnum.USER_CANCELLED.ordinal());
        }
    }

    /** Ends the transfer without a report, as when its manager is destroyed. */
    void drop() {
        mEnded = true;
        close();
    }

    private void end(int errorCode) {
        mEnded = true;
        close();
        if (errorCode < 0) {
            mCallback.onDone();
        } else {
            mCallback.onError(errorCode);
        }
    }

    private void close() {
        for (Part part : mParts) {
            try {
                if (part.stream != null) {
                    part.stream.close();
                }
            } catch (IOException e) {
                // nothing more is read from it
            }
        }
    }

    boolean isEnded() {
        return mEnded;
    }
}
