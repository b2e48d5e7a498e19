// Stand-in for the Google Play Billing library (not served here): written from its callers.
// Its store lives in memory and starts unpaid: nothing is owned and there is no purchase history
// until a test's own call adds them. The products on sale are listed in listing.json beside it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final List<Purchase> OWNED = new ArrayList<>();
    private static final List<Purchase> HISTORY = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without a listener or enablePendingPurchases in this stub; the library's build()
         * throws then.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Puts a purchase the user owns into the store; for tests only. */
    public static void addOwnedPurchase(Purchase purchase) {
        OWNED.add(purchase);
    }

    /** Puts a record of an earlier purchase into the store's history; for tests only. */
    public static void addPurchaseHistory(Purchase record) {
        HISTORY.add(record);
    }

    /** Empties the store again; for tests only. */
    public static void clearStore() {
        OWNED.clear();
        HISTORY.clear();
    }

    /**
     * Connects at once and always calls back OK before returning in this stub, unlike the library,
     * which connects asynchronously.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(ok());
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Every feature counts as supported in this stub; the library answers per device.
     */
    public BillingResult isFeatureSupported(String feature) {
        return ok();
    }

    /**
     * Answers even after endConnection in this stub; the library gives SERVICE_DISCONNECTED when
     * not ready.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(ofType(OWNED, skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        historyListener.onPurchaseHistoryResponse(ok(), ofType(HISTORY, skuType));
    }

    /**
     * Calls back before returning in this stub; the library answers asynchronously.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : listing()) {
            if (skuDetails.getType().equals(params.type) && params.skusList.contains(skuDetails.getSku())) {
                found.add(skuDetails);
            }
        }
        detailsListener.onSkuDetailsResponse(ok(), found);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        for (Purchase purchase : OWNED) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        ackListener.onAcknowledgePurchaseResponse(ok());
    }

    /** Takes no payment: the purchase screen answers cancelled, on the main thread, after this returns. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "No payment in the billing stand-in"), null));
        return ok();
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static List<Purchase> ofType(List<Purchase> purchases, String skuType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : purchases) {
            for (SkuDetails skuDetails : listing()) {
                if (skuDetails.getSku().equals(purchase.getSku()) && skuDetails.getType().equals(skuType)) {
                    result.add(purchase);
                }
            }
        }
        return result;
    }

    private static List<SkuDetails> listing() {
        try (InputStream in = BillingClient.class.getResourceAsStream("listing.json")) {
            JSONArray skus = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<SkuDetails> result = new ArrayList<>();
            for (int i = 0; i < skus.length(); i++) {
                result.add(new SkuDetails(skus.getJSONObject(i).toString()));
            }
            return result;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("The billing stand-in's listing.json is unreadable", e);
        }
    }
}
