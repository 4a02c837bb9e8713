/*
 * Holds a purchase token; build() accepts a missing token, where the Play Billing Library throws.
 */
package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's AcknowledgePurchaseParams: the token of the purchase to
 * acknowledge.
 */
public class AcknowledgePurchaseParams {

    private final String _purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        _purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return _purchaseToken;
    }

    public static class Builder {
        private String _purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            _purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(_purchaseToken);
        }
    }
}
