// Stand-in for the Play store's in-app billing interface (the AIDL file
// com/android/vending/billing/IInAppBillingService.aidl that apps copy into their sources; it is
// not served by any Maven repository). Written by hand in the form the aidl tool gives a Binder
// interface, for local binders only: Stub is the Binder the store's service returns from onBind,
// and asInterface hands back the interface that Binder holds. Only the three calls this app makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface behind a binder of this process, or null for null or for a binder that
         * holds none (calls across processes are not supported here).
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** RESPONSE_CODE and, when 0, DETAILS_LIST: one JSON object (productId, price, ...) per SKU. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /** RESPONSE_CODE and, when 0, BUY_INTENT: the PendingIntent of the store's purchase flow. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /** RESPONSE_CODE and, when 0, INAPP_PURCHASE_ITEM_LIST (owned SKUs) with their data lists. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;
}
