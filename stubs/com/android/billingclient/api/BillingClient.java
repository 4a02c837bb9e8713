package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Play Billing Library's BillingClient: a store that sells one product, the app's
 * "removeads", and holds the user's purchases, which are none: a purchase flow always ends unpaid
 * (USER_CANCELED). Only a test can put a purchase in, with putPurchaseForTest. Answers come on the
 * main looper.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    private static final List<SkuDetails> STORE_PRODUCTS = Collections.singletonList(
            new SkuDetails("removeads", SkuType.INAPP, "Odstranit reklamy", "49,00 Kč",
                    "Aplikace už nebude zobrazovat reklamy."));

    /** The user's purchases in the store; all are in-app products. */
    private static final List<Purchase> sPurchases = new ArrayList<>();
    private static int sPurchaseCount = 0;

    private final PurchasesUpdatedListener _purchasesUpdatedListener;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        _purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: the store holds a purchase of sku in the given Purchase.PurchaseState
     * (PURCHASED or PENDING), not yet acknowledged.
     */
    public static void putPurchaseForTest(String sku, int purchaseState) {
        synchronized (sPurchases) {
            sPurchaseCount++;
            sPurchases.add(new Purchase(sku, purchaseState, "purchase-token-" + sPurchaseCount, false));
        }
    }

    /**
     * For tests only: the store forgets every purchase.
     */
    public static void clearPurchasesForTest() {
        synchronized (sPurchases) {
            sPurchases.clear();
        }
    }

    /**
     * Always answers OK; no service is contacted and no disconnect is ever reported.
     */
    public void startConnection(final BillingClientStateListener listener) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    /**
     * Answers the store's products among the asked ids and of the asked type.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : STORE_PRODUCTS) {
            if (product.getType().equals(params.getSkuType()) && params.getSkusList().contains(product.getSku())) {
                found.add(product);
            }
        }
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> found = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            synchronized (sPurchases) {
                found.addAll(sPurchases);
            }
        }
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found);
            }
        });
    }

    /**
     * The flow starts (OK) and ends without a purchase: the listener is told USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _purchasesUpdatedListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED, "The user canceled the purchase."), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Marks the held purchase of the token acknowledged; ITEM_NOT_OWNED when the store holds none.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (sPurchases) {
            for (int i = 0; i < sPurchases.size(); i++) {
                Purchase purchase = sPurchases.get(i);
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    sPurchases.set(i, new Purchase(purchase.getSkus().get(0), purchase.getPurchaseState(),
                            purchase.getPurchaseToken(), true));
                    responseCode = BillingResponseCode.OK;
                    break;
                }
            }
        }
        final BillingResult result = new BillingResult(responseCode, "");
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener _purchasesUpdatedListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            _purchasesUpdatedListener = listener;
            return this;
        }

        /**
         * Only returns the builder; nothing records that pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Accepts a null listener and pending purchases left unenabled; the library's build throws
         * for either.
         */
        public BillingClient build() {
            return new BillingClient(_purchasesUpdatedListener);
        }
    }
}
