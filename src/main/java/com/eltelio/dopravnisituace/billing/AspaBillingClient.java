/*
 * Wraps Google Play Billing as one shared client for one-time in-app products: querying products
 * and purchases, launching purchases and unlocking ad removal. initialize must succeed before the
 * query methods act, since they check isConnected, which the setup callback sets and a service
 * disconnect clears. Billing flow results arrive in onPurchasesUpdated, which forwards them to the
 * registered PurchaseUpdateListener. For the SKU set by setRemoveAdsSkuId, it also stores the paid
 * flag and acknowledges the purchase. getSkuState turns the owned-purchases query into a SkuState
 * and acknowledges a purchased item as a side effect.
 */
package com.eltelio.dopravnisituace.billing;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.eltelio.dopravnisituace.App;
import com.eltelio.dopravnisituace.BaseActivity;
import com.eltelio.dopravnisituace.R;
import com.eltelio.dopravnisituace.tools.PreferenceTool;

import java.util.List;

public class AspaBillingClient implements PurchasesUpdatedListener {
    /**
     * Built in initialize. launchBilling and acknowledgePurchase use it without checking
     * isConnected, so initialize must have run first.
     */
    private BillingClient billingClient;
    /**
     * True only between an OK setup result and the next disconnect or failed setup. It lets
     * initialize skip rebuilding and gates the query methods.
     */
    private boolean isConnected = false;
    private static AspaBillingClient sInstance = null;
    /**
     * Lock guarding _purchaseListener, so replacing the listener and dispatching to it do not
     * interleave.
     */
    private Object _purchaseListenerSync = new Object();
    private PurchaseUpdateListener _purchaseListener;
    /**
     * While null, onPurchasesUpdated treats no product as ad removal and skips the paid-flag step.
     */
    private String _removeAdsSkuId = null;

    /**
     * States reported by getSkuState. Unknown covers both a failed query and a purchase state
     * other than purchased or pending.
     */
    public enum SkuState {
        Avaliable,
        PurchasePending,
        Purchased,
        Unknown
    }

    public interface BillingConnectionListener {
        void connectedOk();

        void connectionError(int resultCode, String errorMessage);
    }

    public interface SkuStateListener {
        void skuStateResult(SkuState skuState);
    }

    public interface PurchaseUpdateListener {
        void purchaseUpdated(@NonNull BillingResult result, List<Purchase> purchases);
    }

    /**
     * Lazily creates the shared instance on first call; the private constructor makes this the
     * only way to obtain one.
     */
    public static AspaBillingClient getInstance() {
        if (sInstance == null) {
            sInstance = new AspaBillingClient();
        }
        return sInstance;
    }

    private AspaBillingClient() {

    }

    public boolean isBillingConnected() {
        return isConnected;
    }

    public void setRemoveAdsSkuId(String skuId) {
        _removeAdsSkuId = skuId;
    }

    /**
     * If already connected, the listener hears success at once and no new client is built.
     * Otherwise a new client is built with this object as purchase listener and pending purchases
     * enabled, and setup reports through the callback. After a disconnect, calling initialize
     * again builds and connects a fresh client.
     */
    public void initialize(BaseActivity baseActivity, BillingConnectionListener listener) {
        if (isConnected) {
            listener.connectedOk();
        } else {
            billingClient = BillingClient.newBuilder(baseActivity).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        isConnected = true;
                        listener.connectedOk();
                    } else {
                        isConnected = false;
                        // The message is the localized text for the response code, e.g.
                        // SERVICE_TIMEOUT maps through getResultTextInfo to
                        // R.string.service_timeout.
                        listener.connectionError(billingResult.getResponseCode(), App.getLocalizedString(getResultTextInfo(billingResult)));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only the flag is cleared and no reconnect is attempted here, so callers must
                    // call initialize again.
                    isConnected = false;
                }
            });
        }
    }

    public void setPurchaseListener(PurchaseUpdateListener purchaseListener) {
        synchronized (_purchaseListenerSync) {
            _purchaseListener = purchaseListener;
        }
    }

    /**
     * The listener receives every update, including cancellations and errors with a null list. Ad
     * removal is unlocked only when the list is non-null and the matching purchase is PURCHASED;
     * pending purchases reach the listener but unlock nothing.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        synchronized (_purchaseListenerSync) {
            if (_purchaseListener != null) {
                // Runs while holding the lock, so a listener that waits on another thread calling
                // setPurchaseListener would block both.
                _purchaseListener.purchaseUpdated(billingResult, list);
            }
        }
        if (_removeAdsSkuId != null && list != null) {
            Purchase purchase = findPurchaseFor(list, _removeAdsSkuId);
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // The paid flag is stored before acknowledging, so it does not depend on the
                // acknowledgement's outcome.
                PreferenceTool.getInstance().setPaid(true);
                acknowledgePurchase(purchase);
            }
        }
    }


    /**
     * Sends a request only for purchases that are PURCHASED and not yet acknowledged, so calls for
     * an already acknowledged purchase do nothing.
     */
    public void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.d("Now","Should be acknowledge");
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
                        result.getResponseCode();
                    }
                });
            }
        }
    }

    /**
     * Returns the code for launching the flow, not the purchase outcome, which arrives later in
     * onPurchasesUpdated.
     */
    public int launchBilling(Activity activity, SkuDetails item) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(item).build();
        return billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
    }

    /**
     * Returns false without querying when not connected; otherwise true, with product details
     * delivered asynchronously to the listener.
     */
    public boolean queryInAppInventory(List<String> idsList, SkuDetailsResponseListener listener) {
        if (isConnected) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(idsList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), listener);
            return true;
        }
        return false;
    }

    /**
     * Queries owned one-time products only; the result is true if the query was started and false
     * if not connected.
     */
    public boolean queryInAppPurchases(PurchasesResponseListener purchaseListener) {
        if (isConnected) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchaseListener);
            return true;
        }
        return false;
    }

    /**
     * The return value only says whether the query started; the state arrives in the listener.
     * Example: no matching purchase gives Avaliable, a PENDING match gives PurchasePending, and a
     * non-OK result gives Unknown.
     */
    public boolean getSkuState(final String skuId, final SkuStateListener listener) {
        if (isConnected) {
            queryInAppPurchases(new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Purchase purchase = findPurchaseFor(list, skuId);
                        if (purchase == null) {
                            listener.skuStateResult(SkuState.Avaliable);
                        } else {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                listener.skuStateResult(SkuState.Purchased);
                                acknowledgePurchase(purchase);
                            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                listener.skuStateResult(SkuState.PurchasePending);
                            } else {
                                listener.skuStateResult(SkuState.Unknown);
                            }
                        }
                    } else {
                        listener.skuStateResult(SkuState.Unknown);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Returns the first purchase whose SKU list contains skuId, or null when none does, including
     * for an empty list. Null SKU entries are skipped.
     */
    public static Purchase findPurchaseFor(List<Purchase> purchasesList, String skuId) {
        for (Purchase purchase : purchasesList) {
            for (String sku : purchase.getSkus()) {
                if (sku != null && sku.equals(skuId)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /**
     * Maps a billing response code to a string resource for user messages; any code not listed
     * falls to unknown_error.
     */
    public static @StringRes
    int getResultTextInfo(BillingResult billingResult) {
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return R.string.billing_unavaliable;

            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return R.string.feature_not_supported;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return R.string.item_already_owned;

            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return R.string.item_not_owned;

            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return R.string.item_unavailable;

            case BillingClient.BillingResponseCode.OK:
                return R.string.dialog_OK;

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return R.string.service_disconnected;

            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return R.string.service_timeout;

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return R.string.service_unavailable;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                return R.string.user_canceled;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return R.string.developer_error;

            case BillingClient.BillingResponseCode.ERROR:
                return R.string.decline_error;

            default:
                return R.string.unknown_error;
        }
    }

}
