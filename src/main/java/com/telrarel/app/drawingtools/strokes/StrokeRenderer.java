package com.telrarel.app.drawingtools.strokes;

import android.graphics.Paint;
import android.graphics.Path;

import com.telrarel.app.drawingtools.PointSink;

/**
 * A stroke renderer for paint strokes. Only supports paint strokes.
 */
public class StrokeRenderer implements PointSink {

    /**
     * Paint is null until setStroke is called.
     */
    public Path path;
    public Paint paint;
    private PaintStroke stroke;
    private RenderListener listener;

    public StrokeRenderer() {
        path = new Path();
    }

    /**
     * The last value of the shape holds the number of coordinates in use,
     * the value before it the segment type.
     */
    @Override
    public void addPoints(float[] shape) {
        // Uses the same layout as PathTool: x,y pairs, then the segment type, then the count of
        // coordinate floats. The count must not exceed shape.length - 2.
        int count = (int) shape[shape.length - 1];
        int segmentType = (int) shape[shape.length - 2];
        if(segmentType == 0) {
            // first segment starts a new path
            path.reset();
            path.moveTo(shape[0], shape[1]);
            for(int i = 2; i+1 < count; i += 2) {
                path.lineTo(shape[i], shape[i+1]);
            }
        } else if(segmentType == 1) {
            // last segment completes the path
            int i = 0;
            while (i+1 < count) {
                path.lineTo(shape[i], shape[i + 1]);
                i += 2;
            }
            // setStroke and setListener must both be called before a closing segment arrives. The
            // listener gets this reused path, which the next type 0 segment resets.
            listener.onStrokeReady(stroke, path, paint);
        } else if(segmentType == 2) {
            for(int i = 0; i+1 < count; i+=2) {
                path.lineTo(shape[i], shape[i+1]);
            }
       }
    }

    /**
     * Set the renderer to use a different stroke configuration.
     *
     * @param stroke a stroke to pull features from
     */
    public void setStroke(PaintStroke stroke) {
        this.stroke = stroke;
        // The paint is taken from the stroke at this point.
        paint = stroke.getPaint();
    }

    /**
     * Set a listener to be notified when the stroke is ready to be rendered.
     *
     * @param listener the listener to observe the renderers events.
     */
    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    /**
     * Listener to notify when a stroke is ready to be rendered.
     */
    public interface RenderListener {
        void onStrokeReady(PaintStroke stroke, Path shape, Paint paint);
    }
}
