/*
 * Shows a message with a positive and a negative button and reports the pressed button to the
 * target fragment through onActivityResult. The result code is Activity.RESULT_OK or
 * Activity.RESULT_CANCELED, with no data. The message and button labels travel in the arguments
 * bundle, so they are still there when the fragment is recreated.
 */
package com.telrarel.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {
    private static final String KEY_MESSAGE = "message_key";
    private static final String KEY_POSITIVE_BUTTON_TEXT = "message_positive_button_text";
    private static final String KEY_NEGATIVE_BUTTON_TEXT = "message_negative_button_text";

    /**
     * A null label is stored as is and replaced by the ok or cancel string when the dialog is
     * built.
     */
    public static MessageDialogFragment newInstance(String message, String positiveButtonText, String negativeButtonText) {
        MessageDialogFragment instance = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MESSAGE, message);
        bundle.putString(KEY_POSITIVE_BUTTON_TEXT, positiveButtonText);
        bundle.putString(KEY_NEGATIVE_BUTTON_TEXT, negativeButtonText);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Needs a target fragment set before the dialog is shown. The request code is passed back
     * unchanged, so the target can tell this dialog's result apart from others.
     */
    private void sendResult(int action) {
        getTargetFragment().onActivityResult(getTargetRequestCode(), action, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout's root view is used directly as the message view, so it must be a TextView.
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.fragment_message_dialog, null);
        textView.setText(getArguments().getString(KEY_MESSAGE));
        String positiveButtonText;
        String negativeButtonText;
        positiveButtonText = getArguments().getString(KEY_POSITIVE_BUTTON_TEXT);
        if (positiveButtonText == null) {
            positiveButtonText = getString(R.string.ok);
        }
        negativeButtonText = getArguments().getString(KEY_NEGATIVE_BUTTON_TEXT);
        if (negativeButtonText == null) {
            negativeButtonText = getString(R.string.cancel);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(textView);
        builder.setPositiveButton(positiveButtonText, (dialog, which) -> sendResult(Activity.RESULT_OK));
        builder.setNegativeButton(negativeButtonText, (dialog, which) -> sendResult(Activity.RESULT_CANCELED));
        return builder.create();
    }
}
