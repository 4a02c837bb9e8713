package com.eltelio.dopravnisituace.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ChoicesDialogFragment extends DialogFragment {

    /**
     * Arguments go into a Bundle rather than fields so they survive the fragment being recreated
     * by the system; onCreateDialog reads them back by the same keys.
     */
    public static final ChoicesDialogFragment getInstance(String title, String message, String textYes, String textNo, int dialogId) {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", message);
        arguments.putString("yesText", textYes);
        arguments.putString("noText", textNo);
        // The id is handed back unchanged to onYes/onNo, letting one host tell apart several
        // dialogs built from this class.
        arguments.putInt("dialogId", dialogId);

        ChoicesDialogFragment dialog = new ChoicesDialogFragment();
        dialog.setArguments(arguments);
        dialog.setCancelable(false);

        return dialog;
    }

    // The activity that creates an instance of this dialog fragment must
    // implement this interface in order to receive event callbacks.
    // Each method passes the dialog id so the host knows which dialog was answered.
    public interface YesNoListener {
        public void onYes(int dialogId);

        public void onNo(int dialogId);
    }

    /**
     * Failing here, at attach time, surfaces a host that lacks YesNoListener immediately instead
     * of at the first button click, where the unchecked cast would throw.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        if (!(activity instanceof YesNoListener)) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement YesNoListener");
        }
    }

    /**
     * setCancelable(false) on the fragment, set in getInstance, means back and outside taps do not
     * dismiss, so the host always gets exactly one of onYes or onNo.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Build the dialog and set up the button click handlers
        return new AlertDialog.Builder(getActivity())
            .setTitle(getArguments().getString("title"))
            .setInverseBackgroundForced(true)
            .setMessage(getArguments().getString("message"))
            .setPositiveButton(getArguments().getString("yesText"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((YesNoListener) getActivity()).onYes(getArguments().getInt("dialogId"));
                }
            })
            .setNegativeButton(getArguments().getString("noText"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((YesNoListener) getActivity()).onNo(getArguments().getInt("dialogId"));
                }
            }).setCancelable(false).create();
    }
}
