/*
 * Shows a dialog fragment for choosing an opaque color from a hex field, a picker and recent-color
 * swatches, with an optional button to pick from the canvas instead. The hex text drives the
 * state: picker moves and swatch taps rewrite it. Its watcher then moves the picker, paints
 * selectedColorView and reports the color live to a ResultListener target. selectedColorView's
 * background holds the selected color. onDismiss reads it and reports to the target fragment
 * through onActivityResult, steered by the cancelled and pickFromScreen flags that the buttons
 * set.
 */
package com.telrarel.app.colorpicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telrarel.app.AppUtils;
import com.telrarel.app.R;
import com.telrarel.app.colorpicker.custom_palette.PaletteStore;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerDialog extends DialogFragment {

    private TextView hexText;
    private View selectedColorView;
    /**
     * Set only by the Cancel button; every other dismissal is reported as a result.
     */
    private boolean cancelled = false;
    /**
     * Set by the canvas-pick button just before it dismisses the dialog.
     */
    private boolean pickFromScreen = false;

    /**
     * The color travels in the arguments under "old_color" and is read back when the dialog is
     * built.
     * With pickFromScreenEnabled the dialog offers to pick the color from the canvas instead.
     */
    public static ColorPickerDialog newInstance(int defaultColor, boolean pickFromScreenEnabled) {
        Bundle b = new Bundle();
        b.putInt("old_color", defaultColor);
        b.putBoolean("pick_from_screen_enabled", pickFromScreenEnabled);
        ColorPickerDialog d = new ColorPickerDialog();
        d.setArguments(b);
        return d;
    }

    /**
     * The brush's dialog: it offers the pick from the canvas and keeps the chosen color among the
     * recent colors.
     */
    public static ColorPickerDialog newInstanceForBrush(int brushColor) {
        ColorPickerDialog d = newInstance(brushColor, true);
        // The flag goes into the arguments bundle that newInstance attached.
        d.getArguments().putBoolean("save_to_recent", true);
        return d;
    }

    private void updateHexText(@ColorInt int color) {
        // Always drops the alpha byte, since the dialog has no alpha slider: 0xFF2187BB shows as
        // "2187BB".
        hexText.setText(String.format("%08x", color).toUpperCase().substring(2));
    }

    public static ColorPickerDialog createDefault() {
        // Has no arguments, so the dialog opens on the fallback color, hides the canvas-pick
        // button and saves no recent color.
        return new ColorPickerDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_color_pciker_dialog, null);
        selectedColorView = view.findViewById(R.id.selected_color_view);
        // A stored 0 and missing arguments both fall back to opaque 0xFF2187BB, so transparent
        // black can never be the starting color.
        int defaultColor = getArguments() != null ? getArguments().getInt("old_color", 0) : 0;
        if (defaultColor == 0) {
            defaultColor = 0xFF2187BB;
        }
        selectedColorView.setBackgroundColor(defaultColor);
        ColorPickerView picker = view.findViewById(R.id.color_picker_view);
        picker.setAlphaSliderVisible(false);
        // Picker moves only rewrite the hex text. The watcher then updates selectedColorView and
        // the target.
        picker.setOnColorChangedListener(newColor -> updateHexText(newColor));
        picker.setColor(defaultColor);
        hexText = view.findViewById(R.id.color_edit_text);
        hexText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        String current = String.format("%08x", defaultColor).substring(2);
        // Set before the watcher is attached, so the starting color is not reported to the target.
        hexText.setText(current);
        hexText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppUtils.hideKeyboard(getContext(), hexText);
                    hexText.clearFocus();
                    try {
                        Color.parseColor("#"+hexText.getText().toString());
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(hexText.getContext(), R.string.please_enter_valid_color, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return false;
            }
        });
        hexText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    int colour = Color.parseColor("#"+s.toString());
                    // This check keeps a color that came from the picker from being set back on
                    // it.
                    if (colour != picker.getColor()) {
                        picker.setColor(colour);
                    }
                    selectedColorView.setBackgroundColor(colour);
                    // A target that implements ResultListener gets each valid code as it is typed
                    // or picked, together with the target request code.
                    if (getTargetFragment() instanceof ResultListener) {
                        ((ResultListener) getTargetFragment()).onDialogResult(getTargetRequestCode(), colour);
                    }
                } catch (IllegalArgumentException e) {
                    // ignore
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        View.OnClickListener onClickListener = v -> updateHexText(((ColorView)v).getColor());

        List<Integer> palette = PaletteStore.recentColorsStore(view.getContext()).loadColors();
        List<ColorView> swatches = new ArrayList<ColorView>();
        for (View swatch: view.getTouchables()) {
            if (!(swatch instanceof ColorView)) {
                continue;
            }
            swatches.add((ColorView) swatch);
            swatch.setVisibility(View.INVISIBLE);
        }
        // Only swatches that receive a recent color get the click listener; the rest stay
        // invisible. With 5 swatches and 2 colors, 3 stay hidden.
        for (int i = 0; (i < swatches.size()) && (i < palette.size()); i++) {
            ColorView swatch = swatches.get(i);
            swatch.setColor(palette.get(i));
            swatch.setOnClickListener(onClickListener);
            swatch.setVisibility(View.VISIBLE);
        }

        View pickFromScreenButton = view.findViewById(R.id.pick_from_screen);
        // Without this flag the button is removed, so pickFromScreen can become true only when it
        // was enabled.
        if (getArguments() != null && getArguments().getBoolean("pick_from_screen_enabled")) {
            pickFromScreenButton.setOnClickListener(v -> {
                pickFromScreen = true;
                dismiss();
            });
        } else {
            pickFromScreenButton.setVisibility(View.GONE);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(view);
        // With a null listener, OK simply closes the dialog, and onDismiss then reports the
        // current color.
        alertDialogBuilder.setPositiveButton(R.string.ok, null);
        alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) ->{
            cancelled =true;
        });
        return alertDialogBuilder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A target fragment must be set, since both branches report to it. A back press or a tap
        // outside also arrives here with cancelled false, so it returns RESULT_OK.
        if (cancelled) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        } else {
            Intent intent = new Intent();
            intent.putExtra("selected_color", getSelectedColor());
            if (pickFromScreen) {
                // The canvas pick starts from the color the dialog was opened with.
                intent.putExtra("pick_color_from_screen", true);
                // Arguments exist here because the canvas-pick button is wired only when they
                // carry the enable flag.
                intent.putExtra("old_color", getArguments().getInt("old_color"));
            } else if (getArguments() != null && getArguments().getBoolean("save_to_recent")) {
                PaletteStore.recentColorsStore(getContext()).addColor(getSelectedColor());
            }
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        super.onDismiss(dialog);
    }

    @ColorInt
    public int getSelectedColor() {
        // The cast holds because setBackgroundColor in onCreateDialog installs a color drawable.
        // Call this only after the dialog has been built.
        return ((ColorDrawable)selectedColorView.getBackground()).getColor();
    }

    /**
     * Implemented by the target fragment to follow the color while the dialog is open.
     */
    public interface ResultListener {
        void onDialogResult(int requestCode, @ColorInt int color);
    }
}
