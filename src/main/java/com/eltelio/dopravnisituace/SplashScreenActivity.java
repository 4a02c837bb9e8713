/*
 * Gates app start on a network check and a consent flow from Google's User Messaging Platform,
 * then hands off to MainActivity. onCreate runs the connectivity check first, and only if it
 * passes does consentStatus request updated consent information. That request either loads a form
 * through loadForm or goes straight on. loadForm keeps reloading and showing the form while
 * consent is still required, so the splash stays until the user has chosen. Every other outcome,
 * including a failed update or a failed form load, starts MainActivity and finishes this activity.
 * Without a connection, a non-cancelable dialog offers retries that rerun the same check and
 * consent path.
 */
package com.eltelio.dopravnisituace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class SplashScreenActivity extends BaseActivity {

    /**
     * Assigned in consentStatus and read by the callbacks in loadForm, so loadForm must only run
     * after consentStatus has set it.
     */
    private ConsentInformation consentInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // When offline, internetConnectionCheck shows the retry dialog itself and returns false,
        // so the consent flow then starts from the dialog's button instead of here.
        if (internetConnectionCheck()) {
            consentStatus();
        }
    }

    public void consentStatus() {

        // Both helpers are inherited. The update runs asynchronously and reports to one of the two
        // listeners passed below.
        consentInformation = getConsentInformation(this);
        ConsentRequestParameters params = getConsentRequestParameters(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // Any available form is loaded; whether it is actually shown is decided
                        // later in loadForm from the consent status.
                        if (consentInformation.isConsentFormAvailable())
                            loadForm();

                        else {
                            // finish removes the splash from the back stack, so Back from
                            // MainActivity does not return here.
                            Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }

                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                    // A failed consent update does not block the app: the user sees a short notice
                    // and continues to MainActivity as if no form were needed.
                    Toast.makeText(getApplicationContext(),"connection error",Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

    }

        /**
         * Loads the consent form and routes on the current consent status. REQUIRED shows the
         * form, and its dismissal calls loadForm again, so the form reappears until the status
         * changes. OBTAINED and every other status continue to MainActivity.
         */
        public void loadForm() {
            UserMessagingPlatform.loadConsentForm(
                    this,
                    new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                        @Override
                        public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                                // Show the form again until the user has made a choice
                                consentForm.show(SplashScreenActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(@Nullable FormError formError) {
                                        loadForm();
                                    }
                                });
                            } else if (consentInformation.getConsentStatus() ==
                                    ConsentInformation.ConsentStatus.OBTAINED) {
                                Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            else {
                                Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    },
                    new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                        @Override
                        public void onConsentFormLoadFailure(FormError formError) {
                            // A form that cannot be loaded also lets the user continue instead of
                            // staying on the splash.
                            Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
            );
        }




    /**
     * Adds a blocking dialog on top of the inherited check; because it is not cancelable, the only
     * way out is the try-again button.
     */
    @Override
    protected boolean internetConnectionCheck() {
        boolean connected = super.internetConnectionCheck();
        if (!connected) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.no_internet_connection)
                    .setInverseBackgroundForced(true)
                    .setMessage(R.string.no_internet_connection_msg)
                    .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Each retry runs this override again: still offline shows a fresh
                            // dialog, while online starts consent just as onCreate does.
                            if (internetConnectionCheck())
                                consentStatus();
                        }
                    })
                    .setCancelable(false)
                    .create().show();
        }

        // The result is the check that decided the dialog, so retry and the caller never both go on.
        return connected;
    }
}
