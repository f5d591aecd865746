// Stand-in for the device's Wi-Fi Direct service discovery, which Robolectric lacks: a shadow of
// WifiP2pManager that keeps Robolectric's own (connect, groups, connection info) and adds the
// local service, service requests and DNS-SD discovery. A peer's service is announced with
// announceService, as a nearby phone running the app would answer discovery.
package stubs;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;

@Implements(WifiP2pManager.class)
public class ShadowWifiDirect extends ShadowWifiP2pManager {
    public final List<WifiP2pServiceInfo> localServices = new ArrayList<>();
    public final List<WifiP2pServiceRequest> serviceRequests = new ArrayList<>();
    public boolean discovering;
    public int discoveryStarts;
    public WifiP2pConfig lastConnect;
    public Channel channel;
    private WifiP2pManager.DnsSdServiceResponseListener serviceListener;
    private Handler handler;
    private int nextFailure = -1;

    @Implementation
    protected Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        handler = new Handler(looper);
        channel = super.initialize(context, looper, listener);
        return channel;
    }

    @Implementation
    protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
        lastConnect = config;
        super.connect(channel, config, listener);
    }

    @Implementation
    protected void addLocalService(Channel channel, WifiP2pServiceInfo info, ActionListener listener) {
        // The service is only recorded and success is always reported; Android throws on a null
        // channel, which is not checked here.
        localServices.add(info);
        answer(listener, -1);
    }

    @Implementation
    protected void setDnsSdResponseListeners(Channel channel,
            WifiP2pManager.DnsSdServiceResponseListener serviceListener,
            WifiP2pManager.DnsSdTxtRecordListener txtListener) {
        // The TXT record listener is dropped, so this stub never delivers TXT records, unlike
        // Android, which passes them to it.
        this.serviceListener = serviceListener;
    }

    @Implementation
    protected void addServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        serviceRequests.add(request);
        answer(listener, -1);
    }

    @Implementation
    protected void removeServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        serviceRequests.remove(request);
        answer(listener, -1);
    }

    @Implementation
    protected void discoverServices(Channel channel, ActionListener listener) {
        int reason = nextFailure >= 0 ? nextFailure
                : serviceRequests.isEmpty() ? WifiP2pManager.NO_SERVICE_REQUESTS : -1;
        nextFailure = -1;
        discovering = reason < 0;
        if (discovering) {
            discoveryStarts++;
        }
        answer(listener, reason);
    }

    @Implementation
    protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
        discovering = false;
        answer(listener, -1);
    }

    /** Makes the next discoverServices fail with the given reason. */
    public void failNextDiscovery(int reason) {
        nextFailure = reason;
    }

    /** A nearby phone answers discovery with its service; heard only while discovering. */
    public void announceService(String instanceName, String registrationType, WifiP2pDevice device) {
        if (discovering && serviceListener != null) {
            handler.post(() -> serviceListener.onDnsSdServiceAvailable(instanceName, registrationType, device));
        }
    }

    private void answer(ActionListener listener, int reason) {
        if (listener != null) {
            handler.post(() -> {
                if (reason < 0) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(reason);
                }
            });
        }
    }
}
