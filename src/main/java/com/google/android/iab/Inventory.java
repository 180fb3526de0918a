package com.google.android.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases that the user owns, by SKU, as the billing service reported them.
 */
public class Inventory {
    /**
     * Keyed by SKU and kept in the order added. A second purchase of the same SKU replaces the
     * first.
     */
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    /**
     * Package-private, so only this package makes and fills inventories.
     */
    Inventory() {
    }

    /** Returns the purchase of the given SKU, or null if the user does not own it. */
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    /** Returns the SKUs of all owned items of the given type ("inapp"). */
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
