/*
 * Builds a four-page color chooser inside the given container and keeps its hex field, old/new
 * preview and color picker in step. The pages are, in order, the picker with recent-color
 * swatches, a custom palette, a default palette and copicPalettePage. The hex field is the hub.
 * Swatch taps and picker moves write hex text through updateHexText. The text watcher parses each
 * full code and pushes it to the listener, the picker and the preview, and getSelectedColor reads
 * the preview's new color. Picker moves and recent-color taps also record pendingColor, which
 * saveColorToPalette adds to recent colors only while it is still the selected color.
 */
package com.telrarel.app.colorpicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.telrarel.app.AppUtils;
import com.telrarel.app.R;
import com.telrarel.app.SBViewPager;
import com.telrarel.app.colorpicker.custom_palette.PaletteEditorActivity;
import com.telrarel.app.colorpicker.custom_palette.PaletteStore;
import com.telrarel.app.views.OldNewColorView;

import java.util.ArrayList;
import java.util.List;

public class ColorManagerView {


    private static final String TAG = "g0";
    private Context context;
    private EditText hexEditText;
    private OldNewColorView oldNewColorView;
    private boolean alphaEnabled;
    private SBViewPager viewPager;
    private ColorPickerView colorPicker;
    private View copicPalettePage;
    private View customPalettePage;
    private View defaultPalettePage;
    private View pickerPage;
    /**
     * Last color chosen on the picker page, by dragging the picker or tapping a recent-color
     * swatch. It is null until then and again after clearPendingColor. Taps on the other pages
     * leave it unchanged.
     */
    private Integer pendingColor;
    private List<ColorView> pickerSwatches;
    private List<ColorView> customSwatches;
    /**
     * The 24 swatches of copicPalettePage, found by the tags "0" to "23". showPalette recolors
     * them from one family's color array.
     */
    private ColorView[] copicSwatches;
    private OnColorSelectedListener colorChangedListener;

    /**
     * The container must hold the hex field, preview, pager and tab layout. setUpViews runs first
     * so the page views and colorPicker exist before the hex watcher and the pager adapter use
     * them.
     */
    public ColorManagerView(@NonNull View container, boolean alphaSliderVisible, @ColorInt int initialColor) {
        this.context = container.getContext();
        this.alphaEnabled = alphaSliderVisible;
        setUpViews(initialColor);
        hexEditText = container.findViewById(R.id.color_edit_text);
        // Limits input to AARRGGBB with alpha, or RRGGBB without it. These are the two lengths
        // Color.parseColor accepts after a '#'.
        hexEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(alphaEnabled ? 8 : 6)
        });

        // %08x prints the int as unsigned hex, so 0xFF2187BB becomes "ff2187bb". Without alpha,
        // the substring(2) below drops the alpha byte and shows "2187bb".
        String text = initialColor != Color.TRANSPARENT ? String.format("%08x", initialColor) : "00000000";
        Log.d(TAG, "ColorManagerView: "+ initialColor + ", " + text);
        // The text is set before the watcher below is attached. So this starting value reaches
        // neither the listener nor oldNewColorView, which is only looked up further down.
        hexEditText.setText(alphaEnabled ? text : text.substring(2));
        // On Done, this hides the keyboard, drops focus and only validates: a bad code shows a
        // toast, while a valid one was already applied by the watcher during typing. Returning
        // true consumes the action.
        hexEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                AppUtils.hideKeyboard(context, hexEditText);
                clearEditFocus();
                try {
                    Color.parseColor("#" + hexEditText.getText().toString());
                } catch (IllegalArgumentException e) {
                    Toast.makeText(this.context, R.string.please_enter_valid_color, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            return false;
        });
        hexEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Runs on every keystroke. Incomplete codes such as "21b" throw and are
                    // ignored, so only a full 6- or 8-digit code takes effect. With alpha enabled,
                    // a 6-digit code still parses, as an opaque color.
                    int colour = Color.parseColor("#" + s.toString());
                    if (colorChangedListener != null) {
                        colorChangedListener.onColorSelected(colour);
                    }
                    // This check stops a color that came from the picker through updateHexText
                    // from being set back on the picker.
                    if (colour != colorPicker.getColor()) {
                        colorPicker.setColor(colour);
                    }
                    // The preview's new color is what getSelectedColor reports, so it always holds
                    // the last code that parsed.
                    oldNewColorView.setNewColor(colour);
                } catch (IllegalArgumentException e) {
                    // ignore
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        oldNewColorView = container.findViewById(R.id.old_new_color_view);
        oldNewColorView.setNewColor(initialColor);
        oldNewColorView.setOldColor(initialColor);

        viewPager = container.findViewById(R.id.view_pager);
        // Each page view is inflated once in setUpViews and handed back here whenever the pager
        // needs that position.
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public boolean isViewFromObject(View view, @NonNull Object o) {
                return view == o;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                switch (position) {
                    case 0:
                        container.addView(pickerPage);
                        return pickerPage;
                    case 1:
                        container.addView(customPalettePage);
                        return customPalettePage;
                    case 2:
                        container.addView(defaultPalettePage);
                        return defaultPalettePage;
                    case 3:
                        container.addView(copicPalettePage);
                        return copicPalettePage;
                    default:
                        throw new IllegalArgumentException();
                }
            }

            @Override
            public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
                // The page must be detached here because the same view object is added again when
                // its position is re-created, and a view can have only one parent.
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles are taken by position from a string array, which must have at least four
                // entries.
                return context.getResources().getStringArray(R.array.color_manager_pages)[position];
            }
        });
        // Opens on index 2, the default palette page.
        viewPager.setCurrentItem(2);

        TabLayout tabLayout = container.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(this.viewPager, true);

        // Forcing left-to-right keeps the tab order and swipe direction matching the page indices
        // under right-to-left locales.
        tabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        viewPager.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * @return the currently-selected color
     */
    public int getSelectedColor() {
        // The preview's new color changes only when the hex watcher parses a valid code.
        return this.oldNewColorView.getNewColor();
    }

    /**
     * clears highlight from all swatches
     */
    public void clearSwatchSelection() {
        // Resets the frame drawable on the swatches of all four pages. Default-palette swatches
        // are not kept in a field, so they are found again through that page's touchables.
        for (View swatch : pickerSwatches) {
            if (swatch instanceof ColorView) {
                ((ColorView) swatch).setImageResource(R.drawable.frame_circular_gray100);
            }
        }
        for (View swatch : defaultPalettePage.getTouchables()) {
            if (swatch instanceof ColorView) {
                ((ColorView) swatch).setImageResource(R.drawable.frame_circular_gray100);
            }
        }
        for (View swatch : customSwatches) {
            if (swatch instanceof ColorView) {
                ((ColorView) swatch).setImageResource(R.drawable.frame_circular_gray100);
            }
        }
        for (View swatch : copicPalettePage.getTouchables()) {
            if (swatch instanceof ColorView) {
                ((ColorView) swatch).setImageResource(R.drawable.frame_circular_gray100);
            }
        }
        for (ColorView swatch : copicSwatches) {
            if (swatch instanceof ColorView) {
                swatch.setImageResource(R.drawable.frame_circular_gray100);
            }
        }
    }

    /**
     * Setting the text fires the hex watcher, which updates the preview, the picker and the
     * listener. Without alpha, the leading byte is cut, so 0x802187BB becomes "2187BB".
     */
    private void updateHexText(@ColorInt int color) {
        if (this.alphaEnabled) {
            hexEditText.setText(String.format("%08x", color).toUpperCase());
        } else {
            hexEditText.setText(String.format("%08x", color).toUpperCase().substring(2));
        }
    }

    public void clearEditFocus() {
        hexEditText.clearFocus();
    }

    public void clearPendingColor() {
        this.pendingColor = null;
    }

    public void saveColorToPalette() {
        // A color is saved only while the pending picker color is still the selected one. For
        // example, after dragging to 0xFF2187BB and then tapping a default swatch of another
        // color, nothing is saved.
        if (pendingColor != null && getSelectedColor() == pendingColor) {
            PaletteStore.recentColorsStore(context).addColor(pendingColor);
        }
    }

    /**
     * Copies the stored custom palette into customSwatches. It can be called again to refresh them
     * after the palette changes.
     */
    public void loadCustomPalette() {
        List<Integer> palette = PaletteStore.customPaletteStore(context).loadColors();
        fillSwatches(customSwatches, palette);
    }

    public void loadRecentPalette() {
        List<Integer> palette = PaletteStore.recentColorsStore(context).loadColors();
        fillSwatches(pickerSwatches, palette);
    }

    /**
     * colors may hold at most 24 entries, one per swatch. Swatches beyond its length stay hidden,
     * so a 10-color family shows swatches 0 to 9.
     */
    private void showPalette(int[] colors) {
        for (ColorView swatch : copicSwatches) {
            swatch.setVisibility(View.INVISIBLE);
        }
        for (int i = 0; i < colors.length; i++) {
            copicSwatches[i].setVisibility(View.VISIBLE);
            copicSwatches[i].setColor(colors[i]);
        }
    }

    public void setColorChangedListener(OnColorSelectedListener colorChangedListener) {
        this.colorChangedListener = colorChangedListener;
    }

    private void setUpViews(@ColorInt int initialColor) {
        Context context = this.context;
        Resources res = this.context.getResources();
        // This listener is shared by the default, custom and copicPalettePage swatches. It only
        // rewrites the hex text and never sets pendingColor.
        final View.OnClickListener onClickListener = v -> updateHexText(((ColorView)v).getColor());
        defaultPalettePage = LayoutInflater.from(context).inflate(R.layout.color_picker_default_palette, null, false);
        for (View swatch: defaultPalettePage.getTouchables()) {
            if (!(swatch instanceof ColorView)) {
                continue;
            }
            swatch.setOnClickListener(onClickListener);
        }

        customPalettePage = LayoutInflater.from(context).inflate(R.layout.color_picker_custom_palette, null, false);
        customPalettePage.findViewById(R.id.edit_colors).setOnClickListener(v -> this.context.startActivity(PaletteEditorActivity.newIntent(this.context)));
        customSwatches = new ArrayList<>();
        // customSwatches must be collected before loadCustomPalette below fills them.
        for (View swatch: customPalettePage.getTouchables()) {
            if (!(swatch instanceof ColorView)) {
                continue;
            }
            customSwatches.add((ColorView) swatch);
            swatch.setOnClickListener(onClickListener);
        }

        loadCustomPalette();

        copicPalettePage = LayoutInflater.from(context).inflate(R.layout.color_picker_copic_palette, null, false);
        // The layout must tag 24 ColorViews "0" to "23". They stay invisible until a family button
        // fills them.
        copicSwatches = new ColorView[24];
        for (int i = 0; i < copicSwatches.length; i++) {
            copicSwatches[i] = copicPalettePage.findViewWithTag(i+"");
            copicSwatches[i].setOnClickListener(onClickListener);
            copicSwatches[i].setVisibility(View.INVISIBLE);
        }
        // Each family button is itself a ColorView. Tapping it puts its own color in the hex field
        // and fills the 24 swatches from its resource color array.
        copicPalettePage.findViewById(R.id.bv).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.bv));
        });
        copicPalettePage.findViewById(R.id.v).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.v));
        });
        copicPalettePage.findViewById(R.id.rv_0).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.rv_0));
        });
        copicPalettePage.findViewById(R.id.rv_1).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.rv_1));
        });
        copicPalettePage.findViewById(R.id.r_0).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.r_0));
        });
        copicPalettePage.findViewById(R.id.r_1).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.r_1));
        });
        copicPalettePage.findViewById(R.id.yr).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.yr));
        });
        copicPalettePage.findViewById(R.id.y).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.y));
        });
        copicPalettePage.findViewById(R.id.g_0).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.g_0));
        });
        copicPalettePage.findViewById(R.id.g_1).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.g_1));
        });
        copicPalettePage.findViewById(R.id.bg_0).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.bg_0));
        });
        copicPalettePage.findViewById(R.id.bg_1).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.bg_1));
        });
        copicPalettePage.findViewById(R.id.b_0).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.b_0));
        });
        copicPalettePage.findViewById(R.id.b_1).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.b_1));
        });
        copicPalettePage.findViewById(R.id.e_0).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.e_0));
        });
        copicPalettePage.findViewById(R.id.e_1).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.e_1));
        });
        copicPalettePage.findViewById(R.id.e_2).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.e_2));
        });
        copicPalettePage.findViewById(R.id.c).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.c));
        });
        copicPalettePage.findViewById(R.id.w).setOnClickListener(v -> {
            updateHexText(((ColorView)v).getColor());
            showPalette(res.getIntArray(R.array.w));
        });

        pickerPage = LayoutInflater.from(context).inflate(R.layout.color_picker_view, null, false);
        // Jumps to page 1, the custom palette.
        pickerPage.findViewById(R.id.swap_button).setOnClickListener(v -> {
            viewPager.setCurrentItem(1, true);
        });
        colorPicker = pickerPage.findViewById(R.id.color_picker);
        colorPicker.setAlphaSliderVisible(alphaEnabled);
        colorPicker.setColor(initialColor);
        colorPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onColorChanged(@ColorInt int selectedColor) {
                updateHexText(selectedColor);
                // Recording the color here lets saveColorToPalette add it to recent colors later.
                pendingColor = selectedColor;
            }

            @Override
            public void onTrackingStarted() {
                // Page swiping is off while the picker is dragged, so horizontal drags move the
                // picker instead of flipping pages.
                viewPager.setSwappable(false);
            }

            @Override
            public void onTrackingStopped() {
                viewPager.setSwappable(true);
            }
        });
        // Unlike swatches on the other pages, the recent-color swatches here also set
        // pendingColor.
        final View.OnClickListener pickerListener = v -> {
            @ColorInt int color = ((ColorView) v).getColor();
            pendingColor = color;
            updateHexText(color);
        };
        pickerSwatches = new ArrayList<>();
        for (View swatch: pickerPage.getTouchables()) {
            if (!(swatch instanceof ColorView)) {
                continue;
            }
            pickerSwatches.add((ColorView) swatch);
            swatch.setOnClickListener(pickerListener);
        }
        // Fills pickerSwatches from the recent colors, so the list above must be built first.
        loadRecentPalette();
    }

    /**
     * Hides every swatch, then colors and shows the first min(swatches, colors) in order. For
     * example, 10 swatches and 3 colors leave 7 hidden, and an empty color list hides them all.
     */
    private static void fillSwatches(@NonNull List<ColorView> swatches, @NonNull List<Integer> colors) {
        for (View swatch : swatches) {
            swatch.setVisibility(View.INVISIBLE);
        }
        int colorCount = colors.size();
        int swatchCount = swatches.size();
        for (int i = 0; (i < swatchCount) && (i < colorCount); i++) {
            ColorView swatch = swatches.get(i);
            swatch.setColor(colors.get(i));
            swatch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener is set through setColorChangedListener. It also fires for swatch and picker
     * choices, since those reach it through the hex text.
     */
    public interface OnColorSelectedListener {
        /**
         * Called whenever the hex text parses to a valid color.
         *
         * @param newColor the new color
         */
        void onColorSelected(@ColorInt int newColor);
    }
}
