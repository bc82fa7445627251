package com.telrarel.app.drawing_ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telrarel.app.R;

/**
 * Asks where an image comes from: 0 the gallery, 1 the camera. The choice goes to the target
 * fragment under "chosen_option_key". Closing the dialog without a choice sends nothing.
 */
public class ImageImportOptionDialog extends DialogFragment {
    private static final String CHOSEN_OPTION_KEY = "chosen_option_key";

    public static ImageImportOptionDialog newInstance() {
        return new ImageImportOptionDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.image_import_title);
        builder.setItems(R.array.image_import_options, (dialog, which) -> {
            Intent intent = new Intent();
            intent.putExtra(CHOSEN_OPTION_KEY, which);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        });
        return builder.create();
    }
}
