/*
 * Builds a PurchaseConfig from the required "purchases" object of the parsed config. A missing or
 * malformed object throws JSONException out of the constructor, and SnappiiApplication.onCreate
 * catches it.
 */
package com.solrafen.snappii.config;

import com.solrafen.snappii.iap.PurchaseConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's config, read from its config.json asset.
 */
public class Config {

    private final PurchaseConfig mPurchaseConfig;

    public Config(JSONObject json) throws JSONException {
        mPurchaseConfig = new PurchaseConfig(json.getJSONObject("purchases"));
    }

    public PurchaseConfig getPurchaseConfig() {
        return mPurchaseConfig;
    }
}
