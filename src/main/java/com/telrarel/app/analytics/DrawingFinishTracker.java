/*
 * Sums up a finished drawing as one drawing_finish event. It counts layers by type, turns each
 * count into a ratio of the layer total, adds whether the drawing was saved, and logs the bundle
 * straight through Firebase Analytics.
 */
package com.telrarel.app.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telrarel.app.BitmapLayer;
import com.telrarel.app.Layer;
import com.telrarel.app.SBApplication;
import com.telrarel.app.SketchLayer;
import com.telrarel.app.TextLayer;
import com.telrarel.app.extras.BundleBuilder;
import com.telrarel.app.shapelayers.OutlinedShape;

import java.util.List;

public class DrawingFinishTracker {
    public static void trackDrawingFinish(List<Layer> layers, boolean saveDrawing) {
        // The ratios divide by one less than the layer count, at least 1. With 5 layers, 2 of them
        // text, Text is 2 / 4 = 0.5.
        int size = Math.max(1, layers.size() - 1);
        int shape = 0, image = 0, text = 0, drawing = 0;
        // Each layer counts once, under the first type it matches. Layers of none of these types
        // still add to size but to no ratio.
        for (Layer layer : layers) {
            if (layer instanceof OutlinedShape) {
                shape++;
            } else if (layer instanceof BitmapLayer) {
                image++;
            } else if (layer instanceof TextLayer) {
                text++;
            } else if (layer instanceof SketchLayer) {
                drawing++;
            }
        }
        BundleBuilder builder = new BundleBuilder();
        builder.putFloat("Text", (float) text / size);
        builder.putFloat("Shape", (float) shape / size);
        builder.putFloat("Image", (float) image / size);
        builder.putFloat("Drawing", (float) drawing / size);
        // Sent as the strings Yes or No, not as a boolean.
        builder.putString("Save_drawing", saveDrawing ? "Yes" : "No");
        Bundle bundle = builder.build();
        // The method is static, so it fetches the Firebase instance itself rather than getting it
        // from AnalyticsTracker.
        FirebaseAnalytics.getInstance(SBApplication.getAppContext())
                .logEvent("drawing_finish", bundle);
    }
}
