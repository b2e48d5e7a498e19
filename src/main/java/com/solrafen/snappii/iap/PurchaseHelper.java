/*
 * Wraps the Play Billing client so the app can connect, launch purchases, verify and acknowledge
 * them, and load owned purchases plus product and subscription details into a PurchasesInfo. Setup
 * must come first, because startSetup creates the client that every later query, launch and
 * acknowledgement calls. updatePurchaseInfo reads the configured ids and runs a chain: owned
 * in-app items, then owned subscriptions (or the subscription history when none are active), then
 * in-app SKU details, then subscription SKU details, ending in one listener call. Purchase results
 * come back through onPurchasesUpdated to the listener saved by the last launch. The static
 * helpers read the application's cached PurchasesInfo and config to answer purchase, subscription,
 * trial and placeholder-text questions.
 */
package com.solrafen.snappii.iap;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.DateTimeUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Registered as the client's purchases-updated listener, so every result from any launched
 * purchase flow arrives in onPurchasesUpdated on this instance.
 */
public class PurchaseHelper implements PurchasesUpdatedListener {

    /**
     * Holds the application context from the constructor, so no Activity is kept alive; dispose
     * clears it.
     */
    private Context mContext;

    /**
     * Receives the outcome of the most recent purchase flow. Each launch overwrites it, and it
     * stays set after the result is delivered.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    // Is debug logging enabled?
    private boolean mDebugLog = true;

    // Is setup done?
    private boolean mSetupDone = false;

    // Has this object been disposed of? (If so, we should ignore callbacks, etc)
    private boolean mDisposed = false;

    // Are we in the process of disposing?
    private boolean mDisposeAfterAsync = false;

    // Whether subscriptions or subscriptions update are supported.
    private boolean mSubscriptionsSupported = false;
    private boolean mSubscriptionUpdateSupported = false;

    // Is an asynchronous operation in progress?
    // (only one at a time can be in progress)
    private boolean mAsyncInProgress = false;

    // (for logging/debugging)
    // if mAsyncInProgress == true, what asynchronous operation is in progress?
    private final Object mAsyncInProgressLock = new Object();
    private String mAsyncOperation = "";

    // Public key for verifying signature, in base64 encoding
    private String mSignatureBase64 = null;

    private boolean isSubscriptionsExpired = false;


    /**
     * Created in startSetup and set to null when the service disconnects. Every method except
     * startSetup calls it directly, so setup must have run and the connection must still be up.
     */
    private BillingClient mService;


    /**
     * Orders purchases by ascending purchase state. Plain subtraction is enough here because
     * states are small ints, so the difference cannot overflow.
     */
    private static final Comparator<Purchase> SUBSCRIPTION_STATE_COMPARATOR = (o1, o2) -> o1.getPurchaseState() - o2.getPurchaseState();


    /**
     * Creates an instance. After creation, it will not yet be ready to use. You must perform
     * setup by calling {@link #startSetup} and wait for setup to complete. This constructor does not
     * block and is safe to call from a UI thread.
     *
     * @param context                    Your application or Activity context. Needed to bind to the in-app billing service.
     * @param googlePlayLicenceBase64Key Your application's public key, encoded in base64.
     */
    public PurchaseHelper(Context context, String googlePlayLicenceBase64Key) {

        // Keeps the application context rather than the one passed in, so the helper can outlive a
        // passed Activity.
        mContext = context.getApplicationContext();
        // When this key is null or empty, isSignatureValid skips checking, and every purchase then
        // counts as verified.
        mSignatureBase64 = googlePlayLicenceBase64Key;
        logDebug("IAB helper created.");
    }

    /**
     * Enables or disable debug logging through LogCat.
     */
    public void enableDebugLogging(boolean enable) {
        checkNotDisposed();
        mDebugLog = enable;
    }


    /**
     * Turns the status that getSubscriptionStatus reports for the app's cached purchases into a
     * label. -1 and any value not listed fall through to "not purchased".
     */
    public static String getSubscriptionStatusString() {

        int status = getSubscriptionStatus(SnappiiApplication.getInstance().getPurchasesInfo());

        String result = "not purchased";
        switch (status) {
            case 1:
                result = "purchased";
                break;
            case 2:
                result = "refunded";
                break;
            case 3:
                result = "expired";
                break;
        }
        return result;
    }

    /**
     * Starts the setup process. This will start up the setup process asynchronously.
     * You will be notified through the listener when the setup process is complete.
     * This method is safe to call from a UI thread.
     *
     * @param listener The listener to notify when the setup process is complete.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // If already set up, can't do it again.
        checkNotDisposed();

        // Only an OK setup response sets the flag, so this throws on a call after a successful
        // setup. After a failed setup, startSetup can be called again and builds a new client.
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }

        // Connection to IAB service
        logDebug("Starting in-app billing setup.");
        // The client is built with this helper as its listener and with pending purchases allowed,
        // so pending purchases can show up both in onPurchasesUpdated and in queries.
        mService = BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build();
        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // A result that arrives after mDisposed is set is dropped without touching the
                // listener or the flags.
                if (mDisposed) {
                    Timber.e("onServiceConnected when service is disposed");
                    return;
                }

                final int responseCode = result.getResponseCode();
                String responseCodeString = result.getDebugMessage();

                // Any non-OK setup response reaches the listener as -1001, whatever the actual
                // code was. The real debug message goes only to the log.
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    if (listener != null)
                        listener.onIabSetupFinished(new IabResult(-1001,
                                "RemoteException while setting up in-app billing."));
                    mSubscriptionsSupported = false;
                    mSubscriptionUpdateSupported = false;
                    Timber.e(responseCodeString);
                    return;
                }
                // The billing client is ready.
                mSubscriptionsSupported = true;
                mContext.getPackageName();

                // Query for Subscriptions
                final BillingResult response = mService.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                // This feature check decides only mSubscriptionUpdateSupported.
                // mSubscriptionsSupported is already true on any OK setup.
                if (response.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    logDebug("Subscription re-signup AVAILABLE.");
                    mSubscriptionUpdateSupported = true;
                } else {
                    logDebug("Subscription re-signup not available.");
                    mSubscriptionUpdateSupported = false;
                }

                // Set just before the success callback, so the listener sees a ready helper; any
                // later startSetup call will throw.
                mSetupDone = true;

                if (listener != null)
                    listener.onIabSetupFinished(new IabResult(BillingClient.BillingResponseCode.OK, "Setup successful."));
            }

            @Override
            public void onBillingServiceDisconnected() {
                logDebug("Billing service disconnected.");
                // Dropping the client means a listener can be told twice: once with OK on setup,
                // and again with BILLING_UNAVAILABLE on disconnect. startSetup must run again
                // before the helper is used.
                mService = null;
                if (listener != null)
                    listener.onIabSetupFinished(new IabResult(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
            }
        };
        // The connection is asynchronous. All results arrive in the callbacks above, not from this
        // call.
        mService.startConnection(billingClientStateListener);
    }

    /**
     * Dispose of object, releasing resources. It's very important to call this
     * method when you are done with this object. It will release any resources
     * used by it such as service connections.
     */
    public void dispose() throws IabAsyncInProgressException {
        // Clears the context. The billing connection is ended only when the client reports itself
        // ready.
        mContext = null;

        if (mService != null && mService.isReady()){
            Timber.d("BillingClient can only be used once -- closing connection");
            mService.endConnection();
        }

    }

    /**
     * While mAsyncInProgress is true, disposal is deferred by recording the request in
     * mDisposeAfterAsync; otherwise it happens at once. The check runs under mAsyncInProgressLock.
     */
    public void disposeWhenFinished() {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                logDebug("Will dispose after async operation finishes.");
                mDisposeAfterAsync = true;
            } else {
                try {
                    // dispose declares a checked exception, but the immediate path has nothing to
                    // report, so it is swallowed.
                    dispose();
                } catch (IabAsyncInProgressException ex) {
                    // ignored
                }
            }
        }

    }

    /**
     * Guards entry points such as startSetup and enableDebugLogging. It fires only once mDisposed
     * is true.
     */
    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode, final OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        // Delegates with empty extra data. The five-argument overload resolves the SKU string to
        // cached SkuDetails before launching.
        launchPurchaseFlow(act, sku, requestCode, listener, "");
    }

    /**
     * Initiate the UI flow for an in-app purchase. Call this method to initiate an in-app purchase,
     * which will involve bringing up the Google Play screen. The result will be delivered
     * to the listener through {@link #onPurchasesUpdated}.
     *
     * @param activity  The calling activity.
     * @param sku    The SKU of the item to purchase.
     * @param listener  The listener to notify when the purchase process finishes
     */
    public void launchPurchaseFlow(Activity activity, SkuDetails sku, final OnIabPurchaseFinishedListener listener) {


        // Readiness is only logged. The launch below still runs, and its response code is logged
        // too.
        if (!mService.isReady())
          Timber.e("launchBillingFlow: BillingClient is not ready");
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(sku)
                .build();
        // Opens the Play purchase screen. The response here only says whether the screen could be
        // shown; the purchase result arrives later in onPurchasesUpdated.
        BillingResult billingResult = mService.launchBillingFlow(activity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Timber.d("launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);

        // Stored after the launch, and onPurchasesUpdated reads this field, so a listener from an
        // earlier flow is replaced.
        mPurchaseListener = listener;

    }



    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {

        // A null result is only logged, and the listener is not called.
        if(result == null){
              Timber.e("onPurchasesUpdated: null BillingResult");
               return;
        }

        int responseCode = result.getResponseCode();
        String debugMessage = result.getDebugMessage();
        Timber.d("onPurchasesUpdated: " + responseCode + " " + debugMessage);

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // An OK response without a purchase list reaches the listener as -1002.
                if (purchases == null) {
                    Timber.e("onPurchasesUpdated: null purchase list");
                    IabResult inappResult = new IabResult(-1002, "Null data in IAB result");
                    if (mPurchaseListener != null) {
                        mPurchaseListener.onIabPurchaseFinished(inappResult, null);
                    }
                } else {
                    List<Purchase> verifiedPurchases = verifiedPurchases(purchases);
                    // Verified purchases pass and failing ones are dropped. If at least one
                    // passes, the listener gets OK with only the verified ones; -1003 is reported
                    // only when every purchase fails. Example: 2 purchases with 1 bad signature
                    // give OK with a list of 1; 2 bad ones give -1003, and nothing is
                    // acknowledged.
                    if (!purchases.isEmpty() && verifiedPurchases.isEmpty()) {
                        IabResult inappResult6 = new IabResult(-1003, "Signature verification failed");
                        if (mPurchaseListener != null) {
                            mPurchaseListener.onIabPurchaseFinished(inappResult6, null);
                        }
                        break;
                    }
                    logDebug("Successful obtained purchases");
                    // The listener is told first. Acknowledgement of PURCHASED, unacknowledged
                    // items starts afterwards, and its result is only logged.
                    if (mPurchaseListener != null) {
                        mPurchaseListener.onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.OK, "Success"), verifiedPurchases);
                    }
                    processPurchases(verifiedPurchases);
                }
                break;
            // Cancellation, already-owned and developer errors each get their own helper code
            // (-1005, -1012, -1013), always with a null purchase list.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Timber.i("onPurchasesUpdated: User canceled the purchase");
                if (mPurchaseListener != null) {
                    mPurchaseListener.onIabPurchaseFinished(new IabResult(-1005, "User cancelled"), null);
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Timber.i("onPurchasesUpdated: The user already owns this item");
                if (mPurchaseListener != null) {
                    mPurchaseListener.onIabPurchaseFinished(new IabResult(-1012, "Item already owned"), null);
                }
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Timber.e("onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                if (mPurchaseListener != null) {
                    mPurchaseListener.onIabPurchaseFinished(new IabResult(-1013, "Developer error"), null);
                }
                break;
            // Every other response code, including service and network failures, reaches the
            // listener as -1008 with a null list.
            default:
                Timber.e("Unknown purchase error");
                if (mPurchaseListener != null) {
                    mPurchaseListener.onIabPurchaseFinished(new IabResult(-1008, "Unknown error"), null);
                }
        }


    }




    /**
     * Starts acknowledgement for each purchase in order. Both callers pass a list built by
     * verifiedPurchases, which is never null.
     */
    private void processPurchases(List<Purchase> purchases) {

        if (purchases != null)
          Timber.d("processPurchases: " + purchases.size() + " purchase(s)");
        else
          Timber.d("processPurchases: with no purchases");

        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
    }

    /**
     * Returns a new list holding only the purchases whose signature checks out, in input order. An
     * empty input gives an empty list.
     */
    private List<Purchase> verifiedPurchases(List<Purchase> purchases) {
        List<Purchase> verified = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (isSignatureValid(purchase)) {
                verified.add(purchase);
            } else {
                Timber.e("Purchase signature verification failed: " + purchase.getSku());
            }
        }
        return verified;
    }

    /**
     * Checks the purchase's original JSON against its Play signature, using the app's RSA public
     * key and SHA1withRSA over the UTF-8 bytes. With no key configured, every purchase passes.
     * With a key, a purchase missing its JSON or its signature fails.
     */
    private boolean isSignatureValid(Purchase purchase) {
        if (StringUtils.isEmpty(mSignatureBase64)) {
            return true;
        }
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        if (StringUtils.isEmpty(signedData) || StringUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded from Base64 into an X.509-encoded public key on every call.
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Timber.e(e, "Purchase signature verification error");
            return false;
        }
    }

    /**
     * Only PURCHASED purchases are acknowledged. Pending ones are skipped here and can be
     * acknowledged on a later update or query that sees them as PURCHASED.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase.getPurchaseToken());
            }
        }
    }


    /**
     * Works in two stages. When product ids are given, in-app details are fetched first, and the
     * callback calls this method again with no product ids, which runs the subscription stage.
     * Only the subscription stage calls the listener. The in-app response code is only logged, so
     * a failing in-app query still goes on to subscriptions.
     */
    public void querySKUDetailsAsync(final Set<String> iapProductIdSet, Set<String> iapSubscriptionIdSet,
                                     final QueryInventoryFinishedListener listener, final PurchasesInfo purchasesInfo) {

        if (iapProductIdSet != null && !iapProductIdSet.isEmpty()) {
            // Product details first, then the subscriptions' below
            SkuDetailsParams productParams = SkuDetailsParams.newBuilder()
                    .setSkusList(new ArrayList<>(iapProductIdSet))
                    .setType(BillingClient.SkuType.INAPP).build();
            mService.querySkuDetailsAsync(productParams, (billingResult, skuDetailsList) -> {
                Timber.i("onSkuDetailsResponse INAPP: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        // In-app details go straight into purchasesInfo. The count is not compared
                        // with the requested ids, unlike in the subscription stage.
                        purchasesInfo.addSkuDetails(skuDetails);
                    }
                }
                // Passing null product ids makes the next call skip straight to the subscription
                // query.
                querySKUDetailsAsync(null, iapSubscriptionIdSet, listener, purchasesInfo);
            });
            return;
        }

        // The subscription id set is required from here on: it is copied into the request, and its
        // size is the expected count below.
        List<String> subscriptionSkuList = new ArrayList<>(iapSubscriptionIdSet);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(subscriptionSkuList)
                .setType(BillingClient.SkuType.SUBS).build();

        mService.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();

            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    Timber.i("onSkuDetailsResponse: " + responseCode + " " + debugMessage);

                    int expectedCount = iapSubscriptionIdSet.size();
                    if (skuDetailsList == null) {
                        Timber.e("onSkuDetailsResponse: Expected " + expectedCount + ", Found null SkuDetails. " +
                                "Check to see if the SKUs you requested are correctly published " +
                                "in the Google Play Console.");
                    } else {
                        // Details are keyed by SKU, so a duplicate in the response counts once.
                        // Example: 3 ids requested and details for 2 returned give found 2 against
                        // expected 3. The mismatch is only logged, and the listener still gets OK.
                        Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
                        for (SkuDetails skuDetails : skuDetailsList) {
                            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                            purchasesInfo.addSkuDetails(skuDetails);
                        }

                        int foundCount = skuDetailsMap.size();
                        if (foundCount == expectedCount) {
                            Timber.i("onSkuDetailsResponse: Found " + foundCount + " SkuDetails");
                        } else {
                            Timber.e("onSkuDetailsResponse: Expected " + expectedCount
                                    + ", Found " + foundCount + " SkuDetails. " +
                                    "Check to see if the SKUs you requested are correctly published " +
                                    "in the Google Play Console.");
                        }
                    }
                    // The listener receives the same PurchasesInfo that was passed in, now holding
                    // the purchases and the details from both stages.
                    listener.onQueryInventoryFinished(new IabResult(BillingClient.BillingResponseCode.OK, "Inventory refresh successful."), purchasesInfo);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Timber.i("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    listener.onQueryInventoryFinished(new IabResult(BillingClient.BillingResponseCode.USER_CANCELED, "Inventory refresh user cancelled."), purchasesInfo);
                    break;
                // All these service and request failures collapse into one ERROR result, and the
                // listener still gets the PurchasesInfo gathered so far.
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.ERROR:
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    Timber.e("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    listener.onQueryInventoryFinished(new IabResult(BillingClient.BillingResponseCode.ERROR, "Inventory refresh error."), purchasesInfo);
                    break;
                default:
                    Timber.e("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    listener.onQueryInventoryFinished(new IabResult(BillingClient.BillingResponseCode.ERROR, "Inventory refresh error."), purchasesInfo);
                    break;
            }
        });

    }


    /**
     * Builds a fresh PurchasesInfo and fills it with verified owned in-app items and
     * subscriptions. It starts acknowledging them, then hands off to querySKUDetailsAsync, which
     * makes the single listener call.
     */
    public void queryPurchasedAsync(
            final Set<String> iapProductIdSet,
            final Set<String> iapSubscriptionIdSet,
            final QueryInventoryFinishedListener listener) throws IllegalStateException, IabAsyncInProgressException {
        if (!mService.isReady())
            Timber.e("queryPurchases: BillingClient is not ready");
        Timber.d("queryPurchases: INAPP and SUBS");
        final PurchasesInfo purchasesInfo = new PurchasesInfo();

        // This query returns synchronously, so in-app purchases are already stored before any
        // asynchronous step below.
        Purchase.PurchasesResult productsResult = mService.queryPurchases(BillingClient.SkuType.INAPP);
        if (productsResult != null && productsResult.getPurchasesList() != null) {
            List<Purchase> verifiedProducts = verifiedPurchases(productsResult.getPurchasesList());
            purchasesInfo.addPurchases(verifiedProducts);
            processPurchases(verifiedProducts);
        }

        Purchase.PurchasesResult purchasesResult = mService.queryPurchases(BillingClient.SkuType.SUBS);


        // With no active subscriptions, the history query decides isSubscriptionsExpired: any past
        // subscription sets it, and getSubscriptionStatus then reports 3. The detail query starts
        // inside the callback, so the flag is set before the listener sees the result.
        if (purchasesResult == null || purchasesResult.getPurchasesList() == null  || purchasesResult.getPurchasesList().isEmpty()) {

            // No active subscriptions: a non-empty history means they have expired
            mService.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS,(responseCode, purchaseList) -> {
                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Timber.d("purchaseList history");
                    if (purchaseList != null && !purchaseList.isEmpty())
                        purchasesInfo.isSubscriptionsExpired = true;
                } else {
                    Timber.e("queryPurchaseHistoryAsync error");
                }
                // Runs on a history error too, so the listener is reached either way.
                querySKUDetailsAsync(iapProductIdSet, iapSubscriptionIdSet, listener, purchasesInfo);
            }
            );
            // Returning here keeps the detail query from being started a second time below.
            return;
        }

        // Active subscriptions exist, so the expired flag is cleared.
        purchasesInfo.isSubscriptionsExpired = false;
        if (purchasesResult.getPurchasesList() == null) {
            Timber.i("queryPurchases: null purchase list");
        } else {
            List<Purchase> verifiedPurchases = verifiedPurchases(purchasesResult.getPurchasesList());
            purchasesInfo.addPurchases(verifiedPurchases);
            processPurchases(verifiedPurchases);
        }
        querySKUDetailsAsync(iapProductIdSet, iapSubscriptionIdSet, listener, purchasesInfo);


    }

    /**
     * Builds a label from two tables. Codes at or below -1000 index the helper table by -1000
     * minus the code; other non-negative codes index the client table directly. Examples: -1003
     * gives index 3, "-1003:Purchase signature verification failed"; 5 gives "5:Developer Error";
     * -1013 gives index 13, past the eleven entries, so "-1013:Unknown IAB Helper Error"; -5 gives
     * "-5:Unknown".
     */
    public static String getResponseDesc(int code) {
        String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
                "3:Billing Unavailable/4:Item unavailable/" +
                "5:Developer Error/6:Error/7:Item Already Owned/" +
                "8:Item not owned").split("/");
        String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" +
                "-1002:Bad response received/" +
                "-1003:Purchase signature verification failed/" +
                "-1004:Send intent failed/" +
                "-1005:User cancelled/-1006:Unknown purchase response/" +
                "-1007:Missing token/-1008:Unknown error/" +
                "-1009:Subscriptions not available/" +
                "-1010:Invalid consumption attempt").split("/");

        if (code <= -1000) {
            int index = -1000 - code;
            if (index >= 0 && index < iabhelper_msgs.length) return iabhelper_msgs[index];
            else return String.valueOf(code) + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= iab_msgs.length) return String.valueOf(code) + ":Unknown";
        else return iab_msgs[code];
    }


    /**
     * mDebugLog starts as true, so debug logging is on until enableDebugLogging turns it off.
     */
    void logDebug(String msg) {
        if (mDebugLog) Timber.d(msg);
    }

    /**
     * Replaces placeholders such as <product.ID.field> and <currentSubscription.field> with values
     * from the cached SKU details and purchases. If the config, purchase config or purchases info
     * is missing, the template comes back unchanged. Each distinct placeholder is resolved once,
     * and all its occurrences are then replaced.
     */
    public static String replacePurchasesInfo(String template) {
        // Matches a run of characters with no angle brackets between < and >, so a nested bracket
        // pair is matched only at its innermost level.
        Matcher matcher = Pattern.compile("<([^<>]+)>").matcher(template);

        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return template;
        }
        PurchaseConfig purchaseConfig = config.getPurchaseConfig();
        PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
        if (purchasesInfo == null || purchaseConfig == null) {
            return template;
        }
        Map<String, String> parsePatternSet = new HashMap<>();
        while (matcher.find()) {
            String fullGroup = matcher.group(0);
            // Splits on dots. For products the first part is the prefix and the last part is the
            // field; everything in between is the id, so ids may contain dots.
            String[] splittedFullGroup = matcher.group(1).split("\\.");
            if (fullGroup.startsWith("<product.")) {
                String postfix = "";
                String id;
                // Example: "<product.com.app.pro.price>" has five parts, giving id "com.app.pro"
                // and field "price". "<product.pro.name>" gives id "pro" and field "name".
                // "<product.pro>" has two parts and is left in the text.
                if (splittedFullGroup.length > 3) {
                    id = StringUtils.join(Arrays.copyOfRange(splittedFullGroup, 1, splittedFullGroup.length - 1), ".");
                    postfix = splittedFullGroup[splittedFullGroup.length - 1];
                } else if (splittedFullGroup.length == 3) {
                    id = splittedFullGroup[1];
                    postfix = splittedFullGroup[2];
                } else {
                    continue;
                }
                SkuDetails skuDetails = purchasesInfo.getSkuDetails(id);
                // An id with no loaded details is replaced by a fixed apology text instead of
                // staying as a placeholder.
                if (skuDetails == null) {
                    parsePatternSet.put(fullGroup, "I'm sorry but you do not have purchased products");
                    continue;
                }

                // Each known field picks one value, and purchase and expiration dates are blank
                // for products. An unknown field adds no entry, so its placeholder stays in the
                // text.
                if ("price".equals(postfix)) {
                    parsePatternSet.put(fullGroup, skuDetails.getPrice());
                } else if ("localizedPrice".equals(postfix)) {
                    parsePatternSet.put(fullGroup, skuDetails.getPrice());
                } else if ("name".equals(postfix)) {
                    parsePatternSet.put(fullGroup, skuDetails.getTitle());
                } else if ("description".equals(postfix)) {
                    parsePatternSet.put(fullGroup, skuDetails.getDescription());
                } else if ("subscriptionRate".equals(postfix)) {
                    parsePatternSet.put(fullGroup, skuDetails.getType());
                } else if ("purchaseDate".equals(postfix)) {
                    parsePatternSet.put(fullGroup, "");
                } else if ("expirationDate".equals(postfix)) {
                    parsePatternSet.put(fullGroup, "");
                }
            }
            // A group is checked against both prefixes, but since it starts with at most one of
            // them, only one branch can act.
            if (fullGroup.startsWith("<currentSubscription.")) {
                // Uses only the second part, so "<currentSubscription.price>" gives field "price"
                // and any further parts are ignored.
                String postfix = splittedFullGroup[1];
                ImmutableList<Purchase> subscriptions = getSubscriptions(purchasesInfo);
                if (subscriptions == null || subscriptions.isEmpty()) {
                    parsePatternSet.put(fullGroup, "I'm sorry but you do not have purchased subscriptions");
                    continue;
                }
                // The list is sorted by ascending purchase state, so the subscription with the
                // lowest state is the one shown.
                Purchase purchase = subscriptions.get(0);
                String sku = purchase.getSku();
                SkuDetails skuDetails = purchasesInfo.getSkuDetails(sku);

                Calendar purchaseDate = Calendar.getInstance();
                purchaseDate.setTime(new Date(purchase.getPurchaseTime()));

                // Expiration is derived here, not read from Play: one month after purchase for a
                // subscription configured as "monthly", one year otherwise. Example: a monthly
                // subscription bought on January 31 expires on the last day of February, because
                // Calendar clamps the day.
                Calendar expirationDate = Calendar.getInstance();
                expirationDate.setTime(purchaseDate.getTime());
                if ("monthly".equals(purchaseConfig.getSubscription(sku).getType())) {
                    expirationDate.add(Calendar.MONTH, 1);
                } else {
                    expirationDate.add(Calendar.YEAR, 1);
                }

                if ("price".equals(postfix)) {
                    parsePatternSet.put(fullGroup, skuDetails.getPrice());
                } else if ("localizedPrice".equals(postfix)) {
                    parsePatternSet.put(fullGroup, skuDetails.getPrice());
                } else if ("name".equals(postfix)) {
                    parsePatternSet.put(fullGroup, skuDetails.getTitle());
                } else if ("description".equals(postfix)) {
                    parsePatternSet.put(fullGroup, skuDetails.getDescription());
                } else if ("subscriptionRate".equals(postfix)) {
                    parsePatternSet.put(fullGroup, skuDetails.getType());
                } else if ("purchaseDate".equals(postfix)) {
                    parsePatternSet.put(fullGroup, DateTimeUtils.convertDateToLocalString(purchaseDate.getTime(), DataType.DATETIME));
                } else if ("expirationDate".equals(postfix)) {
                    parsePatternSet.put(fullGroup, DateTimeUtils.convertDateToLocalString(expirationDate.getTime(), DataType.DATETIME));
                }
            }
        }

        // Replacement waits until scanning ends, so the matcher always runs on the original
        // template. String.replace swaps every occurrence of each placeholder.
        for (Map.Entry<String, String> parsePattern : parsePatternSet.entrySet()) {
            String placeholder = parsePattern.getKey();
            String value = parsePattern.getValue();
            Timber.d("Replace: " + placeholder + ":" + value);
            template = template.replace(placeholder, value);
        }

        return template;
    }

    /**
     * Returns the purchase state of the first subscription in state order, or -1 when there is
     * none. It returns 3 instead of -1 when purchasesInfo marks subscriptions as expired.
     */
    static int getSubscriptionStatus(PurchasesInfo purchasesInfo) {

        ImmutableList<Purchase> productPurchases = getSubscriptions(purchasesInfo);

        int purchaseState = -1;

        if (productPurchases != null && !productPurchases.isEmpty()) {
            // Sorted list
            purchaseState = productPurchases.get(0).getPurchaseState();
        }
        // 3 means expired
        if (purchaseState == -1 && purchasesInfo.isSubscriptionsExpired)
            purchaseState = 3;
        return purchaseState;
    }


    /**
     * Returns null when purchasesInfo is null or holds no purchases at all, and an empty list when
     * none of the purchases are subscriptions. Otherwise it returns the subscriptions sorted by
     * ascending purchase state.
     */
    private static ImmutableList<Purchase> getSubscriptions(PurchasesInfo purchasesInfo) {
        ImmutableList<Purchase> subscriptionsList = null;
        if (purchasesInfo != null) {
            List<Purchase> purchaseList = purchasesInfo.getAllPurchases();

            if (!purchaseList.isEmpty()) {

                subscriptionsList = FluentIterable.from(purchaseList)
                        .filter(purchase -> (purchase != null) && BillingClient.SkuType.SUBS.equals(purchasesInfo.getPurchaseType(purchase)))
                        .toSortedList(SUBSCRIPTION_STATE_COMPARATOR);
            }
        }
        return subscriptionsList;
    }

    /**
     * True when the cached purchases hold at least one PURCHASED purchase of the given type.
     * Pending purchases do not count, and missing cached info gives false.
     */
    private static boolean isPurchasedByType(final String type) {
        SnappiiApplication application = SnappiiApplication.getInstance();
        final PurchasesInfo purchasesInfo = application.getPurchasesInfo();
        if (purchasesInfo != null) {

            ImmutableList<Purchase> subscriptions = FluentIterable.from(purchasesInfo.getAllPurchases())
                    .filter(new Predicate<Purchase>() {
                        @Override
                        public boolean apply(Purchase data) {
                            return data != null && type.equals(purchasesInfo.getPurchaseType(data)) &&
                            data.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                        }
                    }).toList();
            return !subscriptions.isEmpty();
        }
        return false;
    }

    /**
     * Checks product ids first, then subscription ids. A null id set counts as not containing the
     * SKU.
     */
    public static boolean containsInPurchaseConfig(PurchaseConfig purchaseConfig, String sku) {
        Set<String> allSkuIds = purchaseConfig.getAllProductIds();
        boolean isInProductConfig = allSkuIds != null && allSkuIds.contains(sku);
        if (!isInProductConfig) {
            Set<String> allSubsSkuIds = purchaseConfig.getAllSubscriptionIds();
            isInProductConfig = allSubsSkuIds != null && allSubsSkuIds.contains(sku);
        }
        return isInProductConfig;
    }

    /**
     * Any PURCHASED subscription counts, whatever its SKU.
     */
    public static boolean isSubscriptionPurchased() {
        return isPurchasedByType(BillingClient.SkuType.SUBS);
    }

    /**
     * IAP counts as enabled exactly when the application has a PurchasesInfo. Without one,
     * isPurchasedByType also returns false.
     */
    public static boolean isEnabledIap() {
        return SnappiiApplication.getInstance().getPurchasesInfo() != null;
    }


    /**
     * True when IAP is on, no subscription is PURCHASED, and either the user is anonymous or no
     * trial is active and unexpired. Example: a signed-in user in an active trial gives false; the
     * same user after the trial expires gives true; an anonymous user gives true whatever the
     * trial state.
     */
    public static boolean isSubscriptionNotPurchasedAndTrialExpired() {
        return isEnabledIap() && !isSubscriptionPurchased() &&
                (SnappiiApplication.getInstance().getUserInfo().isAnonymous() || !isTrialEnabledAndNotExpired());
    }

    /**
     * Without an app module there is no trial to check, so this returns false.
     */
    public static boolean isTrialEnabledAndExpired() {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if (appModule == null)
            return false;
        return isTrialEnabledAndExpired(appModule.getAppInfo());
    }

    /**
     * Null app info or null IAP settings count as no trial, giving false.
     */
    public static boolean isTrialEnabledAndExpired(AppInfo appInfo) {
        AppInfo.IAP iap = appInfo == null ? null : appInfo.getIap();
        return iap != null && iap.isActive() && iap.isTrialExpired();
    }

    /**
     * Like isTrialEnabledAndExpired, a missing app module gives false.
     */
    public static boolean isTrialEnabledAndNotExpired() {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if (appModule == null)
            return false;
        return isTrialEnabledAndNotExpired(appModule.getAppInfo());
    }

    public static boolean isTrialEnabledAndNotExpired(AppInfo appInfo) {
        AppInfo.IAP iap = appInfo == null ? null : appInfo.getIap();
        return iap != null && iap.isActive() && !iap.isTrialExpired();
    }

    /**
     * Ad removal counts as owned when any in-app purchase is PURCHASED, not one particular SKU.
     */
    public static boolean isAdRemovePurchased() {
        return isPurchasedByType(BillingClient.SkuType.INAPP);
    }


    /**
     * Lists subscriptions that are configured and available, have loaded details, and are not
     * owned as PURCHASED. The map is keyed by the configured subscription type rather than by SKU,
     * so when two SKUs share a type, only the one iterated last remains.
     */
    public Map<String, SkuDetails> subscriptionsNotOwnedUser(PurchasesInfo purchasesInfo, PurchaseConfig purchaseConfig) {

        Map<String, SkuDetails> availableSkuDetails = new HashMap<>();
        if (purchasesInfo != null && purchaseConfig != null) {
            Map<String, PurchaseConfig.Subscription> subscriptionMap = purchaseConfig.getSubscriptions();
            if (subscriptionMap != null && !subscriptionMap.isEmpty()) {
                for (SkuDetails skuDetails : purchasesInfo.getAllSkuDetails()) {
                    if (skuDetails != null) {
                        String skuDetailsSku = skuDetails.getSku();
                        if (subscriptionMap.containsKey(skuDetailsSku)) {
                            PurchaseConfig.Subscription subscription = subscriptionMap.get(skuDetailsSku);
                            if (subscription.isAvailable()) {
                                // A pending purchase does not count as owned, so its SKU is still
                                // offered.
                                Purchase purchase = purchasesInfo.getPurchase(skuDetailsSku);
                                boolean purchased = purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                                if (!purchased) {
                                    availableSkuDetails.put(subscription.getType(), skuDetails);
                                }
                            }
                        }
                    }
                }
            }
        }
        return availableSkuDetails;
    }

    /**
     * Queries the purchased products and subscriptions and their SKU details asynchronously.
     * The result is delivered to the listener.
     *
     * @throws IllegalStateException             if it's disposed.
     * @throws IabAsyncInProgressException       if another async operation is in progress.
     */
    public void updatePurchaseInfo(QueryInventoryFinishedListener listener) throws IllegalStateException, IabAsyncInProgressException {
        // Reads both id sets from the current purchase config and passes them down the query
        // chain.
        Config config = SnappiiApplication.getConfig();
        Set<String> iapProductIdSet = null;
        Set<String> iapSubscriptionIdSet = null;
        if (config != null && config.getPurchaseConfig() != null) {
            PurchaseConfig purchaseConfig = config.getPurchaseConfig();
            iapSubscriptionIdSet = purchaseConfig.getAllSubscriptionIds();
            iapProductIdSet = purchaseConfig.getAllProductIds();
        }
        queryPurchasedAsync(iapProductIdSet, iapSubscriptionIdSet, listener);
    }

    /**
     * The acknowledgement result is only logged and not retried here. handlePurchase acknowledges
     * again on any later pass that still sees the purchase unacknowledged.
     */
    public void acknowledgePurchase(String purchaseToken) {
        Timber.d("acknowledgePurchase");
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        mService.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            Timber.d("acknowledgePurchase: "+ responseCode+ " " +debugMessage);

        });
    }

    /**
     * The SKU must already have details in the application's cached PurchasesInfo. If not, the
     * listener gets ITEM_UNAVAILABLE at once and no flow starts.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
        SkuDetails skuDetails = purchasesInfo == null ? null : purchasesInfo.getSkuDetails(sku);
        if (skuDetails == null) {
            if (listener != null)
                listener.onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                        "No SKU details for " + sku), null);
            return;
        }
        launchPurchaseFlow(act, skuDetails, listener);
    }

    /**
     * Checked exception named in the throws clauses of dispose, the launch methods and the query
     * methods.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Callback that notifies when a purchase is finished.
     */
    public interface OnIabPurchaseFinishedListener {
        /**
         * Called to notify that an in-app purchase finished.
         *
         * @param result The result of the purchase.
         * @param info   The purchase information (null if purchase failed)
         */
        void onIabPurchaseFinished(IabResult result, List<Purchase> info);
    }

    /**
     * Listener that notifies when an inventory query operation completes.
     */
    public interface QueryInventoryFinishedListener {
        /**
         * Called to notify that an inventory query operation completed.
         *
         * @param result    The result of the operation.
         * @param purchases Current inventory.
         */
        void onQueryInventoryFinished(IabResult result, PurchasesInfo purchases);
    }

    /**
     * Callback that notifies when the setup process is complete.
     */
    public interface OnIabSetupFinishedListener {
        /**
         * startSetup calls this with OK after setup, -1001 after a failed setup, or
         * BILLING_UNAVAILABLE on disconnect, so it can fire more than once.
         */
        void onIabSetupFinished(IabResult result);
    }


}
