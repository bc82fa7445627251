package com.telrarel.app.drawingtools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import java.util.Arrays;

/**
 * Bucket tool: fills the region of equal color around the touched point of a bitmap with the fill
 * color or shader. The result is kept in a bitmap of the source size.
 */
public class FillTool implements PointSink {

    private Paint paint;
    private Paint maskPaint;
    private Bitmap source;
    private Bitmap mask;
    private Bitmap fillBitmap;

    FillTool() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * Set what the region is filled with and redraw a fill already made.
     *
     * @param shader shader to fill with, or null to fill with the color
     * @param color the fill color; with a shader only its alpha counts
     */
    public void setFillShader(Shader shader, int color) {
        paint.setShader(shader);
        paint.setColor(color);
        render();
    }

    /**
     * Set the bitmap whose regions are filled.
     *
     * @param source the bitmap to fill on
     */
    void setSource(Bitmap source) {
        this.source = source;
    }

    /**
     * The first point of a stroke is the point that is filled from.
     */
    @Override
    public void addPoints(float[] shape) {
        if ((int) shape[shape.length - 2] != 0) {
            return;
        }
        mask = floodFill((int) shape[0], (int) shape[1]);
        render();
    }

    /**
     * Get the fill drawn on a transparent bitmap of the source size.
     *
     * @return the fill, or null before the first fill
     */
    public Bitmap getFillBitmap() {
        return fillBitmap;
    }

    void release() {
        if (fillBitmap != null) {
            fillBitmap.recycle();
        }
    }

    /**
     * Mark the pixels connected to x,y that have its color. A point off the source marks nothing.
     */
    private Bitmap floodFill(int x, int y) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] marks = new int[width * height];
        if (x >= 0 && y >= 0 && x < width && y < height) {
            source.getPixels(pixels, 0, width, 0, 0, width, height);
            int target = pixels[y * width + x];
            int[] stack = new int[width + height];
            int top = 0;
            stack[top++] = y * width + x;
            while (top > 0) {
                int index = stack[--top];
                int row = index / width;
                // Walk to the left end of this run, then mark the run and look above and below.
                int left = index;
                while (left > row * width && pixels[left - 1] == target && marks[left - 1] == 0) {
                    left--;
                }
                boolean above = false;
                boolean below = false;
                for (int i = left; i < (row + 1) * width && pixels[i] == target && marks[i] == 0; i++) {
                    marks[i] = 0xFF000000;
                    if (row > 0) {
                        boolean match = pixels[i - width] == target && marks[i - width] == 0;
                        if (match && !above) {
                            stack = grow(stack, top);
                            stack[top++] = i - width;
                        }
                        above = match;
                    }
                    if (row < height - 1) {
                        boolean match = pixels[i + width] == target && marks[i + width] == 0;
                        if (match && !below) {
                            stack = grow(stack, top);
                            stack[top++] = i + width;
                        }
                        below = match;
                    }
                }
            }
        }
        return Bitmap.createBitmap(marks, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int[] grow(int[] stack, int top) {
        return top < stack.length ? stack : Arrays.copyOf(stack, stack.length * 2);
    }

    private void render() {
        if (mask == null) {
            return;
        }
        if (fillBitmap == null || fillBitmap.getWidth() != mask.getWidth() || fillBitmap.getHeight() != mask.getHeight()) {
            fillBitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(fillBitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawPaint(paint);
        canvas.drawBitmap(mask, 0, 0, maskPaint);
    }
}
