package com.telrarel.app.drawingtools.brushes;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Random;

/**
 * An image brush for grainy textures: each tip is turned by a random angle so the grain does not
 * repeat along the stroke.
 */
public class TextureBrush extends ImageBrush {

    private Random random = new Random();

    public TextureBrush(Bitmap texture, float min, float max) {
        super(texture, min, max);
    }

    @Override
    protected void drawTip(Canvas canvas, float fromX, float fromY, float x, float y) {
        canvas.save();
        canvas.rotate(random.nextFloat() * 360, x, y);
        super.drawTip(canvas, fromX, fromY, x, y);
        canvas.restore();
    }
}
