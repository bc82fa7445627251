/*
 * A raster drawing layer that owns a canvas-sized ARGB bitmap and its Canvas, takes strokes from a
 * DrawingFacade, and records an undo entry through getHost().onEntry before each stroke, clear or
 * delete changes pixels. Touch events go to the drawing tool, which calls back through the
 * listener installed in setSelected to draw paths or stroke bitmaps into the canvas. Selection
 * paths support delete, cut and extract, and erase mode switches which side of the path is
 * affected. Transform editing is bracketed by markDirty, which crops the content into savedBitmap,
 * and clearDirty, which either bakes the transform into the pixels or restores the saved state.
 * SketchAction entries carry a region snapshot, a whole-content snapshot or transform state only,
 * and applyEntry returns the inverse of each.
 */
package com.telrarel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.Keep;

import com.telrarel.app.History.HistoryEntry;
import com.telrarel.app.History.HistoryOwner;
import com.telrarel.app.drawingtools.DrawingFacade;

import java.util.UUID;

public class SketchLayer extends TransformableLayer implements Page {

    static {
        // The native findBitmapBounds needs its library loaded before any call, so the library is
        // loaded once when the class initializes.
        System.loadLibrary("sketchbook-lib");
    }

    /**
     * Each instance, copies included, gets a fresh random id, which serves as the label.
     */
    private final String uuid = UUID.randomUUID().toString();
    private Bitmap bitmap;
    private Canvas canvas;
    private boolean blank = false;
    /**
     * While true, draw shows the drawing tool's stroke instead of the bitmap. markApplyPending
     * sets it and applySelection clears it.
     */
    private boolean applying = false;
    private Paint copyPaint;
    private Paint clearPaint;
    /**
     * These hold the cropped content and its undo entry between markDirty and clearDirty.
     * clearDirty recycles savedBitmap and sets it to null.
     */
    private Bitmap savedBitmap;
    private SketchAction savedAction;
    private boolean selectionShown = false;
    /**
     * Set through setEraseMode and cleared by each new selection path. In erase mode, selection
     * operations act on everything outside the path rather than inside it.
     */
    private boolean eraseMode = false;
    /**
     * The size of the content measured in markDirty. The transform code uses it in place of the
     * full bitmap size.
     */
    private float contentWidth = 0;
    private float contentHeight = 0;
    private Paint erasePaint;
    private Path selectionPath;
    private Paint selectionPaint;
    private ApplyListener applyListener;
    private SelectionListener selectionListener;
    private DrawingFacade drawingTool;
    private long lastTouchTime;

    public SketchLayer(int width, int height) {
        super(width, height);
        // copyPaint uses SRC, so a bitmap drawn with it replaces pixels, transparent ones
        // included, instead of blending over them.
        copyPaint = new Paint(Paint.DITHER_FLAG);
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        clearPaint = new Paint(Paint.DITHER_FLAG);
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        erasePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        selectionPaint.setColor(0x502187BB);
        selectionPaint.setStyle(Paint.Style.FILL);
        // The super setters are called directly because this class's overrides ignore transform
        // changes outside dirty mode.
        super.setTranslation(0, 0);
        super.setContentScale(1f);
        super.setRotation(0f);
        super.setFlippedHorizontally(false);
        super.setFlippedVertically(false);
    }

    public SketchLayer(SketchLayer layer) {
        super(layer);
        // The copy gets its own Canvas over the new bitmap. Listeners, the drawing tool and
        // savedBitmap are not carried over.
        bitmap = Bitmap.createBitmap(layer.bitmap);
        canvas = new Canvas(bitmap);
        blank = layer.blank;
        contentWidth = layer.contentWidth;
        contentHeight = layer.contentHeight;
        copyPaint = new Paint(layer.copyPaint);
        clearPaint = new Paint(layer.clearPaint);
        erasePaint = new Paint(layer.erasePaint);
        selectionPaint = new Paint(layer.selectionPaint);
        super.setTranslation(0, 0);
        super.setContentScale(1f);
        super.setRotation(0f);
        super.setFlippedHorizontally(false);
        super.setFlippedVertically(false);
    }

    /**
     * Requires setApplyListener to have been called first. applying stays true until
     * applySelection runs, so draw keeps rendering the tool's stroke in the meantime.
     */
    private void markApplyPending() {
        applying = true;
        applyListener.onApplyRequested();
    }

    /**
     * Requires setSelectionListener to have been called first. The selection stays visible in draw
     * until hideSelection runs.
     */
    private void markSelectionChanged() {
        selectionShown = true;
        selectionListener.onSelectionRequested();
    }

    /**
     * Erase mode clears everything outside the path by clipping to the path's complement.
     * Otherwise, DST_OUT removes the pixels the path covers.
     */
    private void eraseSelectionPath() {
        if (eraseMode) {
            canvas.save();
            canvas.clipPath(selectionPath, Region.Op.DIFFERENCE);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.restore();
        } else {
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawPath(selectionPath, erasePaint);
        }
    }

    @Override
    public Paint getFilterPaint() {
        // A null paint lets draw copy the bitmap without filtering when no transform applies.
        if (isIdentity()) return null;
        return super.getFilterPaint();
    }

    public void deleteSelectedPath() {
        Log.d("SketchLayer", "deleteSelectedPath: ");
        hideSelection();
        final SketchAction action;
        if (eraseMode) {
            // Erase mode can change any pixel outside the path, so the whole bitmap is
            // snapshotted.
            action = new SketchAction(Bitmap.createBitmap(bitmap), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            RectF bounds = new RectF();
            selectionPath.computeBounds(bounds, false);
            Bitmap output;
            // Bounds are widened to whole pixels and clipped to the bitmap. For example, bounds of
            // left -3.2, top 5.7, right 40.5 and bottom 20.1 on a 100x100 bitmap give left 0, top
            // 5, right 41, bottom 21, width 41 and height 16. A zero width or height becomes a
            // 1-pixel crop at 0, because createBitmap rejects zero sizes.
            int left = Math.max((int) bounds.left, 0);
            int top = Math.max((int) bounds.top, 0);
            int right = (int) bounds.right + 1;
            int width = Math.min(right - left, bitmap.getWidth() - left);
            int bottom = (int) bounds.bottom + 1;
            int height = Math.min(bottom - top, bitmap.getHeight() - top);
            output = Bitmap.createBitmap(bitmap,
                    width == 0 ? 0 : left,
                    height == 0 ? 0 : top,
                    width == 0 ? 1 : width,
                    height == 0 ? 1 : height);
            action = new SketchAction(output, left, top, right, bottom);
        }
        // The snapshot is passed to getHost().onEntry before erasing, so it holds the pre-erase
        // pixels.
        getHost().onEntry(action);
        eraseSelectionPath();
        notifyChanged();
        notifyPreview();
    }

    /**
     * Only hides the overlay. selectionPath is kept, because the operations that call this still
     * use it afterwards.
     */
    public void hideSelection() {
        selectionShown = false;
        notifyChanged();
        notifyPreview();
    }

    /**
     * Builds the same snapshot as deleteSelectedPath, but returns it without recording it and
     * without touching the pixels.
     */
    public HistoryEntry captureSelection() {
        final SketchAction action;
        if (eraseMode) {
            action = new SketchAction(Bitmap.createBitmap(bitmap), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            RectF bounds = new RectF();
            selectionPath.computeBounds(bounds, false);
            Bitmap output;
            int left = Math.max((int) bounds.left, 0);
            int top = Math.max((int) bounds.top, 0);
            int right = (int) bounds.right + 1;
            int width = Math.min(right - left, bitmap.getWidth() - left);
            int bottom = (int) bounds.bottom + 1;
            int height = Math.min(bottom - top, bitmap.getHeight() - top);
            output = Bitmap.createBitmap(bitmap,
                    width == 0 ? 0 : left,
                    height == 0 ? 0 : top,
                    width == 0 ? 1 : width,
                    height == 0 ? 1 : height);
            action = new SketchAction(output, left, top, right, bottom);
        }
        return action;
    }

    public boolean isBlank() {
        return blank;
    }

    @Override
    public Layer copy() {
        return new SketchLayer(this);
    }

    @Override
    public void markDirty() {
        super.markDirty();
        int[] bounds = new int[4];
        // Crops savedBitmap inclusively but measures contentWidth and contentHeight without the
        // +1. For example, bounds of 10, 20, 59, 79 give a 50 by 60 crop, while contentWidth is 49
        // and contentHeight is 59.
        findBitmapBounds(bitmap, bounds);
        contentWidth = bounds[2] - bounds[0];
        contentHeight = bounds[3] - bounds[1];
        savedBitmap = Bitmap.createBitmap(bitmap, bounds[0], bounds[1],
                bounds[2] - bounds[0] + 1, bounds[3] - bounds[1] + 1);
        // A whole-content entry (type 1) at the crop origin. On accept it is recorded as the undo
        // entry, and on reject it is restored.
        savedAction = new SketchAction(Bitmap.createBitmap(savedBitmap), bounds[0], bounds[1]);
        setTranslation(bounds[0], bounds[1]);
        notifyChanged();
    }

    @Override
    protected void setDefaults() {
        super.setDefaults();
    }

    @Override
    protected TransformableState createState() {
        // The default history state records the transform only, with no pixels.
        return new SketchAction(2);
    }

    @Override
    protected float getContentHeight() {
        return contentHeight;
    }

    @Override
    protected float getContentWidth() {
        return contentWidth;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * This override and the other transform setters ignore calls unless the layer is in dirty
     * mode.
     */
    @Override
    public void setFlippedHorizontally(boolean flippedHorizontally) {
        if (!isDirty()) return;
        super.setFlippedHorizontally(flippedHorizontally);
    }

    @Override
    public void setFlippedVertically(boolean flippedVertically) {
        if (!isDirty()) return;
        super.setFlippedVertically(flippedVertically);
    }

    /**
     * Here bounds are used inclusively (+1), as in markDirty. An empty result returns before
     * notifyChanged, so listeners are not told.
     */
    public void applySelection(boolean doCommit) {
        applying = false;
        if (doCommit) {
            // The fill bitmap is drawn at 0,0 below, so its bounds index this layer's bitmap
            // directly.
            Bitmap cmdBitmap = drawingTool.getToolController().getFillTool().getFillBitmap();
            int[] bounds = new int[4];
            findBitmapBounds(cmdBitmap, bounds);
            if (bounds[1] == bounds[3] || bounds[0] == bounds[2])
                // empty selection
                return;
            // Save contents to undo stack before replacing them
            getHost().onEntry(new SketchAction(
                    Bitmap.createBitmap(bitmap,
                            bounds[0],
                            bounds[1],
                            bounds[2] - bounds[0] + 1,
                            bounds[3] - bounds[1] + 1),
                    bounds[0],
                    bounds[1],
                    bounds[2],
                    bounds[3]));
            // A null paint blends the fill over the existing pixels rather than replacing them.
            canvas.drawBitmap(cmdBitmap, 0, 0, null);
            blank = false;
        }
        notifyChanged();
        notifyPreview();
    }

    public void setEraseMode(boolean eraseMode) {
        this.eraseMode = eraseMode;
        notifyChanged();
    }

    /**
     * Returns null without erasing when nothing was selected. Otherwise the pixels are erased only
     * after they have been rendered into the returned copy. No history entry is recorded here.
     */
    public Bitmap cutSelection(int[] inOutBounds) {
        hideSelection();
        Bitmap selection = renderSelection(inOutBounds);
        if (selection == null)
            return null;
        // Cut it off the image
        eraseSelectionPath();
        notifyChanged();
        notifyPreview();
        return selection;
    }

    @Override
    public void setContentScale(float contentScale) {
        if (!isDirty()) return;
        super.setContentScale(contentScale);
    }

    @Override
    protected void onAttach(Context context) {
        super.onAttach(context);
        // A bitmap is created here only when neither a constructor nor setBitmap has supplied one,
        // and only in that case is the layer marked blank.
        if (bitmap == null) {
            blank = true;
            bitmap = Bitmap.createBitmap(getCanvasWidth(), getCanvasHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
    }

    private Bitmap renderSelection(int[] inOutBounds) {
        // Works on a fresh canvas-sized bitmap, so the layer's own pixels are left untouched.
        Bitmap bitmap = Bitmap.createBitmap(getCanvasWidth(), getCanvasHeight(), Bitmap.Config.ARGB_8888);
        Canvas cutCanvas = new Canvas(bitmap);
        Bitmap layerBitmap = this.bitmap;
        // Erase mode copies the layer and punches out the path, keeping what lies outside it.
        // Otherwise the path is filled first, and SRC_IN then keeps layer pixels only where the
        // path was painted.
        if (eraseMode) {
            cutCanvas.drawBitmap(layerBitmap, 0, 0, null);
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            cutCanvas.drawPath(selectionPath, erasePaint);
        } else {
            erasePaint.setXfermode(null);
            cutCanvas.drawPath(selectionPath, erasePaint);
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            cutCanvas.drawBitmap(layerBitmap, 0, 0, erasePaint);
        }
        int[] bounds = new int[4];
        findBitmapBounds(bitmap, bounds);
        if (bounds[0] == bounds[2] || bounds[1] == bounds[3])
            // empty selection
            return null;
        // Only the first two entries are written: the crop's left and top, which give the returned
        // bitmap's position in layer coordinates.
        inOutBounds[0] = bounds[0];
        inOutBounds[1] = bounds[1];
        return Bitmap.createBitmap(bitmap,
                bounds[0],
                bounds[1],
                bounds[2] - bounds[0] + 1,
                bounds[3] - bounds[1] + 1);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (isSelected()) {
            // The listener is installed each time the layer is selected and is not cleared here on
            // deselection. It writes into whatever bitmap and canvas this layer currently holds.
            drawingTool.setListener(new DrawingFacade.DrawingListener() {

                @Override
                public void onBitmapStroke(Bitmap strokeBitmap, int left, int top, int right, int bottom, boolean erase) {
                    blank = false;
                    pushRegion(left, top, right, bottom);
                    // Eraser strokes use copyPaint (SRC), so transparent stroke pixels overwrite
                    // what is there. Other strokes blend with the default paint.
                    canvas.drawBitmap(strokeBitmap, left, top, erase ? copyPaint : null);
                    notifyChanged();
                    notifyPreview();
                }

                @Override
                public void onCancel() {
                    notifyChanged();
                }

                private void pushRegion(int left, int top, int right, int bottom) {
                    // Snapshots the region before the stroke is drawn, so the entry restores the
                    // old pixels. Here width and height are right - left and bottom - top,
                    // treating right and bottom as exclusive.
                    getHost().onEntry(new SketchAction(bitmap != null ? Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top) : null, left, top, right, bottom));
                }

                @Override
                public void onPathStroke(Path path, Paint paint, int left, int top, int right, int bottom) {
                    blank = false;
                    pushRegion(left, top, right, bottom);
                    canvas.drawPath(path, paint);
                    notifyChanged();
                    notifyPreview();
                }

                @Override
                public void onApply() {
                    markApplyPending();
                }

                @Override
                public void onSelectionPath(Path selectionPath) {
                    // Every new lasso path leaves erase mode, and the path is closed so that its
                    // fill covers the enclosed area.
                    SketchLayer.this.eraseMode = false;
                    SketchLayer.this.selectionPath = selectionPath;
                    SketchLayer.this.selectionPath.close();
                    SketchLayer.this.markSelectionChanged();
                }
            });
        }
    }

    @Override
    public void draw(Canvas target) {
        super.draw(target);
        // Four cases, checked in order. An unselected layer draws its bitmap. While dirty, only
        // savedBitmap is drawn. During a stroke or a pending apply, the tool renders its own
        // stroke. Otherwise the bitmap is drawn along with any selection overlay.
        if (!isSelected()) {
            target.drawBitmap(bitmap, 0, 0, getFilterPaint());
        } else if (isDirty()) {
            target.drawBitmap(savedBitmap, 0, 0, getFilterPaint());
        } else if (drawingTool.isBusy() || applying) {
            drawingTool.drawStroke(target, getFilterPaint());
        } else {
            target.drawBitmap(bitmap, 0, 0, getFilterPaint());
            if (selectionShown) {
                // In erase mode the tint covers everything outside the path, which is the same
                // area erase mode acts on.
                if (eraseMode) {
                    target.save();
                    target.clipPath(selectionPath, Region.Op.DIFFERENCE);
                    target.drawColor(0x502187BB);
                    target.restore();
                } else
                    target.drawPath(selectionPath, selectionPaint);
            }
        }
    }

    /**
     * For example, with this layer at scale 2 and the other at 0.5, both are set to 1 for
     * compositing and then put back to 2 and 0.5.
     */
    public void compositeLayerUnscaled(Layer other) {
        float scale = getScale();
        setScale(1);
        float otherScale = other.getScale();
        other.setScale(1);
        compositeLayer(other);
        setScale(scale);
        other.setScale(otherScale);
    }

    @Override
    public void clear() {
        super.clear();
        // The whole bitmap is recorded before clearing. blank is set only after the listeners have
        // been notified.
        getHost().onEntry(new SketchAction(Bitmap.createBitmap(bitmap), 0, 0, bitmap.getWidth(), bitmap.getHeight()));
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        notifyChanged();
        notifyPreview();
        blank = true;
    }

    @Override
    public HistoryEntry applyEntry(HistoryEntry entry) {
        SketchAction action = (SketchAction) entry;
        SketchAction undo;
        // Type 1 swaps the whole content. The current content crop becomes the undo entry, the
        // canvas is cleared, the saved crop is drawn at its origin, and the transform state is
        // restored.
        if (action.getType() == 1) {
            int bounds[] = new int[4];
            findBitmapBounds(bitmap, bounds);
            Bitmap saved = Bitmap.createBitmap(bitmap, bounds[0], bounds[1],
                    bounds[2] - bounds[0] + 1, bounds[3] - bounds[1] + 1);
            undo = new SketchAction(saved, bounds[0], bounds[1]);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(action.bitmap, action.left, action.top, null);
            restoreState(entry);
        } else if (action.type == 0) {
            // Type 0 swaps a region. The current pixels in the same rectangle become the undo
            // entry, and the snapshot is drawn with SRC so it fully replaces them.
            Bitmap restore = AppUtils.cropBitmap(bitmap, action.left, action.top, action.right, action.bottom);
            undo = new SketchAction(action, restore);
            canvas.drawBitmap(action.bitmap, action.left, action.top, copyPaint);
            blank = false;
        } else if (action.type == 2) {
            // Type 2 carries no pixels. The inverse is constructed before restoreState runs, so
            // any state its constructor reads from the layer is the state being left.
            undo = new SketchAction(2);
            restoreState(entry);
        } else
            throw new IllegalArgumentException("Undefined action " + entry);
        notifyChanged();
        notifyPreview();
        return undo;
    }

    @Override
    public void clearDirty(boolean accept) {
        super.clearDirty(accept);
        // Accept redraws savedBitmap through the current transform into the cleared canvas and
        // records savedAction, whose type 1 crop holds the pre-transform content. Reject restores
        // that content directly.
        if (accept) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.save();
            applyTransform(canvas);
            canvas.drawBitmap(savedBitmap, 0, 0, null);
            canvas.restore();
            getHost().onEntry(savedAction);
        } else {
            restoreState(savedAction);
        }
        // The transform is reset to identity through the super setters, because the overrides
        // ignore calls unless the layer is dirty.
        super.setTranslation(0, 0);
        super.setContentScale(1);
        super.setRotation(0f);
        super.setFlippedHorizontally(false);
        super.setFlippedVertically(false);
        savedBitmap.recycle();
        savedBitmap = null;
        notifyChanged();
        notifyPreview();
    }

    /**
     * Replaces the bitmap and binds a new Canvas to it without notifying anyone. The blank flag is
     * left unchanged.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.canvas = new Canvas(this.bitmap);
    }

    @Override
    public String getLabel() {
        return uuid;
    }

    /**
     * Like cutSelection, but the layer's pixels are left untouched.
     */
    public Bitmap extractSelection(int[] inOutBounds) {
        hideSelection();
        return renderSelection(inOutBounds);
    }

    @Override
    public void setTranslation(float translateX, float translateY) {
        if (!isDirty()) return;
        super.setTranslation(translateX, translateY);
    }

    @Override
    public void setRotation(Float rotation) {
        if (!isDirty()) return;
        super.setRotation(rotation);
    }

    @Override
    public boolean mapTouchEvent(MotionEvent dragEvent) {
        super.mapTouchEvent(dragEvent);
        // While dirty, super handles the gesture and the drawing tool receives nothing.
        if (isDirty()) return true;
        if (dragEvent.getPointerCount() > 1) {
            // Multi-touch chooses drawingTool.finishStroke or drawingTool.cancelStroke by whether
            // more than 500 ms have passed since the last ACTION_DOWN.
            if (System.currentTimeMillis() - lastTouchTime > 500) {
                drawingTool.finishStroke(dragEvent);
            } else {
                drawingTool.cancelStroke();
            }
            notifyChanged();
            return false;
        }
        switch (dragEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN starts a stroke on the layer bitmap. After the switch, the event is
                // also passed to addTouchEvent.
                drawingTool.startStroke(bitmap);
                lastTouchTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture that started more than 500 ms ago is kept as a finished
                // stroke, and a quicker one is dropped.
                if (System.currentTimeMillis() - lastTouchTime > 500) {
                    drawingTool.finishStroke(dragEvent);
                } else {
                    drawingTool.cancelStroke();
                }
                notifyChanged();
                return false;
        }
        drawingTool.addTouchEvent(dragEvent);
        notifyChanged();
        return true;
    }

    void setTool(DrawingFacade tool) {
        drawingTool = tool;
    }

    public void compositeLayer(Layer layer) {
        if (layer.isDirty())
            throw new IllegalStateException("Drawing layers in editing mode may produce undesirable results");
        // save/restore keeps any transform the layer applies from leaking into this canvas.
        canvas.save();
        layer.draw(canvas);
        canvas.restore();
        blank = false;
    }

    public void setApplyListener(ApplyListener applyListener) {
        this.applyListener = applyListener;
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Fills bounds with left, top, right and bottom. Callers use these inclusively, adding 1 for
     * sizes, and treat left == right or top == bottom as empty.
     */
    @Keep
    private native void findBitmapBounds(Bitmap bitmap, int[] bounds);

    @Override
    public long getByteCount() {
        return BitmapMemory.getBitmapByteCount(this);
    }

    public interface SelectionListener {
        void onSelectionRequested();
    }

    public interface ApplyListener {
        void onApplyRequested();
    }

    private class SketchAction extends TransformableLayer.TransformableState {
        // 0: region snapshot, 1: whole-content snapshot, 2: transform state only
        private int type;
        /**
         * The rectangle of a region snapshot. Type 1 entries set only left and top, leaving right
         * and bottom at 0.
         */
        private int left;
        private int top;
        private int right;
        private int bottom;
        private Bitmap bitmap;

        @Override
        public HistoryOwner getOwner() {
            return SketchLayer.this;
        }

        @Override
        public int getByteCount() {
            // Transform-only entries hold no bitmap and count as zero bytes.
            return bitmap != null ? bitmap.getAllocationByteCount() : 0;
        }

        int getType() {
            return type;
        }

        SketchAction(int type) {
            super(SketchLayer.this);
            this.type = type;
        }

        /**
         * Builds the inverse of a region entry: the same rectangle with new pixels.
         */
        SketchAction(SketchAction action, Bitmap restoreBitmap) {
            this(restoreBitmap, action.left, action.top, action.right, action.bottom);
        }

        SketchAction(Bitmap bitmap, int left, int top, int right, int bottom) {
            super(SketchLayer.this);
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.bitmap = bitmap;
            this.type = 0;
        }

        SketchAction(Bitmap bitmap, int x, int y) {
            super(SketchLayer.this);
            this.bitmap = bitmap;
            this.left = x;
            this.top = y;
            this.type = 1;
        }
    }
}
