/*
 * Shows discovered Wi-Fi Direct peers as a two-line list: device and instance name on the first
 * line, status on the second. The adapter is created empty in onActivityCreated, so it stays null
 * until then. A tap passes the peer to the hosting activity, which must implement
 * OnDeviceClickListener, and marks that row as connecting.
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

public class DeviceListFragment extends ListFragment {

    DeviceAdapter adapter = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The backing list starts empty, so rows appear only once peers are added to adapter.
        adapter = new DeviceAdapter(getActivity(), android.R.layout.simple_list_item_2,
                android.R.id.text1, new ArrayList<PeerInfo>());

        setListAdapter(adapter);
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment host adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.devices_list, container, false);
    }


    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        ((OnDeviceClickListener)getActivity()).onDeviceSelected(
                (PeerInfo)listView.getItemAtPosition(position));

        // Only the tapped row's second line changes, and getView overwrites it the next time this
        // row is bound.
        TextView textView = (TextView) view.findViewById(android.R.id.text2);
        textView.setText(R.string.connecting);
    }




    public class DeviceAdapter extends ArrayAdapter<PeerInfo> {
        /**
         * This is the same list object given to super, so items.get sees whatever the ArrayAdapter
         * holds.
         */
        private List<PeerInfo> items;

        DeviceAdapter(Context context, int resource, int textViewResourceId,
                List<PeerInfo> items) {
            super(context, resource, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                if (vi != null) {
                    view = vi.inflate(android.R.layout.simple_list_item_2, null);
                }
            }
            // A null entry leaves the row's text unchanged, which for a reused row still shows the
            // previous peer.
            PeerInfo info = items.get(position);
            if (info != null) {
                TextView text1 = null;
                TextView text2 = null;
                if (view != null) {
                    text1 = (TextView) view.findViewById(android.R.id.text1);
                    text2 = (TextView) view.findViewById(android.R.id.text2);
                }
                if (text1 != null) {
                    // For example, "Pixel - left" is the device name, then " - ", then the instance
                    // name.
                    text1.setText(info.device.deviceName + " - " + info.instanceName);
                }
                if (text2 != null) {
                    text2.setText(describeStatus(info.device.status));
                }
            }
            if (view != null) {
                return view;
            }
            // This is reached only when there was no view to reuse and the inflater service came
            // back null.
            throw new IllegalArgumentException("unexpected viewType");
        }
    }


    /**
     * Maps a WifiP2pDevice status code to a label. Any code not listed, such as -1, gives
     * "Unknown".
     */
    public static String describeStatus(int status) {
        switch (status) {
            case WifiP2pDevice.AVAILABLE:
                return "Available";
            case WifiP2pDevice.CONNECTED:
                return "Connected";
            case WifiP2pDevice.FAILED:
                return "Failed";
            case WifiP2pDevice.INVITED:
                return "Invited";
            case WifiP2pDevice.UNAVAILABLE:
                return "Unavailable";
            default:
                return "Unknown";
        }
    }


    /**
     * The hosting activity must implement this, because onListItemClick casts to it without
     * checking.
     */
    interface OnDeviceClickListener {
        void onDeviceSelected(PeerInfo info);
    }
}
