/*
 * Parses the "purchases" object: "products" is an array of SKU ids, and "subscriptions" maps each
 * SKU id to an object with "type" and "available". Both keys and every entry field are required; a
 * missing one throws JSONException. The linked collections keep the order in which the JSON gives
 * the entries. The getters return the live collections rather than copies.
 */
package com.solrafen.snappii.iap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The products and subscriptions that the app sells, from the "purchases" part of its config.
 */
public class PurchaseConfig {

    /**
     * A set, so a duplicated id in the array is kept once: ["a","b","a"] gives {a, b}.
     */
    private final Set<String> mProductIds = new LinkedHashSet<>();
    private final Map<String, Subscription> mSubscriptions = new LinkedHashMap<>();

    public PurchaseConfig(JSONObject json) throws JSONException {
        // getJSONArray throws when "products" is absent, so an empty array must still be written.
        JSONArray products = json.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            mProductIds.add(products.getString(i));
        }
        JSONObject subscriptions = json.getJSONObject("subscriptions");
        // Each subscription id is put in the map in the order that keys() returns it.
        for (Iterator<String> ids = subscriptions.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject subscription = subscriptions.getJSONObject(id);
            // getString and getBoolean throw for a missing "type" or "available", which aborts the
            // whole config.
            mSubscriptions.put(id, new Subscription(subscription.getString("type"), subscription.getBoolean("available")));
        }
    }

    public Set<String> getAllProductIds() {
        return mProductIds;
    }

    /**
     * A view of the map's keys, so removing an id from it also removes that subscription.
     */
    public Set<String> getAllSubscriptionIds() {
        return mSubscriptions.keySet();
    }

    public Map<String, Subscription> getSubscriptions() {
        return mSubscriptions;
    }

    /**
     * Returns null for an id that isn't a configured subscription.
     */
    public Subscription getSubscription(String sku) {
        return mSubscriptions.get(sku);
    }

    public static class Subscription {

        // "monthly" or "yearly"
        private final String mType;
        private final boolean mAvailable;

        public Subscription(String type, boolean available) {
            mType = type;
            mAvailable = available;
        }

        public String getType() {
            return mType;
        }

        public boolean isAvailable() {
            return mAvailable;
        }
    }
}
