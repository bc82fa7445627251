package com.telrarel.app.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.ColorInt;

import com.telrarel.app.R;

/**
 * A clickable colour swatch: a filled circle of its colour under the frame image. The colour
 * comes from the layout's app:color or from setColor.
 */
public class ColorView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorView(Context context) {
        this(context, null);
    }

    public ColorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorView);
        paint.setColor(a.getColor(R.styleable.ColorView_color, Color.WHITE));
        a.recycle();
        // Swatches are found through getTouchables, which lists only clickable views.
        setClickable(true);
    }

    @ColorInt
    public int getColor() {
        return paint.getColor();
    }

    public void setColor(@ColorInt int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        // the frame image goes on top of the colour
        super.onDraw(canvas);
    }
}
