package com.elneria.painrelief.pro.purchase;

/**
 * The products of the Amazon Appstore build. UPDATEAPP is the unlock of the paid features.
 * Its SKU is a placeholder, like AppStrings.emptyPlaceholderA, to be replaced by the product id
 * of the store listing; it is not empty because the Amazon SDK refuses empty SKUs.
 */
public enum MySku {

    UPDATEAPP("YOUR_UNLOCK_SKU");

    private final String sku;

    MySku(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
