package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Stand-in for the User Messaging Platform's ConsentForm: a plain dialog that cannot be cancelled,
 * with two answers, consent (positive button) and no consent (negative button). Either answer
 * stores OBTAINED and tells the dismissed listener with no error.
 */
public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm() {
    }

    public void show(final Activity activity, final OnConsentFormDismissedListener dismissedListener) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConsentInformation.preferences(activity).edit()
                        .putInt(ConsentInformation.KEY_CONSENT_STATUS, ConsentInformation.ConsentStatus.OBTAINED)
                        .apply();
                dismissedListener.onConsentFormDismissed(null);
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle("Souhlas s použitím údajů")
                .setMessage("Aplikace zobrazuje reklamy. Souhlasíte s tím, aby reklamní partneři použili vaše údaje "
                        + "k výběru reklam, které se vám zobrazí?")
                .setPositiveButton("Souhlasím", answer)
                .setNegativeButton("Nesouhlasím", answer)
                .setCancelable(false)
                .show();
    }
}
