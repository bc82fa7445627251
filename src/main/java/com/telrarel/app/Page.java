/*
 * Contract for an item that exposes a bitmap, a label and a byte count.
 */
package com.telrarel.app;

import android.graphics.Bitmap;

public interface Page {
    Bitmap getBitmap();

    String getLabel();

    long getByteCount();
}
