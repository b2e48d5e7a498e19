/*
 * The description of the code is added to the message once, in the constructor. Only code 0 (OK)
 * counts as success, so the negative codes that PurchaseHelper uses never do. For example, new
 * IabResult(6, "Done") prints "IabResult: Done (response: 6:Error)".
 */
package com.solrafen.snappii.iap;

import com.android.billingclient.api.BillingClient;

/**
 * Result of an in-app billing operation: its response code, and a message
 * that names the code as {@link PurchaseHelper#getResponseDesc} does.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + PurchaseHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
