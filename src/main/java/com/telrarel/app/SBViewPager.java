/*
 * ViewPager whose page swiping can be switched off: while swappable is false it never intercepts
 * touches, so children receive them.
 */
package com.telrarel.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SBViewPager extends ViewPager {
    private boolean swappable = true;
    public SBViewPager(Context context) {
        super(context);
    }

    public SBViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSwappable() {
        return swappable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuits, so the pager's own drag tracking is skipped entirely while disabled.
        return isSwappable() && super.onInterceptTouchEvent(ev);
    }

    public void setSwappable(boolean canGetSwiped) {
        swappable = canGetSwiped;
    }
}
