/*
 * Base activity that bundles helpers shared by the app's screens: night or day theme from
 * preferences, toolbar setup with optional back navigation, location permission checks and
 * requests, alert and fragment message dialogs, wait dialog dismissal, consent request parameters
 * and a connectivity check. Subclasses call updateTheme before setContentView and initToolbar
 * after it, as the highway screens do. The toolbar and dialog fields are state that these helpers
 * share with subclasses.
 */
package com.eltelio.dopravnisituace;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.ui.dialogs.MessageDialogFragment;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public class BaseActivity extends AppCompatActivity {

    /**
     * Null until initToolbar runs; subclasses reading it earlier get a NullPointerException.
     */
    protected Toolbar _toolbar = null;

    /**
     * Holds only the most recent message dialog; each show method replaces the reference.
     */
    DialogFragment dialogFragment;
    /**
     * A null value means nothing to dismiss; hideWaitDialog resets it to null.
     */
    DialogFragment waitDialog;



    /**
     * The same code comes back in the permission result callback, so results for this request can
     * be told apart from others.
     */
    protected static final int LOCATION_PERMISION_REQUEST_CODE = 42; // Just a number

    /**
     * setTheme only affects views inflated afterwards, so this must run before setContentView.
     */
    protected void updateTheme() {
        if (PreferenceTool.getInstance().isNightMode()) {
            setTheme(R.style.AppThemeNight);
        } else {
            setTheme(R.style.AppTheme);
        }
    }

    public boolean isPermissionsGranted() {
        // On API 21 and lower this returns true without checking; on newer versions it is true
        // only when fine location has been granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP
                || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        } else return false;
    }

    protected void askForPermisions() {

        // Asks only when the permission is missing; the answer arrives later through the
        // permission result callback, not as a return value.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            //permisions not granted
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(this, permissions, LOCATION_PERMISION_REQUEST_CODE);

        }

    }

    protected void showErrMsg(final String title, final String msg) {
        // Passes null for every listener, so OK only closes the dialog.
        showErrMsg(title, msg, null, null, null);
    }

    /**
     * Builds a cancelable alert whose OK button forwards to onClickListener when one is given.
     * Back and touches outside cancel it, which triggers ocl, and odl fires on every dismissal.
     * Any exception while building or showing is swallowed, and then no dialog appears.
     */
    protected void showErrMsg(String title, final String msg, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener ocl, final DialogInterface.OnDismissListener odl) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setInverseBackgroundForced(true);
            builder.setMessage(msg);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    if (onClickListener != null) {
                        onClickListener.onClick(dialog, id);
                    }
                }

            });
            builder.setCancelable(true);
            if (ocl != null) {
                builder.setOnCancelListener(ocl);
            }
            if (odl != null) builder.setOnDismissListener(odl);

            AlertDialog d = builder.create();
            d.setCanceledOnTouchOutside(true);
            d.show();

        } catch (Exception e) {

        }
    }

    /**
     * Must run after setContentView, or findViewById cannot find the toolbar. With enableBack the
     * navigation icon finishes the activity instead of navigating up.
     */
    protected void initToolbar(int idToolbar, boolean enableBack) {
        _toolbar = findViewById(idToolbar);
        this.setSupportActionBar(_toolbar);
        if (enableBack) {
            showBackOnActionBar();
            _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.this.finish();
                }
            });
        }
    }

    /**
     * Show backbutton in actionBar
     */
    protected void showBackOnActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        // Relies on a support action bar having been set, as initToolbar does; if there is none,
        // getSupportActionBar returns null and this throws NullPointerException.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }



    /**
     * Differs from showErrorDialog only in passing true as the last argument and in swallowing any
     * exception from creating or showing the fragment.
     */
    public void showErrorDialogFinish(String title, String msg) {
        try {
            dialogFragment = MessageDialogFragment.getInstance(title, msg, getString(R.string.dialog_OK), true);
            dialogFragment.show(getSupportFragmentManager(), "error");
        } catch (Exception e) {

        }
    }

    public void showErrorDialog(String title, String msg) {
        // Uses the tag "error"; showMsgDialog is the same call with the tag "msg".
        dialogFragment = MessageDialogFragment.getInstance(title, msg, getString(R.string.dialog_OK), false);
        dialogFragment.show(getSupportFragmentManager(), "error");
    }

    public void showMsgDialog(String title, String msg) {
        dialogFragment = MessageDialogFragment.getInstance(title, msg, getString(R.string.dialog_OK), false);
        dialogFragment.show(getSupportFragmentManager(), "msg");
    }



    public void hideWaitDialog() {
        if (this.waitDialog != null) {

            try {
                // A failed dismissal is logged; the field is still cleared afterwards, so a second
                // call does nothing.
                this.waitDialog.dismiss();
            } catch (IllegalStateException e) {
                Log.d(this.getClass().getSimpleName(), "hideWaitDialog", e);
            } catch (NullPointerException e) {
                Log.d(this.getClass().getSimpleName(), "hideWaitDialog", e);
            }
            this.waitDialog = null;
        }

    }

    /**
     * GDPR consent.
     * Returns an instance of ConsentDebugSettings to use in the ConsentRequestParameters object.
     */
    protected ConsentDebugSettings getConsentDebugSettings(Context context) {
        // Forces the EEA debug geography, so the consent flow behaves as it would for a user in
        // the EEA; getConsentRequestParameters uses these settings only while a debugger is
        // attached.
        return new ConsentDebugSettings.Builder(context)
                // Change the debug geography for the consent form.
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                // Add a test identifier.
                .addTestDeviceHashedId("")
                .addTestDeviceHashedId("")
                .build();
    }

    protected ConsentInformation getConsentInformation(Context context) {
        return UserMessagingPlatform.getConsentInformation(context);
    }

    protected ConsentRequestParameters getConsentRequestParameters(Context context) {
        ConsentRequestParameters consentRequestParameters;
        // The debugger check runs on each call, so one build can produce either form.
        if (Debug.isDebuggerConnected()) {
            consentRequestParameters =
                    new ConsentRequestParameters.Builder()
                            .setConsentDebugSettings(getConsentDebugSettings(context))
                            .build();
        } else {
            consentRequestParameters =
                    new ConsentRequestParameters.Builder()
                            .build();
        }
        return consentRequestParameters;
    }

    /**
     * Internet app availability
     */
    protected boolean internetConnectionCheck() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; a network that is still connecting counts as
        // available.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null)
            return false;
        return activeNetwork.isConnectedOrConnecting();
    }

}
