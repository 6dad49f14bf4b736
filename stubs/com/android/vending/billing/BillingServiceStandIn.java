/*
 * Stand-in for the Play Store's in-app billing service (what binds to the intent
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending), which
 * can't be had here. It answers as for a user who pays nothing: billing is supported for items
 * and subscriptions, every asked SKU has details with a price, nothing was ever bought, no
 * purchase can be started and nothing can be consumed. Under Robolectric a test hands an instance
 * to the binder that bindService returns for that intent; a test that needs paid answers
 * overrides the calls among the tests.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Price of every SKU, in micros of PRICE_CURRENCY. */
    public static final long PRICE_MICROS = 990000;
    public static final String PRICE = "$0.99";
    public static final String PRICE_CURRENCY = "USD";

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type))
                ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (skus != null) {
            for (String sku : skus) {
                String json = "{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"" + PRICE
                        + "\",\"price_currency_code\":\"" + PRICE_CURRENCY + "\",\"price_amount_micros\":" + PRICE_MICROS
                        + ",\"title\":\"" + sku + "\",\"description\":\"" + sku + "\"";
                details.add(json + ("subs".equals(type) ? ",\"subscriptionPeriod\":\"P1M\"}" : "}"));
            }
        }
        Bundle b = response(RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    /** No purchase can be made: no BUY_INTENT. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = response(RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    protected static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
