package com.weltavex.stereomicrophone;

import android.net.wifi.p2p.WifiP2pDevice;

/**
 * A structure to hold service information.
 */
class WiFiP2pService {
    /**
     * Supplies the name and status shown in the service list.
     */
    WifiP2pDevice device;
    String instanceName = null;
    String serviceRegistrationType = null;
}
