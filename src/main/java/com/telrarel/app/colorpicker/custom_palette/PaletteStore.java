/*
 * Keeps colours as one comma-separated string of hex values under a single key in the default
 * shared preferences. loadColors parses that string; addColor and removeColor each load the list,
 * change it and write it back whole. The two factories pick the key and the limit: 8 for recent
 * colours, 24 for the custom palette.
 */
package com.telrarel.app.colorpicker.custom_palette;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of colours kept in the app's preferences under one key, newest first, each colour once
 * and at most maxSize of them.
 */
public class PaletteStore {

    private static final String RECENT_COLORS_KEY = "recent_colors";
    private static final String CUSTOM_PALETTE_KEY = "custom_palette";
    private static final int MAX_RECENT_COLORS = 8;
    private static final int MAX_CUSTOM_COLORS = 24;

    private final SharedPreferences prefs;
    private final String key;
    private final int maxSize;

    private PaletteStore(Context context, String key, int maxSize) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.key = key;
        this.maxSize = maxSize;
    }

    public static PaletteStore recentColorsStore(Context context) {
        return new PaletteStore(context, RECENT_COLORS_KEY, MAX_RECENT_COLORS);
    }

    public static PaletteStore customPaletteStore(Context context) {
        return new PaletteStore(context, CUSTOM_PALETTE_KEY, MAX_CUSTOM_COLORS);
    }

    @NonNull
    public List<Integer> loadColors() {
        List<Integer> colors = new ArrayList<>();
        // A missing key reads as an empty string and gives an empty list.
        String saved = prefs.getString(key, "");
        if (saved.isEmpty()) {
            return colors;
        }
        for (String color : saved.split(",")) {
            // Parsed as a long because an opaque colour such as "ff000000" is too large for an int
            // parse; the cast keeps the low 32 bits, giving 0xFF000000 back.
            colors.add((int) Long.parseLong(color, 16));
        }
        return colors;
    }

    /**
     * Puts the colour first; an equal colour already stored moves there instead of repeating.
     */
    public void addColor(@ColorInt int color) {
        List<Integer> colors = loadColors();
        // Removes by value, not by index.
        colors.remove(Integer.valueOf(color));
        colors.add(0, color);
        // Drops the oldest colours from the end; adding a new colour to a full custom palette of
        // 24 drops the 24th.
        while (colors.size() > maxSize) {
            colors.remove(colors.size() - 1);
        }
        saveColors(colors);
    }

    public void removeColor(@ColorInt int color) {
        List<Integer> colors = loadColors();
        colors.remove(Integer.valueOf(color));
        saveColors(colors);
    }

    private void saveColors(List<Integer> colors) {
        List<String> hex = new ArrayList<>();
        for (int color : colors) {
            // No zero padding, so 0x0000ff00 is stored as "ff00", which parses back to the same
            // value.
            hex.add(Integer.toHexString(color));
        }
        // apply updates the in-memory preferences at once, so the next loadColors sees the change;
        // an empty list is stored as an empty string.
        prefs.edit().putString(key, TextUtils.join(",", hex)).apply();
    }
}
