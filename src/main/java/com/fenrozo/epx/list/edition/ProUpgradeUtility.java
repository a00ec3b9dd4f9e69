/*
 * Tracks whether the user owns a pro upgrade through in-app billing, keeping all state in static
 * fields shared by the listeners. init must run first: it reads the cached is_pro preference,
 * stores the sku map and starts IabHelper setup. The setup listener then queries the inventory,
 * and the result sets pro, upgradeAvailable and proOwned. startPurchase and consumePurchases store
 * the calling activity as the callback and start async flows whose listeners update the same flags
 * and notify that activity. handleActivityResult must receive the activity result so the helper
 * can finish a purchase.
 */
package com.fenrozo.epx.list.edition;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenrozo.epx.list.ProUpgradeCallback;
import com.fenrozo.epx.list.ui.activities.BarlimanApplication;
import com.fenrozo.epx.scanning.internal.Debug;

import java.util.Map;

public class ProUpgradeUtility {

    static BarlimanApplication application;
    static ProUpgradeCallback activityCallback;
    static IabHelper helper;

    /**
     * Last known pro state; init seeds it from the is_pro preference before any inventory arrives.
     */
    static boolean pro = false;
    /**
     * Stays false until an inventory query or a consume finishes, so startPurchase does nothing
     * before then.
     */
    static boolean upgradeAvailable = false;
    /**
     * Set once an owned sku is found or bought; consumePurchases queries only while it is true.
     */
    static boolean proOwned = false;
    /**
     * Maps each sku to its purchase type, "inapp" or "subs".
     */
    static Map<String, String> skus;

    /** (arbitrary) request code for the purchase flow */
    static final int PURCHASE_REQUEST_CODE = 100001;

    /**
     * helper is null until init runs, so calling this first throws NullPointerException.
     */
    public static void dispose() {
        helper.dispose();
    }

    static IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            if (!result.isSuccess()) {
                Log.e("ProUpgradeUtility", "SetupFinishedListener - setup failed: " + result);
                return;
            }

            if (helper == null) return;
            // Setup chains straight into the inventory query, so the pro flags settle only when
            // inventoryListener runs.
            helper.queryInventoryAsync(inventoryListener);

        }
    };

    static IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Debug.debug("ProUpgradeUtility", "onQueryInventoryFinished()");

            if (helper == null) return;

            if (result.isFailure()) {
                Log.e("ProUpgradeUtility", "GotInventoryListener - query failed");
                return;
            }

            // The loop stops at the first owned sku, since one is enough; owning one of two skus
            // gives pro true, upgradeAvailable false and proOwned true.
            boolean ownAtLeastOneSku = false;
            for (String sku : skus.keySet()) {
                Purchase purchase = inventory.getPurchase(sku);
                if (purchase != null && verifyPurchase(purchase)) {
                    Debug.debug("ProUpgradeUtility", "owned sku: " + sku);
                    ownAtLeastOneSku = true;
                    break;
                }
            }

            // Runs even when nothing is owned, so a cached is_pro of true is reset to false and
            // broadcast.
            setProStatus(ownAtLeastOneSku);
            if (ownAtLeastOneSku) {
                upgradeAvailable = false;
                proOwned = true;
            } else {
                upgradeAvailable = true;
                proOwned = false;
            }
        }
    };

    static IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Debug.debug("ProUpgradeUtility", "onIabPurchaseFinished()");

            if (helper == null) return;

            if (result.isFailure()) {
                Log.e("ProUpgradeUtility", "PurchaseFinishedListener - purchase failed");
                return;
            }
            if (!verifyPurchase(purchase)) {
                Log.e("ProUpgradeUtility", "PurchaseFinishedListener - verify developer payload failed.");
                return;
            }
            Debug.debug("ProUpgradeUtility", "onIabPurchaseFinished sku " + purchase.getSku());
            // A purchase of a sku outside the map returns here without changing any flag or
            // calling back.
            if (skus.containsKey(purchase.getSku())) {
                setProStatus(true);
                activityCallback.onProPurchased();
            } else {
                return;
            }

            upgradeAvailable = false;
            proOwned = true;
        }
    };

    static IabHelper.QueryInventoryFinishedListener consumeQueryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Debug.debug("ProUpgradeUtility", "onQueryInventoryFinished()");

            if (helper == null) return;

            if (result.isFailure()) {
                Log.e("ProUpgradeUtility", "ConsumeQueryFinishedListener query failed");
                return;
            }

            // Each owned sku in the map is consumed separately, and each consume reports to
            // consumeListener on its own.
            for (String sku : skus.keySet()) {
                Purchase purchase = inventory.getPurchase(sku);
                if (purchase != null) {
                    Debug.debug("ProUpgradeUtility", "consuming inventory: sku " +  sku);
                    helper.consumeAsync(purchase, consumeListener);
                }
            }
        }
    };

    static IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Debug.debug("ProUpgradeUtility", "onConsumeFinished()");

            if (helper == null) return;

            if (result.isSuccess()) {
                // successfully consumed, so the user is no longer pro
                setProStatus(false);
                activityCallback.onProConsumed();
            }
            else {
                // A failed consume leaves every flag and the callback untouched.
                return;
            }

            upgradeAvailable = true;
            proOwned = false;
        }
    };

    public static void consumePurchases(Activity activity) {
        Debug.debug("ProUpgradeUtility", "consume()");
        // The activity must implement ProUpgradeCallback, or this cast throws ClassCastException.
        activityCallback = (ProUpgradeCallback) activity;
        if (proOwned)
            helper.queryInventoryAsync(consumeQueryListener);
    }

    public static void startPurchase(Activity activity, String sku) {
        Debug.debug("ProUpgradeUtility", "upgrade()");

        if (!upgradeAvailable)
            return;

        if (!skus.containsKey(sku))
            return;

        activityCallback = (ProUpgradeCallback) activity;

        // Any type other than "inapp" or "subs" starts no flow.
        if (skus.get(sku).equals("inapp"))
            helper.launchPurchaseFlow(activity, sku, PURCHASE_REQUEST_CODE, purchaseListener, "");
        else if (skus.get(sku).equals("subs"))
            helper.launchSubscriptionPurchaseFlow(activity, sku, PURCHASE_REQUEST_CODE, purchaseListener, "");
    }

    public static void init(BarlimanApplication app, String publicKey, Map<String, String> skus) {
        Debug.debug("ProUpgradeUtility", "init()");
        application = app;
        // Seeds pro from the cached preference, so isPro has an answer before billing setup
        // completes.
        pro = application.getPreferences().getBoolean("is_pro", false);
        ProUpgradeUtility.skus = skus;

        helper = new IabHelper(app, publicKey);
        helper.startSetup(setupListener);
    }

    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Debug.debug("ProUpgradeUtility", "passActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

        // Returns false before init, so the caller handles the result itself.
        return helper == null ? false : helper.handleActivityResult(requestCode, resultCode, data);
    }

    static boolean verifyPurchase(Purchase purchase) {
        // The developer payload is not checked; every purchase is accepted
        return true;
    }

    private static void setProStatus(boolean enabled) {
        // Computed before pro is overwritten, so the broadcast goes out only on a real change such
        // as false to true; the preference is written every time.
        boolean notify = enabled != pro;
        pro = enabled;
        SharedPreferences.Editor edit = application.getPreferences().edit();
        edit.putBoolean("is_pro", pro);
        edit.apply();
        if (notify) {
            Intent intent = new Intent("pro_status_changed");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }


    public static boolean isPro() {
        return pro;
    }

    public static boolean isUpgradeAvailable() {
        return upgradeAvailable;
    }

    public static boolean isDebugEnabled() {
        // Needs an owned pro sku and a Debug.debugLevel at or below Log.DEBUG, so verbose also
        // qualifies.
        return proOwned && Debug.debugLevel <= Log.DEBUG;
    }
}
