// Stand-in for the device maker's SDK (not to be had): the log dump manager; each stop command
// reaches the device stand-in, which ends that dump.
package com.lorvevel.liblogdump;

import com.lorvevel.libbase.LorvevelBaseMgr;
import com.lorvevel.liblinker.host.LorvevelHost;
import com.lorvevel.liblinker.model.LinkParam;

public class LorvevelDumpMgr extends LorvevelBaseMgr {
    public LorvevelDumpMgr(String targetAddr, LorvevelHost host, LinkParam linkParam) {
        super(targetAddr, host, linkParam);
    }

    public void stopOnlineDump() {
        mHost.send(device -> device.onlineDumpOn = false);
    }

    public void stopAirDump() {
        mHost.send(device -> device.airDumpOn = false);
    }
}
