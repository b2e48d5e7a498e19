/*
 * Holds two maps keyed by SKU id: owned purchases, and the SKU details (price, title, type) of
 * configured items. A later add with the same SKU replaces the value but keeps the entry's first
 * position. The list getters return new lists, so callers can change them without touching the
 * maps. isSubscriptionsExpired has package access, so code in the iap package reads it directly,
 * as the tests do.
 */
package com.solrafen.snappii.iap;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's purchases and the SKU details of the configured products and subscriptions, by SKU id.
 */
public class PurchasesInfo {

    // No subscription is active, but some were bought before.
    boolean isSubscriptionsExpired = false;

    private final Map<String, Purchase> mPurchases = new LinkedHashMap<>();
    private final Map<String, SkuDetails> mSkuDetails = new LinkedHashMap<>();

    public void addPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Keyed by getSku: two purchases of one SKU leave only the last.
            mPurchases.put(purchase.getSku(), purchase);
        }
    }

    public List<Purchase> getAllPurchases() {
        // A copy, so changes to it don't reach mPurchases.
        return new ArrayList<>(mPurchases.values());
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    /**
     * @return the SKU type of the purchase ("inapp" or "subs"), from its SKU details; null without them.
     */
    public String getPurchaseType(Purchase purchase) {
        // Matched by SKU id, so the type is known only after addSkuDetails has run for that SKU.
        SkuDetails skuDetails = mSkuDetails.get(purchase.getSku());
        return skuDetails == null ? null : skuDetails.getType();
    }

    public void addSkuDetails(SkuDetails skuDetails) {
        mSkuDetails.put(skuDetails.getSku(), skuDetails);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<>(mSkuDetails.values());
    }
}
