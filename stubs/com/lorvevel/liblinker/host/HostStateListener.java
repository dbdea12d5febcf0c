// Stand-in for the device maker's SDK (not to be had): what a link reports to its listeners.
package com.lorvevel.liblinker.host;

public interface HostStateListener {
    void onHostConnected();

    void onHostDisconnected();

    void onHostInitialized();

    void onHostError(int errorCode);
}
