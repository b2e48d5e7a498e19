// Stand-in for the Google Play Billing library (not served here): written from its callers.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList);
}
