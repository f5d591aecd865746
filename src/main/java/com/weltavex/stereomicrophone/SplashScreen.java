/*
 * Runs the launch screen: it checks for a premium in-app purchase, requests runtime permissions,
 * and then opens WiFiServiceDiscoveryActivity with the premium flag in the PREMIUM_COPY extra.
 * onCreate starts an asynchronous chain: connect billing, query the product, query purchases, then
 * set premium and redraw the splash image and text. In parallel, a permission grant schedules a
 * 10-second delayed launch of the main screen. moveon lets the user skip that wait; a non-premium
 * user is first offered an upgrade that runs through launchBillingFlow, onPurchasesUpdated,
 * handlePurchase and onAcknowledgeResponse. All deferred work goes through one Handler, so
 * clearing it cancels every pending screen change.
 */
package com.weltavex.stereomicrophone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class SplashScreen extends Activity {

    /**
     * Value sent as PREMIUM_COPY on every launch of the main screen. It is set true only when the
     * purchases query finds a PURCHASED item or a purchase update reports ITEM_ALREADY_OWNED.
     */
    public boolean premium = false;
    /**
     * Stays null until onCreate runs, which is why moveon checks it. Both moveon and onDestroy
     * clear this one queue to cancel all posted and delayed work.
     */
    private Handler handler = null;
    private final Activity activity = this;

    /**
     * Static, so the client is shared across instances and each onCreate replaces it.
     * setupPaidWithView and handlePurchase use whichever client was built last.
     */
    public static BillingClient billingClient;
    /**
     * Holds the first product from the SKU query, or null when the query returned nothing.
     * setupPaidWithView shows an error instead of a purchase flow while this is null.
     */
    public static SkuDetails skuDetails;

    /**
     * Order matters: onCreate may overwrite index 0 before the array is requested. Because the
     * array is an instance field, every new instance starts again from this list.
     */
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.RECORD_AUDIO};

    /**
     * Runs from the dialog's show listener, because getButton returns the buttons only once the
     * dialog has been shown. Both buttons get 18sp blue text.
     */
    private static void styleDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
        TextView positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        positiveButton.setTextColor(Color.BLUE);

        TextView negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        negativeButton.setTextColor(Color.BLUE);
    }

    /**
     * Ignores the dialog arguments. The result of the purchase arrives later through
     * purchasesUpdatedListener, not here.
     */
    private void onUpgradeClicked(View view, DialogInterface dialogInterface, int which) {
        setupPaidWithView(view);

    }

    /**
     * Leaves without buying: the main screen opens with whatever premium holds at click time, and
     * this screen closes.
     */
    private void onNotNowClicked(DialogInterface dialogInterface, int which) {
        Intent intent = new Intent(SplashScreen.this, WiFiServiceDiscoveryActivity.class);
        intent.putExtra("PREMIUM_COPY", premium);
        startActivity(intent);
        Log.d("crosstalk", "Finish activity from MoveOn. Free version.");
        this.finish();
    }

    /**
     * Receives the outcome of launchBillingFlow. Only the first purchase in the list is examined.
     * An OK code with a null list falls through to the final branch, which opens the main screen
     * with the current flag.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        Log.d("crosstalk", "PurchasesUpdatedListener");
        if (purchases != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            handlePurchase((Purchase) purchases.get(0));
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            premium = true;
            Intent intent = new Intent(SplashScreen.this, WiFiServiceDiscoveryActivity.class);
            intent.putExtra("PREMIUM_COPY", premium);
            startActivity(intent);
            Log.d("crosstalk", "Finishing activity from Purchase Update Listener. Paid version.");
            finishActivity(0);
        } else {
            Log.d("crosstalk", "Billing Response Code: " + billingResult.getResponseCode());
            Intent intent = new Intent(SplashScreen.this, WiFiServiceDiscoveryActivity.class);
            intent.putExtra("PREMIUM_COPY", premium);
            startActivity(intent);
            Log.d("crosstalk", "Finishing activity from Purchase Update Listener. Free version");
            finish();
        }
    }

    /**
     * Posts only the splash redraw, then opens the main screen at once without changing premium.
     * The extra therefore carries the value premium held before the acknowledgement.
     */
    private void onAcknowledgeResponse(BillingResult billingResult) {
        Log.e("crosstalk", "AcknowledgePurchaseResponseListener");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.e("crosstalk", "Setup paid from Acknowledge Purchase Response Listener");
            handler.post(() -> {
                setupPaid();
            });
        } else {
            handler.post(() -> {
                setupFree();
            });
        }

        Intent intent = new Intent(SplashScreen.this, WiFiServiceDiscoveryActivity.class);
        intent.putExtra("PREMIUM_COPY", premium);
        startActivity(intent);
        Log.d("crosstalk", "Finish activity from Acknowledge Purchase Listener.");
        this.finish();
    }

    /**
     * Built as a field initializer so it already exists when onCreate hands it to the
     * BillingClient builder.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener =
            (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases);


    // Handle the result of the callback
    AcknowledgePurchaseResponseListener acknowledgeListener =
            billingResult -> onAcknowledgeResponse(billingResult);

    /**
     * Target of the 10-second delayed post in onRequestPermissionsResult. If moveon or onDestroy
     * clears the handler first, it never runs.
     */
    private void openMainScreen() {
        Intent intent = new Intent(SplashScreen.this, WiFiServiceDiscoveryActivity.class);
        intent.putExtra("PREMIUM_COPY", premium);
        startActivity(intent);
        Log.d("crosstalk", "Request permision results -> finish.");
        finish();
    }

    /**
     * Closing the permission-denied dialog ends this screen without opening the main screen.
     */
    private void onNoPermissionDismissed(DialogInterface dialogInterface, int which) {
        finish();
    }

    /**
     * Looks up the views on every call. It must run on the thread that owns them, so billing
     * callbacks reach it through handler.post.
     */
    private void setupFree() {
        Log.e("crosstalk", "Setup Free");
        ImageView image = (ImageView) findViewById(R.id.splashImage);
        image.setImageResource(R.mipmap.update_icon);
        TextView message = (TextView) findViewById(R.id.splashText);
        message.setText(getString(R.string.free_version_message));

    }

    /**
     * Same as setupFree, but with the premium icon and message.
     */
    private void setupPaid() {
        Log.d("crosstalk", "Setup Paid");
        ImageView image = (ImageView) findViewById(R.id.splashImage);
        image.setImageResource(R.mipmap.microphones_icon);
        TextView message = (TextView) findViewById(R.id.splashText);
        message.setText(getString(R.string.premium_version_message));

    }

    /**
     * Starts the purchase UI for the cached product. A non-OK immediate result shows the free
     * message; otherwise the outcome comes back through onPurchasesUpdated.
     */
    private void setupPaidWithView(View view) {
        Log.e("crosstalk", "Setup paid with View");
        if (skuDetails != null) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            BillingResult responseCode = billingClient.launchBillingFlow(SplashScreen.this, flowParams);
            if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.d("crosstalk", "Unable to setup billing.");
                setupFree();
            }

        } else {
            Log.d("crosstalk", "SKU is null");
            showErrorDialog(getString(R.string.billing_error));
        }
    }

    /**
     * A null listener on the OK button means tapping it only dismisses the dialog.
     */
    void showErrorDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set message as well as other stuff if needed
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setNeutralButton("OK", null);
        AlertDialog ad = alertDialogBuilder.create();
        ad.show();
    }


    /**
     * Clears every pending post first, so neither the delayed main-screen launch nor a late splash
     * redraw fires while the user decides.
     */
    public void moveon(View view) {
        Log.d("crosstalk", "Move On");
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        Log.d("crosstalk", "Removed all messages and callbacks from message queue");
        // A non-premium user gets the upgrade offer; a premium user goes straight to the main
        // screen.
        if (!premium) {
            AlertDialog dialog = new AlertDialog.Builder(view.getContext()).create();
            // Button styling has to wait until the dialog is on screen, so it is set through the
            // show listener.
            dialog.setOnShowListener(dialogInterface -> styleDialogButtons(dialog, dialogInterface));
            dialog.setTitle("Upgrade to premium");
            String msg = getString(R.string.upgrade);
            dialog.setMessage(msg);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_upgrade),
                    (dialogInterface, which) -> onUpgradeClicked(view, dialogInterface, which)
            );
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_not_now),
                    (dialogInterface, which) -> onNotNowClicked(dialogInterface, which)
            );
            dialog.show();

        } else {
            Intent intent = new Intent(SplashScreen.this, WiFiServiceDiscoveryActivity.class);
            intent.putExtra("PREMIUM_COPY", premium);
            startActivity(intent);
            Log.d("crosstalk", "Finish activity from MoveOn. Premium copy.");
            this.finish();
        }

    }

    /**
     * Only a PURCHASED purchase that is not yet acknowledged gets acknowledged, and its result
     * arrives in onAcknowledgeResponse. A PURCHASED purchase that is already acknowledged takes
     * neither branch, so nothing happens. Any other state opens the main screen with the current
     * flag.
     */
    void handlePurchase(Purchase purchases) {
        Log.e("crosstalk", "handlePurchases");

        if (purchases.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchases.isAcknowledged()) {
                AcknowledgePurchaseParams ackPurchase = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchases.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(ackPurchase, acknowledgeListener);
            }
        } else {
            Log.d("crosstalk", "Premium copy");

            Intent intent = new Intent(SplashScreen.this, WiFiServiceDiscoveryActivity.class);
            intent.putExtra("PREMIUM_COPY", premium);
            startActivity(intent);
            Log.d("crosstalk", "Finish activity from Handle purchase (Premium copy).");
            finish();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The no-argument Handler binds to the Looper of the calling thread, which is the main
        // thread during onCreate. Posted view updates therefore run on the UI thread.
        handler = new Handler();

        // premium is still false in a freshly created instance, so the billing client is built and
        // connected here.
        if (!premium) {
            billingClient = BillingClient.newBuilder(this.activity)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
            Log.d("crosstalk", "Start billing connections manager.");
            // Each step below starts the next only on an OK response. Any failure posts setupFree,
            // so the splash always ends up showing either the free or the paid state.
            billingClient.startConnection(
                    new BillingClientStateListener() {
                        @Override
                        public void onBillingServiceDisconnected() {
                            Log.d("crosstalk", "Billing services not connected.");
                            // After a lost connection, the splash shows the free state; nothing
                            // here reconnects.
                            handler.post(() -> setupFreeAfterDisconnect());
                        }

                        private void setupFreeAfterDisconnect() {
                            setupFree();
                        }

                        @Override
                        public void onBillingSetupFinished(BillingResult billingResponse) {
                            Log.d("crosstalk", "Billing services connected:" + billingResponse.getResponseCode());
                            // Queries the single in-app product id listed here. Its details feed
                            // onSkuDetailsResponse.
                            if (billingResponse.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                //Query for item
                                List skuList = new ArrayList<>();
                                skuList.add("1001");
                                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                                builder.setSkusList(skuList).setType("inapp");

                                Log.d("crosstalk", "Start SKU query.");
                                billingClient.querySkuDetailsAsync(builder.build(),
                                        (billingResult, skuDetailsList) -> onSkuDetailsResponse(billingResult, skuDetailsList));
                            } else {
                                Log.d("crosstalk", "Billing services returned:" + billingResponse.getResponseCode());
                                handler.post(() -> setupFreeAfterSkuFail());
                            }
                        }

                        private void setupFreeAfterSkuFail() {
                            setupFree();
                        }

                        private void onSkuDetailsResponse(
                                BillingResult billingResult, List skuDetailsList) {
                            // Caches the first product, or null for an empty or missing list. It
                            // is stored even when the response code is not OK.
                            skuDetails = skuDetailsList != null && !skuDetailsList.isEmpty() ? (SkuDetails) skuDetailsList.get(0) : null;
                            // An OK response chains the purchases query. The product response's
                            // BillingResult is passed along, but only purchasesResult is checked.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                //Check for purchases
                                billingClient.queryPurchasesAsync(
                                        "inapp", (purchasesResult, purchases) ->
                                                onPurchasesQueried(billingResult, purchasesResult, purchases));
                            } else {
                                Log.d("crosstalk", "Billing service failed: " + billingResult.getResponseCode());
                                handler.post(() -> setupFreeAfterSkuError());
                            }
                        }

                        private void setupFreeAfterSkuError() {
                            setupFree();
                        }

                        private void onPurchasesQueried(
                                BillingResult billingResult,
                                BillingResult purchasesResult,
                                List purchases) {
                            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                // Only the first returned purchase is checked. premium is set
                                // before the post, so any later launch of the main screen carries
                                // true.
                                if (purchases.size() > 0 && ((Purchase) purchases.get(0)).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    premium = true;
                                    Log.d("crosstalk", "Setting up paid");
                                    handler.post(() -> setupPaidFromCheck());
                                } else {
                                    Log.d("crosstalk", "Setup for free version");
                                    handler.post(() -> setupFreeFromCheck());
                                }
                            } else {
                                Log.d("crosstalk", "Billing service failed: " + purchasesResult.getResponseCode());
                                handler.post(() -> setupFreeAfterError());
                            }
                        }

                        private void setupFreeAfterError() {
                            setupFree();
                        }

                        private void setupPaidFromCheck() {
                            setupPaid();
                        }

                        private void setupFreeFromCheck() {
                            setupFree();
                        }
                    });
        }

        // On API 33 and newer, ACCESS_FINE_LOCATION in slot 0 is swapped for NEARBY_WIFI_DEVICES,
        // while ACCESS_COARSE_LOCATION stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d("crosstalk", "replacing with NEARBY_WIFI_DEVICES");
            permissions[0] = Manifest.permission.NEARBY_WIFI_DEVICES;
        }

        // Hands the list and a callback to PermissionHelper; the callback below defines what a
        // full grant does.
        PermissionHelper.requestPermissions(SplashScreen.this, permissions,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionsGranted() {
                        Log.d("crosstalk", "onGranted: "
                                + "Permissions Granted");
                        // The main screen opens 10,000 ms later unless moveon or onDestroy clears
                        // the handler first.
                        handler.postDelayed(() -> startMainActivity(), 10_000);
                    }

                    private void startMainActivity() {
                        Intent intent = new Intent(SplashScreen.this, WiFiServiceDiscoveryActivity.class);
                        intent.putExtra("PREMIUM_COPY", premium);
                        startActivity(intent);
                        Log.d("crosstalk", "Finishing activity.");
                        finish();
                    }


                });

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("crosstalk", "Activity on Destruction");
        // a screen that is gone opens no main screen later
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("crosstalk", "Received results");
        // Results for any other request code, or with an empty result array, are ignored. For
        // example, grantResults of GRANTED and DENIED collect only the second permission, and that
        // leads to the dialog below.
        if (requestCode == 32 && grantResults.length > 0) {
            List<String> deniedPermissions = new ArrayList<String>();
            for (int i = 0; i < grantResults.length; i++) {
                int res = grantResults[i];
                String permission = permissions[i];
                if (res != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }
            if (deniedPermissions.isEmpty()) {
                Log.d("crosstalk", "Permissions granted");
                // Uses the same 10-second delay as the PermissionHelper callback, and the same
                // handler can cancel it.
                handler.postDelayed(() -> openMainScreen(), 10_000);

            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setMessage(getString(R.string.noPermission));
                dialogBuilder.setNeutralButton("[  OK  ]", (dialogInterface, which) -> onNoPermissionDismissed(dialogInterface, which));

                AlertDialog dialog = dialogBuilder.create();

                dialog.show();

                // Reads the button only after show(), once it exists. Its layout params are cast
                // to LinearLayout.LayoutParams and widened to fill the dialog's width.
                View neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                LinearLayout.LayoutParams neutralButtonLL = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
                neutralButtonLL.width = ViewGroup.LayoutParams.MATCH_PARENT;
                neutralButton.setLayoutParams(neutralButtonLL);
            }
        }
    }

}
