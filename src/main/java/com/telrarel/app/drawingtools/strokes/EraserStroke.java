package com.telrarel.app.drawingtools.strokes;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * A stroke that erases existing canvas content.
 */
public class EraserStroke extends PaintStroke {

    public EraserStroke(float min, float max) {
        super(min, max);
        paint.setColor(0xFFFFFFFF);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // The stored opacity is 1 minus the given opacity, so this starts the base opacity at 0.
        setStrokeOpacity(1);
    }

    @Override
    public void setStrokeOpacity(float opacity) {
        // Passing 0.3 stores 0.7.
        super.setStrokeOpacity(1-opacity);
    }

    @Override
    public float getStrokeOpacity() {
        // Mirrored back, so the opacity given to setStrokeOpacity is returned.
        return 1 - super.getStrokeOpacity();
    }

    @Override
    public float getMinStrokeSize() {
        // The minimum is mirrored the same way; the maximum is not.
        return 1 - super.getMinStrokeSize();
    }

    /**
     * Ignored so the tool color never replaces the fixed white.
     */
    @Override
    public void setColor(int color) {
    }
}
