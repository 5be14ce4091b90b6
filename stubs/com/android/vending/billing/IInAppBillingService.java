// Stand-in for the Play in-app billing service interface com.android.vending.billing.IInAppBillingService
// (API version 3): the two calls BillingHelper makes, and its Stub. Only in-process binders are served
// (a binder of another process has no proxy here, so asInterface answers null = not bound).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

public interface IInAppBillingService extends IInterface {

    /** RESPONSE_CODE plus the parallel lists INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** RESPONSE_CODE plus, when it is 0, the PendingIntent BUY_INTENT. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService)
                return (IInAppBillingService) local;
            // The AIDL-generated asInterface logs nothing here.
            Log.w("IInAppBillingService", "not an in-process billing service: " + binder);
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
