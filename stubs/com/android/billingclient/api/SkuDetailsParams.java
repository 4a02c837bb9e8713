package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing Library's SkuDetailsParams: the product ids and the product type
 * a product query asks for.
 */
public class SkuDetailsParams {

    private final List<String> _skusList;
    private final String _skuType;

    private SkuDetailsParams(List<String> skusList, String skuType) {
        _skusList = skusList;
        _skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Package-private here, as is getSkuType; the library's SkuDetailsParams makes both getters
     * public.
     */
    List<String> getSkusList() {
        return _skusList;
    }

    String getSkuType() {
        return _skuType;
    }

    public static class Builder {
        private List<String> _skusList = new ArrayList<>();
        private String _skuType;

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            _skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String skuType) {
            _skuType = skuType;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(_skusList, _skuType);
        }
    }
}
