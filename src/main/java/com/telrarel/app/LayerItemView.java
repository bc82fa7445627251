/*
 * Draws a small preview of one layer for the layer list: a checkerboard first, then a picture
 * chosen by the layer's type. Sketch bitmaps are stretched to fill the view, bitmap layers are
 * fitted and centred, colour layers fill it, text is sized to the width, and shape layers get a
 * fixed icon drawn with the layer's own paint. setLayer moves the preview listener from the old
 * layer to the new one so the layer's notifications trigger a redraw. One checkerboard bitmap is
 * shared by all instances and rebuilt when a size change does not match it.
 */
package com.telrarel.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.telrarel.app.shapelayers.ResizableCurveShape;
import com.telrarel.app.shapelayers.ResizableShape;

/**
 * Item view that shows a preview of a layer in the layer list.
 */
public class LayerItemView extends View {
    /**
     * Shared by every instance and replaced whenever an instance is sized differently from it.
     */
    private static Bitmap transparentBackground;

    private Layer layer;
    private Paint paint;
    private Path path = new Path();
    /**
     * Notifications from any layer other than the one shown are logged to Crashlytics instead of
     * causing a redraw.
     */
    private Layer.PreviewListener layerListener = new Layer.PreviewListener() {
        @Override
        public void onNotify(Layer layer) {
            if(LayerItemView.this.layer != layer) {
                Crashlytics.logException(new Exception("Listening to a wrong layer"));
                return;
            }
            invalidate();
        }
    };

    public LayerItemView(Context context) {
        this(context, null);
    }

    public LayerItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Used only for the text preview.
        paint = new Paint();
        paint.setColor(0xFF101010);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(layer == null) {
            return;
        }

        /* checkerboard background so that transparent parts stay visible */
        canvas.drawBitmap(transparentBackground, 0, 0, null);

        if(layer instanceof SketchLayer) {
            Bitmap mSketchLayerBmp = ((SketchLayer) layer).getBitmap();
            if(mSketchLayerBmp != null) {
                // Separate x and y scales stretch the bitmap to the view without keeping its
                // aspect; a 200 x 100 view and a 1000 x 1000 bitmap give 0.2 and 0.1.
                float scaleX = getWidth() / (float)mSketchLayerBmp.getWidth();
                float scaleY = getHeight() / (float)mSketchLayerBmp.getHeight();
                canvas.scale(scaleX, scaleY);
                canvas.drawBitmap(mSketchLayerBmp, 0, 0, null);
            }
        } else if(layer instanceof BitmapLayer) {
            Bitmap bitmap = ((BitmapLayer) layer).getBitmap();
            // Fits by width unless the height would then overflow; a 200 x 100 view and a 400 x
            // 400 bitmap give 0.5, then 0.25, with left 50 and top 0.
            float scale = getWidth() / (float)bitmap.getWidth();
            if(bitmap.getHeight() * scale > getHeight()) {
                scale = getHeight() / (float)bitmap.getHeight();
            }

            float left = (getWidth()-bitmap.getWidth()*scale)/2f;
            float top = (getHeight()-bitmap.getHeight()*scale)/2f;
            // Scaling about (left, top) keeps that point fixed, so the bitmap drawn there starts
            // at it and covers its size times scale.
            canvas.scale(scale, scale, left, top);
            canvas.drawBitmap(bitmap, left, top, null);
        } else if (layer instanceof ColorLayer) {

            canvas.drawColor(((ColorLayer) layer).getColor());
        } else if(layer instanceof TextLayer) {
            TextLayer textLayer = ((TextLayer) layer);
            // The text is sized to fill the width, but not below 10 dp, and is drawn from x 0 with
            // its baseline at the vertical centre.
            fitTextSize(paint, getWidth(), textLayer.getText(), 10 *
                    getContext().getResources().getDimension(R.dimen.one_dp));
            canvas.drawText(textLayer.getText(), 0, getHeight() / 2, paint);
        } else if(layer instanceof ResizableShape) {
            // Type codes 0 to 3 are drawn in the box from a quarter to three quarters of each
            // side; other codes draw only the checkerboard.
            switch(((ResizableShape) layer).getShapeType()){
                case 0: { /* rectangle */
                    canvas.drawRect(0.25f * getWidth(), 0.25f * getHeight(), 0.75f * getWidth(),
                            0.75f * getHeight(), ((ResizableShape) layer).getFilterPaint());
                    break;
                }
                case 1: { /* oval */
                    canvas.drawOval(0.25f * getWidth(), 0.25f * getHeight(), 0.75f * getWidth(),
                            0.75f * getHeight(), ((ResizableShape) layer).getFilterPaint());
                    break;
                }
                case 2: { /* triangle */
                    // The path field is reused across draws, so it is cleared first.
                    path.reset();
                    path.moveTo(0.25f * getWidth(), getHeight() * 0.75f);
                    path.lineTo(getWidth() / 2, getHeight() * 0.25f);
                    path.lineTo(getWidth() * 0.75f, getHeight() * 0.75f);
                    path.close();

                    canvas.drawPath(path, ((ResizableShape) layer).getFilterPaint());
                    break;
                }
                case 3: { /* right triangle */
                    path.reset();
                    path.moveTo(0.25f * getWidth(), 0.25f * getHeight());
                    path.lineTo(0.25f * getWidth(), 0.75f * getHeight());
                    path.lineTo(getWidth() *0.75f, getHeight() * 0.75f);
                    path.close();

                    canvas.drawPath(path, ((ResizableShape) layer).getFilterPaint());
                    break;
                }
            }
        } else if(layer instanceof ResizableCurveShape) {
            switch (((ResizableCurveShape)layer).getShapeType()) {
                case 4: { /* straight line */
                    canvas.drawLine(getWidth() * 0.25f, getHeight() * 0.25f, getWidth() * 0.75f,
                            getHeight() * 0.75f, ((ResizableCurveShape) layer).getFilterPaint());
                    break;
                }
                case 5:
                case 6: { /* quadratic or cubic curve */
                    path.reset();
                    if(((ResizableCurveShape) layer).getShapeType() == 5) {
                        // Both curve previews span the full width.
                        path.moveTo(0, getHeight() * 0.8f);
                        path.quadTo(getWidth() * 0.5f, getHeight() * 0.2f, getWidth(), getHeight() * 0.8f);
                    } else {
                        path.moveTo(0, 0.5f * getHeight());
                        path.cubicTo(0.33f * getWidth(), 0.2f * getHeight(), 0.66f * getWidth(), 0.8f * getHeight(), getWidth(), 0.5f * getHeight());
                    }

                    canvas.drawPath(path, ((ResizableCurveShape) layer).getFilterPaint());
                    break;
                }
            }
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ensureBackground(w, h, getResources());
    }

    private static void ensureBackground(int w, int h, Resources resources) {
        // Builds the bitmap only when none exists or its size differs from w by h.
        if(transparentBackground == null || transparentBackground.getWidth() != w || transparentBackground.getHeight() != h) {
            transparentBackground = AppUtils.createCheckerboardBackground(w, h, resources.getDimension(R.dimen.transparent_bg_square_size));
        }
    }

    public void setLayer(Layer layer) {
        // Detaches from the old layer first so its notifications stop reaching this view; setLayer
        // itself requests no redraw.
        if(this.layer != null) {
            this.layer.removePreviewListener(layerListener);
        }

        this.layer = layer;
        if(layer != null) {
            layer.setPreviewListener(layerListener);
        }
    }

    /**
     * Listeners are left as they were, so if the listener stays on another layer, that layer's
     * notifications are dropped by the mismatch check in layerListener.
     */
    public void setLayerAndIgnoreListener(Layer layer) {
        this.layer = layer;
        invalidate();
    }

    /**
     * Measures the text at size 48 and scales the size linearly so its width matches wantedWidth,
     * e.g. 240 px at 48 for a 120 px view gives 24, with minimumSize as a floor.
     */
    private static void fitTextSize(Paint paint, float wantedWidth, String text, float minimumSize) {
        paint.setTextSize(48);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        paint.setTextSize(Math.max(wantedWidth * paint.getTextSize() / bounds.width(), minimumSize));
    }

}
