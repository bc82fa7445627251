/*
 * Custom view that previews the current brush. Once it has both a tool controller and a non-zero
 * size, it builds a checkerboard background bitmap and a BrushRenderer. It draws the background
 * first and the renderer's output on top. Outside invalidate requests go to the renderer, whose
 * render callback triggers the real View invalidation. The renderer is released on detach and
 * rebuilt on reattach, in setDrawingTools or on a size change.
 */
package com.telrarel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.telrarel.app.drawingtools.BrushRenderer;
import com.telrarel.app.drawingtools.ToolController;

public class BrushPreview extends View {

    private BrushRenderer renderer;
    private ToolController tools;
    private Bitmap buffer;

    public BrushPreview(Context context) {
        this(context, null);
    }

    /**
     * Outside callers start a render instead of a redraw. The listener in initBrush calls
     * View.invalidate through super, so it never loops back here. Until both renderer and tools
     * exist, this does nothing.
     */
    @Override
    public void invalidate() {
        if (renderer == null || tools == null)
            return;
        renderer.render();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds the renderer that a detach released, when the size is already known.
        initBrush();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (renderer == null)
            return;
        // Clearing the listener stops render callbacks from invalidating a detached view.
        renderer.setOnRenderListener(null);
        renderer = null;
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        if (buffer == null)
            return;

        canvas.drawBitmap(buffer, 0, 0, null);
        renderer.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight){
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        // A nonzero old size means this is not the first layout; such a resize is logged with all
        // four sizes and reported as a non-fatal exception.
        if (oldWidth != 0 || oldHeight != 0)
        {
            Crashlytics.log("w = " + newWidth);
            Crashlytics.log("h = " + newHeight);
            Crashlytics.log("oldW = " + oldWidth);
            Crashlytics.log("oldH = " + oldHeight);
            Exception e = new Exception("BrushView is being resized more than one time: " );
            Crashlytics.logException(e);
        }

        initBrush();
    }

    public void setDrawingTools(ToolController tools){
        this.tools = tools;
        initBrush();
    }

    public BrushPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrushPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Proceeds only when no renderer exists, tools are set and layout has given a nonzero size, so
     * its three callers can run in any order. While a renderer exists it returns at once, even
     * after a size change.
     */
    private void initBrush() {
        if (renderer != null || tools == null)
            return;

        int w = getWidth();
        int h = getHeight();

        if (w == 0 || h == 0)
            return;

        buffer = AppUtils.createCheckerboardBackground(w, h, getResources().getDimension(R.dimen.transparent_bg_square_size));

        renderer = new BrushRenderer(getContext(), w, h);
        renderer.setToolController(tools);

        renderer.setOnRenderListener(new BrushRenderer.OnRenderListener() {

            @Override
            public void onRender() {
                BrushPreview.super.invalidate();
            }

        });
    }

}
