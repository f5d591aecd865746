/*
 * Drives the main discovery screen under Robolectric, with the Wi-Fi P2P manager served by the
 * ShadowWifiDirect shadow. Each test calls open, which builds the activity with a PREMIUM_COPY
 * extra, drains the main looper and takes the shadow. The test then acts through the options menu
 * or dialogs and checks the shadow's recorded calls, the status text or the next started activity.
 * Location permissions are granted before every test, and tests that need it switch the location
 * setting itself.
 */
package com.weltavex.stereomicrophone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.ShadowWifiDirect;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private WiFiServiceDiscoveryActivity activity;
    private ShadowWifiDirect p2p;

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Tests may call open more than once; each call replaces activity and p2p with a fresh screen
     * and its shadow.
     */
    private void open(boolean premium) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WiFiServiceDiscoveryActivity.class)
                .putExtra("PREMIUM_COPY", premium);
        activity = Robolectric.buildActivity(WiFiServiceDiscoveryActivity.class, intent).setup().get();
        // Idling lets callbacks posted during setup run before any assertion reads state.
        ShadowLooper.idleMainLooper();
        p2p = Shadow.extract(activity.getSystemService(Context.WIFI_P2P_SERVICE));
    }

    private void setLocationEnabled(boolean enabled) {
        // Location is toggled on the shadow LocationManager, which the screen consults before it
        // discovers.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(enabled);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    /**
     * Selects a menu item by id, lets posted work run, and returns the activity it started, or
     * null when it started none.
     */
    private Intent select(int item) {
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    private Menu optionsMenu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Clicks a dialog button and drains the looper so that the effects of its listener are
     * visible.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ListAdapter serviceList() {
        // The list lives in a DeviceListFragment tagged services, and its adapter holds one row
        // per service found.
        return ((DeviceListFragment) activity.getFragmentManager().findFragmentByTag("services")).getListAdapter();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void addsTheLocalServiceAndStartsDiscovery() {
        open(false);
        // One local service is registered and one service request is added before discovery
        // starts.
        assertEquals(1, p2p.localServices.size());
        assertEquals(1, p2p.serviceRequests.size());
        assertTrue(p2p.discovering);
        assertEquals("Service discovery initiated", status());
    }

    @Test
    public void upgradeIsOfferedOnlyInTheFreeCopy() {
        open(false);
        assertNotNull(optionsMenu().findItem(R.id.atn_direct_enable));
        // The same test reopens the screen as the premium copy: the upgrade item is gone but
        // discover remains.
        open(true);
        Menu menu = optionsMenu();
        assertNull(menu.findItem(R.id.atn_direct_enable));
        assertNotNull(menu.findItem(R.id.atn_direct_discover));
    }

    @Test
    public void contactUsSendsTheFeedbackAddressesThroughAChooser() {
        open(false);
        // The feedback mail goes through a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = select(R.id.contactUs);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"feedback@stereomic.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"support@stereomic.example"}, send.getStringArrayExtra(Intent.EXTRA_CC));
    }

    @Test
    public void helpOpensTheHelpScreen() {
        open(false);
        Intent help = select(R.id.help);
        // The help intent is fed to a newly built HelpActivity to check that it shows the help
        // text.
        Activity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals(screen.getString(R.string.help_text),
                ((TextView) screen.findViewById(R.id.help_text)).getText().toString());
    }

    @Test
    public void settingsOfferPushToTalkOnlyInThePremiumCopy() {
        // Runs the same checks for both copies; only the enabled state of push-to-talk should
        // differ.
        for (boolean premium : new boolean[]{false, true}) {
            open(premium);
            Intent settings = select(R.id.settings_edit);
            // The default is the opposite of the expected value, so a missing extra fails the
            // check in both rounds.
            assertEquals(premium, settings.getBooleanExtra("PREMIUM_COPY", !premium));
            AppPreferences screen = Robolectric.buildActivity(AppPreferences.class, settings).setup().get();
            PreferenceScreen preferences = screen.getPreferenceScreen();
            // There are four preferences: the three checked below, which are always enabled, plus
            // walkey_talkey.
            assertEquals(4, preferences.getPreferenceCount());
            for (String key : new String[]{"sampleRate", "mute_speaker", "sleepPref"}) {
                assertTrue(key, preferences.findPreference(key).isEnabled());
            }
            Preference walkeyTalkey = preferences.findPreference("walkey_talkey");
            assertEquals(premium, walkeyTalkey.isEnabled());
        }
    }

    @Test
    public void discoverClearsTheListAndStartsDiscoveryAgain() {
        open(false);
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Pixel";
        peer.deviceAddress = "02:11:22:33:44:55";
        // The shadow reports a peer's service, which adds one row once the looper runs.
        p2p.announceService("Weltavex", "_presence._tcp.local.", peer);
        ShadowLooper.idleMainLooper();
        assertEquals(1, serviceList().getCount());

        select(R.id.atn_direct_discover);
        assertEquals(0, serviceList().getCount());
        // The test expects two starts: one from opening the screen and one from discover.
        assertEquals(2, p2p.discoveryStarts);
        assertTrue(p2p.discovering);
    }

    @Test
    public void locationOffAsksForTheLocationSettings() {
        setLocationEnabled(false);
        open(false);
        // With location off, the screen starts the location settings with request code 1 instead
        // of discovering.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
        assertFalse(p2p.discovering);

        // The user turns location on.
        setLocationEnabled(true);
        // Returning RESULT_OK with location now on lets discovery start.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(p2p.discovering);
    }

    @Test
    public void locationLeftOffOffersTurnOnOrCancel() {
        setLocationEnabled(false);
        open(false);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling the settings screen while location is still off brings up a dialog.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.noLocationPermission), message(dialog));
        // The same dialog serves both clicks: positive reopens the location settings with request
        // code 1, and negative finishes the activity.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void busyDiscoveryTurnsWifiOn() {
        open(false);
        // Wi-Fi is switched off and the next discovery is made to fail with BUSY, and the screen
        // answers that case by turning Wi-Fi back on.
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        p2p.failNextDiscovery(WifiP2pManager.BUSY);
        select(R.id.atn_direct_discover);
        assertTrue(wifi.isWifiEnabled());
        // The status shows the failure code, and the screen stays open.
        assertEquals("Service discovery failed with code " + WifiP2pManager.BUSY, status());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedDiscoveryShowsAnErrorThatClosesTheScreen() {
        open(false);
        // An ERROR failure, unlike BUSY, shows the location dialog, and its neutral button
        // finishes the screen.
        p2p.failNextDiscovery(WifiP2pManager.ERROR);
        select(R.id.atn_direct_discover);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.noLocationPermission), message(dialog));
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }
}
