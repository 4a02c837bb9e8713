/*
 * Shows a blocking progress dialog whose message comes from the fragment arguments; both the
 * fragment and the dialog are non-cancelable and ignore outside taps, so it stays until code
 * dismisses the fragment.
 */
package com.eltelio.dopravnisituace.ui.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class WaitDialogFragment extends DialogFragment {

    public static final WaitDialogFragment getInstance(String message) {
        Bundle arguments = new Bundle();
        arguments.putString("message", message);

        WaitDialogFragment dialog = new WaitDialogFragment();
        dialog.setArguments(arguments);
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build a non-cancelable progress dialog

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // Reading the message from arguments lets a recreated fragment show the same text.
        progressDialog.setMessage(getArguments().getString("message"));
        progressDialog.setCancelable(false);
        progressDialog.setInverseBackgroundForced(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        return progressDialog;
    }
}
