/*
 * Creates a one-button message dialog whose title, message, button label and finish flag travel in
 * the fragment arguments, so onCreateDialog can rebuild the same dialog after the fragment is
 * recreated. When finishOnExit is true, pressing the button also finishes the host activity;
 * otherwise the button only closes the dialog.
 */
package com.eltelio.dopravnisituace.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {

    public static final MessageDialogFragment getInstance(String title, String message, String button, boolean finishOnExit) {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", message);
        arguments.putString("button", button);
        arguments.putBoolean("finishOnExit", finishOnExit);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog and set up the button click handler

        final boolean finishOnExit = getArguments().getBoolean("finishOnExit", false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"));
        builder.setInverseBackgroundForced(true);
        builder.setMessage(getArguments().getString("message"));
        builder.setPositiveButton(getArguments().getString("button"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finishOnExit is read once in onCreateDialog and captured by this listener; a
                // missing argument reads as false, so the button then just dismisses the dialog.
                if (finishOnExit) {
                    getActivity().finish();
                }
            }
        });

        builder.setCancelable(!finishOnExit);

        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.setCancelable(true);

        return dlg;
    }
}
