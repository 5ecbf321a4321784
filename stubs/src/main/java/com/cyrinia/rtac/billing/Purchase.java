/*
 * Stand-in for the in-app billing helper's purchase of one product.
 */
package com.cyrinia.rtac.billing;

public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
