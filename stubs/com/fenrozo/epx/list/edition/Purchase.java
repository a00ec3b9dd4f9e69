/*
 * Stand-in for the in-app billing helper (see IabHelper): one owned SKU.
 */
package com.fenrozo.epx.list.edition;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
