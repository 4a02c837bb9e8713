package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's SkuDetails: a product of the stand-in store.
 */
public class SkuDetails {

    private final String _sku;
    private final String _type;
    private final String _title;
    private final String _price;
    private final String _description;

    SkuDetails(String sku, String type, String title, String price, String description) {
        _sku = sku;
        _type = type;
        _title = title;
        _price = price;
        _description = description;
    }

    public String getSku() {
        return _sku;
    }

    /**
     * Package-private here, unlike the library's SkuDetails, where getType is public.
     */
    String getType() {
        return _type;
    }

    public String getTitle() {
        return _title;
    }

    public String getPrice() {
        return _price;
    }

    public String getDescription() {
        return _description;
    }
}
