/*
 * Shows a progress dialog, built from a layout, that the user cannot dismiss. The fragment is
 * marked non-cancelable, which blocks the back button, and touches outside are ignored, so the
 * dialog stays until code dismisses it.
 */
package com.telrarel.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class PleaseWaitDialogFragment extends DialogFragment {

    public static PleaseWaitDialogFragment newInstance() {
        PleaseWaitDialogFragment instance = new PleaseWaitDialogFragment();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View self = LayoutInflater.from(getContext()).inflate(R.layout.fragmnet_please_wait_dialog, null, false);
        builder.setView(self);
        AlertDialog alertDialog = builder.create();
        // Set on the fragment rather than the dialog, because DialogFragment applies its own
        // cancelable flag to the dialog it shows.
        setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
}
