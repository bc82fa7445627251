package com.telrarel.app.drawingtools.brushes;

import android.graphics.Canvas;

import com.telrarel.app.drawingtools.PointSink;
import com.telrarel.app.drawingtools.Stroke;

/**
 * Base class for brushes that stamp their tip along the touch path onto a canvas. The stroke
 * paint holds the opacity the finished stroke is drawn with.
 */
public abstract class BrushTip extends Stroke implements PointSink {

    /**
     * Distance between two tips, in percent of the tip width.
     */
    private float spacing;
    private boolean enabled = true;
    private Canvas canvas;
    private float lastX;
    private float lastY;

    protected BrushTip(float min, float max) {
        super(min, max);
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set the canvas the tips are stamped onto.
     *
     * @param canvas the canvas to stamp onto
     */
    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void addPoints(float[] shape) {
        int count = (int) shape[shape.length - 1];
        int segmentType = (int) shape[shape.length - 2];
        int i = 0;
        if (segmentType == 0) {
            lastX = shape[0];
            lastY = shape[1];
            drawTip(canvas, lastX, lastY, lastX, lastY);
            i = 2;
        }
        for (; i + 1 < count; i += 2) {
            stampTo(shape[i], shape[i + 1]);
        }
    }

    /**
     * Stamp tips from the last tip towards the point, one spacing apart. What is left over is
     * carried to the next point.
     */
    private void stampTo(float x, float y) {
        float step = Math.max(getStrokeWidth() * spacing / 100f, 1);
        float dx = x - lastX;
        float dy = y - lastY;
        float distance = (float) Math.hypot(dx, dy);
        int steps = (int) (distance / step);
        for (int n = 0; n < steps; n++) {
            float tipX = lastX + dx * step / distance;
            float tipY = lastY + dy * step / distance;
            drawTip(canvas, lastX, lastY, tipX, tipY);
            lastX = tipX;
            lastY = tipY;
        }
    }

    /**
     * Draw one tip.
     *
     * @param canvas the canvas to draw onto
     * @param fromX x of the previous tip, or x for the first tip of a stroke
     * @param fromY y of the previous tip, or y for the first tip of a stroke
     * @param x x of the tip center
     * @param y y of the tip center
     */
    protected abstract void drawTip(Canvas canvas, float fromX, float fromY, float x, float y);
}
