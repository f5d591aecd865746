/*
 * Lists discovered Wi-Fi P2P services in two-line rows: the top line shows "device name - instance
 * name" and the bottom line shows the device status as text. The list starts empty in
 * onActivityCreated. Tapping a row hands its service to the host activity, which must implement
 * DeviceClickListener, and marks that row as connecting.
 */
package com.weltavex.stereomicrophone;

import android.app.ListFragment;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListFragment that displays the discovered Wi-Fi P2P services. The hosting
 * activity implements the DeviceClickListener interface to learn about the
 * selected device.
 */
public class WiFiDirectServicesList extends ListFragment {
	WiFiDevicesAdapter listAdapter = null;

    /**
     * An interface-callback for the activity to listen to fragment interaction
     * events.
     */
    interface DeviceClickListener {
        void connectP2p(WiFiP2pService service);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.devices_list, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts over an empty list, so rows appear only as services are added to it.
        this.listAdapter = new WiFiDevicesAdapter(getActivity(),
            android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<WiFiP2pService>());
        setListAdapter(listAdapter);
     }

    @Override
    public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        // The cast throws ClassCastException if the host activity does not implement
        // DeviceClickListener. The "connecting" text is set only on this row view, so the next
        // getView for the row replaces it with the device status.
        final WiFiP2pService service = (WiFiP2pService) listView.getItemAtPosition(position);
        ((DeviceClickListener) getActivity()).connectP2p(service);
        ((TextView) view.findViewById(android.R.id.text2)).setText(R.string.connecting);
    }

    /**
     * Array adapter for ListFragment that maintains per-device info
     */
    public class WiFiDevicesAdapter extends ArrayAdapter<WiFiP2pService> {
        /**
         * The same list reference passed to the superclass; getView reads rows from it by
         * position.
         */
        private List<WiFiP2pService> items;

        WiFiDevicesAdapter(final Context context, final int textViewResourceId,
                int nullId, final List<WiFiP2pService> objects) {
            super(context, textViewResourceId, nullId, objects);
            this.items = objects;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Reuses a recycled row when one is given and otherwise inflates the platform two-line
            // layout; if nothing was recycled and no inflater is available, the method throws
            // instead of returning null.
            View view = convertView;
            if (view == null) {
                final LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    view = inflater.inflate(android.R.layout.simple_list_item_2, null);
                }
            }
            final WiFiP2pService service = items.get(position);
            // A null entry leaves a recycled row showing its previous texts.
            if (service != null) {
                TextView nameText = null, statusText = null;
                if (view != null) {
                    nameText = (TextView) view.findViewById(android.R.id.text1);
                    statusText = (TextView) view.findViewById(android.R.id.text2);
                }
                if (nameText != null) nameText.setText(
                	service.device.deviceName + " - " + service.instanceName);
                if (statusText != null) statusText.setText(
                	getDeviceStatus(service.device.status));
            }
            if (view != null) return view;
            throw new IllegalArgumentException("unexpected viewType");
        }
    }

    /**
     * @param deviceStatus the device status code from {@link WifiP2pDevice}
     * @return a readable status string
     */
    public static String getDeviceStatus(final int deviceStatus) {
        // Maps WifiP2pDevice status codes to labels; any other code yields "Unknown".
        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
                return "Available";
            case WifiP2pDevice.INVITED:
                return "Invited";
            case WifiP2pDevice.CONNECTED:
                return "Connected";
            case WifiP2pDevice.FAILED:
                return "Failed";
            case WifiP2pDevice.UNAVAILABLE:
                return "Unavailable";
            default:
                return "Unknown";
        }
    }
}
