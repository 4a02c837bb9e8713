package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's BillingFlowParams: the product a purchase flow is for.
 */
public class BillingFlowParams {

    private final SkuDetails _skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        _skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails _skuDetails;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            _skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(_skuDetails);
        }
    }
}
