package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the User Messaging Platform's ConsentInformation: the consent status lives in the
 * app's SharedPreferences; it is REQUIRED until the consent form has been answered, then OBTAINED.
 * An update asks no server and always succeeds; a form is always available.
 */
public class ConsentInformation {

    static final String PREFERENCES_NAME = "com.google.android.ump.consent";
    static final String KEY_CONSENT_STATUS = "consent_status";

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final SharedPreferences _preferences;

    ConsentInformation(Context context) {
        _preferences = preferences(context);
    }

    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                successListener.onConsentInfoUpdateSuccess();
            }
        });
    }

    public boolean isConsentFormAvailable() {
        return true;
    }

    public int getConsentStatus() {
        return _preferences.getInt(KEY_CONSENT_STATUS, ConsentStatus.REQUIRED);
    }

    /**
     * Forgets the answer, so consent is REQUIRED again.
     */
    public void reset() {
        _preferences.edit().remove(KEY_CONSENT_STATUS).apply();
    }
}
