/*
 * Edits a piece of text in a dialog and hands the result to the target fragment. The starting text
 * comes from the arguments. The OK button only dismisses; onDismiss then sends the field's text
 * under the result extra key with Activity.RESULT_OK.
 */
package com.telrarel.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class TextInputDialogFragment extends DialogFragment {

    private static final String KEY_TEXT = "key_text";
    private static final String KEY_RESULT_TEXT = "com.example.sketchbook.TextDialog.text";
    private EditText textField;

    public static TextInputDialogFragment newInstance(String text) {
        TextInputDialogFragment fragment = new TextInputDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TEXT, text);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void sendResult(String text) {
        Intent intent = new Intent();
        intent.putExtra(KEY_RESULT_TEXT, text);
        // Needs a target fragment; the request code is passed back so the target can match the
        // result.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // textField is assigned here and read in onDismiss, so the dialog must have been created
        // before it is dismissed.
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_text_dialog, null, false);
        textField = view.findViewById(R.id.edit_text);
        textField.setText(getArguments().getString(KEY_TEXT));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        sendResult(textField.getText().toString());
    }
}
