// Stand-in for the store's billing service (com.store.billing.service.BillingService; not served): it sells nothing, so every purchase answers unpaid.
package com.store.billing.service;

import android.os.Bundle;
import android.util.Log;

import com.a.a.a.a_2;

public class BillingService extends a_2.a_3 {
    private static final String TAG = "BillingService";
    /** Store response codes: billing unavailable, and item not owned. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** No purchase screen: RESPONSE_CODE is "billing unavailable" and there is no BUY_INTENT. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Log.i(TAG, "getBuyIntent " + sku + " (" + type + ") for " + packageName + ": billing unavailable");
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        return bundle;
    }

    /** Nothing was bought, so nothing can be consumed. */
    @Override
    public int b(int apiVersion, String packageName, String purchaseToken) {
        Log.i(TAG, "consume " + purchaseToken + " for " + packageName + ": item not owned");
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
