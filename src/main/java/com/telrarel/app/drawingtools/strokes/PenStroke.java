/*
 * Plain paint stroke; recoloring keeps the current opacity.
 */
package com.telrarel.app.drawingtools.strokes;

/**
 * A solid pen stroke with tinting.
 */
public class PenStroke extends PaintStroke {

    public PenStroke(float min, float max) {
        super(min, max);
    }

    @Override
    public void setColor(int color) {
        int alpha = paint.getAlpha();
        // Paint.setColor replaces the alpha too, so the saved value is restored after.
        paint.setColor(color);
        paint.setAlpha(alpha);
    }
}
