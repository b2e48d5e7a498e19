/*
 * Robolectric creates SnappiiApplication from the manifest before start runs, so getInstance
 * already holds the booted app. The method prints the startup log, the access checks and a
 * placeholder replacement, then the subscriptions still offered. It then launches two purchase
 * flows: one for a known SKU and one for an unknown SKU.
 */
package com.solrafen.snappii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.SkuDetails;
import com.solrafen.snappii.iap.PurchaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/**
 * README's start command: Robolectric, as the Android host, boots the app from its manifest;
 * this prints what the app's purchase jobs give. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        SnappiiApplication app = SnappiiApplication.getInstance();
        // ShadowLog keeps the log calls made under Robolectric, so this prints the setup and
        // purchase-info messages logged during startup.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SnappiiApplication")) {
            System.out.println(item.msg);
        }
        System.out.println("Subscription status: " + PurchaseHelper.getSubscriptionStatusString());
        System.out.println("isEnabledIap: " + PurchaseHelper.isEnabledIap());
        System.out.println("isSubscriptionNotPurchasedAndTrialExpired: "
                + PurchaseHelper.isSubscriptionNotPurchasedAndTrialExpired());
        System.out.println(PurchaseHelper.replacePurchasesInfo(
                "Remove ads for <product.com.solrafen.snappii.remove_ads.price>. Your plan: <currentSubscription.name>"));

        PurchaseHelper helper = app.getPurchaseHelper();
        // Takes the app's own helper and its loaded PurchasesInfo, so the offers reflect what
        // startup loaded.
        Map<String, SkuDetails> offers = helper.subscriptionsNotOwnedUser(app.getPurchasesInfo(),
                SnappiiApplication.getConfig().getPurchaseConfig());
        for (Map.Entry<String, SkuDetails> offer : offers.entrySet()) {
            System.out.println("Offer " + offer.getKey() + ": " + offer.getValue().getTitle() + " " + offer.getValue().getPrice());
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 10001 is only the request code passed to the flow.
        helper.launchPurchaseFlow(activity, "com.solrafen.snappii.monthly", 10001,
                (result, purchases) -> System.out.println("Buying com.solrafen.snappii.monthly: " + result));
        // Runs the main looper's queued tasks, which delivers the answer that the billing client
        // posts after launchBillingFlow returns; without this the first line would not print
        // before the second flow.
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown SKU fails before any billing flow starts, so its result arrives without
        // idling the looper.
        helper.launchPurchaseFlow(activity, "com.solrafen.snappii.unknown", 10001,
                (result, purchases) -> System.out.println("Buying com.solrafen.snappii.unknown: " + result));
    }
}
