/*
 * Drives SplashScreen under Robolectric through each path it can take: the permission request, the
 * main screen opening after a grant, the dialog after a denial, the free-version display when
 * billing is unavailable, the upgrade dialog, and the purchase listener's results. Every test
 * starts from an activity whose startup has already run. Results go straight into the activity's
 * callbacks, and the tests then advance the main looper's clock. mainScreen() takes one started
 * intent off the queue each time it is called.
 */
package com.weltavex.stereomicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private SplashScreen splash;

    @Before
    public void launch() {
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Runs the work the splash posted while starting, then drops any launch recorded so far,
        // so mainScreen() only ever sees launches the test itself caused.
        ShadowLooper.idleMainLooper();
        shadowOf(splash).clearNextStartedActivities();
    }

    private Intent mainScreen() {
        // Robolectric removes the intent it returns, so two launches need two calls; with no
        // launch this is null and getComponent() throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WiFiServiceDiscoveryActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // AlertDialog buttons hand their click to a handler, so the listener only runs once the
        // looper is idled.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void asksForTheMissingPermissionsAndOpensTheFreeMainScreenTenSecondsAfterTheyAreGranted() {
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The same code has to go back on 66, or the splash would not match the result to its
        // request.
        assertEquals(32, request.requestCode);
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, request.requestedPermissions[0]);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));

        // A fresh int array is all zeros, and PERMISSION_GRANTED is 0, so every permission counts
        // as granted.
        splash.onRequestPermissionsResult(32, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // Nothing has started at 9 seconds, and the launch appears after 1 more, which pins the
        // delay at 10 seconds.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(mainScreen().getBooleanExtra("PREMIUM_COPY", true));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void beforeAndroid13TheLocationPermissionIsAskedFor() {
        // SDK_INT is a static field and stays faked for the rest of the JVM, so the finally block
        // puts it back to the level the other tests need for NEARBY_WIFI_DEVICES.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            SplashScreen older = Robolectric.buildActivity(SplashScreen.class).setup().get();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                    shadowOf(older).getLastRequestedPermission().requestedPermissions[0]);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void oneDeniedPermissionShowsTheNoPermissionDialogAndOkCloses() {
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Only the last permission is denied; the zeros before it still mean granted.
        results[results.length - 1] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(32, request.requestedPermissions, results);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.noPermission), shadowOf(dialog).getMessage().toString());
        // The neutral button is the dialog's OK.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(splash.isFinishing());
        // A full 10 seconds pass with no launch, so the denial also leaves no delayed main screen
        // pending.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void unavailableBillingShowsTheFreeVersion() {
        // Robolectric has no store, so billing stays unavailable and the splash shows the
        // free-version image and text.
        ImageView image = splash.findViewById(R.id.splashImage);
        assertEquals(R.mipmap.update_icon, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(splash.getString(R.string.free_version_message),
                ((TextView) splash.findViewById(R.id.splashText)).getText().toString());
    }

    @Test
    public void theFreeCopysButtonOffersTheUpgrade() {
        // moveon is called directly, with the text view standing in as the tapped view.
        splash.moveon(splash.findViewById(R.id.splashText));
        AlertDialog upgrade = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.upgrade), shadowOf(upgrade).getMessage().toString());

        // Without SKU details from the store, Upgrade can only tell of the billing error.
        click(upgrade, DialogInterface.BUTTON_POSITIVE);
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.billing_error), shadowOf(error).getMessage().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The upgrade dialog's buttons still work after the error dialog opened on top of it, and
        // Negative goes on to the free main screen.
        click(upgrade, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(mainScreen().getBooleanExtra("PREMIUM_COPY", true));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void purchaseResultsOpenTheMainScreen() throws Exception {
        // The private listener is read by reflection so that billing results can be fed to it
        // without a store.
        PurchasesUpdatedListener listener = ReflectionHelpers.getField(splash, "purchasesUpdatedListener");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();

        // A new purchase is acknowledged first; with no store to answer, the copy stays free.
        Purchase bought = new Purchase("{\"productId\":\"1001\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature");
        listener.onPurchasesUpdated(ok, Collections.singletonList(bought));
        assertFalse(mainScreen().getBooleanExtra("PREMIUM_COPY", true));

        Purchase pending = new Purchase("{\"productId\":\"1001\",\"purchaseState\":4}", "signature");
        listener.onPurchasesUpdated(ok, Collections.singletonList(pending));
        // Only that the main screen opens is checked here, not which copy it gets.
        mainScreen();

        // A cancelled purchase comes with a null list and still opens the free main screen.
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
        assertFalse(mainScreen().getBooleanExtra("PREMIUM_COPY", true));

        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_ALREADY_OWNED).build(), null);
        // The default is false here, so only a real true extra can pass.
        assertTrue(mainScreen().getBooleanExtra("PREMIUM_COPY", false));
    }
}
