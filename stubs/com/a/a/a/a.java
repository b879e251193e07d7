// Stand-in for the store's in-app billing AIDL interface IInAppBillingService (short name com.a.a.a.a; not served): the two calls the app makes.
package com.a.a.a;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface a extends IInterface {
    /**
     * Asks the store for a purchase screen. The Bundle holds RESPONSE_CODE (0 = ok) and, when ok,
     * the PendingIntent BUY_INTENT.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** consumePurchase(apiVersion, packageName, purchaseToken): the store's response code, 0 = consumed. */
    int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
