package com.telrarel.app.drawingtools.brushes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A flat nib held at 45 degrees: the stroke is thick across the nib and thin along it.
 */
public class CalligraphyBrush extends BrushTip {

    private Paint nibPaint;
    private Path nib;

    public CalligraphyBrush(float min, float max) {
        super(min, max);
        nibPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        nibPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        nib = new Path();
    }

    @Override
    public void setColor(int color) {
        nibPaint.setColor(color);
    }

    @Override
    protected void drawTip(Canvas canvas, float fromX, float fromY, float x, float y) {
        // Half of the nib, from its center to one end.
        float half = getStrokeWidth() / 2 * 0.7071f;
        nibPaint.setStrokeWidth(Math.max(getStrokeWidth() / 8, 1));
        // The area the nib sweeps from the previous tip to this one.
        nib.rewind();
        nib.moveTo(fromX - half, fromY + half);
        nib.lineTo(fromX + half, fromY - half);
        nib.lineTo(x + half, y - half);
        nib.lineTo(x - half, y + half);
        nib.close();
        canvas.drawPath(nib, nibPaint);
    }
}
