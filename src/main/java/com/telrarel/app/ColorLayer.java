package com.telrarel.app;

import android.graphics.Canvas;
import android.graphics.Color;

import com.telrarel.app.UndoHistory.LayerState;
import com.telrarel.app.UndoHistory.MemoryCopier;

public class ColorLayer extends CanvasItem {

    public interface ColorListener {
        void onColorChanged(int color);
    }

    private int color;
    private ColorListener listener;
    private int savedColor;

    public ColorLayer(int contentWidth, int contentHeight) {
        super(contentWidth, contentHeight);
    }

    @Override
    public void draw(Canvas canvas2D) {
        super.draw(canvas2D);
        canvas2D.drawColor(color);
    }

    @Override
    public void markDirty() {
        super.markDirty();
        // The snapshot is taken after super.markDirty(), at the start of an edit; clearDirty()
        // later records or restores it.
        savedColor = color;
    }

    @Override
    void enable() {
        super.enable();
        color = Color.WHITE;
    }

    public int getColor() {
        return color;
    }

    @Override
    public LayerState removeParentListener(LayerState savedState) {
        // The current color is captured before the saved one is applied, so the returned state can
        // reverse this step. listener must be set here, since this path does not check for null.
        LayerState currentState = new ColorState(color);
        color = ((ColorState) savedState).color;
        listener.onColorChanged(color);
        notifyChanged();
        notifyParent();
        return currentState;
    }

    @Override
    public void clearDirty(boolean newLayer) {
        super.clearDirty(newLayer);
        // True records the pre-edit color as an undo entry. False reverts through setColor(),
        // which also notifies the listener.
        if (newLayer) {
            getHost().addState(new ColorState(savedColor));
        } else {
            setColor(savedColor);
        }
        notifyParent();
    }

    public void setColor(int color) {
        this.color = color;
        if (listener != null)
            listener.onColorChanged(color);
        notifyChanged();
    }

    public void setListener(ColorListener listener) {
        this.listener = listener;
    }

    private class ColorState implements LayerState {
        private int color;

        ColorState(int color) {
            this.color = color;
        }

        @Override
        public MemoryCopier getLayer() {
            return ColorLayer.this;
        }

        @Override
        public int getType() {
            return 0;
        }
    }
}
