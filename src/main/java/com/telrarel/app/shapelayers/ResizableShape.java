/*
 * Draws a resizable rectangle, oval or triangle inside a transformable layer and lets the user
 * drag one of four edge handles to change the shape's height or width. Sizes start null and get
 * resource defaults in onAttach, so the getters need onAttach or setSize first. markDirty
 * snapshots the state before an edit. mapTouchEvent resizes through handle drags and keeps the
 * opposite handle fixed. clearDirty then either passes the snapshot to the host's history or
 * restores it. restoreState and applyEntry swap sizes with saved ResizableShapeState entries.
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

public class ResizableShape extends OutlinedShape {
    /**
     * -1 while no handle is dragged; otherwise 0 is top, 1 right, 2 bottom and 3 left, the same
     * indexes getHandlePoint uses.
     */
    private int activeHandle = -1;
    /**
     * draw maps 0 to a rectangle, 1 to an oval, and 2 and 3 to triangles; any other value draws no
     * shape.
     */
    private int shapeType;
    /**
     * Snapshot taken by markDirty, which clearDirty records or rolls back to.
     */
    private ResizableShapeState preEditState;
    /**
     * Boxed so that null means not yet sized; onAttach then fills in resource defaults. Values are
     * in shape units, before getScaleX and getScaleY are applied.
     */
    private Float width;
    private Float height;
    /**
     * Lower limits for drag resizing. Both come from smallest_shape_width.
     */
    private float minWidth;
    private float minHeight;
    /**
     * Handle radius and hit area in screen pixels; both are divided by getScale() where used.
     */
    private float handleRadius;
    private float handleTouchSpace;
    private Paint handlePaint;
    /**
     * Reused for the triangle outlines on every draw.
     */
    private Path path;

    /**
     * Unboxes, so this and getWidth throw NullPointerException until onAttach or setSize has given
     * a size.
     */
    public float getHeight() {
        return this.height;
    }

    public int getShapeType() {
        return this.shapeType;
    }

    public float getWidth() {
        return this.width;
    }

    /**
     * Each call replaces the snapshot, so clearDirty returns to the state at the latest markDirty.
     */
    @Override
    public void markDirty() {
        super.markDirty();
        this.preEditState = new ResizableShapeState();
        notifyChanged();
    }

    @Override
    protected void setDefaults() {
        super.setDefaults();
        // 1 selects the oval.
        this.shapeType = 1;
        this.width = null;
        this.height = null;
    }

    @Override
    protected TransformableState createState() {
        return new ResizableShapeState();
    }

    @Override
    protected float getContentHeight() {
        return this.height;
    }

    @Override
    protected float getContentWidth() {
        return this.width;
    }

    @Override
    protected void onAttach(Context context) {
        super.onAttach(context);
        Resources res = context.getResources();
        this.handleRadius = res.getDimension(R.dimen.shape_resizing_button_radius);
        this.handleTouchSpace = res.getDimension(R.dimen.shape_resizing_button_touch_space);
        // The getColor overload that takes a theme exists from API 23; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= 23) {
            this.handlePaint.setColor(res.getColor(R.color.shape_resizing_button_color, (Resources.Theme) null));
        } else {
            this.handlePaint.setColor(res.getColor(R.color.shape_resizing_button_color));
        }
        // Only sizes that are still null are filled, so sizes from a copy or from setSize survive
        // attaching.
        if (this.width == null) {
            this.width = Float.valueOf(res.getDimension( R.dimen.default_shape_width));
        }
        if (this.height == null) {
            this.height = Float.valueOf(res.getDimension(R.dimen.default_shape_height));
        }
        this.minWidth = res.getDimension(R.dimen.smallest_shape_width);
        this.minHeight = this.minWidth;
    }

    @Override
    protected void restoreState(History.HistoryEntry state) {
        super.restoreState(state);
        // The entry must be a ResizableShapeState. Its saved floats are boxed back into width and
        // height.
        ResizableShapeState shapeState = (ResizableShapeState) state;
        this.width = shapeState.savedWidth;
        this.height = shapeState.savedHeight;
        notifyChanged();
        notifyPreview();
    }

    @Override
    public ResizableShape copy() {
        return new ResizableShape(this);
    }

    public void setShapeType(int type) {
        this.shapeType = type;
    }

    /**
     * The copy uses the same Paint and Path objects as the original. minWidth, minHeight,
     * handleRadius and handleTouchSpace are not copied and stay zero here.
     */
    private ResizableShape(ResizableShape other) {
        super(other);
        this.shapeType = other.shapeType;
        this.width = other.width;
        this.height = other.height;
        this.handlePaint = other.handlePaint;
        this.path = other.path;
    }

    /**
     * setStroked(false) sets the filter paint to FILL and signals a change, when that paint
     * exists.
     */
    public ResizableShape(int width, int height) {
        super(width, height);
        this.handlePaint = new Paint();
        this.handlePaint.setAntiAlias(true);
        this.handlePaint.setDither(true);
        this.handlePaint.setStyle  (android.graphics.Paint.Style.FILL_AND_STROKE);
        this.path = new Path();
        getFilterPaint().setDither(true);
        getFilterPaint().setAntiAlias(true);
        setStroked(false);
    }

    /**
     * save and restore undo any canvas changes made by super.draw before the handles are drawn in
     * the coordinates getHandlePoint uses.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        super.draw(canvas);
        switch (this.shapeType) {
            case 0:
                canvas.drawRect(0.0f, 0.0f, this.width, this.height, getFilterPaint());
                break;
            case 1:
                canvas.drawOval(0.0f, 0.0f, this.width, this.height, getFilterPaint());
                break;
            // Isosceles triangle with the apex at the top middle and the base along the bottom
            // edge.
            case 2:
                this.path.reset();
                this.path.moveTo(0.0f, this.height);
                this.path.lineTo(this.width / 2.0f, 0.0f);
                this.path.lineTo(this.width, this.height);
                this.path.close();
                canvas.drawPath(this.path, getFilterPaint());
                break;
            // Right triangle with the right angle at the bottom-left corner.
            case 3:
                this.path.reset();
                this.path.moveTo(0.0f, 0.0f);
                this.path.lineTo(0.0f, this.height);
                this.path.lineTo(this.width, this.height);
                this.path.close();
                canvas.drawPath(this.path, getFilterPaint());
                break;
        }
        canvas.restore();
        // Handles are drawn only while isDirty() holds.
        if (isDirty()) {
            canvas.scale(getScale(), getScale());
            // Dividing by getScale() cancels the canvas scale, so circles keep handleRadius on
            // screen. Example: scale 2 and radius 12 give 6, which is drawn as 12.
            float radius = this.handleRadius / getScale();
            for (float[] point : getHandlePoints()) {
                canvas.drawCircle(point[0], point[1], radius, this.handlePaint);
            }
        }
    }

    /**
     * Takes the current state before restoring the given one and returns it, so applying the
     * returned entry later goes back to where the shape was.
     */
    @Override
    public History.HistoryEntry applyEntry(History.HistoryEntry state) {
        ResizableShapeState temp = new ResizableShapeState();
        restoreState(state);
        return temp;
    }

    /**
     * With apply true, the pre-edit snapshot goes to the host and the shape redraws; with false,
     * the shape rolls back to that snapshot. markDirty must have run first, or preEditState is
     * null.
     */
    @Override
    public void clearDirty(boolean apply) {
        super.clearDirty(apply);
        if (apply) {
            getHost().onEntry(this.preEditState);
            notifyChanged();
            notifyPreview();
            return;
        }
        restoreState(this.preEditState);
    }

    @Override
    public boolean mapTouchEvent(MotionEvent e) {
        // Hit testing runs in the unscaled space of the handle points: the touch position and the
        // touch radius, half of handleTouchSpace, are divided by getScale(). Handles are tried
        // from 0 to 3 and the first hit wins. A miss leaves activeHandle as it was. The down event
        // still reaches super and is consumed.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float[][] points = getHandlePoints();
            float x = e.getX() / getScale();
            float y = e.getY() / getScale();
            int i = 0;
            while (true) {
                if (i >= points.length) {
                    break;
                } else if (AppUtils.distance(points[i][0], points[i][1], x, y) < (this.handleTouchSpace / 2.0f) / getScale()) {
                    this.activeHandle = i;
                    break;
                } else {
                    i++;
                }
            }
            super.mapTouchEvent(e);
            return true;
        } else if (e.getPointerCount() != 1) {
            this.activeHandle = -1;
            return super.mapTouchEvent(e);
        } else if (this.activeHandle == -1) {
            return super.mapTouchEvent(e);
        } else {
            // A handle is active here. Every event is consumed by this branch and none reaches
            // super.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    this.activeHandle = -1;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float x2 = e.getX() / getScale();
                    float y2 = e.getY() / getScale();
                    switch (this.activeHandle) {
                        // Top handle: the drag is measured along the height axis, perpendicular to
                        // the line through the left and right handles. If those two share an x,
                        // that axis is horizontal and x is used. If they share a y, y is used,
                        // positive when the touch lies beyond the top handle, away from the bottom
                        // one. Example, unrotated: top at y 100 and touch at y 80 give 20.
                        case 0:
                            float[] topHandle = getHandlePoint(0);
                            float[] bottomHandle = getHandlePoint(2);
                            float[] rightHandle = getHandlePoint(1);
                            float[] leftHandle = getHandlePoint(3);
                            float xDelta = 0.0f;
                            if (rightHandle[0] - leftHandle[0] == 0.0f) {
                                if (bottomHandle[0] > topHandle[0]) {
                                    xDelta = topHandle[0] - x2;
                                } else {
                                    xDelta = x2 - topHandle[0];
                                }
                            } else if (rightHandle[1] - leftHandle[1] == 0.0f) {
                                if (bottomHandle[1] > topHandle[1]) {
                                    xDelta = topHandle[1] - y2;
                                } else {
                                    xDelta = y2 - topHandle[1];
                                }
                            } else {
                                // Any other angle: intersect the line through the touch, parallel
                                // to left-right, with the perpendicular through the top handle.
                                // That projects the touch onto the height axis, and the distance
                                // from the top handle is the magnitude.
                                double slope = (double) ((rightHandle[1] - leftHandle[1]) / (rightHandle[0] - leftHandle[0]));
                                double perpendicularSlope = -1.0d / slope;
                                double b1 = ((double) y2) - (slope * ((double) x2));
                                double b2 = ((double) topHandle[1]) - (perpendicularSlope * ((double) topHandle[0]));
                                float xIntercept = (float) ((b1 - b2) / (perpendicularSlope - slope));
                                float yIntercept = (float) (((double) y2) + (slope * (((double) xIntercept) - ((double) x2))));
                                float deltaY = AppUtils.distance(topHandle[0], topHandle[1], xIntercept, yIntercept);
                                // The snapped rotation selects one of four quadrant rules, because
                                // the side that counts as outward flips with the shape's
                                // orientation.
                                float rotation = getSnappedRotation();
                                if (rotation >= 90.0f) {
                                    if (rotation < 180.0f) {
                                        if (!(xIntercept > topHandle[0]) || !(yIntercept > topHandle[1])) {
                                            deltaY = -deltaY;
                                        }
                                    } else if (rotation >= 270.0f) {
                                        if (xIntercept > topHandle[0] && yIntercept > topHandle[1]) {
                                            deltaY = -deltaY;
                                        }
                                    } else if (xIntercept > topHandle[0] && yIntercept < topHandle[1]) {
                                        deltaY = -deltaY;
                                    }
                                } else if (!(xIntercept > topHandle[0]) || !(yIntercept < topHandle[1])) {
                                    deltaY = -deltaY;
                                }
                                xDelta = deltaY;
                            }
                            // The delta is in the handles' scaled space, so dividing by
                            // getScaleY() turns it into shape units. For example, a 20 px drag at
                            // scaleY 2 adds 10. The height never drops below minHeight.
                            float oldHeight = this.height;
                            this.height = this.height + (xDelta / getScaleY());
                            if (this.height < this.minHeight) {
                                this.height = this.minHeight;
                            }
                            // Same ratio as the size change, e.g. height 50 to 60 gives
                            // scaleY(1.2).
                            getBrush().scaleY(this.height / oldHeight);
                            updateShape();
                            // A taller shape moves the bottom handle, so the translation is
                            // shifted back by that displacement. The bottom edge stays put and the
                            // top edge follows the finger.
                            float[] bottomHandle2 = getHandlePoint(2);
                            setTranslationAt(getTranslateXRaw() - (bottomHandle2[0] - bottomHandle[0]), getTranslateYRaw() - (bottomHandle2[1] - bottomHandle[1]));
                            break;
                        // Right handle: the same method along the width axis, perpendicular to the
                        // top-bottom line, with the left handle held fixed afterwards.
                        case 1:
                            float[] topHandle2 = getHandlePoint(0);
                            float[] bottomHandle3 = getHandlePoint(2);
                            float[] rightHandle2 = getHandlePoint(1);
                            float[] leftHandle2 = getHandlePoint(3);
                            float xDelta2 = 0.0f;
                            if (topHandle2[0] - bottomHandle3[0] == 0.0f) {
                                if (rightHandle2[0] > leftHandle2[0]) {
                                    xDelta2 = x2 - rightHandle2[0];
                                } else {
                                    xDelta2 = rightHandle2[0] - x2;
                                }
                            } else if (topHandle2[1] - bottomHandle3[1] == 0.0f) {
                                if (rightHandle2[1] > leftHandle2[1]) {
                                    xDelta2 = y2 - rightHandle2[1];
                                } else {
                                    xDelta2 = rightHandle2[1] - y2;
                                }
                            } else {
                                double slope2 = (double) ((topHandle2[1] - bottomHandle3[1]) / (topHandle2[0] - bottomHandle3[0]));
                                double perpendicularSlope2 = -1.0d / slope2;
                                double b12 = ((double) y2) - (slope2 * ((double) x2));
                                double b22 = ((double) rightHandle2[1]) - (perpendicularSlope2 * ((double) rightHandle2[0]));
                                float xIntercept2 = (float) ((b12 - b22) / (perpendicularSlope2 - slope2));
                                float yIntercept2 = (float) (((double) y2) + (slope2 * (((double) xIntercept2) - ((double) x2))));
                                float deltaY2 = AppUtils.distance(rightHandle2[0], rightHandle2[1], xIntercept2, yIntercept2);
                                float rotation2 = getSnappedRotation();
                                if (rotation2 >= 90.0f) {
                                    if (rotation2 < 180.0f) {
                                        if (xIntercept2 > rightHandle2[0] && yIntercept2 < rightHandle2[1]) {
                                            deltaY2 = -deltaY2;
                                        }
                                    } else if (rotation2 >= 270.0f) {
                                        if (!(xIntercept2 > rightHandle2[0] && yIntercept2 < rightHandle2[1])) {
                                            deltaY2 = -deltaY2;
                                        }
                                    } else if (xIntercept2 > rightHandle2[0] && yIntercept2 > rightHandle2[1]) {
                                        deltaY2 = -deltaY2;
                                    }
                                } else if (!(xIntercept2 > rightHandle2[0] && yIntercept2 > rightHandle2[1])) {
                                    deltaY2 = -deltaY2;
                                }
                                xDelta2 = deltaY2;
                            }
                            float oldWidth = this.width;
                            this.width = this.width + (xDelta2 / getScaleX());
                            if (this.width < this.minWidth) {
                                this.width = this.minWidth;
                            }
                            getBrush().scaleX(this.width / oldWidth);
                            updateShape();
                            float[] leftHandle3 = getHandlePoint(3);
                            setTranslationAt(getTranslateXRaw() - (leftHandle3[0] - leftHandle2[0]), getTranslateYRaw() - (leftHandle3[1] - leftHandle2[1]));
                            break;
                        // Bottom handle: mirrors case 0, with the delta measured outward from the
                        // bottom handle and the top handle held fixed.
                        case 2:
                            float[] topHandle3 = getHandlePoint(0);
                            float[] bottomHandle4 = getHandlePoint(2);
                            float[] rightHandle3 = getHandlePoint(1);
                            float[] leftHandle4 = getHandlePoint(3);
                            float xDelta3 = 0.0f;
                            if (rightHandle3[0] - leftHandle4[0] == 0.0f) {
                                if (bottomHandle4[0] > topHandle3[0]) {
                                    xDelta3 = x2 - bottomHandle4[0];
                                } else {
                                    xDelta3 = bottomHandle4[0] - x2;
                                }
                            } else if (rightHandle3[1] - leftHandle4[1] == 0.0f) {
                                if (bottomHandle4[1] > topHandle3[1]) {
                                    xDelta3 = y2 - bottomHandle4[1];
                                } else {
                                    xDelta3 = bottomHandle4[1] - y2;
                                }
                            } else {
                                double slope3 = (double) ((rightHandle3[1] - leftHandle4[1]) / (rightHandle3[0] - leftHandle4[0]));
                                double perpendicularSlope3 = -1.0d / slope3;
                                double b13 = ((double) y2) - (slope3 * ((double) x2));
                                double b23 = ((double) bottomHandle4[1]) - (perpendicularSlope3 * ((double) bottomHandle4[0]));
                                float xIntercept3 = (float) ((b13 - b23) / (perpendicularSlope3 - slope3));
                                float yIntercept3 = (float) (((double) y2) + (slope3 * (((double) xIntercept3) - ((double) x2))));
                                float deltaY3 = AppUtils.distance(bottomHandle4[0], bottomHandle4[1], xIntercept3, yIntercept3);
                                float rotation3 = getSnappedRotation();
                                if (rotation3 >= 90.0f) {
                                    if (rotation3 < 180.0f) {
                                        if (xIntercept3 > bottomHandle4[0] && yIntercept3 > bottomHandle4[1]) {
                                            deltaY3 = -deltaY3;
                                        }
                                    } else if (rotation3 >= 270.0f) {
                                        if (!(xIntercept3 > bottomHandle4[0] && yIntercept3 > bottomHandle4[1])) {
                                            deltaY3 = -deltaY3;
                                        }
                                    } else if (!(xIntercept3 > bottomHandle4[0] && yIntercept3 < bottomHandle4[1])) {
                                        deltaY3 = -deltaY3;
                                    }
                                } else if (xIntercept3 > bottomHandle4[0] && yIntercept3 < bottomHandle4[1]) {
                                    deltaY3 = -deltaY3;
                                }
                                xDelta3 = deltaY3;
                            }
                            float oldHeight2 = this.height;
                            this.height = this.height + (xDelta3 / getScaleY());
                            if (this.height < this.minHeight) {
                                this.height = this.minHeight;
                            }
                            getBrush().scaleY(this.height / oldHeight2);
                            updateShape();
                            float[] topHandle4 = getHandlePoint(0);
                            setTranslationAt(getTranslateXRaw() - (topHandle4[0] - topHandle3[0]), getTranslateYRaw() - (topHandle4[1] - topHandle3[1]));
                            break;
                        // Left handle: mirrors case 1 with the right handle held fixed. The
                        // general projection is tested before the shared-y case here, which gives
                        // the same outcome as case 1's order.
                        case 3:
                            float[] topHandle5 = getHandlePoint(0);
                            float[] bottomHandle5 = getHandlePoint(2);
                            float[] rightHandle4 = getHandlePoint(1);
                            float[] leftHandle5 = getHandlePoint(3);
                            float xDelta4 = 0.0f;
                            if (topHandle5[0] - bottomHandle5[0] == 0.0f) {
                                if (rightHandle4[0] > leftHandle5[0]) {
                                    xDelta4 = leftHandle5[0] - x2;
                                } else {
                                    xDelta4 = x2 - leftHandle5[0];
                                }
                            } else if (topHandle5[1] - bottomHandle5[1] != 0.0f) {
                                double slope4 = (double) ((topHandle5[1] - bottomHandle5[1]) / (topHandle5[0] - bottomHandle5[0]));
                                double perpendicularSlope4 = -1.0d / slope4;
                                double b14 = ((double) y2) - (slope4 * ((double) x2));
                                double b24 = ((double) leftHandle5[1]) - (perpendicularSlope4 * ((double) leftHandle5[0]));
                                float xIntercept4 = (float) ((b14 - b24) / (perpendicularSlope4 - slope4));
                                float yIntercept4 = (float) (((double) y2) + (slope4 * (((double) xIntercept4) - ((double) x2))));
                                float deltaY4 = AppUtils.distance(leftHandle5[0], leftHandle5[1], xIntercept4, yIntercept4);
                                float rotation4 = getSnappedRotation();
                                if (rotation4 >= 90.0f) {
                                    if (rotation4 < 180.0f) {
                                        if (!(xIntercept4 > leftHandle5[0]) || !(yIntercept4 < leftHandle5[1])) {
                                            deltaY4 = -deltaY4;
                                        }
                                    } else if (rotation4 >= 270.0f) {
                                        if (xIntercept4 > leftHandle5[0] && yIntercept4 < leftHandle5[1]) {
                                            deltaY4 = -deltaY4;
                                        }
                                    } else if (!(xIntercept4 > leftHandle5[0]) || !(yIntercept4 > leftHandle5[1])) {
                                        deltaY4 = -deltaY4;
                                    }
                                } else if (xIntercept4 > leftHandle5[0] && yIntercept4 > leftHandle5[1]) {
                                    deltaY4 = -deltaY4;
                                }
                                xDelta4 = deltaY4;
                            } else if (rightHandle4[1] > leftHandle5[1]) {
                                xDelta4 = leftHandle5[1] - y2;
                            } else {
                                xDelta4 = y2 - leftHandle5[1];
                            }
                            float oldWidth2 = this.width;
                            this.width = this.width + (xDelta4 / getScaleX());
                            if (this.width < this.minWidth) {
                                this.width = this.minWidth;
                            }
                            getBrush().scaleX(this.width / oldWidth2);
                            updateShape();
                            float[] rightHandle5 = getHandlePoint(1);
                            setTranslationAt(getTranslateXRaw() - (rightHandle5[0] - rightHandle4[0]), getTranslateYRaw() - (rightHandle5[1] - rightHandle4[1]));
                            break;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    this.activeHandle = -1;
                    break;
            }
            // Runs for every event that has an active handle, including the up and cancel that end
            // the drag.
            clampTranslation();
            notifyChanged();
            return true;
        }
    }

    /**
     * Each handle sits at an edge midpoint in the layer's scaled space, offset by the raw
     * translation, then rotated about the layer centre by the snapped rotation. Example,
     * unrotated: translation (10, 20), width 100 and scaleX 2 put handle 0 at (110, 20). An index
     * outside 0 to 3 throws IllegalArgumentException.
     */
    private float[] getHandlePoint(int i) {
        float[] vPoint;
        switch (i) {
            case 0:
                vPoint = new float[]{getTranslateXRaw() + ((this.width / 2.0f) * getScaleX()), getTranslateYRaw()};
                break;
            case 1:
                vPoint = new float[]{getTranslateXRaw() + (this.width * getScaleX()), getTranslateYRaw() + ((this.height / 2.0f) * getScaleY())};
                break;
            case 2:
                vPoint = new float[]{getTranslateXRaw() + ((this.width / 2.0f) * getScaleX()), getTranslateYRaw() + (this.height * getScaleY())};
                break;
            case 3:
                vPoint = new float[]{getTranslateXRaw(), getTranslateYRaw() + ((this.height / 2.0f) * getScaleY())};
                break;
            default:
                throw new IllegalArgumentException();
        }
        return AppUtils.rotatePoint(vPoint, getCenterX(), getCenterY(), Math.toRadians(getSnappedRotation()));
    }

    /**
     * Builds all four points in index order, which is the order mapTouchEvent hit-tests them.
     */
    private float[][] getHandlePoints() {
        float[][] vPoints = new float[4][];
        for (int i = 0; i < 4; i++) {
            vPoints[i] = getHandlePoint(i);
        }
        return vPoints;
    }

    /**
     * Replaces both sizes without rescaling the brush, moving the translation or signalling a
     * change.
     */
    public void setSize(float width, float height) {
        this.width = Float.valueOf(width);
        this.height = Float.valueOf(height);
    }

    /**
     * Field initialisers run after super(...) returns, so width and height are read at
     * construction, together with the stroke values OutlinedShapeState takes.
     */
    private class ResizableShapeState extends OutlinedShapeState {
        private float savedHeight = ResizableShape.this.height;
        private float savedWidth = ResizableShape.this.width;

        @Override
        public History.HistoryOwner getOwner() {
            return ResizableShape.this;
        }

        ResizableShapeState() {
            super(ResizableShape.this);
        }

        @Override
        public int getByteCount() {
            return 0;
        }
    }
}
