// Stand-in for the Google Play Billing library (not served here): written from its callers.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult result, List<Purchase> purchaseHistory);
}
