/*
 * Reports the allocation size of a page's bitmap in bytes, or 0 when the page has none.
 */
package com.telrarel.app;

import android.graphics.Bitmap;

public final class BitmapMemory {
    public static long getBitmapByteCount(Page page) {
        Bitmap bitmap = page.getBitmap();
        if (bitmap == null) {
            return 0;
        }
        return bitmap.getAllocationByteCount();
    }
}
