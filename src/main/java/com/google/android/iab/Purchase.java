package com.google.android.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase: the purchase data JSON that the billing service gave, and its signature.
 * As a receipt (getReceiptJsonWithSignature) both are kept in one JSON object,
 * {"receipt": purchase data, "signature": signature}, which the constructors read back.
 */
public class Purchase {
    private static final String RECEIPT = "receipt";
    private static final String SIGNATURE = "signature";

    String mItemType;  // ITEM_TYPE_INAPP
    String mOrderId;
    String mSku;
    int mPurchaseState;
    String mToken;
    String mOriginalJson;
    String mSignature;
    /**
     * The receipt object written out again by JSONObject, not the text that was passed in. Spacing
     * and key order may differ.
     */
    String mReceipt;

    /** Reads a receipt made by getReceiptJsonWithSignature. */
    public Purchase(String itemType, String jsonReceipt) throws JSONException {
        this(itemType, new JSONObject(jsonReceipt));
    }

    /** Reads a receipt made by getReceiptJsonWithSignature, as the purchase of the given SKU. */
    public Purchase(String itemType, String sku, String jsonReceipt) throws JSONException {
        // The given SKU replaces the productId from the purchase data, even when productId is
        // missing.
        this(itemType, jsonReceipt);
        mSku = sku;
    }

    private Purchase(String itemType, JSONObject receipt) throws JSONException {
        mItemType = itemType;
        mOriginalJson = receipt.getString(RECEIPT);
        // "receipt" and "signature" are required: getString throws JSONException when either is
        // missing.
        mSignature = receipt.getString(SIGNATURE);
        mReceipt = receipt.toString();
        // The purchase data is parsed a second time. Missing fields become "" or 0 through opt, so
        // they never throw.
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mToken = o.optString("purchaseToken");
    }

    /** Reads the purchase data and signature as the billing service gives them. */
    static Purchase fromPurchaseData(String itemType, String jsonPurchaseInfo, String signature)
            throws JSONException {
        // Wrapped in the receipt shape, so one constructor parses purchases from both the service
        // and stored receipts.
        return new Purchase(itemType, new JSONObject().put(RECEIPT, jsonPurchaseInfo).put(SIGNATURE, signature));
    }

    String getItemType() { return mItemType; }
    String getSku() { return mSku; }
    String getToken() { return mToken; }
    public String getOrderId() { return mOrderId; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    /** Returns the receipt: the purchase data and its signature in one JSON object text. */
    public String getReceiptJsonWithSignature() { return mReceipt; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
