package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's AcknowledgePurchaseResponseListener: answer of a
 * purchase acknowledgement.
 */
public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
