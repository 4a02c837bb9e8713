package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's BillingResult: a response code of
 * BillingClient.BillingResponseCode and a debug message.
 */
public class BillingResult {

    private final int _responseCode;
    private final String _debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        _responseCode = responseCode;
        _debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return _responseCode;
    }

    public String getDebugMessage() {
        return _debugMessage;
    }
}
