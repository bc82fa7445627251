/*
 * Lets the user pick a canvas size and passes it to a target fragment. onCreate derives the
 * default sides from the display's real size and orientation. onCreateDialog, which the lifecycle
 * runs afterward, fills both fields with those defaults and wires the buttons. The default-size
 * and square buttons answer at once, while OK validates typed numbers first. Every accepted size
 * goes through returnCanvasSize, so a target fragment must be set before the dialog is shown.
 */
package com.telrarel.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for a canvas size and reports it through returnCanvasSize. Defaults come from the real
 * screen size computed in onCreate(Bundle).
 */
public class CanvasSizeDialog extends DialogFragment {

    public static CanvasSizeDialog newInstance() {
        return new CanvasSizeDialog();
    }

    private EditText widthEditText;
    private EditText heightEditText;

    /**
     * Set in onCreate. They are read for the initial field text, the two shortcut buttons and the
     * upper size limit.
     */
    private int defaultWidth;
    private int defaultHeight;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_canvas_size_dialog, null);

        widthEditText = v.findViewById(R.id.width_edit_text);
        widthEditText.setText(getString(R.string.number, defaultWidth));
        heightEditText = v.findViewById(R.id.height_edit_text);
        heightEditText.setText(getString(R.string.number, defaultHeight));

        v.findViewById(R.id.default_size).setOnClickListener(
                view -> {
                    dismiss();
                    returnCanvasSize(defaultWidth, defaultHeight);
                }
        );
        v.findViewById(R.id.square).setOnClickListener(
                view -> {
                    dismiss();
                    // The shorter default side is used for both dimensions, so defaults 1080x1770
                    // give 1080x1080.
                    int minimalSize = Math.min(defaultWidth, defaultHeight);
                    returnCanvasSize(minimalSize, minimalSize);
                }
        );

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(v);
        // A toast rejects input when a field is not an integer, when a side is below 1, or when a
        // side exceeds the limit. AlertDialog closes on the click either way.
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        int width, height;
                        try {
                            width = Integer.parseInt(widthEditText.getText().toString());
                            height = Integer.parseInt(heightEditText.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(
                                    getContext(),
                                    R.string.message_for_canvas_size_error,
                                    Toast.LENGTH_LONG)
                            .show();
                            return;
                        }
                        if (width < 1 || height < 1) {
                            Toast.makeText(
                                    getContext(),
                                    R.string.message_for_canvas_size_error,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        // The limit is 1.5 times the larger default side, truncated, so defaults
                        // 1080x1770 give 2655.
                        int maxsize = (int) (1.5f * Math.max(defaultHeight, defaultWidth));
                        if (width > maxsize || height > maxsize) {
                            Toast.makeText(
                                    getContext(),
                                    getString(R.string.message_for_too_big_canvas_size, maxsize),
                                    Toast.LENGTH_LONG)
                            .show();
                            return;
                        }
                        returnCanvasSize(width, height);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        // getDimension returns pixels for the device density, and the cast drops the fraction.
        int fiftyDp = (int) getResources().getDimension(R.dimen.d_50_dp);
        boolean isPhone = getResources().getBoolean(R.bool.is_phone);
        // A landscape phone or a portrait non-phone swaps the screen sides. The default then takes
        // the height as width, and fiftyDp is subtracted from the side used as height.
        if (isPhone && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ||
                !isPhone && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // A landscape phone reporting 1920x1080 with fiftyDp 150 gets width 1080 and height
            // 1920 - 150 = 1770.
            defaultWidth = screenSize.y;
            defaultHeight = screenSize.x - fiftyDp;
        } else {
            // A portrait phone reporting 1080x1920 with fiftyDp 150 gets 1080x1770, the same as in
            // landscape.
            defaultWidth = screenSize.x;
            defaultHeight = screenSize.y - fiftyDp;
        }
    }

    /**
     * Calls the target fragment's onActivityResult directly with RESULT_OK and "width"/"height"
     * extras, so delivery is synchronous. getTargetFragment() must not be null.
     */
    private void returnCanvasSize(int width, int height) {
        Intent intent = new Intent();
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }
}
