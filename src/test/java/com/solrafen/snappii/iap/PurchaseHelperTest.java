/*
 * Runs against the app that Robolectric boots for each test, so each test starts after onCreate
 * has already loaded purchases from the in-memory BillingClient. That client's prices come from
 * its listing.json, and it owns nothing at first. Tests add owned purchases or history records and
 * call loadPurchasesInfo again. They then check PurchaseHelper's static access checks, result
 * codes, placeholder texts and offers. The store's lists are static, so emptyStore runs after each
 * test to clear them.
 */
package com.solrafen.snappii.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.DateTimeUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHelperTest {

    private static final String REMOVE_ADS = "com.solrafen.snappii.remove_ads";
    private static final String MONTHLY = "com.solrafen.snappii.monthly";
    private static final String YEARLY = "com.solrafen.snappii.yearly";
    /**
     * Milliseconds since the epoch, written into every purchase JSON; the placeholder test adds
     * one calendar month to it to build the expected expiration date.
     */
    private static final long PURCHASE_TIME = 1_700_000_000_000L;

    private final SnappiiApplication app = SnappiiApplication.getInstance();
    private final List<IabResult> results = new ArrayList<>();

    @After
    public void emptyStore() {
        // OWNED and HISTORY are static and outlive a test; without clearing, the next test's
        // startup load would already see this test's purchases.
        BillingClient.clearStore();
    }

    /**
     * Writes a purchase as JSON with productId, purchaseToken, purchaseTime and purchaseState
     * PURCHASED; json(MONTHLY, "x") gives a monthly purchase with token "x".
     */
    private static String json(String sku, String token) {
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseTime\":" + PURCHASE_TIME
                + ",\"purchaseState\":" + Purchase.PurchaseState.PURCHASED + "}";
    }

    private static Purchase own(String sku) throws Exception {
        // The token is derived from the SKU, so each owned SKU has its own token for
        // BillingClient.acknowledgePurchase to match.
        Purchase purchase = new Purchase(json(sku, "token-" + sku), "signature");
        BillingClient.addOwnedPurchase(purchase);
        return purchase;
    }

    private PurchaseConfig purchaseConfig() {
        return SnappiiApplication.getConfig().getPurchaseConfig();
    }

    @Test
    public void startLoadsPricesOfProductsAndSubscriptionsAndNothingOwned() {
        // No reload here: this checks what the startup load stored, with prices from the listing
        // and nothing owned.
        PurchasesInfo info = app.getPurchasesInfo();
        assertNotNull(info);
        assertEquals("$2.99", info.getSkuDetails(REMOVE_ADS).getPrice());
        assertEquals("$4.99", info.getSkuDetails(MONTHLY).getPrice());
        assertEquals("$39.99", info.getSkuDetails(YEARLY).getPrice());
        assertTrue(info.getAllPurchases().isEmpty());
        assertEquals("not purchased", PurchaseHelper.getSubscriptionStatusString());
    }

    @Test
    public void ownedPurchasesAreLoadedAcknowledgedAndCountAsBought() throws Exception {
        Purchase subscription = own(MONTHLY);
        Purchase product = own(REMOVE_ADS);
        // A reload is needed because the startup load ran before these purchases were added.
        app.loadPurchasesInfo();

        assertNotNull(app.getPurchasesInfo().getPurchase(MONTHLY));
        assertNotNull(app.getPurchasesInfo().getPurchase(REMOVE_ADS));
        // The client marks the same Purchase objects that the test holds, so their acknowledged
        // flags can be checked directly.
        assertTrue(subscription.isAcknowledged());
        assertTrue(product.isAcknowledged());
        assertTrue(PurchaseHelper.isSubscriptionPurchased());
        assertTrue(PurchaseHelper.isAdRemovePurchased());
        assertFalse(PurchaseHelper.isSubscriptionNotPurchasedAndTrialExpired());
        assertEquals("purchased", PurchaseHelper.getSubscriptionStatusString());
    }

    @Test
    public void historyWithoutActiveSubscriptionIsExpired() throws Exception {
        // A history record alone: nothing is owned now, so the reload marks subscriptions as
        // expired.
        BillingClient.addPurchaseHistory(new Purchase(json(MONTHLY, "old"), "signature"));
        app.loadPurchasesInfo();

        assertTrue(app.getPurchasesInfo().isSubscriptionsExpired);
        assertEquals("expired", PurchaseHelper.getSubscriptionStatusString());
    }

    @Test
    public void onlyPurchasesSignedWithTheLicenceKeyAreKept() throws Exception {
        // A fresh 2048-bit RSA key pair signs the monthly purchase's JSON with SHA1withRSA. Its
        // public key, Base64 of the encoded form, becomes the licence key of a new helper. The
        // yearly purchase's signature isn't made with that private key, so it fails verification.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String signed = json(MONTHLY, "signed");
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(signed.getBytes(StandardCharsets.UTF_8));
        BillingClient.addOwnedPurchase(new Purchase(signed, Base64.getEncoder().encodeToString(signer.sign())));
        Purchase forged = new Purchase(json(YEARLY, "forged"), Base64.getEncoder().encodeToString(new byte[256]));
        BillingClient.addOwnedPurchase(forged);

        // A separate helper rather than the app's, so that its licence key matches the key that
        // signed the monthly purchase.
        PurchaseHelper helper = new PurchaseHelper(app, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        // results.get(0) is read right after these calls, which relies on the client answering
        // setup and queries before they return.
        helper.startSetup(results::add);
        List<PurchasesInfo> loaded = new ArrayList<>();
        helper.updatePurchaseInfo((result, info) -> loaded.add(info));
        assertTrue(results.get(0).isSuccess());
        assertNotNull(loaded.get(0).getPurchase(MONTHLY));
        assertNull(loaded.get(0).getPurchase(YEARLY));

        // Setting the package-visible listener directly lets onPurchasesUpdated be called without
        // launching a billing flow.
        helper.mPurchaseListener = (result, purchases) -> results.add(result);
        helper.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(forged));
        // The unverified purchase arrives with OK, yet the listener gets -1003 instead.
        assertEquals(-1003, results.get(1).getResponse());
    }

    @Test
    public void purchaseBySkuIdReachesTheBillingFlowAndUnknownIdFails() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseHelper helper = app.getPurchaseHelper();

        // The client posts USER_CANCELED to the main looper; idling delivers it, and the helper
        // reports it as -1005 (User cancelled).
        helper.launchPurchaseFlow(activity, MONTHLY, 1, (result, purchases) -> results.add(result));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1005, results.get(0).getResponse());

        // The unknown SKU is rejected at once with ITEM_UNAVAILABLE (4), so no idle is needed
        // before reading the result.
        helper.launchPurchaseFlow(activity, "com.solrafen.snappii.unknown", 1, (result, purchases) -> results.add(result));
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, results.get(1).getResponse());
    }

    @Test
    public void purchaseResultsFollowTheResponseCode() throws Exception {
        PurchaseHelper helper = app.getPurchaseHelper();
        helper.mPurchaseListener = (result, purchases) -> results.add(result);
        Purchase bought = new Purchase(json(MONTHLY, "new"), "signature");

        helper.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(bought));
        helper.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), null);
        helper.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, ""), null);
        helper.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.DEVELOPER_ERROR, ""), null);
        helper.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ERROR, ""), null);

        // Expected mapping of the five calls above, in order: OK with a purchase list stays OK; OK
        // with a null list gives -1002; ITEM_ALREADY_OWNED gives -1012; DEVELOPER_ERROR gives
        // -1013; ERROR gives -1008.
        int[] expected = {BillingClient.BillingResponseCode.OK, -1002, -1012, -1013, -1008};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], results.get(i).getResponse());
        }
    }

    @Test
    public void accessChecksFollowTheAppInfoAndTheConfig() throws Exception {
        // The first checks read the booted app's AppInfo, which these assertions treat as an
        // active and expired trial, with nothing bought.
        assertTrue(PurchaseHelper.isEnabledIap());
        assertFalse(PurchaseHelper.isSubscriptionPurchased());
        assertFalse(PurchaseHelper.isAdRemovePurchased());
        assertTrue(PurchaseHelper.isSubscriptionNotPurchasedAndTrialExpired());
        assertTrue(PurchaseHelper.isTrialEnabledAndExpired());
        assertFalse(PurchaseHelper.isTrialEnabledAndNotExpired());

        // The overloads that take an AppInfo check the given flags. An active trial that hasn't
        // expired counts as not expired. An inactive one is never reported as expired, even when
        // trialExpired is true.
        AppInfo trial = new AppInfo(new JSONObject("{\"iap\":{\"active\":true,\"trialExpired\":false}}"));
        assertTrue(PurchaseHelper.isTrialEnabledAndNotExpired(trial));
        assertFalse(PurchaseHelper.isTrialEnabledAndExpired(trial));
        AppInfo inactive = new AppInfo(new JSONObject("{\"iap\":{\"active\":false,\"trialExpired\":true}}"));
        assertFalse(PurchaseHelper.isTrialEnabledAndExpired(inactive));

        // Both product ids and subscription ids count as contained; an id that appears in neither
        // does not.
        assertTrue(PurchaseHelper.containsInPurchaseConfig(purchaseConfig(), REMOVE_ADS));
        assertTrue(PurchaseHelper.containsInPurchaseConfig(purchaseConfig(), YEARLY));
        assertFalse(PurchaseHelper.containsInPurchaseConfig(purchaseConfig(), "com.solrafen.snappii.unknown"));
    }

    @Test
    public void placeholdersTakeProductAndCurrentSubscriptionFields() throws Exception {
        // Without a current subscription, currentSubscription.name becomes the apology text, while
        // product.<sku>.name and .price come from the SKU details, here "Remove ads" and $2.99.
        assertEquals("Remove ads $2.99, none: I'm sorry but you do not have purchased subscriptions",
                PurchaseHelper.replacePurchasesInfo("<product." + REMOVE_ADS + ".name> <product." + REMOVE_ADS
                        + ".price>, none: <currentSubscription.name>"));

        own(MONTHLY);
        app.loadPurchasesInfo();
        // The expected end date is the purchase time plus one calendar month, for the monthly
        // subscription; both dates go through DateTimeUtils, so the assertion holds in any locale.
        Calendar expiration = Calendar.getInstance();
        expiration.setTimeInMillis(PURCHASE_TIME);
        expiration.add(Calendar.MONTH, 1);
        // subscriptionRate is filled with the SKU type "subs" here.
        assertEquals("Monthly subscription $4.99 subs " + DateTimeUtils.convertDateToLocalString(new Date(PURCHASE_TIME), DataType.DATETIME)
                        + " - " + DateTimeUtils.convertDateToLocalString(expiration.getTime(), DataType.DATETIME),
                PurchaseHelper.replacePurchasesInfo("<currentSubscription.name> <currentSubscription.localizedPrice>"
                        + " <currentSubscription.subscriptionRate> <currentSubscription.purchaseDate>"
                        + " - <currentSubscription.expirationDate>"));
    }

    @Test
    public void offersLeaveOutBoughtSubscriptions() throws Exception {
        PurchaseHelper helper = app.getPurchaseHelper();
        // With nothing owned, both configured subscriptions are offered.
        assertEquals(2, helper.subscriptionsNotOwnedUser(app.getPurchasesInfo(), purchaseConfig()).size());

        own(MONTHLY);
        app.loadPurchasesInfo();
        // The offers are keyed by subscription type, not by SKU id, so owning the monthly SKU
        // leaves only the "yearly" key.
        assertEquals(Collections.singleton("yearly"),
                helper.subscriptionsNotOwnedUser(app.getPurchasesInfo(), purchaseConfig()).keySet());
    }

    @Test
    public void responseTextNamesTheCode() {
        // Descriptions read "code:text". An unknown non-negative code gives "Unknown", and an
        // unknown negative code gives "Unknown IAB Helper Error".
        assertEquals("0:OK", PurchaseHelper.getResponseDesc(0));
        assertEquals("7:Item Already Owned", PurchaseHelper.getResponseDesc(7));
        assertEquals("-1005:User cancelled", PurchaseHelper.getResponseDesc(-1005));
        assertEquals("9:Unknown", PurchaseHelper.getResponseDesc(9));
        assertEquals("-1099:Unknown IAB Helper Error", PurchaseHelper.getResponseDesc(-1099));
        assertEquals("IabResult: Done (response: 6:Error)", new IabResult(6, "Done").toString());
    }

    @Test
    public void disposeEndsTheBillingConnection() throws Exception {
        PurchaseHelper helper = app.getPurchaseHelper();
        // After dispose the billing client isn't ready, so the next query only logs; the log line,
        // read through ShadowLog, shows that the connection ended.
        helper.disposeWhenFinished();
        helper.updatePurchaseInfo((result, info) -> { });
        assertTrue(ShadowLog.getLogsForTag("PurchaseHelper").stream()
                .anyMatch(log -> log.msg.equals("queryPurchases: BillingClient is not ready")));
    }
}
