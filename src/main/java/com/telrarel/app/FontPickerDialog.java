/*
 * Lets the user choose a font family and a style from two spinners, shows both on a preview
 * TextView, and returns the choice as a family string and a Typeface style int. withFontSettings
 * puts the current family and style into the arguments, onCreateDialog reads them to preselect the
 * spinners, and onDestroy reads the spinner positions back to build the result. The cancelled
 * flag, set by the Cancel button, is the only state passed from the dialog buttons to onDestroy.
 * Spinner positions map to families and styles by index, so the order of the string arrays must
 * match the switches.
 */
package com.telrarel.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;

/**
 * Picks a font family key and a Typeface style and returns them through
 * getTargetFragment().onActivityResult(getTargetRequestCode(), ...).
 */
public class FontPickerDialog extends DialogFragment {
    /**
     * These views are assigned in onCreateDialog and read again in onDestroy, so onDestroy depends
     * on onCreateDialog having run.
     */
    private AppCompatSpinner styleSpinner;
    private AppCompatSpinner familySpinner;
    private TextView previewView;
    private boolean cancelled = false;

    /**
     * The OK button has no listener. A result is sent whenever onDestroy() runs, and it is
     * RESULT_OK unless the cancel button set cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!cancelled) {
            String family;
            // Position 3 and any higher position fall to serif. Position 1, for example, yields
            // the key monospace, which is the same string withFontSettings accepts.
            switch (familySpinner.getSelectedItemPosition()) {
                case 0:
                    family = "default";
                    break;
                case 1:
                    family = "monospace";
                    break;
                case 2:
                    family = "sans_serif";
                    break;
                default:
                    family = "serif";
                    break;
            }
            int style;
            // Positions map one to one onto Typeface.NORMAL, BOLD, ITALIC and BOLD_ITALIC, and the
            // result carries their int values.
            switch (styleSpinner.getSelectedItemPosition()) {
                case 0:
                    style = Typeface.NORMAL;
                    break;
                case 1:
                    style = Typeface.BOLD;
                    break;
                case 2:
                    style = Typeface.ITALIC;
                    break;
                default:
                    style = Typeface.BOLD_ITALIC;
                    break;
            }
            Intent intent = new Intent();
            intent.putExtra("selected_font_family_key", family);
            intent.putExtra("selected_font_style_key", style);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        } else {
            // A cancelled dialog still reports, but with a null Intent, so the target must handle
            // RESULT_CANCELED without data.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_font_family_dialog, null);
        previewView = layout.findViewById(R.id.preview);
        styleSpinner = layout.findViewById(R.id.style_spinner);
        styleSpinner.setAdapter(ArrayAdapter.createFromResource(requireContext(), R.array.font_style_array, R.layout.support_simple_spinner_dropdown_item));
        styleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 builds a new NORMAL Typeface from the current one. Positions 1 to 3
                // use the two-argument setTypeface, which applies the style to the current face's
                // family.
                int style = styleSpinner.getSelectedItemPosition();
                if (style == 0)
                    previewView.setTypeface(Typeface.create(previewView.getTypeface(), Typeface.NORMAL));
                else if (style == 1)
                    previewView.setTypeface(previewView.getTypeface(), Typeface.BOLD);
                else if (style == 2)
                    previewView.setTypeface(previewView.getTypeface(), Typeface.ITALIC);
                else previewView.setTypeface(previewView.getTypeface(), Typeface.BOLD_ITALIC);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Typeface style constants run from 0 to 3, so the incoming int selects the spinner
        // position directly. Any other value leaves the spinner on its first item.
        int style = getArguments().getInt("font_style_key");
        switch (style) {
            case 0:
                styleSpinner.setSelection(0);
                break;
            case 1:
                styleSpinner.setSelection(1);
                break;
            case 2:
                styleSpinner.setSelection(2);
                break;
            case 3:
                styleSpinner.setSelection(3);
                break;
        }
        familySpinner = layout.findViewById(R.id.font_family_spinner);
        familySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The style items 0..3 are NORMAL, BOLD, ITALIC and BOLD_ITALIC, so the chosen
                // style stays on the new family.
                int style = styleSpinner.getSelectedItemPosition();
                // The preview switches to the family's base Typeface but keeps the spinner's
                // style. For example, family position 1 with style position 2 gives italic
                // monospace.
                switch (familySpinner.getSelectedItemPosition()) {
                    case 0:
                        previewView.setTypeface(Typeface.DEFAULT, style);
                        break;
                    case 1:
                        previewView.setTypeface(Typeface.MONOSPACE, style);
                        break;
                    case 2:
                        previewView.setTypeface(Typeface.SANS_SERIF, style);
                        break;
                    default:
                        previewView.setTypeface(Typeface.SERIF, style);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Positions follow the order of R.array.font_family_array. That order must be default,
        // monospace, sans_serif, serif to agree with onDestroy and with the switch below.
        familySpinner.setAdapter(
                new ArrayAdapter<String>(requireContext(),
                        R.layout.support_simple_spinner_dropdown_item,
                        getResources().getStringArray(R.array.font_family_array)));
        // Maps the stored key to a spinner position. A key outside the four known names gives -1,
        // which the next switch ignores, so the spinner stays where the adapter put it. A null key
        // throws, because a switch on a String calls hashCode.
        int familyIndex; switch(getArguments().getString("font_family_key")) {
            case "monospace":
                familyIndex = 1;
                break;
            case "sans_serif":
                familyIndex = 2;
                break;
            case "serif":
                familyIndex = 3;
                break;
            case "default":
                familyIndex = 0;
                break;
            default:
                familyIndex = -1;
        }
        switch (familyIndex) {
            case 0:
                familySpinner.setSelection(0);
                break;
            case 1:
                familySpinner.setSelection(1);
                break;
            case 2:
                familySpinner.setSelection(2);
                break;
            case 3:
                familySpinner.setSelection(3);
                break;
        }
        previewView.setText(R.string.app_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(layout);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marks the result that onDestroy() sends as cancelled.
                cancelled = true;
            }
        });
        return builder.create();
    }

    /**
     * A family of default, monospace, sans_serif or serif preselects that family, and a fontStyle
     * from 0 to 3 preselects a style. Both result paths in onDestroy call getTargetFragment(), so
     * a target fragment must be set on the returned dialog.
     */
    public static FontPickerDialog withFontSettings(String font, int fontStyle) {
        Bundle args = new Bundle();
        args.putString("font_family_key", font);
        args.putInt("font_style_key", fontStyle);
        FontPickerDialog dialogFragment = new FontPickerDialog();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }
}
