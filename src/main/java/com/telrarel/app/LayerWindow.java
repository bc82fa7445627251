/*
 * Full-size frame that places its first child to the left of an anchor view, vertically centered
 * on it, and moves it 50 pixels in from any edge it would overflow. Any touch that reaches the
 * frame itself rather than being consumed by the child is consumed here, and each finger lift
 * calls the outside-touch listener. The anchor must be set before layout and the listener before
 * touches.
 */
package com.telrarel.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class LayerWindow extends FrameLayout {

    public interface OutsideTouchListener {
        void onOutsideTouch();
    }

    private View anchorView;
    private OutsideTouchListener outsideTouchListener;

    public LayerWindow(Context context) {
        super(context);
    }

    public LayerWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayerWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int[] anchorViewCoordinatesOnScreen = new int[2];
        anchorView.getLocationOnScreen(anchorViewCoordinatesOnScreen);
        int[] parentCoordinatesOnScreen = new int[2];
        getLocationOnScreen(parentCoordinatesOnScreen);
        // Converts the anchor's screen position into this frame's coordinates.
        int childLeft = anchorViewCoordinatesOnScreen[0] - parentCoordinatesOnScreen[0];
        int childTop = anchorViewCoordinatesOnScreen[1] - parentCoordinatesOnScreen[1];
        int childWidth = getChildAt(0).getMeasuredWidth();
        int childHeight = getChildAt(0).getMeasuredHeight();
        // With the anchor at x 600 and 40 tall and a child 200 wide and 100 tall, left becomes 400
        // and top sits 30 above the anchor's top.
        childLeft -= childWidth;
        childTop -= (childHeight - anchorView.getHeight()) / 2;
        // Only one side per axis is corrected, and the inset is a fixed 50 pixels rather than a
        // density-scaled value.
        if (childLeft + childWidth > getMeasuredWidth()) {
            childLeft = getMeasuredWidth() - childWidth - 50;
        } else if (childLeft < 0){
            childLeft = 50;
        }
        if (childTop + childHeight > getMeasuredHeight()) {
            childTop = getMeasuredHeight() - childHeight - 50;
        } else if (childTop < 0){
            childTop = 50;
        }

        getChildAt(0).layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps touches from passing to views beneath.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            outsideTouchListener.onOutsideTouch();
        }
        return true;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public void setOnOutsideChildTouchListener(OutsideTouchListener outsideTouchListener) {
        this.outsideTouchListener = outsideTouchListener;
    }
}
