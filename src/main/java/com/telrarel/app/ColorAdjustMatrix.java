/*
 * Builds up a color transform on itself: each concat call loads one step into a reused scratch
 * matrix and post-concatenates it, so steps take effect in call order.
 */
package com.telrarel.app;

import android.graphics.ColorMatrix;

public class ColorAdjustMatrix extends ColorMatrix {

    private ColorMatrix scratch = new ColorMatrix();

    ColorAdjustMatrix() {}

    void concatValues(float[] values) {
        scratch.set(values);
        super.postConcat(scratch);
    }

    void concatSaturation(float value) {
        scratch.reset();
        scratch.setSaturation(value);
        super.postConcat(scratch);
    }
}
