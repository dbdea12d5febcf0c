// Stand-in for the device maker's SDK (not to be had): FOTA errors; a code is the ordinal.
package com.lorvevel.libfota1562.constant;

public enum FotaErrorEnum {
    BATTERY_LOW("Battery level is under the threshold"),
    FILE_NOT_FOUND("Bin file not found"),
    FILE_READ_ERROR("Bin file can't be read"),
    USER_CANCELLED("Cancelled by user"),
    AUDIO_CHANNEL_INVALID("Agent and partner must be one left and one right");

    private final String mMessage;

    FotaErrorEnum(String message) {
        mMessage = message;
    }

    public static String findMessage(int code) {
        FotaErrorEnum[] errors = values();
        return code >= 0 && code < errors.length ? errors[code].mMessage : "Unknown error " + code;
    }
}
