/*
 * Adds a stroke flag and a stroke width to a shape layer and mirrors the flag in the filter
 * paint's style, STROKE or FILL. Copies take both values and reapply the style, and
 * OutlinedShapeState snapshots them for history entries, which restoreState puts back.
 */
package com.telrarel.app.shapelayers;

import android.graphics.Paint;

import com.telrarel.app.History;
import com.telrarel.app.ShapeLayer;

public abstract class OutlinedShape extends ShapeLayer {
    private boolean stroked;
    private float strokeWidth;

    public float getStrokeWidth() {
        return this.strokeWidth;
    }

    public boolean isStroked() {
        return this.stroked;
    }

    /**
     * Only stores the value. The paint is left as it is and no change is signalled.
     */
    public void setStrokeWidth(float w) {
        this.strokeWidth = w;
    }

    /**
     * With no filter paint yet, only the flag is stored and no change is signalled.
     */
    public void setStroked(boolean stroked) {
        this.stroked = stroked;
        if (getFilterPaint() == null) return;
        if (this.stroked) {
            getFilterPaint().setStyle(Paint.Style.STROKE);
        } else {
            getFilterPaint().setStyle(Paint.Style.FILL);
        }
        notifyChanged();
    }

    @Override
    protected void setDefaults() {
        super.setDefaults();
        // By default a shape starts filled, with a stroke width of 1.0.
        this.stroked = false;
        this.strokeWidth = 1.0f;
    }

    /**
     * Takes the owner's values when it is created, so it must be built before the edit it is meant
     * to undo.
     */
    abstract static class  OutlinedShapeState extends ShapeAction {
        private boolean stroked;
        private float strokeWidth;

        OutlinedShapeState(OutlinedShape owner) {
            super(owner);
            this.stroked = owner.stroked;
            this.strokeWidth = owner.strokeWidth;
        }
    }

    OutlinedShape(OutlinedShape other) {
        super(other);
        this.stroked = other.stroked;
        this.strokeWidth = other.strokeWidth;
        // Applies the copied flag to the copy's filter paint without signalling a change.
        if(this.stroked) {
            getFilterPaint().setStyle(Paint.Style.STROKE);
        } else {
            getFilterPaint().setStyle(Paint.Style.FILL);
        }
    }

    OutlinedShape(int width, int height) {
        super(width, height);
    }

    @Override
    protected void restoreState(History.HistoryEntry state) {
        super.restoreState(state);
        OutlinedShapeState shapeState = (OutlinedShapeState) state;
        this.stroked = shapeState.stroked;
        this.strokeWidth = shapeState.strokeWidth;
    }
}
