package com.telrarel.app.drawingtools.brushes;

import android.graphics.Bitmap;

/**
 * An image brush with a hard edged tip: each pixel of the image is either fully covered or empty.
 */
public class SolidBrush extends ImageBrush {

    public SolidBrush(Bitmap image, float min, float max) {
        super(toSolid(image), min, max);
    }

    private static Bitmap toSolid(Bitmap image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] >>> 24) >= 0x80 ? 0xFFFFFFFF : 0;
        }
        return Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
