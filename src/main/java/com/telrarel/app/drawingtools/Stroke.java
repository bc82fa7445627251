package com.telrarel.app.drawingtools;

import android.graphics.Paint;

/**
 * Base class for the tools that draw with a paint: the paint, the range of widths and the scale
 * that picks a width within that range.
 */
public abstract class Stroke {

    protected Paint paint;
    private float minSize;
    private float maxSize;
    private float scale;
    private float opacity = 1;

    protected Stroke(float min, float max) {
        minSize = min;
        maxSize = max;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    }

    /**
     * Set the scale that picks the width between the min and max size.
     *
     * @param scale 0 for the min size, 1 for the max size
     */
    public void setStrokeScale(float scale) {
        this.scale = scale;
    }

    public float getStrokeScale() {
        return scale;
    }

    /**
     * Set the opacity the stroke is drawn with.
     *
     * @param opacity 0 for transparent, 1 for opaque
     */
    public void setStrokeOpacity(float opacity) {
        this.opacity = opacity;
        paint.setAlpha(Math.round(opacity * 255));
    }

    public float getStrokeOpacity() {
        return opacity;
    }

    public float getMinStrokeSize() {
        return minSize;
    }

    public float getMaxStrokeSize() {
        return maxSize;
    }

    /**
     * Get the width picked by the current scale.
     *
     * @return width in pixels
     */
    public float getStrokeWidth() {
        return minSize + (maxSize - minSize) * scale;
    }

    /**
     * Get how far from its points the stroke may draw.
     *
     * @return margin in pixels
     */
    public int getRenderSize() {
        return (int) Math.ceil(getStrokeWidth());
    }

    public Paint getPaint() {
        return paint;
    }

    public abstract void setColor(int color);
}
