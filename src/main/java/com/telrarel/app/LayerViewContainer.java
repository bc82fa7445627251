/*
 * Hosts one layer view that can be panned and pinch-zoomed, plus a full-size pixel selector
 * overlay that takes every touch while it is visible. dispatchTouchEvent routes each gesture. A
 * gesture that starts outside the layer's on-screen rectangle, or that is intercepted when a
 * second finger lands, goes to the container's own two-finger pan and scale code. Other events are
 * shifted into the layer's coordinates and forwarded. The translation and scaleFactor fields are
 * shared state: onLayout reads them to place and size the layer, and colorAt reads them to map
 * container points onto it.
 */
package com.telrarel.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.telrarel.app.views.PixelSelectorView;

public class LayerViewContainer extends ViewGroup {

    /**
     * Called on each ACTION_DOWN that passes the overlay check, before the gesture's owner is
     * decided; it must be set before the first touch, since dispatchTouchEvent calls it directly.
     */
    public interface OnTouchStartListener {
        void onTouchStart();
    }
    /**
     * Reset on each ACTION_DOWN, then set when the touch starts off the layer or when
     * onInterceptTouchEvent claims a second-finger down; while true, events no longer reach the
     * layer view.
     */
    private boolean containerHandlesGesture;

    /**
     * Screen pixels per layer pixel; the pinch gesture keeps it within 0.1 to 25, while
     * setScaleFactor and animateToScale write it as given.
     */
    private float scaleFactor = 1;
    private int childWidth;
    private int childHeight;
    private LayerView layerView;
    private PixelSelectorView pixelSelectorView;
    /**
     * Top-left corner of the layer in container coordinates; Integer.MIN_VALUE means not yet
     * placed, so onSizeChanged centers the layer the first time the container gets a nonzero size.
     */
    private int translationX = Integer.MIN_VALUE;
    private int translationY = Integer.MIN_VALUE;

    /**
     * Last known positions of the first two pointers; pan and pinch measure movement against them,
     * and they are refreshed on second-finger down and after each handled two-finger event.
     */
    private float[] startTouchX = new float[2];
    private float[] startTouchY = new float[2];
    private int[] pointerIds = new int[2];

    private ScaleGestureDetector scaleDetector;

    private OnTouchStartListener touchStartListener;

    private int boundMargin; // bound in which it can be dragged

    public LayerViewContainer(Context context) {
        this(context, null);
    }

    public LayerViewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Scales about the midpoint of the saved touch points: the anchor-to-corner offset is
        // multiplied by this step's factor, so the layer point under the fingers stays put.
        // Example: anchor 500, translationX 300 and step factor 1.1 turn offset 200 into 220,
        // giving translationX 280. When the accumulated scale lands on a limit, the translation is
        // left alone.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float anchorPointX = (startTouchX[0] + startTouchX[1]) / 2;
                float anchorPointY = (startTouchY[0] + startTouchY[1]) / 2;
                float dx = anchorPointX - translationX;
                float dy = anchorPointY - translationY;
                float newDx = dx;
                float newDy = dy;

                scaleFactor *= detector.getScaleFactor();
                scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 25.0f));
                if (scaleFactor == 25.0f || scaleFactor == 0.10f) return true;

                translationX = (int) (anchorPointX - newDx * detector.getScaleFactor());
                translationY = (int) (anchorPointY - newDy * detector.getScaleFactor());
                return true;
            }
        });

        boundMargin = context.getResources().getDimensionPixelSize(R.dimen.layer_bound);
    }

    /**
     * Points exactly on an edge count as outside because of the <= and >= tests; the rectangle
     * uses the same truncated scaled size that onLayout gives the layer.
     */
    private boolean isOutsideLayer(float x, float y) {
        return x <= translationX || x >= translationX + (int) (childWidth * scaleFactor)
            || y <= translationY || y >= translationY + (int) (childHeight * scaleFactor);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While the overlay shows, it receives each event directly and neither the container nor
        // the layer sees it.
        if (pixelSelectorView.getVisibility() == VISIBLE) {
            pixelSelectorView.dispatchTouchEvent(event);
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            containerHandlesGesture = false;
            touchStartListener.onTouchStart();
            // A gesture that begins off the layer is handled only by the container and never
            // reaches the layer view.
            if (isOutsideLayer(event.getX(), event.getY())) {
                containerHandlesGesture = true;
            }
        }
        if (containerHandlesGesture) {
            onTouchEvent(event);
            return true;
        }
        // Otherwise the event goes through the container's pan and pinch handling and is also
        // forwarded; once a second-finger down is intercepted, later events of the gesture take
        // the branch above.
        containerHandlesGesture = onInterceptTouchEvent(event);
        onTouchEvent(event);
        // Forward the event in the layer view's coordinates
        event.setLocation(event.getX() - translationX, event.getY() - translationY);
        layerView.dispatchTouchEvent(event);
        return true;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Container size in layer pixels at the current zoom, e.g. a 1000-pixel-tall container at
     * scale 2 shows 500.
     */
    public float getShownHeight() {
        return getHeight() / getScaleFactor();
    }

    public float getShownWidth() {
        return getWidth() / getScaleFactor();
    }

    /**
     * Builds a new array on each call, so callers cannot change the stored offset through it.
     */
    public float[] getTranslation() {
        return new float[] {translationX, translationY};
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain one of each type, because touch and layout code uses both fields
        // without checks; if several children match, the last one wins.
        for (int i = 0; i < getChildCount(); ++i) {
            View v = getChildAt(i);
            if (v instanceof LayerView) {
                layerView = (LayerView) v;
            } else if (v instanceof PixelSelectorView){
                pixelSelectorView = (PixelSelectorView) v;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (pixelSelectorView.getVisibility() == VISIBLE){
            return false;
        }
        // While the selected layer is dirty, the container never takes over the gesture.
        if (layerView.isSelectedLayerDirty()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            // A second finger landing hands the gesture to the container and records both pointers
            // as the pan and pinch baseline.
            case MotionEvent.ACTION_POINTER_DOWN: {
                saveTouchPoints(ev);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The layer is given its scaled size directly rather than being measured; the overlay,
        // when visible, covers the whole container.
        layerView.setScaleFactor(scaleFactor);
        layerView.layout(translationX,
            translationY,
            translationX + (int) (childWidth * scaleFactor),
            translationY + (int) (childHeight * scaleFactor));

        if (pixelSelectorView.getVisibility() == VISIBLE){
            pixelSelectorView.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centers using the unscaled child size, and only while unplaced, so a later resize keeps
        // the current pan.
        if (w != 0 && h != 0 && (translationX == Integer.MIN_VALUE || translationY == Integer.MIN_VALUE)){
            translationX = (w - childWidth) / 2;
            translationY = (h - childHeight) / 2;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Single-finger events return here without refreshing the saved points, so the baseline
        // only changes while two fingers are down.
        if (layerView.isSelectedLayerDirty()
            || event.getPointerCount() < 2
            || pixelSelectorView.getVisibility() == View.VISIBLE) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Only the second finger resets the baseline; a third finger landing does not.
                if (event.getPointerCount() == 2) {
                    saveTouchPoints(event);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Ignore moves where both fingers stay within the threshold
                int threshold = ViewConfiguration.get(getContext()).getScaledTouchSlop() / 15;
                boolean movedInPlaceByFirst = Math.abs(startTouchX[0] - event.getX(0)) < threshold && Math.abs(startTouchY[0] - event.getY(0)) < threshold;
                boolean movedInPlaceBySecond = Math.abs(startTouchX[1] - event.getX(1)) < threshold && Math.abs(startTouchY[1] - event.getY(1)) < threshold;
                // Returning here also skips saving the new points, so small moves add up until a
                // finger passes the threshold.
                if (movedInPlaceByFirst && movedInPlaceBySecond) {
                    return true;
                }
                float xMovedBy0 = event.getX(0) - startTouchX[0];
                float xMovedBy1 = event.getX(1) - startTouchX[1];
                // Pans by the average shift only when both fingers move the same way on that axis.
                // E.g. +7 and +4 add 5.5, which the int compound assignment truncates.
                if (xMovedBy0 > 0 && xMovedBy1 > 0 || xMovedBy0 < 0 && xMovedBy1 < 0) { // check that they move horizontally in the same direction
                    translationX += (xMovedBy0 + xMovedBy1) / 2;
                }
                float yMovedBy0 = event.getY(0) - startTouchY[0];
                float yMovedBy1 = event.getY(1) - startTouchY[1];
                if (yMovedBy0 > 0 && yMovedBy1 > 0 || yMovedBy0 < 0 && yMovedBy1 < 0) {
                    translationY += (yMovedBy0 + yMovedBy1) / 2;
                }
                break;
            }
        }
        // The detector sees every two-finger event, so one move can both pan and scale; onScale
        // reads the saved points before they are replaced below.
        scaleDetector.onTouchEvent(event);

        clampTranslation();

        // The current positions become the baseline for the next event.
        startTouchX[0] = event.getX(0);
        startTouchY[0] = event.getY(0);
        startTouchX[1] = event.getX(1);
        startTouchY[1] = event.getY(1);
        requestLayout();
        return true;
    }

    /**
     * Recenters the unscaled child whenever the container already has a size; before that,
     * onSizeChanged does it. The scale factor is kept.
     */
    public void setChildDimension(int childWidth, int childHeight){
        Log.d("LayerViewContainer", "setChildDimension( " + childWidth + ", " + childHeight + ")");
        this.childWidth = childWidth;
        this.childHeight = childHeight;
        if (getWidth() != 0 && getHeight() != 0){
            translationX = (getWidth() - this.childWidth) / 2;
            translationY = (getHeight() - this.childHeight) / 2;
            requestLayout();
        }
    }

    public void setOnTouchStartListener(OnTouchStartListener touchStartListener) {
        this.touchStartListener = touchStartListener;
    }

    /**
     * Kept so ObjectAnimator in animateToScale can find these setters by reflection.
     */
    @Keep
    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        requestLayout();
    }

    /**
     * No relayout here; during animateToScale the scale setter's requestLayout picks up the new
     * offset, and the listener lays out once more at the end.
     */
    @Keep
    public void setXTranslation(int translationX) {
        this.translationX = translationX;
    }

    @Keep
    public void setYTranslation(int translationY) {
        this.translationY = translationY;
    }

    public void animateToScale(float scaleFactor) {
        // ObjectAnimator capitalizes the first letter of each property name, so both
        // "XTranslation" and "yTranslation" resolve to the setters above.
        ObjectAnimator scale = ObjectAnimator.ofFloat(this, "scaleFactor", this.scaleFactor, scaleFactor);
        ObjectAnimator x = ObjectAnimator.ofInt(this, "XTranslation", this.translationX, centeredX(scaleFactor));
        ObjectAnimator y = ObjectAnimator.ofInt(this, "yTranslation", this.translationY, centeredY(scaleFactor));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scale).with(x).with(y);
        // One more layout after end or cancel applies the last offsets written.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                requestLayout();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                requestLayout();
            }
        });
        animatorSet.start();
    }

    /**
     * Uses exact comparisons: true only when scale and offset equal what a finished animateToScale
     * with this value leaves behind.
     */
    public boolean isAtScale(float scaleFactor) {
        return this.scaleFactor == scaleFactor && translationX == centeredX(scaleFactor) && translationY == centeredY(scaleFactor);
    }

    /**
     * Centering offset for the given scale, truncated; e.g. width 1080 and child 500 at scale 2.5
     * give (1080 - 1250) / 2 = -85.
     */
    private int centeredX(float scaleFactor) {
        return (int) ((getWidth() - childWidth * scaleFactor) / 2);
    }

    private int centeredY(float scaleFactor) {
        return (int) ((getHeight() - childHeight * scaleFactor) / 2);
    }

    /**
     * Needs at least two pointers in the event.
     */
    private void saveTouchPoints(MotionEvent event) {
        startTouchX[0] = event.getX(0);
        startTouchY[0] = event.getY(0);
        startTouchX[1] = event.getX(1);
        startTouchY[1] = event.getY(1);
        pointerIds[0] = event.getPointerId(0);
        pointerIds[1] = event.getPointerId(1);
    }

    /**
     * A layer smaller than boundMargin on an axis may go at most half off either side. A larger
     * one must keep at least boundMargin pixels inside the container. E.g. width 1000, margin 100
     * and shown width 400 hold translationX between -300 and 900.
     */
    private void clampTranslation() {
        int shownWidth = (int) (childWidth * scaleFactor);
        int shownHeight = (int) (childHeight * scaleFactor);

        if (shownWidth < boundMargin) {
            if (translationX < -shownWidth / 2) {
                translationX = -shownWidth / 2;
            } else if (translationX > getWidth() - shownWidth / 2) {
                translationX = getWidth() - shownWidth / 2;
            }
        } else {
            if (translationX > getWidth() - boundMargin) {
                translationX = getWidth() - boundMargin;
            } else if (translationX + shownWidth < boundMargin) {
                translationX = boundMargin - shownWidth;
            }
        }

        if (shownHeight < boundMargin) {
            if (translationY < -shownHeight / 2) {
                translationY = -shownHeight / 2;
            } else if (translationY > getHeight() - shownHeight / 2) {
                translationY = getHeight() - shownHeight / 2;
            }
        } else {
            if (translationY > getHeight() - boundMargin) {
                translationY = getHeight() - boundMargin;
            } else if (translationY + shownHeight < boundMargin) {
                translationY = boundMargin - shownHeight;
            }
        }
    }
    /**
     * Points on or outside the layer edges return the background color, which must be a
     * ColorDrawable. Inside, only the offset is removed, so pickColor gets coordinates from the
     * layer's on-screen corner in scaled screen pixels.
     */
    public int colorAt(float x, float y) {
        if (isOutsideLayer(x, y)) {
            return ((ColorDrawable)getBackground()).getColor();
        }
        return layerView.getLayers().pickColor(x - translationX, y - translationY);
    }
}
