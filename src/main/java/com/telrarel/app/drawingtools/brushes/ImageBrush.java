package com.telrarel.app.drawingtools.brushes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

/**
 * A brush whose tip is an image, tinted with the brush color and sized to the stroke width.
 */
public class ImageBrush extends BrushTip {

    private Bitmap image;
    private Paint tipPaint;
    private RectF tipRect;

    public ImageBrush(Bitmap image, float min, float max) {
        super(min, max);
        this.image = image;
        tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        tipRect = new RectF();
    }

    @Override
    public void setColor(int color) {
        // SRC_IN keeps the image's alpha as the shape of the tip.
        tipPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    @Override
    protected void drawTip(Canvas canvas, float fromX, float fromY, float x, float y) {
        float half = getStrokeWidth() / 2;
        tipRect.set(x - half, y - half, x + half, y + half);
        canvas.drawBitmap(image, null, tipRect, tipPaint);
    }
}
