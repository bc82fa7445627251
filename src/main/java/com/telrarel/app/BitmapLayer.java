/*
 * Wraps an Android Bitmap as a transformable, drawable layer that can join the undo history.
 * TransformableLayer supplies the transform, and this class supplies the content size, the drawing
 * and the history snapshots. markDirty takes a BitmapState snapshot. clearDirty then either hands
 * that snapshot to the host or restores it. Restoring a history entry redraws the layer and
 * notifies listeners. The content size always comes from the bitmap, so setBitmap has to run
 * before the layer is measured or drawn.
 */
package com.telrarel.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.UUID;

public class BitmapLayer extends TransformableLayer implements Page {

    private final String id;
    private Bitmap bitmap;
    /**
     * Snapshot taken in markDirty; clearDirty consumes it.
     */
    private BitmapState state;

    @Override
    protected TransformableState createState() {
        return new BitmapState();
    }

    @Override
    protected float getContentHeight() {
        return bitmap.getHeight();
    }

    @Override
    protected float getContentWidth() {
        return bitmap.getWidth();
    }

    /**
     * The copy gets its own random id rather than the source's, so the two layers report different
     * labels.
     */
    BitmapLayer(BitmapLayer other) {
        super(other);
        id = UUID.randomUUID().toString();
        bitmap = Bitmap.createBitmap(other.bitmap);
    }

    /**
     * Leaves bitmap unset; the caller must supply one through setBitmap before size or draw calls.
     */
    public BitmapLayer(int w, int h) {
        super(w, h);
        id = UUID.randomUUID().toString();
    }

    @Override
    public String getLabel() {
        return id;
    }

    @Override
    public History.HistoryEntry applyEntry(History.HistoryEntry entry) {
        // The snapshot is built before restoreState runs, so what it takes from the layer is the
        // state before the entry is applied; returning it gives the caller the entry that undoes
        // this one.
        BitmapState toReturn = new BitmapState();
        restoreState(entry);
        return toReturn;
    }

    @Override
    protected void restoreState(History.HistoryEntry state) {
        super.restoreState(state);
        // Both notifications follow the restore so that listeners and the preview see the restored
        // transform.
        notifyChanged();
        notifyPreview();
    }

    @Override
    public void clearDirty(boolean apply) {
        super.clearDirty(apply);
        if (getHost() == null) return;

        // Applying pushes state onto the host; otherwise state is restored. state is null
        // until markDirty has run.
        if (apply)  {
            getHost().onEntry(state);
        } else {
            restoreState(state);
        }

        notifyChanged();
        notifyPreview();
    }

    @Override
    public void markDirty() {
        super.markDirty();
        notifyChanged();
        // The snapshot is taken after the superclass marks the layer dirty, and it is what
        // clearDirty later pushes or restores.
        state = new BitmapState();
    }

    @Override
    public long getByteCount() {
        // Memory is measured through BitmapMemory from the layer itself, while the history
        // snapshots report zero of their own.
        return BitmapMemory.getBitmapByteCount(this);
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawBitmap(bitmap, 0, 0, getFilterPaint());
    }

    @Override
    public Paint getFilterPaint() {
        if (isIdentity()) {
            // A null Paint makes drawBitmap use default drawing, which skips filter work when the
            // transform is the identity.
            return null;
        }
        return super.getFilterPaint();
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    public void centerInBounds() {
        centerInBounds(0, 0, getCanvasWidth(), getCanvasHeight());
    }

    /**
     * Offsets the scaled content so it sits centered in the box. For example, with content width
     * 200, scale 2 and a box from 0 of width 1000, scaleW is 400 and tX is 0 + (1000 - 400) / 2 =
     * 300. Content larger than the box gives a negative offset.
     */
    public void centerInBounds(float sX, float sY, float width, float height) {
        float scaleW = getContentWidth() * getContentScale();
        float tX = sX + (width - scaleW) / 2;
        float scaleH = getContentHeight() * getContentScale();
        float tY = sY + (height - scaleH) / 2;

        setTranslationAt(tX, tY);
    }

    @Override
    public Layer copy() {
        return new BitmapLayer(this);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * A history snapshot that names this layer as its owner, so that applying the entry routes
     * back to applyEntry.
     */
    private class BitmapState extends TransformableLayer.TransformableState {

        BitmapState() {
            super(BitmapLayer.this);
        }

        @Override
        public History.HistoryOwner getOwner() {
            return BitmapLayer.this;
        }

        @Override
        public int getByteCount() {
            // Snapshots count as using no memory, so history size limits ignore them.
            return 0;
        }
    }
}
