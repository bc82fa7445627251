package com.telrarel.app.drawing_ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telrarel.app.R;

/**
 * Lists the shapes and curves that can be added as a layer. Items 0 to 3 (rectangle, oval,
 * triangle, right triangle) are returned under "selected_shape", items 4 to 6 (line, quadratic and
 * cubic curve) under "selected_curve", each as its shape type, with RESULT_OK to the target
 * fragment. Closing the dialog without a choice sends nothing.
 */
public class ShapePickerDialog extends DialogFragment {
    private static final String SELECTED_SHAPE = "selected_shape";
    private static final String SELECTED_CURVE = "selected_curve";
    private static final int FIRST_CURVE_TYPE = 4;

    public static ShapePickerDialog newInstance() {
        return new ShapePickerDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.shape_picker_title);
        builder.setItems(R.array.shape_names, (dialog, which) -> {
            Intent intent = new Intent();
            if (which < FIRST_CURVE_TYPE) {
                intent.putExtra(SELECTED_SHAPE, which);
            } else {
                intent.putExtra(SELECTED_CURVE, which);
            }
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        });
        return builder.create();
    }
}
