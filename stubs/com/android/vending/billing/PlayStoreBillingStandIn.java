// Stand-in for the Play Store's in-app billing service (the billing service, no library class): an
// IInAppBillingService that answers unpaid - no purchases owned and buying unavailable (response 3,
// BILLING_UNAVAILABLE) - unless a test's own call sets it otherwise. It makes no keys and no signatures:
// a purchase a test adds carries the data and signature the test gives.
//
// Registering it under Robolectric (test code):
//   PlayStoreBillingStandIn store = new PlayStoreBillingStandIn();
//   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
//       PlayStoreBillingStandIn.bindIntent(), PlayStoreBillingStandIn.COMPONENT, store);
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    public static final ComponentName COMPONENT = new ComponentName(PACKAGE, PlayStoreBillingStandIn.class.getName());

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final String TYPE_INAPP = "inapp";

    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> purchaseData = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();
    private PendingIntent buyIntent;

    /** The bind intent the Play Store answers. */
    public static Intent bindIntent() {
        return new Intent(ACTION_BIND).setPackage(PACKAGE);
    }

    /** For tests: the account owns an in-app purchase of sku, reported with this data and signature. */
    public synchronized void addOwnedPurchase(String sku, String data, String signature) {
        ownedSkus.add(sku);
        purchaseData.add(data);
        signatures.add(signature);
    }

    /** For tests: buying becomes available and getBuyIntent answers this intent (null: unavailable again). */
    public synchronized void setBuyIntent(PendingIntent intent) {
        buyIntent = intent;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        if (apiVersion < 3) {
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return result;
        }
        // Only inapp is served here. Any other type, subs included, gets empty lists and no buy
        // intent, whereas the Play Store serves subscriptions too.
        boolean inapp = TYPE_INAPP.equals(type);
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", inapp ? new ArrayList<>(ownedSkus) : new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", inapp ? new ArrayList<>(purchaseData) : new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", inapp ? new ArrayList<>(signatures) : new ArrayList<String>());
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (apiVersion < 3 || !TYPE_INAPP.equals(type) || buyIntent == null) {
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        } else if (ownedSkus.contains(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            result.putInt("RESPONSE_CODE", RESULT_OK);
            // Completing this intent changes nothing here: a bought sku shows in getPurchases only
            // after the test calls addOwnedPurchase, whereas the Play Store records the purchase
            // itself.
            result.putParcelable("BUY_INTENT", buyIntent);
        }
        return result;
    }
}
