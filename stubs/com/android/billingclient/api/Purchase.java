package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for the Play Billing Library's Purchase: one product bought (or pending) in the
 * stand-in store, as a query answers it.
 */
public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String _sku;
    private final int _purchaseState;
    private final String _purchaseToken;
    private final boolean _acknowledged;

    Purchase(String sku, int purchaseState, String purchaseToken, boolean acknowledged) {
        _sku = sku;
        _purchaseState = purchaseState;
        _purchaseToken = purchaseToken;
        _acknowledged = acknowledged;
    }

    /**
     * Always a one-item list in this stub; the library's Purchase can list several products.
     */
    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(_sku));
    }

    public int getPurchaseState() {
        return _purchaseState;
    }

    public String getPurchaseToken() {
        return _purchaseToken;
    }

    public boolean isAcknowledged() {
        return _acknowledged;
    }
}
