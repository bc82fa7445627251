/*
 * Base for transformable layers filled with a ColorGradient brush, which is either a solid colour
 * or a gradient. Changes to the brush through setSolidColor and configure, and every restore or
 * attach, end in updateShape. updateShape pushes the brush into the filter paint along with the
 * current translation, scale, snapped rotation and centre. Undo states carry the brush as a
 * serialized string, so restoring one replaces the brush object.
 */
package com.telrarel.app;

import android.content.Context;

public abstract class ShapeLayer extends TransformableLayer {
    private ColorGradient brush;

    /**
     * The brush is serialized at construction, so brush edits made afterwards do not change an
     * existing action.
     */
    public abstract static class ShapeAction extends TransformableLayer.TransformableState {
        private String savedState;

        public ShapeAction(ShapeLayer layer) {
            super(layer);
            this.savedState = ColorGradient.serialize(layer.brush);
        }
    }

    public ShapeLayer(int width, int height) {
        super(width, height);
        this.brush = new ColorGradient();
    }

    public ColorGradient getBrush() {
        return brush;
    }

    /**
     * The centre is in canvas space: translation plus half the scaled content width. For example,
     * translate 10, scale 2 and width 100 give 10 + 2 * 100 / 2 = 110.
     */
    protected float getCenterX() {
        return getTranslateXRaw() + getScaleX() * getContentWidth() / 2;
    }

    protected float getCenterY() {
        return getTranslateYRaw() + getScaleY() * getContentHeight() / 2;
    }

    protected void updateShape() {
        brush.applyToPaint(getFilterPaint(),
                new float[]{getTranslateXRaw(), getTranslateYRaw()},
                getScaleX(),
                getScaleY(),
                getSnappedRotation(),
                getCenterX(), getCenterY());
    }

    @Override
    protected void restoreState(History.HistoryEntry state) {
        super.restoreState(state);
        brush = ColorGradient.deserialize(((ShapeAction) state).savedState);
        updateShape();
    }

    public void setSolidColor(int color) {
        brush.setType(0);
        brush.setSolidColor(color);
        updateShape();
        notifyChanged();
    }

    @Override
    protected void setDefaults() {
        super.setDefaults();
        // The defaults always discard the previous brush and start from type 0 with solid colour -1.
        brush = new ColorGradient();
        brush.setType(0);
        brush.setSolidColor(-1);
    }

    /**
     * Whenever a gradient is configured, the solid colour is reset to -1, the same value
     * setDefaults uses.
     */
    public void configure(int type, float x1, float y1, float x2, float y2, int[] colors, float[] positions) {
        brush.setType(type);
        brush.setStartPoint(new float[]{x1, y1});
        brush.setEndPoint(new float[]{x2, y2});
        brush.setColors(colors);
        brush.setStops(positions);
        brush.setSolidColor(-1);
        updateShape();
        notifyChanged();
    }

    public ShapeLayer(ShapeLayer other) {
        super(other);
        // Deep-clone.
        brush = ColorGradient.deserialize(ColorGradient.serialize(other.brush));
    }

    @Override
    protected void onAttach(Context context) {
        super.onAttach(context);
        updateShape();
    }

    /**
     * Replaces the brush without calling updateShape or notifyChanged, unlike setSolidColor and
     * configure.
     */
    public void setBrush(ColorGradient brush) {
        this.brush = brush;
    }
}
