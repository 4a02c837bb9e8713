/*
 * Abstract activity that connects the billing client each time the screen resumes and reports the
 * result through onBillingSetupDone. Code 0 with a null message means connected; otherwise the
 * listener's response code and message are passed on. An exception during setup shows an error
 * dialog instead. Subclasses override onBillingSetupDone, and can turn billing off with
 * enableBilling before onResume runs.
 */
package com.eltelio.dopravnisituace;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.eltelio.dopravnisituace.billing.AspaBillingClient;

public abstract class BillingActivity extends BaseActivity {



    public static String BILLING_PUBLIC_KEY = "";


    public static final String SKU_ID="removeads";

    private static final String TAG = "BillingActivity";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * When false, onResume skips every billing step.
     */
    boolean enableBilling=true;
    @Override
    protected void onResume() {
        super.onResume();
        if(enableBilling) {
            stringTransform(BILLING_PUBLIC_KEY, 39);
            try {
                // If the client is already connected, success is reported at once without
                // reconnecting, so subclasses can receive onBillingSetupDone on every resume.
                if (AspaBillingClient.getInstance().isBillingConnected()) {
                    onBillingSetupDone(0, null);
                } else {
                    AspaBillingClient.getInstance().initialize(this,
                            new AspaBillingClient.BillingConnectionListener() {
                                @Override
                                public void connectedOk() {
                                    onBillingSetupDone(0, null);

                                }

                                @Override
                                public void connectionError(int billingResponseCode, String errMsg) {
                                    onBillingSetupDone(billingResponseCode, errMsg);
                                    Log.d("Billing", "Billing error msg: " + errMsg);
                                }
                            });
                }
            } catch (Exception e) {
                // Covers exceptions thrown while checking or starting the connection, not errors
                // the listener reports later.
                showErrorDialogFinish(getString(R.string.title_activity_pay), getString(R.string.dialog_error_init));
            }
        }
    }

    /*
     * Simple transformation of string
     */
    static String stringTransform(String s, int transKey) {
        // XORs each character with transKey, so running it twice with the same key gives back the
        // input. For example 'A' (65) XOR 39 gives 102 ('f'), and 102 XOR 39 gives 65 again. An
        // empty string yields an empty string.
        char[] crypted = s.toCharArray();
        for (int i = 0; i < crypted.length; i++)
            crypted[i] ^= transKey;

        return String.valueOf(crypted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Results with this request code return before super, so fragments never see them.
        if(requestCode==7529) {
            // Billing flow result is not handled here
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Called with 0 and a null message on success, or with the billing response code and error
     * text on failure.
     */
    protected void onBillingSetupDone(int success, String errMsg) {
        // meant to be overridden in subclasses
    }

}
