/*
 * Base state for a drawable, undoable layer: visibility and selection flags, canvas size, a
 * display scale, a dirty flag, one preview listener, one change listener and the history host
 * handed in through setHost. The scale ties drawing and touch together: draw scales the canvas by
 * it and mapTouchEvent divides event coordinates by it, so with scale 2 a touch at x = 200 maps to
 * canvas x = 100. onAttach and clear are empty here.
 */
package com.telrarel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Layer implements History.HistoryOwner {
    /**
     * LayerManager.drawLayers skips layers whose flag is false, and toggleVisibility flips it.
     */
    private boolean enabled = true;
    private boolean selected = false;
    private int canvasWidth;
    private int canvasHeight;
    private Layer.PreviewListener previewListener;
    private float scale = 1f;
    private ChangeListener changeListener;
    private History.HistoryListener canvasHost;
    private boolean dirty = false;

    public Layer copy() {
        return null;
    }

    public Layer(int canvasWidth, int canvasHeight) {
        this.setDefaults();
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    /**
     * Copies enabled, canvas size, scale and dirty only. Selection, listeners and the history host
     * are not carried over, so the copy starts detached.
     */
    public Layer(Layer configLayer) {
        this.enabled = configLayer.enabled;
        this.canvasWidth = configLayer.canvasWidth;
        this.canvasHeight = configLayer.canvasHeight;
        this.scale = configLayer.scale;
        this.dirty = configLayer.dirty;
    }

    interface PreviewListener {
        void onNotify(Layer layer);
    }

    /**
     * Clears the listener only when the given one is the current one, so removing a stale listener
     * leaves a newer one attached.
     */
    void removePreviewListener(PreviewListener oldListener) {
        if (oldListener == previewListener) {
            this.previewListener = null;
        }
    }

    interface ChangeListener {
        void onChanged(Layer layer);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void notifyPreview() {
        if (previewListener != null) {
            previewListener.onNotify(this);
        }
    }

    public void notifyChanged() {
        if (changeListener != null) {
            changeListener.onChanged(this);
        }
    }

    public void markDirty() {
        dirty = true;
    }

    void setDefaults() {
        this.enabled = true;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected History.HistoryListener getHost() {
        return canvasHost;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    protected boolean isDirty() {
        return dirty;
    }

    public boolean isSelected() {
        return selected;
    }

    protected void onAttach(Context context) {}

    public void clear() {}

    void setPreviewListener(PreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    /**
     * Scales the canvas in place and does not restore it; LayerManager.drawLayers brackets each
     * call with save and restore so one layer's scale does not carry into the next.
     */
    public void draw(Canvas canvas) {
        canvas.scale(scale, scale);
    }

    public boolean mapTouchEvent(MotionEvent event) {
        // Rewrites the coordinates of the passed event itself, so the caller's event is changed
        // once this returns.
        event.setLocation(event.getX() / scale, event.getY() / scale);
        return true;
    }

    public void setHost(History.HistoryListener host) {
        this.canvasHost = host;
    }

    /**
     * This base implementation ignores apply and only clears the flag.
     */
    public void clearDirty(boolean apply) {
        this.dirty = false;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Identity only, with hashCode left as the Object default to match, so list lookups such as
     * indexOf and remove in LayerManager find this exact instance.
     */
    @Override
    public boolean equals(Object obj) {
        return obj == this;
    }

    protected final float getScale() {
        return scale;
    }
}
