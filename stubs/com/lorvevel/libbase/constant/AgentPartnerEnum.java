// Stand-in for the device maker's SDK (not to be had): the two roles of an earbud pair.
package com.lorvevel.libbase.constant;

public enum AgentPartnerEnum {
    AGENT((byte) 0),
    PARTNER((byte) 1);

    private final byte mId;

    AgentPartnerEnum(byte id) {
        mId = id;
    }

    public byte getId() {
        return mId;
    }
}
