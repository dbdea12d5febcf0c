// Stand-in for the device maker's SDK (not to be had): the MMI manager. Each command goes to the
// device stand-in over the host, and its answer, read from the device's state, is told to the
// listeners later on the main looper.
package com.lorvevel.libmmi1562;

import com.lorvevel.libbase.LorvevelBaseMgr;
import com.lorvevel.libbase.TaggedListeners;
import com.lorvevel.liblinker.host.LorvevelHost;
import com.lorvevel.liblinker.model.LinkParam;

import standin.DeviceStandIn;

public class LorvevelMmiMgr extends LorvevelBaseMgr {
    private final TaggedListeners<LorvevelMmiListener> mListeners = new TaggedListeners<>();

    public LorvevelMmiMgr(String targetAddr, LorvevelHost host, LinkParam linkParam) {
        super(targetAddr, host, linkParam);
    }

    public void addListener(String tag, LorvevelMmiListener listener) {
        mListeners.add(tag, listener);
    }

    public void removeListener(String tag) {
        mListeners.remove(tag);
    }

    @Override
    public void destroy() {
        mListeners.clear();
    }

    public void getAncStatus() {
        mHost.send(device -> mListeners.tell(l -> l.notifyAncStatus(device.agent.ancMode, device.agent.ancGain)));
    }

    public void getPassThruGain() {
        mHost.send(device -> mListeners.tell(l -> l.notifyGetPassThruGain(device.agent.passThruGain)));
    }

    public void getGameModeState() {
        mHost.send(device -> mListeners.tell(l -> l.notifyGameModeState((byte) (device.agent.gameMode ? 1 : 0))));
    }

    public void setGameModeState(boolean on) {
        mHost.send(device -> {
            device.setGameMode(on);
            mListeners.tell(l -> l.OnGameModeStateChanged(device.agent.gameMode));
        });
    }

    public void setAncPassThruGain(short gain) {
        mHost.send(device -> {
            device.setGain(gain);
            mListeners.tell(l -> l.notifySetAncPassThruGain(gain));
        });
    }

    public void turnAncOn(byte mode) {
        turnAncOn(mode, (byte) 0);
    }

    public void turnAncOn(byte mode, byte filterControl) {
        mHost.send(device -> {
            byte status = device.setAncMode(mode, filterControl);
            if (DeviceStandIn.isPassThrough(mode)) {
                mListeners.tell(l -> l.OnPassThrough(status));
            } else {
                mListeners.tell(l -> l.OnAncTurnOn(status));
            }
        });
    }

    public void turnAncOff() {
        mHost.send(device -> {
            byte status = device.setAncMode((byte) 0, (byte) 0);
            mListeners.tell(l -> l.OnAncTurnOff(status));
        });
    }

    public void checkPartnerExistence() {
        mHost.send(device -> mListeners.tell(l -> l.notifyPartnerIsExisting(device.hasPartner)));
    }

    public void reset(boolean resetAgent, boolean resetPartner) {
        mHost.send(device -> {
            device.reset(resetAgent, resetPartner);
            mListeners.tell(l -> l.OnRespSuccess("Reset"));
        });
    }
}
