// Plain stand-in for the Play Store's in-app billing service (not the service itself): a local
// binder that tests hand to bindService. It lists the products that a test adds and owns nothing
// until a test pays for a product with pay(sku); a paid product stays owned until it is consumed.
// Its purchase screen (the buy intent) answers "cancelled" unless the product was paid meanwhile.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;
    private static final String EXTRA_SKU = "sku";

    private static KeyPair sKeys;

    private final Context mContext;
    private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> mPayloads = new HashMap<String, String>();
    private int mOrders;

    public BillingServiceStandIn(Context context) {
        mContext = context;
    }

    /** Lists a product, with its price, in the store. */
    public synchronized void addProduct(String sku, String price) {
        try {
            mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                    .put("price", price).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The test's own payment: the product is owned from now on, until it is consumed. */
    public synchronized void pay(String sku) {
        try {
            mOwned.put(sku, new JSONObject()
                    .put("orderId", "GPA.0000-" + (++mOrders))
                    .put("packageName", mContext.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", mPayloads.containsKey(sku) ? mPayloads.get(sku) : "")
                    .put("purchaseToken", UUID.randomUUID().toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the purchase screen started from a buy intent returns to the activity that started it. */
    public synchronized Instrumentation.ActivityResult answer(Intent screen) {
        JSONObject purchase = mOwned.get(screen.getStringExtra(EXTRA_SKU));
        Intent data = new Intent();
        if (purchase == null) {
            data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        data.putExtra(RESPONSE_CODE, RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        data.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    /**
     * The product type and API version are ignored, and every product is listed as inapp; the real
     * service answers only for the type asked.
     */
    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.containsKey(sku)) {
                details.add(mProducts.get(sku));
            }
        }
        Bundle reply = reply(RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!mProducts.containsKey(sku)) {
            return reply(RESULT_ITEM_UNAVAILABLE);
        }
        if (mOwned.containsKey(sku)) {
            return reply(RESULT_ITEM_ALREADY_OWNED);
        }
        mPayloads.put(sku, developerPayload);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra(EXTRA_SKU, sku);
        Bundle reply = reply(RESULT_OK);
        reply.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return reply;
    }

    /**
     * Type and continuation token are ignored, and every owned product comes back in one reply
     * with no continuation token; the real service lists only the asked type and pages long lists.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : mOwned.values()) {
            data.add(purchase.toString());
            signatures.add(sign(purchase.toString()));
        }
        Bundle reply = reply(RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned.keySet()));
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<JSONObject> it = mOwned.values().iterator(); it.hasNext(); ) {
            if (it.next().optString("purchaseToken").equals(purchaseToken)) {
                it.remove();
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle reply(int response) {
        Bundle reply = new Bundle();
        reply.putInt(RESPONSE_CODE, response);
        return reply;
    }

    /** Signs purchase data with the store's own key, as the store does (SHA1withRSA, Base64). */
    private static synchronized String sign(String data) {
        try {
            // The key pair is made at random once per process, so these signatures cannot verify
            // against an app's Play Console public key, unlike the real store's.
            if (sKeys == null) {
                sKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(sKeys.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
