/*
 * Counts layer edits by type over a session and logs them as rates per five minutes. recordLayer
 * is called for each edited layer. logLayerEditing later reads the counts and the time since
 * construction from AnalyticsTracker, then sends one layer_editing event. Counts are never reset
 * here, so a second log call reports the running totals.
 */
package com.telrarel.app.analytics;

import android.os.Bundle;

import com.telrarel.app.BitmapLayer;
import com.telrarel.app.Layer;
import com.telrarel.app.ColorLayer;
import com.telrarel.app.SketchLayer;
import com.telrarel.app.TextLayer;
import com.telrarel.app.extras.BundleBuilder;
import com.telrarel.app.shapelayers.OutlinedShape;

public class LayerEditTracker extends AnalyticsTracker {
    private int textCount = 0;
    private int imageCount = 0;
    private int shapeCount = 0;
    private int bgCount = 0;
    private int drawingCount = 0;

    /**
     * Only the first matching type is counted, so the order of checks decides where a layer that
     * is an instance of several types lands. Other layer types are ignored.
     */
    public void recordLayer(Layer layer) {
        if (layer instanceof SketchLayer) {
            drawingCount++;
        } else if (layer instanceof TextLayer) {
            textCount++;
        } else if (layer instanceof ColorLayer) {
            bgCount++;
        } else if (layer instanceof BitmapLayer) {
            imageCount++;
        } else if (layer instanceof OutlinedShape) {
            shapeCount++;
        }
    }

    public void logLayerEditing() {
        long millis = getElapsedMillis();
        if (millis < 300000L) return; // Under 5 minutes, nothing is logged
        // 5 minutes as unit
        float intervals = millis / 300000.0f;
        BundleBuilder builder = new BundleBuilder();
        builder.putFloat("edited_text_count", textCount / intervals);
        builder.putFloat("edited_image_count", imageCount / intervals);
        builder.putFloat("edited_shape_count", shapeCount / intervals);
        builder.putFloat("edited_drawing_count", drawingCount / intervals);
        builder.putFloat("edited_bg_count", bgCount / intervals);
        Bundle bundle = builder.build();
        getAnalytics().logEvent("layer_editing", bundle);
    }
}
