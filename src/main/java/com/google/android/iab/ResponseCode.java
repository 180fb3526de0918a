package com.google.android.iab;

/**
 * These are the call names for items in the requests to the billing service from the application.
 */
public final class ResponseCode {
    /**
     * Bundle keys used to read values out of billing service replies; the constant name and the
     * key string differ for several entries.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public static final String BUY_INTENT = "BUY_INTENT";
    /**
     * Key of the product details list in a details reply.
     */
    public static final String GET_SKU_DETAILS_LIST = "DETAILS_LIST";
}
