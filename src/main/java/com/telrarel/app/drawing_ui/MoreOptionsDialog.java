package com.telrarel.app.drawing_ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telrarel.app.R;

/**
 * The phone's list of extra drawing actions. The chosen row's index goes to the target fragment
 * through onActivityResult with RESULT_OK, under OPTION_KEY: 0 zoom to fit, 1 add text, 2 pick
 * image, 3 add shape.
 */
public class MoreOptionsDialog extends DialogFragment {
    private static final String OPTION_KEY = "selected_option";

    public static MoreOptionsDialog newInstance() {
        return new MoreOptionsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(R.array.more_options_items, (dialog, which) -> {
            Intent data = new Intent();
            data.putExtra(OPTION_KEY, which);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        });
        return builder.create();
    }
}
