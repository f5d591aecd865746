package com.weltavex.stereomicrophone;

import android.net.wifi.p2p.WifiP2pDevice;

/**
 * A discovered peer. Its instance name is shown after the device name in the list.
 */
class PeerInfo {
    WifiP2pDevice device;
    String instanceName = null;
    String serviceRegistrationType = null;
}
