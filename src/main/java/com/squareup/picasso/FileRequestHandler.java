/*
 * Serves file-scheme image requests by streaming the file through the parent class's input stream.
 * It attaches the EXIF orientation read from the same path and reports the source as disk.
 */
package com.squareup.picasso;

import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

class FileRequestHandler extends ContentStreamRequestHandler {

    FileRequestHandler(Context context) {
        super(context);
    }

    @Override public boolean canHandleRequest(Request data) {
        return "file".equals(data.uri.getScheme());
    }

    @Override public RequestHandler.Result load(Request data, int networkPolicy) throws IOException {
        okio.Source source = okio.Okio.source(getInputStream(data));
        return new RequestHandler.Result(null, source, Picasso.LoadedFrom.DISK, readExifOrientation(data.uri));
    }

    /**
     * Reads the orientation tag from the file at the URI path; a file without the tag yields
     * ORIENTATION_NORMAL.
     */
    static int readExifOrientation(Uri uri) throws IOException {
        androidx.exifinterface.media.ExifInterface exifInterface = new androidx.exifinterface.media.ExifInterface(uri.getPath());
        return exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }
}
