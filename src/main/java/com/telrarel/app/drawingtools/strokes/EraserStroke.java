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
        // The stored size is 1 minus the given size, so this starts the base size at 0.
        setStrokeSize(1);
    }

    @Override
    public void setStrokeSize(float size) {
        // Passing 0.3 stores 0.7.
        super.setStrokeSize(1-size);
    }

    @Override
    public float getStrokeSize() {
        // Mirrored back, so the size given to setStrokeSize is returned.
        return 1 - super.getStrokeSize();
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
