/*
 * Abstract base for layers whose content can be moved, scaled, rotated, flipped and color
 * adjusted. Subclasses report an unscaled content size and draw after super.draw, which leaves the
 * canvas rotated, translated and scaled for them. Every color setter rebuilds one
 * ColorMatrixColorFilter on filterPaint, which subclasses draw with. While the layer is dirty, one
 * finger drags it and two fingers pinch or rotate it; onAttach must run first, since it creates
 * the gesture detectors and centers content that has not been placed. History entries are
 * TransformableState snapshots that restoreState writes back.
 */
package com.telrarel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.content.res.ResourcesCompat;

import com.telrarel.app.History.HistoryEntry;

public abstract class TransformableLayer extends Layer {

    private boolean flippedHorizontally;
    private boolean flippedVertically = false;
    /**
     * Null until onAttach centers the content or a setter places it; code that unboxes these, such
     * as the flips, clamping and TransformableState, needs them set.
     */
    private Float translateX = null;
    private Float translateY = null;

    public Float getContentScale() {
        return contentScale;
    }

    /**
     * Unsigned zoom factor; the flip signs are applied separately in getScaleX and getScaleY.
     */
    private Float contentScale = 1f;
    private Float rotation = 0f;
    private Path framePath;
    /**
     * Frame stroke width and corner bracket length in screen pixels, loaded from resources in
     * onAttach and divided by contentScale when drawn.
     */
    private float frameStrokeWidth;
    private float cornerRadius;
    private Paint strokePaint;
    /**
     * Color adjustment values; the neutral setting is alpha 1, saturation 100 and 0 for the
     * others, as isIdentity checks.
     */
    private float alpha;
    private int hueRotation;
    private int saturation;
    private int brightness;
    private int contrast;
    private int warmth;
    /**
     * Snapshot taken by snapshotState and consumed by commitStateIfChanged.
     */
    private TransformableState savedState;
    /**
     * Last position of the active pointer, the reference point for the next drag delta.
     */
    private float lastTouchX;
    private float lastTouchY;
    private int activePointerId;
    private ScaleGestureDetector scaleDetector;
    private RotationGestureDetector rotationDetector;
    private Paint filterPaint;
    /**
     * Cleared once a second finger lands and set again on ACTION_UP, so a pinch does not end in a
     * jump when one finger lifts.
     */
    private boolean dragEnabled = true;

    public int getBrightness() {
        return brightness;
    }

    public int getContrast() {
        return contrast;
    }

    /**
     * Rebuilds the whole color transform on each call, concatenating in this order: hue rotation,
     * saturation as a fraction (100 gives 1), brightness, contrast, warmth and alpha. Because it
     * starts fresh, the result depends only on the current fields and not on earlier calls.
     */
    private void applyColorFilter() {
        ColorAdjustMatrix colorAdjMatrix = new ColorAdjustMatrix();
        colorAdjMatrix.concatValues(hueRotationMatrix());
        colorAdjMatrix.concatSaturation((float) saturation / 100);
        // Brightness: add the same offset to each color channel
        colorAdjMatrix.concatValues(new float[]{
                1, 0, 0, 0, brightness,
                0, 1, 0, 0, brightness,
                0, 0, 1, 0, brightness,
                0, 0, 0, 1, 0
        });

        // Contrast: scale each channel around 128 by 259(contrast + 255) / (255(259 - contrast))
        Float c = (259f * ((float) contrast + 255)) / (255 * (259 - contrast));
        // This offset keeps 128 fixed: at contrast 100, c is about 2.27 and t about -162, so 128
        // maps to 128 while 200 maps to about 291 before the channel is clamped. Contrast is
        // expected to stay below 259, where the denominator becomes zero.
        Float t = 128 * (1 - c);
        colorAdjMatrix.concatValues(new float[]{
                c, 0, 0, 0, t,
                0, c, 0, 0, t,
                0, 0, c, 0, t,
                0, 0, 0, 1, 0
        });

        // Warmth: raise red and lower blue by the same amount
        colorAdjMatrix.concatValues(new float[]{
                1, 0, 0, 0, warmth,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, -warmth,
                0, 0, 0, 1, 0
        });
        // Multiplies only the alpha channel by alpha; 0.5, for example, halves opacity and leaves
        // the colors untouched.
        colorAdjMatrix.concatValues(new float[]{
                1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, alpha, 0
        });

        // Subclasses draw with filterPaint, so the new filter reaches their content on the next
        // draw.
        filterPaint.setColorFilter(new ColorMatrixColorFilter(colorAdjMatrix));
        notifyChanged();
    }

    /**
     * Rotates colors about the gray axis, where R, G and B are equal, with axis components
     * sqrt(1/3). At hueRotation 0, cos is 1 and sin is 0, so the 3x3 part is the identity; at 120
     * the red input feeds the green output.
     */
    private float[] hueRotationMatrix() {

        double v = 1.0 / 3.0;
        double matrix[][] = {
                {1, 0, 0},
                {0, 1, 0},
                {0, 0, 1}
        };

        double cosSin[] = new double[2];
        cosSin[0] = Math.cos(Math.toRadians(hueRotation));
        cosSin[1] = Math.sin(Math.toRadians(hueRotation));
        // rotation matrix about the R(1, 1, 1) axis
        matrix[0][0] = cosSin[0] + (1.0 - cosSin[0]) / 3.0;
        matrix[0][1] = (1.0 - cosSin[0]) * v - Math.sqrt(v) * cosSin[1];
        matrix[0][2] = (1.0 - cosSin[0]) * v + Math.sqrt(v) * cosSin[1];
        matrix[1][0] = (1.0 - cosSin[0]) * v + Math.sqrt(v) * cosSin[1];
        matrix[1][1] = cosSin[0] + (1.0 - cosSin[0]) * v;
        matrix[1][2] = (1.0 - cosSin[0]) * v - Math.sqrt(v) * cosSin[1];
        matrix[2][0] = (1.0 - cosSin[0]) * v - Math.sqrt(v) * cosSin[1];
        matrix[2][1] = (1.0 - cosSin[0]) * v + Math.sqrt(v) * cosSin[1];
        matrix[2][2] = cosSin[0] + (1.0 - cosSin[0]) * v;
        return new float[]{
                (float) matrix[0][0], (float) matrix[0][1], (float) matrix[0][2], 0, .5f,
                (float) matrix[1][0], (float) matrix[1][1], (float) matrix[1][2], 0, .5f,
                (float) matrix[2][0], (float) matrix[2][1], (float) matrix[2][2], 0, .5f,
                0, 0, 0, 1, 0
        };
    }

    public float getAlpha() {
        return alpha;
    }

    public Paint getFilterPaint() {
        return filterPaint;
    }

    protected Float getTranslateXRaw() {
        return translateX;
    }

    protected Float getTranslateYRaw() {
        return translateY;
    }

    public Float getTranslateX() {
        return translateX;
    }

    public Float getTranslateY() {
        return translateY;
    }

    public Float getRotation() {
        return rotation;
    }

    /**
     * Snaps to a right angle within 5 degrees of it: 93 becomes 90, 358 becomes 0 and 40 stays 40.
     * The stored rotation is left unchanged.
     */
    protected float getSnappedRotation() {
        float result;
        if (rotation <= 5 || rotation >= 355)
            result = 0;
        else if (rotation >= 85 && rotation <= 95) {
            result = 90;
        } else if (rotation >= 175 && rotation <= 185) {
            result = 180;
        } else if (rotation >= 265 && rotation <= 275) {
            result = 270;
        } else {
            result = rotation;
        }
        return result;
    }

    public int getSaturation() {
        return saturation;
    }

    public int getWarmth() {
        return warmth;
    }

    public boolean isFlippedHorizontally() {
        return flippedHorizontally;
    }

    public boolean isFlippedVertically() {
        return flippedVertically;
    }

    // True when no flip or color adjustment is applied
    boolean isIdentity() {
        // Translation, scale and rotation are not considered here.
        return !flippedHorizontally && !flippedVertically && alpha == 1 && hueRotation == 0 && saturation == 100 && brightness == 0 && contrast == 0 && warmth == 0;
    }

    /**
     * Unscaled content size in layer units; centering, clamping, the zoom pivot and the editing
     * frame all build on it.
     */
    protected abstract float getContentHeight();

    protected abstract float getContentWidth();

    @Override
    protected void setDefaults() {
        super.setDefaults();
        contentScale = 1f;
        translateX = null;
        translateY = null;
        rotation = 0f;
        alpha = 1;
        hueRotation = 0;
        saturation = 100;
        brightness = 0;
        contrast = 0;
        warmth = 0;
        flippedHorizontally = false;
        flippedVertically = false;
    }

    /**
     * Works on the scaled and signed size, and runs after every touch event handled while the
     * layer is dirty.
     */
    protected void clampTranslation() {
        int width = (int) (getContentWidth() * getScaleX());
        int height = (int) (getContentHeight() * getScaleY());
        float topLeftAllowTrimX = this.getCanvasWidth() / 6;
        float topLeftAllowTrimY = this.getCanvasHeight() / 6;

        // Content narrower than a sixth of the canvas width keeps its center between 0 and that
        // width; wider content keeps at least that sixth on screen. With a canvas width of 600 and
        // content width 300, translateX is held within [-200, 500].
        if (width < topLeftAllowTrimX) {
            if (translateX < -width / 2)
                translateX = (float) -width / 2;
            else if (translateX > this.getCanvasWidth() - width / 2) {
                translateX = this.getCanvasWidth() - (float) width / 2;
            }

        } else {
            if (translateX > this.getCanvasWidth() - topLeftAllowTrimX) {
                translateX = this.getCanvasWidth() - topLeftAllowTrimX;
            } else if (translateX + width < topLeftAllowTrimX) {
                translateX = topLeftAllowTrimX - width;
            }
        }

        // The vertical limits mirror the horizontal ones, using a sixth of the canvas height.
        if (height < topLeftAllowTrimY) {
            if (translateY < -height / 2)
                translateY = (float) -height / 2;
            else if (translateY > this.getCanvasHeight() - height / 2) {
                translateY = this.getCanvasHeight() - (float) height / 2;
            }
        } else {
            if (translateY > this.getCanvasHeight() - topLeftAllowTrimY) {
                translateY = this.getCanvasHeight() - topLeftAllowTrimY;
            } else if (translateY + height < topLeftAllowTrimY) {
                translateY = topLeftAllowTrimY - height;
            }
        }
    }

    /**
     * Relies on createState; with the base version, savedState becomes null.
     */
    public final void snapshotState() {
        savedState = createState();
    }

    /**
     * Must follow snapshotState, since a null savedState would throw here.
     */
    public final void commitStateIfChanged() {
        if (savedState.alpha != this.getAlpha()) {
            getHost().onEntry(savedState);
        }
    }

    /**
     * Subclasses return a snapshot of their own type, as TextLayer does with its TextState.
     */
    protected TransformableState createState() {
        return null;
    }

    /**
     * Shifts the origin so the content keeps its span: width 100 at translateX 50 flips to scaleX
     * -1 and translateX 150, so it still covers 50 to 150; flipping back returns translateX to 50.
     */
    public void flipHorizontal() {
        flippedHorizontally = !flippedHorizontally;
        translateX = translateX - getContentWidth() * getScaleX();
        notifyChanged();
    }

    public void flipVertical() {
        flippedVertically = !flippedVertically;
        translateY = translateY - getContentHeight() * getScaleY();
        notifyChanged();
    }

    /**
     * Negative when flipped, which mirrors the drawing about the layer origin in applyTransform.
     */
    protected float getScaleX() {
        return contentScale * (flippedHorizontally ? -1 : +1);
    }

    protected float getScaleY() {
        return contentScale * (flippedVertically ? -1 : +1);
    }

    public int getHueRotation() {
        return hueRotation;
    }

    /**
     * Each color setter rebuilds the whole filter through applyColorFilter, which also calls
     * notifyChanged.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
        applyColorFilter();
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
        applyColorFilter();
    }

    public void setWarmth(int warmth) {
        this.warmth = warmth;
        applyColorFilter();
    }

    public void setContentScale(float contentScale) {
        this.contentScale = contentScale;
    }

    public void setHueRotation(int hueRotation) {
        this.hueRotation = hueRotation;
        applyColorFilter();
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
        applyColorFilter();
    }

    public void setRotation(Float rotation) {
        this.rotation = rotation;
    }

    /**
     * The paints are created before applyColorFilter, because it writes into filterPaint.
     */
    public TransformableLayer(int width, int height) {
        super(width, height);
        strokePaint = new Paint(Paint.DITHER_FLAG);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        framePath = new Path();
        filterPaint = new Paint(Paint.DITHER_FLAG);
        applyColorFilter();
    }

    @Override
    protected void onAttach(Context context) {
        // The detectors are created here, so mapTouchEvent must not receive events before attach.
        super.onAttach(context);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Zoom about the center
                        float imgPivotXPoint = TransformableLayer.this.translateX + TransformableLayer.this.getContentWidth() * TransformableLayer.this.getScaleX() / 2;
                        float imgPivotYPoint = TransformableLayer.this.translateY + TransformableLayer.this.getContentHeight() * TransformableLayer.this.getScaleY() / 2;
                        float deltaXFromCenter = imgPivotXPoint - TransformableLayer.this.translateX;
                        float deltaYFromCenter = imgPivotYPoint - TransformableLayer.this.translateY;
                        TransformableLayer.this.contentScale *= detector.getScaleFactor();

                        // Scales about the content's center: translateX 100, width 200 and factor
                        // 2 give pivot 200 and offset 100, so translateX becomes 0 and the
                        // content, now 400 wide, stays centered on 200.
                        TransformableLayer.this.translateX = imgPivotXPoint - deltaXFromCenter * detector.getScaleFactor();
                        TransformableLayer.this.translateY = imgPivotYPoint - deltaYFromCenter * detector.getScaleFactor();
                        notifyChanged();
                        return true;
                    }
                });

        // Subtracts the gesture angle modulo 360: from rotation 0, angle 30 gives delta -330 and
        // rotation 330, while angle -30 gives 30. Java's % keeps the sign, so results lie between
        // -360 and 360.
        rotationDetector = new RotationGestureDetector(angle -> {
            float rotationDelta = angle > 0 ? angle - 360 : angle;
            rotation = (rotation - rotationDelta) % 360;
        });

        // Center the layer unless a translation is already set
        if (translateX == null) {
            // With canvas width 600 and content width 200, translateX becomes 200. translateY is
            // set only in this same branch.
            translateX = (float) this.getCanvasWidth() / 2 - getContentWidth() / 2;
            translateY = (float) this.getCanvasHeight() / 2 - getContentHeight() / 2;
        }
        // Frame color and sizes come from resources, so they stay unset until attach.
        strokePaint.setColor(ResourcesCompat.getColor(context.getResources(), R.color.layer_editing_unselected_button_bg, null));
        frameStrokeWidth = context.getResources().getDimension(R.dimen.tranformable_layer_frame_stroke_width);
        cornerRadius = context.getResources().getDimension(R.dimen.tranformable_layer_corner_dimension);
    }

    public void setFlippedHorizontally(boolean flippedHorizontally) {
        this.flippedHorizontally = flippedHorizontally;
    }

    /**
     * Writes back every field that TransformableState captures, then rebuilds the color filter,
     * since the filter is derived from those fields and is not stored in the state.
     */
    protected void restoreState(HistoryEntry state) {
        TransformableState as = (TransformableState) state;
        translateX = as.translateX;
        translateY = as.translateY;
        contentScale = as.scale;
        flippedHorizontally = as.flippedHorizontally;
        flippedVertically = as.flippedVertically;
        rotation = as.rotation;
        alpha = as.alpha;
        hueRotation = as.hueRotation;
        saturation = as.saturation;
        brightness = as.brightness;
        contrast = as.contrast;
        warmth = as.warmth;
        applyColorFilter();
    }

    public void setFlippedVertically(boolean flippedVertically) {
        this.flippedVertically = flippedVertically;
    }

    public void setTranslation(float translateX, float translateY) {
        this.translateX = translateX;
        this.translateY = translateY;
    }

    /**
     * Copies the paints and the frame path into new objects, so editing the copy leaves the
     * source's drawing unchanged. Gesture detectors are not copied; attaching the copy creates its
     * own.
     */
    public TransformableLayer(TransformableLayer transformableLayer) {
        super(transformableLayer);
        strokePaint = new Paint(transformableLayer.strokePaint);
        framePath = new Path(transformableLayer.framePath);
        filterPaint = new Paint(transformableLayer.filterPaint);
        cornerRadius = transformableLayer.cornerRadius;
        frameStrokeWidth = transformableLayer.frameStrokeWidth;
        alpha = transformableLayer.alpha;
        hueRotation = transformableLayer.hueRotation;
        saturation = transformableLayer.saturation;
        brightness = transformableLayer.brightness;
        contrast = transformableLayer.contrast;
        warmth = transformableLayer.warmth;
        lastTouchX = transformableLayer.lastTouchX;
        lastTouchY = transformableLayer.lastTouchY;
        activePointerId = transformableLayer.activePointerId;
        dragEnabled = transformableLayer.dragEnabled;
        translateX = transformableLayer.translateX;
        translateY = transformableLayer.translateY;
        contentScale = transformableLayer.contentScale;
        rotation = transformableLayer.rotation;
        flippedHorizontally = transformableLayer.flippedHorizontally;
        flippedVertically = transformableLayer.flippedVertically;
        applyColorFilter();
    }

    @Override
    public void draw(Canvas canvas2D) {
        // super.draw runs first; the transform then stays on the canvas for subclasses, which draw
        // their content after this returns.
        super.draw(canvas2D);
        applyTransform(canvas2D);
        // The corner frame is drawn only while isDirty is true.
        if (isDirty()) {
            canvas2D.save();
            // Offsets the frame one stroke width outward on each side, in the layer's scaled
            // units.
            canvas2D.translate(-frameStrokeWidth, -frameStrokeWidth);
            float width = getContentWidth() + 2 * frameStrokeWidth;
            float height = getContentHeight() + 2 * frameStrokeWidth;
            // The canvas is already scaled, so dividing by contentScale keeps the on-screen size
            // constant. At scale 2, a width of 4 becomes 2 in layer units and draws 4 pixels wide.
            strokePaint.setStrokeWidth(1f * frameStrokeWidth / contentScale);
            float cornerLength = cornerRadius / contentScale;
            // Rebuilt on every draw as four L-shaped corner marks, each made of two segments of
            // cornerLength, because the lengths depend on the current scale.
            framePath.reset();
            framePath.moveTo(0, cornerLength);
            framePath.lineTo(0, 0);
            framePath.lineTo(cornerLength, 0);
            framePath.moveTo(width - cornerLength, 0);
            framePath.lineTo(width, 0);
            framePath.lineTo(width, cornerLength);
            framePath.moveTo(0, height - cornerLength);
            framePath.lineTo(0, height);
            framePath.lineTo(cornerLength, height);
            framePath.moveTo(width - cornerLength, height);
            framePath.lineTo(width, height);
            framePath.lineTo(width, height - cornerLength);
            canvas2D.drawPath(framePath, strokePaint);
            // Undoes the frame offset so subclass content still draws at the transformed origin.
            canvas2D.restore();
        }
    }

    /**
     * The canvas calls compose so that a content point is scaled first, then translated, then
     * rotated about the on-screen content center; a 90-degree snap therefore turns the layer in
     * place instead of about the canvas corner.
     */
    void applyTransform(Canvas canvas2D) {
        canvas2D.rotate(getSnappedRotation(), getTranslateXRaw() + getContentWidth() / 2 * getScaleX(),
                getTranslateYRaw() + getContentHeight() / 2 * getScaleY());
        canvas2D.translate(translateX, translateY);
        canvas2D.scale(getScaleX(), getScaleY(), 0.0f, 0.0f);
    }

    public void setTranslationAt(float translateX, float translateY) {
        this.translateX = translateX;
        this.translateY = translateY;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
        applyColorFilter();
    }

    /**
     * Returns false, leaving the event unconsumed, when the layer is not dirty; otherwise it
     * handles the event and returns true.
     */
    @Override
    public boolean mapTouchEvent(MotionEvent event) {
        super.mapTouchEvent(event);
        if (!isDirty()) {
            // Keeps lastTouch current even when the layer is not dirty, so a drag that begins once
            // it becomes dirty starts from a recent point.
            int pointerIndex = event.findPointerIndex(activePointerId);
            if (pointerIndex != -1) {
                lastTouchX = event.getX(pointerIndex);
                lastTouchY = event.getY(pointerIndex);
            }
            return false;
        }

        // Support Scaling and Rotation with Multiple Fingers
        if (event.getPointerCount() > 1) {
            // Two or more pointers switch to pinch and rotate; dragging stays off until ACTION_UP.
            dragEnabled = false;
            scaleDetector.onTouchEvent(event);
            rotationDetector.onTouchEvent(event);
        } else if (dragEnabled) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // Remember where we started (for dragging)
                    activePointerId = event.getPointerId(0);
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL: {
                    // Moves by the distance since the last event: with lastTouch at (100, 100) and
                    // the pointer at (110, 95), translateX grows by 10 and translateY drops by 5.
                    final int pointerIndex = event.findPointerIndex(activePointerId);
                    if (pointerIndex != -1) {
                        final float x = event.getX(pointerIndex);
                        final float y = event.getY(pointerIndex);
                        translateX += x - lastTouchX;
                        translateY += y - lastTouchY;
                    }
                    break;
                }
            }
        }

        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            dragEnabled = true;
        }

        // Updated after the move so the next delta is relative to this event; on ACTION_DOWN this
        // records the starting point.
        final int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex != -1) {
            lastTouchX = event.getX(pointerIndex);
            lastTouchY = event.getY(pointerIndex);
        }

        // Every handled event ends clamped, pinches included.
        clampTranslation();
        notifyChanged();
        return true;
    }

    /**
     * Snapshot of the transform and color fields that restoreState writes back; subclasses add
     * their own content fields.
     */
    public static abstract class TransformableState implements HistoryEntry {
        private Float rotation;
        private float scale = 1f, translateX = -1, translateY = -1, alpha;
        private int hueRotation, saturation, brightness, contrast, warmth;
        private boolean flippedHorizontally;
        private boolean flippedVertically;

        /**
         * Unboxes the layer's translation into floats, which throws if the layer was never placed;
         * the -1 defaults are always overwritten.
         */
        public TransformableState(TransformableLayer layer) {
            this.translateX = layer.translateX;
            this.translateY = layer.translateY;
            this.flippedHorizontally = layer.flippedHorizontally;
            this.flippedVertically = layer.flippedVertically;
            this.rotation = layer.rotation;
            this.scale = layer.contentScale;
            this.alpha = layer.getAlpha();
            this.hueRotation = layer.hueRotation;
            this.saturation = layer.saturation;
            this.brightness = layer.brightness;
            this.contrast = layer.contrast;
            this.warmth = layer.warmth;
        }

        /**
         * Reports no byte cost.
         */
        @Override
        public int getByteCount() {
            return 0;
        }
    }
}
