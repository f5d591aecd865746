/*
 * Listens for Wi-Fi P2P connection changes and asks the manager for the group's connection info on
 * the given channel, but only when the attached network info says connected. The answer goes to
 * the ConnectionInfoListener passed in, so the host activity learns the group owner and its
 * address without polling.
 */
package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;

/**
 * Asks for the connection info once Wi-Fi P2P reports a connected group, so that the activity's
 * onConnectionInfoAvailable runs.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
    private final WifiP2pManager p2p;
    private final Channel channel;
    private final ConnectionInfoListener activity;

    public WiFiDirectBroadcastReceiver(WifiP2pManager p2p, Channel channel, ConnectionInfoListener activity) {
        this.p2p = p2p;
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every other broadcast action is ignored, and so is a disconnection, because only a
        // connected state triggers the request.
        if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.isConnected()) {
                p2p.requestConnectionInfo(channel, activity);
            }
        }
    }
}
