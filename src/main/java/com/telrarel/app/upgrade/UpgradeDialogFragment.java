/*
 * Shows a three-button upgrade notice and reports the chosen button back to the fragment that
 * opened it. The choice travels as an Intent extra passed to that fragment's onActivityResult with
 * RESULT_OK. The response is "ok", "later" or "cancel", and getUserResponse reads it back out of
 * that Intent.
 */
package com.telrarel.app.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telrarel.app.R;

public class UpgradeDialogFragment extends DialogFragment {

    public static UpgradeDialogFragment newInstance() {
        return new UpgradeDialogFragment();
    }

    public static String getUserResponse(Intent intent) {
        return intent.getStringExtra("user_response");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated without a parent, and its root must be a TextView for this cast
        // to succeed.
        TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.fragment_upgrade_dialog, null);
        view.setText(R.string.this_version_is_no_loger);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> sendResponse("ok"));
        builder.setNeutralButton(R.string.later, (dialog, which) -> sendResponse("later"));
        // If recorded through UpgradeChecker.recordPrompt, "cancel" stops further prompts, while
        // "ok" and "later" allow another one after four hours.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> sendResponse("cancel"));
        return builder.create();
    }

    private void sendResponse(String response) {
        Intent intent = new Intent();
        intent.putExtra("user_response", response);
        // Requires a target fragment to be set before the dialog is shown; the result is delivered
        // by a direct call rather than through the fragment manager.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }
}
