/*
 * Colour swatch that shows two colours split along a diagonal. The whole view is filled with the
 * new colour, and a triangle over the top-left half is painted in the old colour. The old colour
 * is kept only in the paint used for the triangle, while the new colour is a plain int. The
 * triangle path is built in onSizeChanged from the current size.
 */
package com.telrarel.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class OldNewColorView extends View {

    private int newColor;
    private Paint oldPaint;
    private Path path;

    public OldNewColorView(Context context) {
        this(context, null);
    }

    public OldNewColorView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public OldNewColorView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Both colours start as black, so the swatch looks uniform until one is set.
        this.newColor = Color.BLACK;
        this.oldPaint = new Paint();
        this.oldPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.oldPaint.setColor(Color.BLACK);
    }

    public int getNewColor() {
        return this.newColor;
    }

    /**
     * Read back from the paint, because the old colour is stored nowhere else.
     */
    public int getOldColor() {
        return this.oldPaint.getColor();
    }

    public void setNewColor(int color) {
        this.newColor = color;
        // invalidate schedules onDraw so the swatch repaints with the new value.
        invalidate();
    }

    public void setOldColor(int color) {
        this.oldPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.oldPaint != null) {
            // Filling first lets the triangle drawn next cover its half.
            canvas.drawColor(this.newColor);
            canvas.drawPath(this.path, this.oldPaint);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Triangle covering the top-left half of the view
        this.path = new Path();
        this.path.moveTo(0.0F, 0.0F);
        // For a 100 by 40 view the corners are (0,0), (0,40) and (100,0), so the diagonal runs
        // from bottom-left to top-right.
        this.path.lineTo(0.0F, (float) height);
        this.path.lineTo((float) width, 0.0F);
        this.path.lineTo(0.0F, 0.0F);
    }
}
