/*
 * Sets up round-joined, round-capped stroke paint and keeps its width in step with the stroke
 * scale; subclasses decide coloring.
 */
package com.telrarel.app.drawingtools.strokes;

import android.graphics.Paint;

import com.telrarel.app.drawingtools.Stroke;

/**
 * Base class for wrapping common properties shared between different paint based strokes.
 */
public abstract class PaintStroke extends Stroke {

    PaintStroke(float min, float max) {
        super(min, max);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Calls the overridable setStrokeScale, so the paint width matches the scale from
        // construction.
        setStrokeScale(0.5f);
    }

    @Override
    public void setStrokeScale(float scale) {
        super.setStrokeScale(scale);
        paint.setStrokeWidth(getStrokeWidth());
    }

    @Override
    public int getRenderSize() {
        return super.getRenderSize() * 2;
    }
}
