/*
 * Finds nearby devices running the same service over Wi-Fi Direct DNS-SD, connects to the one the
 * user taps, and then hands the resulting socket to a ChatFragment for audio. onCreate advertises
 * a local service, whose setup registers the response listeners, creates a service request and
 * starts discovery behind a location-settings check. Discovered peers fill the "services" list
 * fragment, and a tap calls onDeviceSelected. Connection info then starts either a server or a
 * client thread, and those threads report back through handleMessage. The wake and Wi-Fi locks are
 * non-null only during a session, and onPause and onStop read them to decide whether the receiver
 * and the group survive backgrounding. The paused and fragmentPending flags hold back fragment
 * swaps until the next onResume.
 */
package com.weltavex.stereomicrophone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import common.AudioInitException;
import common.DisconnectListener;
import common.SocketSetupException;
import common.WiFiDirectBroadcastReceiver;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the list fragment's click target, as the Handler callback for the socket threads, as
 * the framework's connection-info listener, and as the DisconnectListener a session calls to
 * return to the list.
 */
public class WiFiServiceDiscoveryActivity extends Activity implements
		DeviceListFragment.OnDeviceClickListener , Handler.Callback, ConnectionInfoListener, DisconnectListener{

	/**
	 * Set up once in onCreate; every Wi-Fi Direct call here goes through this manager with the
	 * channel below.
	 */
	private WifiP2pManager p2p ;
    private Channel channel;
    /**
     * Created in registerDnsSdListeners and re-added by resetServiceRequest; onDeviceSelected
     * withdraws it before connecting.
     */
    private WifiP2pDnsSdServiceRequest serviceRequest;
	/**
	 * Built with this activity as its callback, so messages posted by ConnectionAcceptor and
	 * ClientThread run handleMessage on the main thread that created the activity.
	 */
	private final Handler handler = new Handler(this);
	/**
	 * Read from the launching intent and passed on to the settings screen and the session
	 * fragment; when true, the upgrade menu item is removed.
	 */
	private boolean premiumCopy;
	
	private TextView  statusText;
	/**
	 * Both locks are non-null only while a session holds them, and onPause and onStop treat "both
	 * null" as "no session running".
	 */
	private android.os.PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	
	
	/**
	 * A new instance is created for each connection-info callback, and handleMessage forwards
	 * socket events to it.
	 */
	private ChatFragment connectionFragment;
    private DeviceListFragment servicelistFragment;
    
   
	/**
	 * While non-null, new announcements are not listed; instead, an announcement from the same
	 * device address retries the connect. A socket failure clears it.
	 */
	private PeerInfo selectedService = null;


	
	/**
	 * Callback for the service list: connects to the selected peer.
	 *
	 * @param d the selected peer
	 */
	@Override
	public void onDeviceSelected(PeerInfo d) {
			
			// Kept so onBonjourServiceAvailable can call this method again when the chosen peer
			// re-announces itself.
			selectedService = d;
			WifiP2pConfig config = new WifiP2pConfig();
			config.deviceAddress = selectedService.device.deviceAddress;
			// Push-button WPS, so no PIN has to be entered on either side.
			config.wps.setup = WpsInfo.PBC;
			
			// Service discovery requests are withdrawn before connecting, and the outcome is
			// ignored either way.
			if ( serviceRequest != null ){
				p2p.removeServiceRequest(channel, serviceRequest, 
					new ActionListener() {
											@Override
											public void onSuccess() {
												
											}

											@Override
											public void onFailure(int arg0) {
										
											}
										});
			}
			
			
			// A connect is attempted only for a peer the framework reports as AVAILABLE; a peer
			// that is invited, connected, failed or unavailable is only logged.
			if ( selectedService.device.status == WifiP2pDevice.AVAILABLE ){
				
				// Without coarse location permission no connect is attempted, and only a warning
				// is logged.
				if ( ContextCompat.checkSelfPermission(this,
						android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					Log.w("crosstalk", "Device not available. Status:" + selectedService.device.status);
					
				}
				else {
				// The framework's onSuccess means only that the request was accepted; the
				// established link is reported later, and onConnectionInfoAvailable is the
				// listener that acts on it.
				p2p.connect(channel, config, new ActionListener() {
					
					@Override
					public void onSuccess() {
						Log.w("crosstalk", "Connect P2P: Connection to service succeded.");
						setstatusText("Connecting to service");
						
					}
					
					@Override
					public void onFailure(int reason) {
						Log.d("crosstalk", "Connect P2P: Connection to service failed with error " + reason);
						setstatusText("Failed connecting to service");
						
					}
				});
				}
			}
			else {
				Log.w("crosstalk", "Device not available. Status:" + selectedService.device.status);
			}
			

	}
	
	/**
	 * Set true by the accept, ready and restart messages in handleMessage.
	 */
	private boolean connectionReady = false;
	
	/* (non-Javadoc)
	 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
	 */
	
	private boolean microphoneActive = false;
	/**
	 * Dispatches the codes the socket threads post; for 1107, 1108 and 1110 msg.obj must be a
	 * ConnectionHandler, and casting anything else throws. microphoneActive, declared just above,
	 * is set only while the recorder is prepared and gates the start in 1109. Always returns true,
	 * so the Handler does no further handling of the message.
	 */
	@Override
	public boolean handleMessage(final Message msg) {
		switch ( msg.what ){
		// start recording once the socket is ready
		case 1109:
	        // If the recorder was never prepared, or preparation failed, the ready signal is
	        // ignored.
	        if ( microphoneActive ){
				connectionFragment.startRecorder();
	        }
			break;
		// socket accepted
		case 1107:
			ConnectionHandler acceptedSocket = (ConnectionHandler)msg.obj;
			connectionFragment.connect(acceptedSocket);
			connectionReady = true;	
			break;
		// socket failed: tear the connection down
		case 1108:
			// Clearing the selection lets discovered services populate the list again instead of
			// triggering reconnects.
			selectedService = null;
			ConnectionHandler h = (ConnectionHandler) msg.obj;
			// The socket handler is stopped before onFragmentExit releases the locks and removes
			// the Wi-Fi Direct group.
			h.stop();
			onFragmentExit("SocketDeath");
			break;
		// prepare the microphone
		case 1110:
			try{
			// Set before preparing so a later 1109 starts recording; the catch resets it if
			// preparing throws.
			microphoneActive = true;
			connectionFragment.connect((ConnectionHandler) msg.obj);
			connectionFragment.prepareRecorder();
			}
			catch(IllegalArgumentException|AudioInitException ex){
				microphoneActive = false;
				// The copy is needed because the Looper recycles the original message once
				// handleMessage returns, while the dialog button fires later; the copy keeps the
				// same ConnectionHandler in obj.
				final Message newMessage = new Message();
				newMessage.copyFrom(msg);
				AlertDialog.Builder builder = new AlertDialog.Builder(WiFiServiceDiscoveryActivity.this);
				 builder.setMessage(R.string.no_microphone);
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		// Dismissing the dialog replays the copy as a socket failure, which stops
		        		// that handler and returns to the service list.
		        		newMessage.what = 1108;
		        		handleMessage(newMessage);
		           }
		       });

				AlertDialog dialog = builder.create();
                dialog.show();
			}
			break;

		// connection ready
		case 1111:
			connectionReady = true;
			break;
		// restart service discovery
		case 1112:
			if ( !connectionReady ){
				connectionReady = true;
			}
			// Restarting re-adds the existing request and re-runs the location-settings check
			// before discoverServices.
			resetServiceRequest();
			startNewDiscovery();
			break;
		// incompatible versions
		case 1105:
			  // The dialog only informs; its button does nothing beyond closing it, and the
			  // connection is not torn down here.
			  AlertDialog dialog = new AlertDialog.Builder(this).create();
		      dialog.setTitle("Incompatible versions");
              dialog.setMessage("The Stereo Recorder versions on the two phone are not compatable with each other. Please upgrade to the latest version.");
              dialog.setButton(
                  AlertDialog.BUTTON_POSITIVE, " OK ",
                  new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                          return;
                      } });
              dialog.show();

			
			break;
		default:
			break;
		}	
		return true;
	};


	/**
	 * Request code 1 is the location-settings resolution started in onLocationSettingsFailure. On
	 * RESULT_OK, disconnectGroup clears the group and restarts discovery. Otherwise "Turn ON"
	 * takes that same path, which re-runs the settings check and can prompt again, and "CANCEL"
	 * closes the activity.
	 */
	@Override

	protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
	    Log.d("crosstalk", "Activity result: " + resultCode);
	    switch (requestCode) {
	    case 1:
	        if ( resultCode == RESULT_OK ){
	        	disconnectGroup();
	        }
	        else{
	        	AlertDialog dialog = new AlertDialog.Builder(this).create();
	        	dialog.setTitle("Location services need to be on!");
	        	dialog.setMessage(getResources().getString(R.string.noLocationPermission));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Turn ON", (dialog1, which) -> disconnectGroup());
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", (dialog1, which) -> finish());
                Log.d("crosstalk", "Show alert dialog");
                dialog.show();

	        }
	        break;
	    }

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * The On create.
	 *
	 * @param savedInstanceState the saved instance state
	 * Initializes the Activity view instance
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: statusText must be found before addLocalService, because its
		// callbacks write to it, and p2p and channel must exist before that call, which goes on to
		// register the listeners and start the first discovery.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		
		Bundle extras = getIntent().getExtras();
		if ( extras != null ){
			// getBoolean yields false when the extra is absent, matching the no-extras branch.
			premiumCopy = extras.getBoolean("PREMIUM_COPY");
		}
		else {
			premiumCopy = false;
		}
	

		

		statusText = (TextView) findViewById(R.id.status_text);
		// add necessary intent values to be matched.

		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter
				.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter
				.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		
		p2p = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
		// Passing null means no listener is told when the channel to the framework is lost.
		channel = p2p.initialize(this, getMainLooper(), null);


		addLocalService();
        // The "services" tag is how clearServiceList and onBonjourServiceAvailable find this list
        // later.
        servicelistFragment = new DeviceListFragment();
        getFragmentManager()
                .beginTransaction()
                .add(R.id.container_root, servicelistFragment,
                        "services").commit();
		
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.action_items, menu);
		// Premium copies have no upgrade item to show.
		if ( premiumCopy ){
			menu.removeItem(R.id.atn_direct_enable);
		}
		return true;
	}
	


	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			  super.onBackPressed();
			  return true;
		case R.id.atn_direct_enable:
			Log.d("crosstalk", "Upgrade to premium");
			launchPremiumPurchase();

			
			break;

		case R.id.atn_direct_discover:
			
			// Despite the item name, this stops peer discovery and then, whether or not that
			// succeeds, disconnectGroup clears the list and starts a fresh service discovery.
			p2p.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {
					Log.d("crosstalk", "Service Discovery requests cleared.");
					disconnectGroup();
				}
				@Override
				public void onFailure(int arg0) {
					Log.d("crosstalk", "Error canceling service requests -- " +arg0);
					disconnectGroup();
				}
			});

			
			break;
			
		case R.id.contactUs:
			this.sendFeedback();		
			break;	
		

		case R.id.help:
	        Intent i = new Intent(this, HelpActivity.class);
			startActivity(i);

			break;
		

		case R.id.settings_edit :
			Intent i2 = new Intent(this, AppPreferences.class);
			i2.putExtra("PREMIUM_COPY", premiumCopy);
			startActivity(i2);
			break;

		}
        // Handled items also fall through to the superclass result, so only the home case returns
        // true directly.
        return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The On pause.
	 *
	 * Unregisters the broadcast receiver unless a connection holds the locks.
	 */
	@Override
	
	public void onPause() {
		super.onPause();
		// An unregistered receiver is dropped, so that onResume registers one only when none is;
		// a second registration would leak the first.
		paused = true;

		// Non-null locks mean a session is running; the receiver then stays registered through the
		// pause, and onResume skips re-registering because receiver is still non-null.
		if ( (wakeLock == null) && (wifiLock == null) ){
		unregisterReceiver(receiver);
		receiver = null;
		}	
	}
	
	/**
	 * Set in onPause and onStop and cleared only in onResume; while set, onFragmentExit defers
	 * the fragment swap instead of committing after state may already be saved.
	 */
	private boolean paused = false;
	/**
	 * Records a swap back to the service list that was deferred while paused; onResume performs
	 * it.
	 */
	private boolean fragmentPending = false;
	/**
	 * The On exit from the fragment
	 *
	 *
	 */
	@Override
	public void onFragmentExit(String tag) {
		// Tears a session down in a fixed order: recorders stop, locks are released, the group is
		// removed and discovery restarts, then the list fragment returns. A fragment found under
		// the given tag must be a ChatFragment, or the cast throws.
		Log.d("crosstalk", "Fragment Suicide");
		if ( connectionFragment != null ){
			connectionFragment.stopRecorder();
		}
		
		Fragment f = getFragmentManager().findFragmentByTag(tag);

		if (f != null) {
			((ChatFragment) f).stopRecorder();
		}
		
		// After this, onPause and onStop treat the activity as idle, so the receiver and the group
		// are handled normally again.
		releaseLocks();
		
		Log.d("crosstalk", "Wakelocks releseed.");
		
		disconnectGroup();
		
		// Example: a socket dies while the screen is off; paused is true, so only fragmentPending
		// is set, and the next onResume puts the list back.
		if ( !paused ){
		getFragmentManager().beginTransaction()
		.replace(R.id.container_root, servicelistFragment, "services")
		.commit();
		}
		else{
			fragmentPending = true;
		}
		// Undoes the hiding done in onConnectionInfoAvailable.
		statusText.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Nulling the locks lets the next session create new ones and makes onPause handle the
	 * receiver again.
	 */
	private void releaseLocks() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	/**
	 * The On resume.
	 *
	 * Registers the broadcast receiver unless the one kept for a connection is still registered,
	 * and shows the service list if it was held back while the activity was paused or stopped.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Null either on first resume or after onPause unregistered it with no session running.
		if ( receiver == null ){
		receiver = new WiFiDirectBroadcastReceiver(p2p, channel, this );
		registerReceiver(receiver, intentFilter);
		}	
		// Replays the swap held back by onFragmentExit while the activity was paused or stopped.
		if ( fragmentPending ){
			getFragmentManager().beginTransaction()
			.replace(R.id.container_root, servicelistFragment, "services")
			.commit();
		}
		// Both flags are cleared only after any deferred swap has been committed.
		paused = false;
		fragmentPending = false;
	}

	/**
	 * Leaving during a session lets go of the locks and the receiver kept for it.
	 */
	@Override
	protected void onDestroy() {
		// Locks are released before the receiver is dropped; the null check is needed because
		// onPause may already have unregistered it.
		releaseLocks();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}
	
	/**
	 * The On connection info available.
	 *
	 * @param info the info
	 */
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
	
		// The group owner listens with ConnectionAcceptor, and the other side connects to the
		// owner's address with ClientThread; both report through the handler. If the acceptor
		// cannot be set up, the method returns before taking locks or swapping fragments, so the
		// list stays visible.
		if (info.isGroupOwner) {
			try {
			ConnectionAcceptor acceptor = new ConnectionAcceptor(
					getBaseContext(), handler);
			acceptor.start();
			}
			catch(SocketSetupException ex){
				Log.d("crosstalk", "Failed to create a server thread - " + ex.getMessage());
				return;
			}
		} else {
			ClientThread client = new ClientThread(getBaseContext(), handler,
					info.groupOwnerAddress);
			client.start();
		}
		// The wake lock doubles as the "session already started" mark: a repeated callback during
		// a session creates no second pair. The Wi-Fi lock is created only when the WifiManager is
		// available.
		if (wakeLock == null) {
			wakeLock = createWakeLock();
			
			WifiManager myWifiManager = (WifiManager) getApplication().getApplicationContext().getSystemService(WIFI_SERVICE);
	        if ( myWifiManager != null ){
	        	// High-performance mode keeps the Wi-Fi radio at full throughput while the screen
	        	// is off.
	        	wifiLock = myWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "crosstalk");
	        	wifiLock.acquire();
	        }
		}
		

		
		// Defaults to false when the preference was never set; the fragment receives it along with
		// the premium flag.
		boolean walkeyTalkey = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("walkey_talkey", false);
		connectionFragment = new ChatFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("PREMIUM_COPY", premiumCopy);
		bundle.putBoolean("WALKEY_TALKEY", walkeyTalkey);
		connectionFragment.setArguments(bundle);
		
		
		// Added without a tag, replacing the services list in the same container.
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.container_root, connectionFragment).commit();

		statusText.setVisibility(View.GONE);
		
		
	}
	
	/**
	 * The On window focus changed.
	 *
	 * @param hasFocus the has focus
	 */
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	
	}
	// The receiver uses this as its intent filter.
	/** The intent filter. */

	private final IntentFilter intentFilter = new IntentFilter();
	/** The receiver. */
	private BroadcastReceiver receiver = null;

	/**
	 * The On stop.
	 *
	 * Clean the connect bringing the group down
	 */
	@Override
	protected void onStop() {
		// A group is removed on stop only when no session holds locks, so a running session keeps
		// its link while the activity is in the background. paused is set after super.onStop so
		// later fragment swaps are deferred.
		if (p2p != null && channel != null ) {
			if ( (wakeLock == null) && (wifiLock == null) ){
				
			p2p.removeGroup(channel,new ActionListener() {
						public void onFailure(int reasonCode) {
							Log.d("crosstalk", "Disconnect failed. Reason :" + reasonCode);

						}

						public void onSuccess() {
						}
					});
			}
		}
		super.onStop();
		paused = true;
	}

	/**
	 * Sets the statusText.
	 *
	 * @param text  of the statusText
	 */
	public void setstatusText(String text) {
		statusText.setText(text);
	}

	/**
	 * Disconnect group.
	 *
	 * called to break an active or attempted connection to another device
	 */
    public void disconnectGroup() {

		// Queries the current group and then removes it whatever the answer, even when no group
		// exists. Both removal outcomes clear the list, re-add the request and restart discovery,
		// so discovery resumes even if removal fails. Without location permission, nothing happens
		// at all.
		Log.d("crosstalk", "disconnecting");
		if ((p2p != null) && (channel != null)) {

			if (ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			p2p.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
				@Override
				public void onGroupInfoAvailable(final WifiP2pGroup group) {
					// Remove the group unconditionally, then restart discovery either way
					p2p.removeGroup(channel, new ActionListener() {
								@Override
								public void onSuccess() {
									Log.d("crosstalk", "Group removed successfully.");
									clearServiceList();
									resetServiceRequest();
									startNewDiscovery();
								}

								@Override
								public void onFailure(int reason) {
									Log.d("crosstalk", "Failed to remove group.");
									clearServiceList();
									resetServiceRequest();
									startNewDiscovery();
								}
							});
				}
			});
		}

	}

    /**
     * Gives out the handler whose messages end up in handleMessage.
     */
    public Handler getHandler() {
        return handler;
    }
	
	public void clearServiceList(){
		// Does nothing when the list fragment is not attached under its tag, for example during a
		// session.
		DeviceListFragment service = (DeviceListFragment) getFragmentManager().findFragmentByTag("services");
		if ( service != null ){
			DeviceListFragment.DeviceAdapter adapter= (DeviceListFragment.DeviceAdapter) service.getListAdapter();
			adapter.clear();
		}
		
	}

	private void resetServiceRequest(){
		// Removing before adding re-registers the same request object; the removal's result is not
		// observed.
		p2p.removeServiceRequest(channel, serviceRequest, null);
		
		p2p.addServiceRequest(channel, serviceRequest,
				new ActionListener() {
					@Override
					public void onSuccess() {
						setstatusText("Added service discovery request");
					}

					@Override
					public void onFailure(int arg0) {
						setstatusText("Failed adding service discovery request");
					}
				});
		
	}	
	
	/**
	 * Service responses are routed to onBonjourServiceAvailable, and TXT records are ignored. The
	 * listeners are set before the first request is added and discovery starts.
	 */
	private void registerDnsSdListeners(){
	
		    p2p.setDnsSdResponseListeners(channel, (instanceName, registrationType, resolvedDevice) -> WiFiServiceDiscoveryActivity.this.onBonjourServiceAvailable(instanceName, registrationType, resolvedDevice), new WifiP2pManager.DnsSdTxtRecordListener() {
                @Override
                public void onDnsSdTxtRecordAvailable(
                        String fullDomain, Map<String, String> record, WifiP2pDevice device) {
                }
			});
			
			serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
			resetServiceRequest();
			startNewDiscovery();
				}
		

	/**
	 * Runs only once the location settings check passes, and only then is discoverServices called.
	 * The priority change and builder update come after the check and do not affect it.
	 */
	private void onLocationSettingsSuccess(LocationRequest mLocationRequest, LocationSettingsRequest.Builder builder, LocationSettingsResponse locationSettingsResponse) {
        Log.d("crosstalk", "Location settings response success");
        mLocationRequest.setPriority(Priority.PRIORITY_PASSIVE);
        builder.addLocationRequest(mLocationRequest);
        p2p.discoverServices(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("crosstalk", "Service discovery initiated");
                setstatusText("Service discovery initiated");

            }
            @Override
            public void onFailure(int code) {
                setstatusText("Service discovery failed with code " + code);
                Log.d("crosstalk", "Arg0 = " + code);

                // A BUSY failure turns Wi-Fi on instead of showing a dialog, and discovery is not
                // retried here. Every other code shows an error that closes the activity.
                if ( code == WifiP2pManager.BUSY)
                {
                    Log.e("crosstalk", "Turning onn wifi services");
                    WifiManager myWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    myWifiManager.setWifiEnabled(true);

                }
                else
                    showLocationError(code);
            }
        });

    }

    /**
     * Only a resolvable failure leads anywhere: the system dialog result goes to onActivityResult.
     * Any other failure is logged, and discovery does not start.
     */
    private void onLocationSettingsFailure(LocationRequest mLocationRequest, LocationSettingsRequest.Builder builder, Exception e) {
        mLocationRequest.setPriority(Priority.PRIORITY_PASSIVE);
        builder.addLocationRequest(mLocationRequest);
        if (e instanceof ResolvableApiException) {
            // Location settings are not satisfied, but the user can fix them in a dialog.
            Log.d("crosstalk", "Location services dialog");
            try {
                // The result comes back in onActivityResult() with request code 1.
                ((ResolvableApiException) e).startResolutionForResult(WiFiServiceDiscoveryActivity.this, 1);
            } catch (IntentSender.SendIntentException sendEx) {
                Log.d("crosstalk", "SendIntentException");
            }
        } else {
            Log.d("crosstalk", "Not a resolvable exception.");
        }
    }

    /**
     * Discovery is gated twice: by the coarse location permission, then by an asynchronous
     * location-settings check. The passive request uses a 6000 ms interval, a 5000 ms minimum and
     * a 10000 ms maximum delay, and it serves only that check. The listeners are bound to this
     * activity, so they are dropped when it stops.
     */
    private void startNewDiscovery() {
        Log.d("crosstalk", "Begin new service discovery.");



        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Log.d("crosstalk", "Checking for location services");
        LocationRequest mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_PASSIVE, 6000L).setWaitForAccurateLocation(
                false).setMaxUpdateDelayMillis(10000L).setMinUpdateIntervalMillis(5000L).build();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        // Next check whether the current location settings are satisfied
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(WiFiServiceDiscoveryActivity.this).checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, locationSettingsResponse -> onLocationSettingsSuccess(mLocationRequest, builder, locationSettingsResponse));
        task.addOnFailureListener(this, e -> onLocationSettingsFailure(mLocationRequest, builder, e));
    }


	/**
	 * Adds the local DNS-SD service so that peers running this application can find this device.
	 */
	private void addLocalService(){
		// onBonjourServiceAvailable accepts exactly this instance name, compared
		// case-insensitively, so devices running this code list one another.
		String SERVICE_NAME = "Weltavex";
		String SERVICE_TYPE = "_presence._tcp";
		
		Map<String, String> record = new HashMap<>();
	    // The TXT record is sent with the service, but the listener registered here ignores
	    // incoming records.
	    record.put("available", "visible");
	    WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(
	            SERVICE_NAME, SERVICE_TYPE, record);
	    
	    // Without permission, the service is not added, the listeners are not registered and
	    // discovery never starts.
	    if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
	    
	    p2p.addLocalService(channel, serviceInfo, new ActionListener() {
	        @Override
	        public void onSuccess() {
	            setstatusText("Added Local Service");
	        }

	        @Override
	        public void onFailure(int error) {
	            setstatusText("Failed to add a service");
	        }
	    });
	    // Called right after the add request is sent, without waiting for its result.
	    registerDnsSdListeners();

	}

	private void onBonjourServiceAvailable(String instanceName, String registrationType, WifiP2pDevice device){
		// With no selection and the list attached, each matching announcement is added as a
		// PeerInfo. With a selection, only a response from the selected device's address matters,
		// and it retries the connect. Example: A is selected; a response from A calls
		// onDeviceSelected again, and one from B is ignored.
		if (instanceName.equalsIgnoreCase("Weltavex") ){
		
		ListFragment service = (DeviceListFragment) getFragmentManager().
				findFragmentByTag("services");
		if (  (service != null) && ( selectedService == null ) ){
			DeviceListFragment.DeviceAdapter adapter= (DeviceListFragment.DeviceAdapter) service.getListAdapter();
			PeerInfo p = new PeerInfo();
			p.device = device;
			p.instanceName = instanceName;
			p.serviceRegistrationType = registrationType;
			adapter.add(p);
			adapter.notifyDataSetChanged();
			Log.d("crosstalk", "onBonjourServiceAvailable " + instanceName);
			
		}
		else if ( (selectedService != null)  && (device.deviceAddress.equals(selectedService.device.deviceAddress))){
			onDeviceSelected(selectedService);
		}
		}
	}
	
	/**
	 * Shows the error of a failed service discovery; the activity closes when it is dismissed.
	 */
	private void showLocationError(int arg) {

		// Maps the discovery failure code to a message; unknown codes show a generic text with the
		// number appended. The button is stretched to full width only after show(), because the
		// dialog's buttons exist only once it is shown.
		Log.d("crosstalk", "Location Settings Request error:" + arg);
		AlertDialog.Builder builder = new AlertDialog.Builder(WiFiServiceDiscoveryActivity.this);
		switch (arg){
			case WifiP2pManager.ERROR:
					builder.setMessage(getString(R.string.noLocationPermission));
			break;
			case WifiP2pManager.P2P_UNSUPPORTED:
					builder.setMessage(getString(R.string.wifi_unsupported));
			break;
			case WifiP2pManager.BUSY:
				builder.setMessage(getString(R.string.wifi_off));
			break;
				default:
					builder.setMessage(getString(R.string.wifi_error) + " (" + arg + ")");
			break;
		}

		builder.setNeutralButton("[  OK  ]",
				(dialog, id) -> closeOnDismiss(dialog, id));

		AlertDialog dialog = builder.create();
		dialog.show();
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
		positiveButtonLL.width = LinearLayout.LayoutParams.MATCH_PARENT;
		positiveButton.setLayoutParams(positiveButtonLL);
	}



	/**
	 * Both arguments are ignored; any press of the dialog button ends the activity.
	 */
	private void closeOnDismiss(final DialogInterface dialog, final int id) {


						finish();

	}

	/**
	 * Send the feedback.
	 *
	 * if there are any technical issues, these should be sent to the concerned
	 * team
	 */

	private void sendFeedback() {
		String[] recipients = {"feedback@stereomic.example"};
		String[] copyRecipients = {"support@stereomic.example"};
		
		// The chooser lets the user pick a sending app, with recipients, copy and subject filled
		// in.
		Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND_MULTIPLE);
       
        i.putExtra(Intent.EXTRA_EMAIL, recipients);
        i.putExtra(Intent.EXTRA_CC, copyRecipients);
        i.putExtra(Intent.EXTRA_SUBJECT, "Stereo Microphone feedback" );
        i.setType("text/plain");
        
        startActivity(Intent.createChooser(i, getResources().getText(R.string.feedback )));
	}
	/**
	 * Creates the wake lock.
	 *
	 * This function creates a wakelock to make the Sender/ Receiver run 
	 * even if the screen is off; its type follows the sleep preference.
	 */
	PowerManager.WakeLock createWakeLock() {
		// The sleep preference "1", which is also the default, takes a partial wake lock that
		// keeps the CPU running. Any other value takes a screen-dim lock that keeps the screen on.
		// The lock is acquired without a timeout and held until releaseLocks. Returns null if no
		// PowerManager is available.
		android.os.PowerManager.WakeLock wakelock = null;
        PowerManager pm = (PowerManager) getApplication().getSystemService(
                Context.POWER_SERVICE);

        if ( pm != null ){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		String value = "1";
		Log.d("crosstalk", "Sleep preference:" + value);
	    if ( settings != null  ){
	    	value=  settings.getString("sleepPref", "1");
	    	Log.d("crosstalk", "Getting sleep preference");
	    }
			
		if ( (value != null) && (value.equals("1")) ){
			Log.d("crosstalk", "Executing partial wake lock");
	    	wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
	                "XCribe:tota");
	    }
	    else {
	    	Log.d("crosstalk", "Executing screen dim wake lock");
	    	wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
	    			"XCribe:tota");
	    }
        if ( wakelock != null)
        	wakelock.acquire();
        }
        return wakelock;
	}

	void launchPremiumPurchase(){

		// Relies on the billing client and product details held statically by SplashScreen; a
		// non-OK launch is only logged, and the purchase result is not handled here.
		BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(SplashScreen.skuDetails).build();
		 BillingResult responseCode =  SplashScreen.billingClient.launchBillingFlow(this, flowParams);
		 if (responseCode.getResponseCode() != BillingResponseCode.OK) {
			 Log.d("crosstalk", "Billing flow failed");
		    }
	}

}
