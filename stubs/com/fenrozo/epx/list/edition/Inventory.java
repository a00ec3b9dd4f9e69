/*
 * Stand-in for the in-app billing helper (see IabHelper): the SKUs the store reports as owned.
 */
package com.fenrozo.epx.list.edition;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
