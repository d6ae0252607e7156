// Stand-in for the Play store's billing service, which a phone binds for the intent
// "com.android.vending.billing.InAppBillingService.BIND" (not served; the store app is not here).
// It answers as a store that holds no purchase of this user and sells nothing: getPurchases gives
// RESPONSE_CODE 0 with empty lists, getSkuDetails and getBuyIntent give RESPONSE_CODE 3 (billing
// unavailable). Only a test's call to ownItemForTest records an owned item, which getPurchases
// then lists.
package com.android.vending.billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreService extends Service {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String OWNED_FILE = "PlayStoreService";
    private static final String OWNED_KEY = "owned";

    /** For tests only: records that the user owns sku, in the context's own storage. */
    public static void ownItemForTest(Context context, String sku) {
        SharedPreferences owned = context.getSharedPreferences(OWNED_FILE, Context.MODE_PRIVATE);
        Set<String> skus = new HashSet<>(owned.getStringSet(OWNED_KEY, new HashSet<String>()));
        skus.add(sku);
        owned.edit().putStringSet(OWNED_KEY, skus).apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                return answer(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                return answer(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> items = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                Set<String> owned = getSharedPreferences(OWNED_FILE, Context.MODE_PRIVATE)
                        .getStringSet(OWNED_KEY, new HashSet<String>());
                for (String sku : owned) {
                    try {
                        data.add(new JSONObject().put("packageName", packageName).put("productId", sku)
                                .put("purchaseState", 0).toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    items.add(sku);
                    // this stand-in holds no signing key
                    signatures.add("");
                }
                Bundle bundle = answer(BILLING_RESPONSE_RESULT_OK);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return bundle;
            }
        };
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }
}
