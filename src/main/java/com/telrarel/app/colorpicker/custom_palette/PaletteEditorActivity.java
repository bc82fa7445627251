/*
 * Lets the user grow and shrink the custom palette. The picker's current colour is added with the
 * add button, and tapping a swatch removes that colour; after either change showColors rebuilds
 * the whole swatch row from the store, so the row always shows the stored order.
 */
package com.telrarel.app.colorpicker.custom_palette;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.telrarel.app.R;
import com.telrarel.app.colorpicker.ColorPickerView;
import com.telrarel.app.colorpicker.ColorView;

/**
 * Adds the picker's colour to the custom palette, and removes a colour when its swatch is tapped.
 */
public class PaletteEditorActivity extends AppCompatActivity {

    private PaletteStore store;
    private ViewGroup paletteColors;

    public static Intent newIntent(Context context) {
        return new Intent(context, PaletteEditorActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_palette_editor);
        store = PaletteStore.customPaletteStore(this);
        paletteColors = findViewById(R.id.palette_colors);
        ColorPickerView picker = findViewById(R.id.color_picker);
        // With the alpha slider hidden, every colour the picker produces is opaque.
        picker.setAlphaSliderVisible(false);
        findViewById(R.id.add_color).setOnClickListener(v -> {
            store.addColor(picker.getColor());
            showColors();
        });
        showColors();
    }

    /**
     * The row is rebuilt from the store rather than patched, which keeps it in the store's
     * newest-first order and trimmed to its limit.
     */
    private void showColors() {
        paletteColors.removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.swatch_size);
        for (int color : store.loadColors()) {
            ColorView swatch = new ColorView(this);
            swatch.setColor(color);
            swatch.setImageResource(R.drawable.frame_circular_gray100);
            swatch.setOnClickListener(v -> {
                // Removal is by value, so it also works after the row has been rebuilt.
                store.removeColor(color);
                showColors();
            });
            paletteColors.addView(swatch, new ViewGroup.LayoutParams(size, size));
        }
    }
}
