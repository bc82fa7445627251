/*
 * A layer that fills the canvas with one color, white by default, and takes part in undo history.
 * markDirty remembers the color when an edit starts; clearDirty either records that color as a
 * history entry or reverts to it, and applyEntry swaps the current color with a stored one.
 */
package com.telrarel.app;

import android.graphics.Canvas;
import android.graphics.Color;

import com.telrarel.app.History.HistoryEntry;
import com.telrarel.app.History.HistoryOwner;

public class ColorLayer extends Layer {

    public interface ColorListener {
        void onColorChanged(int color);
    }

    private int color;
    private ColorListener listener;
    /**
     * Color captured by markDirty; clearDirty either commits this value to history or restores it.
     */
    private int savedColor;

    public ColorLayer(int width, int height) {
        super(width, height);
    }

    @Override
    public void draw(Canvas canvas2D) {
        super.draw(canvas2D);
        // drawColor fills the whole clip with one color on top of whatever super.draw produced.
        canvas2D.drawColor(color);
    }

    @Override
    public void markDirty() {
        super.markDirty();
        savedColor = color;
    }

    @Override
    void setDefaults() {
        super.setDefaults();
        color = Color.WHITE;
    }

    public int getColor() {
        return color;
    }

    /**
     * Swaps states: returns the color from before the restore, so the history can apply it back
     * later.
     */
    @Override
    public HistoryEntry applyEntry(HistoryEntry savedState) {
        HistoryEntry currentState = new ColorState(color);
        color = ((ColorState) savedState).color;
        listener.onColorChanged(color);
        notifyChanged();
        notifyPreview();
        return currentState;
    }

    @Override
    public void clearDirty(boolean apply) {
        super.clearDirty(apply);
        if (apply) {
            getHost().onEntry(new ColorState(savedColor));
        } else {
            setColor(savedColor);
        }
        notifyPreview();
    }

    /**
     * The listener is optional here; the change is not recorded in history until clearDirty(true).
     */
    public void setColor(int color) {
        this.color = color;
        if (listener != null)
            listener.onColorChanged(color);
        notifyChanged();
    }

    public void setListener(ColorListener listener) {
        this.listener = listener;
    }

    private class ColorState implements HistoryEntry {
        private int color;

        ColorState(int color) {
            this.color = color;
        }

        @Override
        public HistoryOwner getOwner() {
            return ColorLayer.this;
        }

        @Override
        public int getByteCount() {
            return 0;
        }
    }
}
