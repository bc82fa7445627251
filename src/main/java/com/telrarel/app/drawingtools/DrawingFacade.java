package com.telrarel.app.drawingtools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.telrarel.app.drawingtools.brushes.BrushTip;
import com.telrarel.app.drawingtools.strokes.EraserStroke;
import com.telrarel.app.drawingtools.strokes.PaintStroke;
import com.telrarel.app.drawingtools.strokes.StrokeRenderer;

/**
 * The stroke engine of the sketch layers. A stroke starts on a layer's bitmap, takes the touch
 * events of one finger and hands its result to the DrawingListener. The tool is the one the
 * ToolController has selected when the stroke starts.
 */
public class DrawingFacade implements ToolController.ToolListener, StrokeRenderer.RenderListener {

    private ToolController toolController;
    private StrokeRenderer strokeRenderer;
    private Bitmap strokeBitmap;
    private Canvas strokeCanvas;
    private Bitmap layerBitmap;
    private DrawingListener listener;
    private boolean drawing;
    private int toolId;
    private Object tool;
    private PointSink sink;
    private RectF touchBounds = new RectF();

    public DrawingFacade(Context context, int width, int height) {
        toolController = new ToolController(context);
        toolController.setListener(this);
        strokeRenderer = new StrokeRenderer();
        strokeRenderer.setListener(this);
        toolController.getPathTool().setListener(path -> listener.onSelectionPath(new Path(path)));
        // Brushes stamp into this bitmap, which is drawn over the layer while the stroke is live.
        strokeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        strokeCanvas = new Canvas(strokeBitmap);
    }

    public ToolController getToolController() {
        return toolController;
    }

    /**
     * Whether a stroke is in progress.
     *
     * @return true from the start of a stroke until it is finished or cancelled
     */
    public boolean isBusy() {
        return drawing;
    }

    public void release() {
        strokeBitmap.recycle();
        toolController.getFillTool().release();
    }

    public void setListener(DrawingListener listener) {
        this.listener = listener;
    }

    /**
     * Start a stroke of the current tool on a layer's bitmap. A disabled brush does not start.
     *
     * @param layerBitmap the pixels of the layer drawn on
     */
    public void startStroke(Bitmap layerBitmap) {
        this.layerBitmap = layerBitmap;
        toolId = toolController.getToolId();
        tool = toolController.getCurrentTool();
        if (tool instanceof BrushTip) {
            strokeCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            ((BrushTip) tool).setCanvas(strokeCanvas);
            sink = (BrushTip) tool;
            drawing = ((BrushTip) tool).isEnabled();
            return;
        }
        if (tool instanceof PaintStroke) {
            strokeRenderer.setStroke((PaintStroke) tool);
            sink = strokeRenderer;
        } else {
            if (tool instanceof FillTool) {
                ((FillTool) tool).setSource(layerBitmap);
            }
            sink = (PointSink) tool;
        }
        drawing = true;
    }

    /**
     * Feed a touch event of the live stroke: down starts it, move continues it, up finishes it.
     *
     * @param event the event of the stroke's finger
     */
    public void addTouchEvent(MotionEvent event) {
        if (!drawing) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                addPoints(event, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                addPoints(event, 2);
                break;
            case MotionEvent.ACTION_UP:
                addPoints(event, 1);
                finish();
                break;
        }
    }

    /**
     * Drop the live stroke; the layer is left as it was.
     */
    public void cancelStroke() {
        if (!drawing) {
            return;
        }
        drawing = false;
        listener.onCancel();
    }

    /**
     * Finish the live stroke at the event's position, as if the finger was lifted there.
     *
     * @param event the event to end the stroke at
     */
    public void finishStroke(MotionEvent event) {
        if (!drawing) {
            return;
        }
        addPoints(event, 1);
        finish();
    }

    /**
     * Draw the layer's bitmap with what the live stroke, or a fill waiting to be applied, adds.
     *
     * @param target the canvas to draw onto
     * @param paint the paint the layer draws its bitmap with
     */
    public void drawStroke(Canvas target, Paint paint) {
        if (tool instanceof EraserStroke) {
            // The erased path punches through the layer only, in a layer of its own.
            int save = target.saveLayer(null, null);
            target.drawBitmap(layerBitmap, 0, 0, paint);
            target.drawPath(strokeRenderer.path, strokeRenderer.paint);
            target.restoreToCount(save);
            return;
        }
        target.drawBitmap(layerBitmap, 0, 0, paint);
        if (tool instanceof BrushTip) {
            target.drawBitmap(strokeBitmap, 0, 0, ((BrushTip) tool).getPaint());
        } else if (tool instanceof PaintStroke) {
            target.drawPath(strokeRenderer.path, strokeRenderer.paint);
        } else if (tool instanceof FillTool) {
            if (((FillTool) tool).getFillBitmap() != null) {
                target.drawBitmap(((FillTool) tool).getFillBitmap(), 0, 0, paint);
            }
        } else {
            ((PathTool) tool).draw(target);
        }
    }

    /**
     * Send the points of an event, its history first, to the tool.
     */
    private void addPoints(MotionEvent event, int segmentType) {
        int history = event.getHistorySize();
        float[] shape = new float[history * 2 + 4];
        int count = 0;
        for (int h = 0; h < history; h++) {
            shape[count++] = event.getHistoricalX(h);
            shape[count++] = event.getHistoricalY(h);
        }
        shape[count++] = event.getX();
        shape[count++] = event.getY();
        for (int i = 0; i < count; i += 2) {
            if (segmentType == 0 && i == 0) {
                touchBounds.set(shape[0], shape[1], shape[0], shape[1]);
            } else {
                touchBounds.union(shape[i], shape[i + 1]);
            }
        }
        shape[shape.length - 2] = segmentType;
        shape[shape.length - 1] = count;
        sink.addPoints(shape);
    }

    /**
     * Hand the finished stroke to the listener. Paint strokes and paths have already been handed
     * over by their tools when the last points arrived.
     */
    private void finish() {
        drawing = false;
        if (tool instanceof FillTool) {
            listener.onApply();
        } else if (tool instanceof BrushTip) {
            BrushTip brush = (BrushTip) tool;
            Rect bounds = getBounds(touchBounds, brush.getRenderSize());
            if (bounds.isEmpty()) {
                listener.onCancel();
                return;
            }
            // The stroke is drawn with the brush's opacity as a whole, not tip by tip.
            Bitmap result = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            new Canvas(result).drawBitmap(strokeBitmap, -bounds.left, -bounds.top, brush.getPaint());
            listener.onBitmapStroke(result, bounds.left, bounds.top, bounds.right, bounds.bottom, false);
        }
    }

    @Override
    public void onStrokeReady(PaintStroke stroke, Path shape, Paint paint) {
        RectF pathBounds = new RectF();
        shape.computeBounds(pathBounds, true);
        Rect bounds = getBounds(pathBounds, stroke.getRenderSize());
        if (bounds.isEmpty()) {
            listener.onCancel();
            return;
        }
        if (stroke instanceof EraserStroke) {
            // The eraser's paint removes pixels, so the erased region goes back as a bitmap.
            Bitmap result = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.translate(-bounds.left, -bounds.top);
            canvas.drawBitmap(layerBitmap, 0, 0, null);
            canvas.drawPath(shape, paint);
            listener.onBitmapStroke(result, bounds.left, bounds.top, bounds.right, bounds.bottom, true);
        } else {
            listener.onPathStroke(shape, paint, bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    /**
     * Grow the bounds by the margin and clip them to the layer.
     */
    private Rect getBounds(RectF area, int margin) {
        Rect bounds = new Rect();
        area.roundOut(bounds);
        bounds.inset(-margin, -margin);
        if (!bounds.intersect(0, 0, layerBitmap.getWidth(), layerBitmap.getHeight())) {
            bounds.setEmpty();
        }
        return bounds;
    }

    @Override
    public void onToolChanged() {
    }

    @Override
    public void onShaderChanged() {
        // A fill waiting to be applied shows the new shader; the layer redraws on onCancel.
        if (tool instanceof FillTool && listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onSizeChanged() {
    }

    /**
     * Receives the results of the strokes.
     */
    public interface DrawingListener {
        /**
         * A stroke finished as a bitmap of the region it changed.
         *
         * @param strokeBitmap the pixels of the region
         * @param erase true if the bitmap replaces the region, false if it is drawn over it
         */
        void onBitmapStroke(Bitmap strokeBitmap, int left, int top, int right, int bottom, boolean erase);

        /**
         * The stroke was dropped.
         */
        void onCancel();

        /**
         * A stroke finished as a path to draw with the paint within the bounds.
         */
        void onPathStroke(Path path, Paint paint, int left, int top, int right, int bottom);

        /**
         * A fill is ready to be applied.
         */
        void onApply();

        /**
         * The selection tool finished a path.
         */
        void onSelectionPath(Path selectionPath);
    }
}
