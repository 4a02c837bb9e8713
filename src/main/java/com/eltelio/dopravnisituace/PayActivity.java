/*
 * Shows the remove-ads product and lets the user buy it through the shared billing client. The
 * flow starts when billing setup completes: this screen registers as purchase listener, shows a
 * wait dialog and queries the product details. The details callback keeps the matching entry and
 * then asks for its purchase state, and that answer hides the dialog and fills the views.
 * Purchases made here report back through purchaseUpdated, and onDestroy clears the listener. A
 * failing step hides the wait dialog and shows an error; some of these errors also finish the
 * screen.
 */
package com.eltelio.dopravnisituace;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.eltelio.dopravnisituace.billing.AspaBillingClient;
import com.eltelio.dopravnisituace.ui.dialogs.WaitDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Remove ads: shows the store's remove-ads product with its price and a buy button, or that ads
 * are already removed. The paid flag itself is set by AspaBillingClient when the purchase arrives.
 */
public class PayActivity extends BillingActivity implements AspaBillingClient.PurchaseUpdateListener {

    /**
     * Filled by showProduct, which makes the title and price visible once the details are known.
     */
    TextView tvPayProductTitle;
    TextView tvPayProductPrice;
    TextView tvPayInfo;
    Button btPayBuy;

    /**
     * Null until a details response names SKU_ID; the buy button does nothing while it is null, so
     * an early tap is ignored.
     */
    private SkuDetails _skuDetails = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateTheme();
        setContentView(R.layout.activity_pay);
        initToolbar(R.id.toolbar, true);
        setTitle(R.string.title_activity_pay);

        tvPayProductTitle = findViewById(R.id.tvPayProductTitle);
        tvPayProductPrice = findViewById(R.id.tvPayProductPrice);
        tvPayInfo = findViewById(R.id.tvPayInfo);
        btPayBuy = findViewById(R.id.btPayBuy);
        btPayBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_skuDetails != null) {
                    AspaBillingClient.getInstance().launchBilling(PayActivity.this, _skuDetails);
                }
            }
        });
    }

    @Override
    protected void onBillingSetupDone(int responseCode, String errMsg) {
        super.onBillingSetupDone(responseCode, errMsg);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            AspaBillingClient billingClient = AspaBillingClient.getInstance();
            // The id and the listener are registered before any query, so both are in place before
            // the buy button can become usable.
            billingClient.setRemoveAdsSkuId(SKU_ID);
            billingClient.setPurchaseListener(this);

            // The dialog stays up until one of the callbacks below, or the failure branch, hides
            // it.
            showPayWaitDialog();
            List<String> skuList = new ArrayList<>();
            skuList.add(SKU_ID);
            boolean asked = billingClient.queryInAppInventory(skuList, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                    onProductDetails(billingResult, list);
                }
            });
            // A false return means no request went out and no callback will come, so the dialog
            // must be hidden here and the screen closed.
            if (!asked) {
                hideWaitDialog();
                showErrorDialogFinish(getString(R.string.title_activity_pay), getString(R.string.dialog_error_init));
            }
        } else {
            // Falls back to the generic init text when setup gave no message.
            showErrorDialogFinish(getString(R.string.title_activity_pay), errMsg != null ? errMsg : getString(R.string.dialog_error_init));
        }
    }

    private void onProductDetails(BillingResult billingResult, List<SkuDetails> list) {
        // An error here keeps the screen open with a dialog, whereas setup failures finish the
        // screen.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            hideWaitDialog();
            showErrorDialog(getString(R.string.title_activity_pay), getString(AspaBillingClient.getResultTextInfo(billingResult)));
            return;
        }
        // Reset first so an entry from an earlier response cannot survive; if several entries
        // match, the loop keeps the last one.
        _skuDetails = null;
        if (list != null) {
            for (SkuDetails skuDetails : list) {
                if (SKU_ID.equals(skuDetails.getSku())) {
                    _skuDetails = skuDetails;
                }
            }
        }
        // Covers both a null list and a list that lacks SKU_ID.
        if (_skuDetails == null) {
            hideWaitDialog();
            showErrorDialog(getString(R.string.title_activity_pay), getString(R.string.item_unavailable));
            return;
        }
        // The details alone do not tell whether the product was bought, so the state is asked for
        // next; the dialog is hidden only when that answer arrives.
        boolean asked = AspaBillingClient.getInstance().getSkuState(SKU_ID, new AspaBillingClient.SkuStateListener() {
            @Override
            public void skuStateResult(AspaBillingClient.SkuState skuState) {
                hideWaitDialog();
                showProduct(skuState == AspaBillingClient.SkuState.Purchased);
            }
        });
        if (!asked) {
            hideWaitDialog();
            showErrorDialogFinish(getString(R.string.title_activity_pay), getString(R.string.dialog_error_init));
        }
    }

    /**
     * Requires _skuDetails to be non-null, which onProductDetails checks before asking for the
     * state. When purchased, the info text replaces the buy button; otherwise the button shows and
     * the info text is hidden.
     */
    private void showProduct(boolean purchased) {
        tvPayProductTitle.setText(_skuDetails.getTitle());
        tvPayProductPrice.setText(getString(R.string.pay_price, _skuDetails.getPrice()));
        tvPayProductTitle.setVisibility(View.VISIBLE);
        tvPayProductPrice.setVisibility(View.VISIBLE);
        if (purchased) {
            tvPayInfo.setText(R.string.pay_already_removed);
            tvPayInfo.setVisibility(View.VISIBLE);
            btPayBuy.setVisibility(View.GONE);
        } else {
            tvPayInfo.setVisibility(View.GONE);
            btPayBuy.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Purchases of other products are skipped through findPurchaseFor, and a purchase in any state
     * other than PURCHASED shows nothing. A user cancel stays silent; other errors show a dialog
     * but keep the screen open.
     */
    @Override
    public void purchaseUpdated(@NonNull BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Called before AspaBillingClient sets the paid flag, so the purchase itself is checked.
            if (purchases != null) {
                Purchase purchase = AspaBillingClient.findPurchaseFor(purchases, SKU_ID);
                if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    tvPayInfo.setText(R.string.pay_thanks);
                    tvPayInfo.setVisibility(View.VISIBLE);
                    btPayBuy.setVisibility(View.GONE);
                }
            }
        } else if (responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
            showErrorDialog(getString(R.string.title_activity_pay), getString(AspaBillingClient.getResultTextInfo(result)));
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before the base onDestroy so the singleton client no longer calls back into this
        // finished screen.
        AspaBillingClient.getInstance().setPurchaseListener(null);
        super.onDestroy();
    }

    private void showPayWaitDialog() {
        // Hiding first keeps at most one wait dialog when this is called again.
        hideWaitDialog();
        waitDialog = WaitDialogFragment.getInstance(getString(R.string.pay_wait_msg));
        waitDialog.show(getSupportFragmentManager(), "wait");
    }
}
