/*
 * Draws with a repeating bitmap shader and butt caps, tinting through a color filter instead of
 * the paint color.
 */
package com.telrarel.app.drawingtools.strokes;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;

/**
 * A tintable marker like pen stroke.
 */
public class MarkerStroke extends PaintStroke {

    public MarkerStroke(Bitmap shader, float min, float max) {
        super(min, max);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setShader(new BitmapShader(shader, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    @Override
    public void setColor(int color) {
        // SRC_ATOP lays the color over the shader's visible pixels, keeping their alpha; the paint
        // alpha stays untouched.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }
}
