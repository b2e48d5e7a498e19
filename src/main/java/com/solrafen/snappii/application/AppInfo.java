/*
 * Keeps the optional "iap" object of the app info as an IAP value holding two flags.
 */
package com.solrafen.snappii.application;

import org.json.JSONObject;

/**
 * What the app's data say of the app itself: its in-app purchase settings.
 */
public class AppInfo {

    private final IAP mIap;

    public AppInfo(JSONObject json) {
        JSONObject iap = json.optJSONObject("iap");
        // Without an "iap" object getIap returns null, so callers must check for it. Inside that
        // object, a missing "active" or "trialExpired" reads as false.
        mIap = iap == null ? null : new IAP(iap.optBoolean("active"), iap.optBoolean("trialExpired"));
    }

    public IAP getIap() {
        return mIap;
    }

    public static class IAP {

        private final boolean mActive;
        private final boolean mTrialExpired;

        public IAP(boolean active, boolean trialExpired) {
            mActive = active;
            mTrialExpired = trialExpired;
        }

        public boolean isActive() {
            return mActive;
        }

        public boolean isTrialExpired() {
            return mTrialExpired;
        }
    }
}
