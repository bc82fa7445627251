package com.telrarel.app.drawingtools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;

import com.telrarel.app.drawingtools.brushes.BrushTip;
import com.telrarel.app.drawingtools.strokes.EraserStroke;
import com.telrarel.app.drawingtools.strokes.PaintStroke;

/**
 * Renders a sample stroke of the current tool, with its size, opacity and color, into a
 * transparent bitmap of the preview's size.
 */
public class BrushRenderer {

    private int width;
    private int height;
    private Bitmap sample;
    private Canvas sampleCanvas;
    private Bitmap strokeBitmap;
    private Canvas strokeCanvas;
    private ToolController tools;
    private OnRenderListener listener;

    public BrushRenderer(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        sample = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        sampleCanvas = new Canvas(sample);
        strokeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        strokeCanvas = new Canvas(strokeBitmap);
    }

    /**
     * Set the tools to render and render the current one.
     *
     * @param tools the tools whose current tool is rendered
     */
    public void setToolController(ToolController tools) {
        this.tools = tools;
        render();
    }

    /**
     * Set the listener told after each render, or null.
     *
     * @param listener the listener to tell
     */
    public void setOnRenderListener(OnRenderListener listener) {
        this.listener = listener;
    }

    /**
     * Render the sample stroke again with the current tool settings.
     */
    public void render() {
        sampleCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // One wave across the width, inside a margin.
        int points = 32;
        float[] shape = new float[points * 2 + 2];
        Path path = new Path();
        for (int i = 0; i < points; i++) {
            float x = width * (0.15f + 0.7f * i / (points - 1));
            float y = height * (0.5f - 0.25f * (float) Math.sin(2 * Math.PI * i / (points - 1)));
            shape[i * 2] = x;
            shape[i * 2 + 1] = y;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        shape[shape.length - 2] = 0;
        shape[shape.length - 1] = points * 2;
        Object tool = tools.getCurrentTool();
        if (tool instanceof BrushTip) {
            BrushTip brush = (BrushTip) tool;
            if (brush.isEnabled()) {
                strokeCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                brush.setCanvas(strokeCanvas);
                brush.addPoints(shape);
                sampleCanvas.drawBitmap(strokeBitmap, 0, 0, brush.getPaint());
            }
        } else if (tool instanceof PaintStroke) {
            if (tool instanceof EraserStroke) {
                // Something to erase from, so the erased stroke shows.
                sampleCanvas.drawColor(0xFF808080);
            }
            sampleCanvas.drawPath(path, ((PaintStroke) tool).getPaint());
        }
        if (listener != null) {
            listener.onRender();
        }
    }

    /**
     * Draw the last rendered sample.
     *
     * @param canvas the canvas to draw onto
     */
    public void draw(Canvas canvas) {
        canvas.drawBitmap(sample, 0, 0, null);
    }

    /**
     * Told when a new sample has been rendered.
     */
    public interface OnRenderListener {
        void onRender();
    }
}
