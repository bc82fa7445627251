package com.telrarel.app.drawingtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.telrarel.app.R;

/**
 * A simple tool for drawing paths in the canvas.
 */
public class PathTool implements PointSink {

    private Paint paint;
    private Path path;
    private int color;
    private PathListener listener;

    PathTool(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        // Dash and gap are each 5dp, floored at 1px so a low density cannot produce zero-length
        // intervals.
        paint.setPathEffect(new DashPathEffect(new float[] {
                Math.max(context.getResources().getDimension(R.dimen.one_dp) * 5.0f, 1),
                Math.max(context.getResources().getDimension(R.dimen.one_dp) * 5.0f, 1)
        }, 0));
        paint.setStrokeWidth(context.getResources().getDimension(R.dimen.one_dp) * 2.0f);
        path = new Path();
    }

    /**
     * The last value of the shape holds the number of coordinates in use,
     * the value before it the segment type.
     */
    @Override
    public void addPoints(float[] shape) {
        // The shape holds x,y pairs, then the segment type, then the count of coordinate floats.
        // The count must not exceed shape.length - 2. A trailing odd coordinate is skipped by the
        // i+1 < count checks.
        int count = (int) shape[shape.length - 1];
        int segmentType = (int) shape[shape.length - 2];
        if(segmentType == 0) {
            // first segment starts a new path
            path.reset();
            // A type 0 segment needs at least one x,y pair.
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
            // The listener must be set before a path is completed. It receives this same Path
            // object, which the next type 0 segment resets.
            listener.onPathReady(path);
        } else if(segmentType == 2) {
           // Type 2 extends the open path. Any other type is ignored.
           for(int i = 0; i+1 < count; i+=2) {
               path.lineTo(shape[i], shape[i+1]);
           }
        }
    }

    /**
     * Draw the path onto the canvas.
     *
     * @param canvas the canvas to render with
     */
    void draw(Canvas canvas) {
        // The style is reset because the previous draw left the paint in FILL.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        // The same path is then filled with a fixed color over the outline.
        paint.setColor(0x502287BB);
        canvas.drawPath(path, paint);
    }

    /**
     * Set the color of the rendering.
     *
     * @param color the color of the renderer
     */
    void setColor(int color) {
        this.color = color;
    }

    /**
     * Set the path listener for this class. The listener will be notified
     * when paths are ready to be rendered.
     *
     * @param listener the listener to link to the path tool
     */
    void setListener(PathListener listener) {
        this.listener = listener;
    }

    interface PathListener {
        void onPathReady(Path path);
    }
}
