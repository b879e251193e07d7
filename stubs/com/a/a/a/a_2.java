// Stand-in for the holder of the store billing AIDL's Stub (short name com.a.a.a.a_2, nested a_3 = IInAppBillingService.Stub; not served).
package com.a.a.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.store.billing.service.BillingService;

public class a_2 {
    /** IInAppBillingService.Stub: a local Binder that is the billing interface. */
    public abstract static class a_3 extends Binder implements com.a.a.a.a {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public a_3() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * asInterface: null for no binder; the billing interface itself for a local one. A remote
         * store cannot be reached here, so any other binder gets the stand-in store, which
         * answers unpaid.
         */
        public static com.a.a.a.a a(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof com.a.a.a.a) {
                return (com.a.a.a.a) local;
            }
            // The real Stub proxies other binders; this returns a new BillingService.
            return new BillingService();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
