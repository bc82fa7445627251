/*
 * Draws a line, quadratic curve or cubic curve layer from its control points and lets the user
 * drag those points as on-screen handles. Points are kept in layer-local coordinates, normalized
 * so the smallest x and y are zero. The layer's translation, scale and snapped rotation place them
 * on screen: toScreen maps forward, and the ACTION_MOVE branch of mapTouchEvent maps back. Edits
 * follow the dirty cycle of the superclass. markDirty snapshots the points into a PointsState, and
 * clearDirty either hands that snapshot to the host's history as the undo entry or restores it to
 * discard the edit.
 */
package com.telrarel.app.shapelayers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.view.MotionEvent;

import com.telrarel.app.AppUtils;
import com.telrarel.app.History;
import com.telrarel.app.R;
import com.telrarel.app.TransformableLayer;

public class ResizableCurveShape extends OutlinedShape {

    /**
     * Snapshot of the control points for history. Each point's two coordinates are copied into new
     * arrays, so later drags on the live points do not alter the snapshot. The superclass
     * constructor captures the rest of the outlined-shape state.
     */
    private class PointsState extends OutlinedShapeState {

        private float[][] points;

        private PointsState() {
            super(ResizableCurveShape.this);
            points = new float[ResizableCurveShape.this.points.length][];
            for (int i = 0; i < points.length; i++)
                points[i] = new float[] {ResizableCurveShape.this.points[i][0], ResizableCurveShape.this.points[i][1]};
        }

        @Override
        public History.HistoryOwner getOwner() {
            return ResizableCurveShape.this;
        }
    }

    /**
     * Selects the geometry in draw and the number of points in initPoints: type 4 uses two points,
     * 5 uses three and 6 uses four.
     */
    private int shapeType;

    /**
     * Each entry is an {x, y} pair in layer-local coordinates, before scale, translation and
     * rotation are applied.
     */
    private float[][] points;
    private Path path;

    /**
     * Both are read from resources in onAttach. The radius sizes the drawn handles, and the touch
     * space is the diameter of the area that grabs a handle.
     */
    private float resizeButtonRadius, resizeTouchSpace;

    private Paint handlePaint;
    /**
     * Snapshot taken by markDirty. It becomes the undo entry or the restore target when clearDirty
     * runs, so markDirty has to run before clearDirty.
     */
    private PointsState state;

    /**
     * Index into points of the handle being dragged, or -1 when no handle is held.
     */
    private int selectedIndex = -1;

    public ResizableCurveShape(int width, int height) {
        super(width, height);
        path = new Path();

        handlePaint = new Paint();
        handlePaint.setAntiAlias(true);
        handlePaint.setDither(true);
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Curves are drawn only as outlines with the filter paint, so it is set to stroke style
        // with a width of 15.
        getFilterPaint().setStyle(Paint.Style.STROKE);
        getFilterPaint().setStrokeWidth(15);
    }

    /**
     * Returns a new array with every control point mapped to screen space through toScreen; the
     * live points are not changed.
     */
    private float[][] getHandlePoints() {
        float[][] r = new float[points.length][];
        for (int i = 0; i < r.length; i++) {
            r[i] = toScreen(points[i]);
        }
        return r;
    }

    public float[][] getPoints() {
        return points;
    }

    public int getShapeType() {
        return shapeType;
    }

    @Override
    protected void restoreState(History.HistoryEntry state) {
        super.restoreState(state);
        points = ((PointsState) state).points;
        notifyChanged();
        notifyPreview();
    }

    @Override
    public void markDirty() {
        super.markDirty();
        state = new PointsState();
        notifyChanged();
    }

    @Override
    protected void setDefaults() {
        super.setDefaults();
        setStroked(true);
    }

    @Override
    protected TransformableLayer.TransformableState createState() {
        return new PointsState();
    }

    @Override
    protected float getContentHeight() {
        float max = points[0][1];
        for (float[] p : points) {
            if (p[1] > max)
                max = p[1];
        }
        return max;
    }

    @Override
    protected float getContentWidth() {
        float max = points[0][0];
        for (float[] p : points) {
            if (p[0] > max)
                max = p[0];
        }
        return max;
    }

    @Override
    protected void onAttach(Context context) {
        super.onAttach(context);
        Resources res = context.getResources();

        resizeButtonRadius = res.getDimension(R.dimen.shape_resizing_button_radius);
        resizeTouchSpace = res.getDimension(R.dimen.shape_resizing_button_touch_space);
        // Resources.getColor with a theme argument exists only from API 23, so older versions use
        // the one-argument form.
        if (Build.VERSION.SDK_INT < 23) {
            handlePaint.setColor(res.getColor(R.color.shape_resizing_button_color));
        } else {
            handlePaint.setColor(res.getColor(R.color.shape_resizing_button_color, null));
        }

        // Normalize points
        float minX = points[0][0];
        for (int i = 1; i < points.length; i++) {
            if (points[i][0] < minX)
                minX = points[i][0];
        }
        float minY = points[0][1];
        for (int i = 1; i < points.length; i++) {
            if (points[i][1] < minY)
                minY = points[i][1];
        }
        for (float[] p : points) {
            p[0] -= minX;
            p[1] -= minY;
        }

        if (getTranslateXRaw() != null) {
            setTranslationAt(getTranslateXRaw() + minX, getTranslateYRaw() + minY);
        }
    }

    @Override
    public ResizableCurveShape copy() {
        return new ResizableCurveShape(this);
    }

    public void setShapeType(int shapeType) {
        // Replaces the points with the defaults for the new type, sized from the canvas
        // dimensions.
        initPoints(shapeType, getCanvasWidth(), getCanvasHeight());
    }

    /**
     * Deep copies points, path and handle paint so the copy can be edited without touching this
     * layer.
     */
    private ResizableCurveShape(ResizableCurveShape other) {
        super(other);
        this.shapeType = other.shapeType;
        this.points = new float[other.points.length][];
        for (int i = 0; i < points.length; i++)
            this.points[i] = new float[] {other.points[i][0], other.points[i][1]};
        this.path = new Path(other.path);
        this.handlePaint = new Paint(other.handlePaint);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        super.draw(canvas);
        // 4: line, 5: quadratic curve, 6: cubic curve
        if (shapeType == 4) {
            canvas.drawLine(points[0][0], points[0][1], points[1][0], points[1][1], getFilterPaint());
        } else {
            path.reset();
            path.moveTo(points[0][0], points[0][1]);
            if (shapeType == 5) {
                path.quadTo(points[1][0], points[1][1], points[2][0], points[2][1]);
            } else if (shapeType == 6) {
                path.cubicTo(points[1][0], points[1][1], points[2][0], points[2][1], points[3][0], points[3][1]);
            }
            canvas.drawPath(path, getFilterPaint());
        }
        canvas.restore();

        if (isDirty()) {
            // Handle positions are in screen coordinates divided by getScale, so scaling the
            // canvas by getScale puts them back on screen. Dividing the radius by the same factor
            // keeps each circle at resizeButtonRadius on screen.
            canvas.scale(getScale(), getScale());
            float radius = resizeButtonRadius / getScale();
            for (float[] p : getHandlePoints()) {
                canvas.drawCircle(p[0], p[1], radius, handlePaint);
            }
        }
    }

    @Override
    public History.HistoryEntry applyEntry(History.HistoryEntry oldState) {
        // The current points are captured before restoreState swaps the points array.
        History.HistoryEntry s = new PointsState();
        restoreState(oldState);
        return s;
    }

    @Override
    public void clearDirty(boolean apply) {
        super.clearDirty(apply);
        if (apply) {
            getHost().onEntry(state);
            notifyChanged();
            notifyPreview();
        } else {
            restoreState(state);
        }
    }

    @Override
    public boolean mapTouchEvent(MotionEvent event) {

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float x = event.getX() / getScale();
            float y = event.getY() / getScale();
            float[][] p = getHandlePoints();
            for (int i = 0; i < p.length; i++) {
                float[] x2 = p[i];
                // With a touch space of 48 and a scale of 2, a handle is grabbed within 48 / 2 / 2
                // = 12 units of the touch.
                if (AppUtils.distance(x2[0], x2[1], x, y) < resizeTouchSpace / 2 / getScale()) {
                    selectedIndex = i;
                    break;
                }
            }
            super.mapTouchEvent(event);
            return true;
        } else {
            if (event.getPointerCount() != 1) {
                selectedIndex = -1;
                return super.mapTouchEvent(event);
            } else if (selectedIndex != -1) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        // Screen positions of all handles before this move, used below to compare
                        // where the other handles end up.
                        float[][] hp = getHandlePoints();       // Original handle points
                        float[] point = new float[] {event.getX() / getScale(), event.getY() / getScale()}; // Touch point
                        // Undoes toScreen in reverse order (rotation, then translation, then
                        // scale), which gives the touch in layer-local coordinates.
                        point = AppUtils.rotatePoint(point, getCenterX(), getCenterY(), -Math.toRadians(getSnappedRotation())); // Rotate back
                        point[0] -= getTranslateXRaw();
                        point[1] -= getTranslateYRaw(); // Translate away
                        point[0] /= getScaleX();
                        point[1] /= getScaleY(); // Scale back
                        points[selectedIndex][0] = point[0];
                        points[selectedIndex][1] = point[1];

                        // Normalize points
                        float minX = points[0][0];
                        for (int i = 1; i < points.length; i++) {
                            if (points[i][0] < minX)
                                minX = points[i][0];
                        }
                        float minY = points[0][1];
                        for (int i = 1; i < points.length; i++) {
                            if (points[i][1] < minY)
                                minY = points[i][1];
                        }
                        for (float[] a : points) {
                            a[0] -= minX;
                            a[1] -= minY;
                        }

                        if (getTranslateXRaw() != null) {
                            setTranslationAt(getTranslateXRaw() + minX, getTranslateYRaw() + minY);
                        }

                        // Keep the other handles where they were on screen
                        for (int i = 0; i < hp.length; i++) {
                            if (i != selectedIndex) {
                                float[] newPoint = toScreen(points[i]);
                                float dx = newPoint[0] - hp[i][0];
                                float dy = newPoint[1] - hp[i][1];
                                setTranslationAt(getTranslateXRaw() - dx, getTranslateYRaw() - dy);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        selectedIndex = -1;
                        break;
                    case MotionEvent.ACTION_UP:
                        selectedIndex = -1;
                        break;
                }
                // Runs after every single-pointer event while a handle was held, including the
                // event that releases it.
                clampTranslation();
                notifyChanged();
                return true;
            }
            return super.mapTouchEvent(event);
        }
    }

    /**
     * Applies scale, then translation, then rotation about the layer center by the snapped angle.
     */
    private float[] toScreen(float[] point) {
        float[] p = new float[] {getTranslateXRaw() + point[0] * getScaleX(),
                getTranslateYRaw() + point[1] * getScaleY()};
        return AppUtils.rotatePoint(p, getCenterX(), getCenterY(), Math.toRadians(getSnappedRotation()));
    }

    /**
     * Positions are fractions of the given size; for a line on a 1000 by 800 canvas the points are
     * (350,400) and (650,400). Any type other than 4, 5 or 6 is stored but leaves the points
     * unchanged.
     */
    public void initPoints(int shapeType, float width, float height) {
        this.shapeType = shapeType;
        if (shapeType == 5) {
            points = new float[][] {new float[] {width * .25f, height * .5f},
                    new float[] {width * .5f, height * .4f},
                    new float[] {width * .75f, height * .5f}};
        } else if (shapeType == 4) {
            points = new float[][] {new float[] {width * .35f, height * .5f}, new float[] {width * .65f, height * .5f}};
        } else if (shapeType == 6) {
            points = new float[][] {new float[] {width * .2f, height * .5f},
                    new float[] {width * .4f, height * .4f},
                    new float[] {width * .6f, height * .6f},
                    new float[] {width * .8f, height * .5f}};
        }
    }

    /**
     * The given array becomes the live array, so later changes made through the caller's reference
     * show up in this layer.
     */
    public void setPoints(float[][] points) {
        this.points = points;
    }
}
