package com.telrarel.app.drawingtools;

/**
 * Receives the touch points of a stroke.
 */
public interface PointSink {

    /**
     * Add a segment of points. The shape holds x,y pairs, then the segment type (0 starts a
     * stroke, 2 continues it, 1 ends it), then the count of coordinate floats in use.
     *
     * @param shape the segment to add
     */
    void addPoints(float[] shape);
}
