// Stand-in for the device maker's SDK (not to be had): the PEQ manager; the app only makes and
// destroys it.
package com.lorvevel.libpeq1562;

import com.lorvevel.libbase.LorvevelBaseMgr;
import com.lorvevel.liblinker.host.LorvevelHost;
import com.lorvevel.liblinker.model.LinkParam;

public class LorvevelPeqMgr extends LorvevelBaseMgr {
    public LorvevelPeqMgr(String targetAddr, LorvevelHost host, LinkParam linkParam) {
        super(targetAddr, host, linkParam);
    }
}
