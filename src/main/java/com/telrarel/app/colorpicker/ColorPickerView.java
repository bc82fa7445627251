/*
 * Shows a colour as a saturation/value square, a hue bar at the right and an optional alpha bar
 * along the bottom. The chosen colour lives in the hsv array and the alpha field, and color is
 * rebuilt from them after each drag step. updateRects lays out the three areas from the view size
 * and padding, and onDraw paints from them and from hsv. A touch picks its area on ACTION_DOWN;
 * later moves and the release keep editing that same area through track, which reports each new
 * colour. setColor writes the same state without reporting it.
 */
package com.telrarel.app.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;

/**
 * A saturation/value square with a hue bar at its right and, when visible, an alpha bar below.
 * Dragging in any of them changes the colour; setColor does not call the listener.
 */
public class ColorPickerView extends View {

    private static final float BAR_SIZE_DP = 24f;
    private static final float SPACING_DP = 8f;
    private static final int NONE = 0;
    private static final int SQUARE = 1;
    private static final int HUE = 2;
    private static final int ALPHA = 3;

    /**
     * Converted once from dp to pixels with the screen density; spacing also serves as the radius
     * of the square's marker circle.
     */
    private final float barSize;
    private final float spacing;
    /**
     * Hue in degrees, then saturation and value from 0 to 1; drawing and touch both read and write
     * this array.
     */
    private final float[] hsv = new float[]{0f, 0f, 0f};
    /**
     * Kept apart from hsv because HSVToColor(hsv) alone always yields an opaque colour.
     */
    private int alpha = 0xff;
    @ColorInt
    private int color = Color.BLACK;
    private boolean alphaSliderVisible = false;
    /**
     * Fixed on ACTION_DOWN, so a drag that leaves its area keeps changing the same component and
     * is clamped to that area's edge.
     */
    private int trackedArea = NONE;
    private OnColorChangedListener listener;

    private final RectF squareRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        barSize = BAR_SIZE_DP * density;
        spacing = SPACING_DP * density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
        markerPaint.setColor(Color.GRAY);
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
        this.alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        // The alpha bar takes height from the square and hue bar, so the layout must be redone
        // whenever it is shown or hidden.
        updateRects(getWidth(), getHeight());
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateRects(w, h);
    }

    /**
     * Example: a 300 by 300 px view with no padding at density 2 gives barSize 48 and spacing 16;
     * with the alpha bar, alphaRect is (0,252,300,300), bottom drops to 236, hueRect is
     * (252,0,300,236) and squareRect is (0,0,236,236).
     */
    private void updateRects(int w, int h) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = w - getPaddingRight();
        float bottom = h - getPaddingBottom();
        if (alphaSliderVisible) {
            alphaRect.set(left, bottom - barSize, right, bottom);
            bottom -= barSize + spacing;
        } else {
            alphaRect.setEmpty();
        }
        hueRect.set(right - barSize, top, right, bottom);
        squareRect.set(left, top, right - barSize - spacing, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int hueColor = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});

        Shader saturation = new LinearGradient(squareRect.left, 0, squareRect.right, 0,
                Color.WHITE, hueColor, Shader.TileMode.CLAMP);
        Shader value = new LinearGradient(0, squareRect.top, 0, squareRect.bottom,
                Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        // Multiplying a top-to-bottom white-to-black gradient by a left-to-right white-to-hue
        // gradient puts the pure hue at the top right and black along the bottom.
        paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(squareRect, paint);
        // The inverse of the mapping in track: saturation runs left to right and value falls from
        // top to bottom.
        float x = squareRect.left + hsv[1] * squareRect.width();
        float y = squareRect.top + (1f - hsv[2]) * squareRect.height();
        canvas.drawCircle(x, y, spacing, markerPaint);

        // Stops at 0, 60 and so on up to 360 mod 360, which is 0 again, so red shows at both ends
        // of the bar.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f % 360f, 1f, 1f});
        }
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null,
                Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        y = hueRect.top + hsv[0] / 360f * hueRect.height();
        canvas.drawRect(hueRect.left, y - 2, hueRect.right, y + 2, markerPaint);

        if (alphaSliderVisible) {
            int opaque = Color.HSVToColor(hsv);
            // Masking off the alpha byte gives a fully transparent copy of the same colour, so the
            // bar fades from clear to opaque.
            paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0,
                    opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
            x = alphaRect.left + alpha / 255f * alphaRect.width();
            canvas.drawRect(x - 2, alphaRect.top, x + 2, alphaRect.bottom, markerPaint);
        }
        paint.setShader(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Returning false on ACTION_DOWN outside every area leaves the rest of that gesture to
        // other views, so no move or up events arrive without a tracked area.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (squareRect.contains(x, y)) {
                    trackedArea = SQUARE;
                } else if (hueRect.contains(x, y)) {
                    trackedArea = HUE;
                } else if (alphaSliderVisible && alphaRect.contains(x, y)) {
                    trackedArea = ALPHA;
                } else {
                    return false;
                }
                if (listener != null) {
                    listener.onTrackingStarted();
                }
                track(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                track(x, y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release position is applied first, so the listener gets the final colour
                // before onTrackingStopped.
                track(x, y);
                trackedArea = NONE;
                if (listener != null) {
                    listener.onTrackingStopped();
                }
                return true;
            default:
                return true;
        }
    }

    private void track(float x, float y) {
        switch (trackedArea) {
            case SQUARE:
                // Example: a touch three quarters across and at the top edge gives saturation 0.75
                // and value 1.
                hsv[1] = clamp((x - squareRect.left) / squareRect.width());
                hsv[2] = 1f - clamp((y - squareRect.top) / squareRect.height());
                break;
            case HUE:
                // The bottom of the bar maps to 359.9 degrees, not 360; a touch halfway down gives
                // 179.95.
                hsv[0] = clamp((y - hueRect.top) / hueRect.height()) * 359.9f;
                break;
            case ALPHA:
                // Example: a touch halfway across gives 127.5, which rounds to 128.
                alpha = Math.round(clamp((x - alphaRect.left) / alphaRect.width()) * 255f);
                break;
            default:
                return;
        }
        // Without the alpha slider every colour chosen here is opaque.
        color = Color.HSVToColor(alphaSliderVisible ? alpha : 0xff, hsv);
        invalidate();
        if (listener != null) {
            listener.onColorChanged(color);
        }
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * onColorChanged is called only from drags; the start and stop calls bracket each drag and can
     * be left out by implementations.
     */
    public interface OnColorChangedListener {

        void onColorChanged(@ColorInt int color);

        default void onTrackingStarted() {
        }

        default void onTrackingStopped() {
        }
    }
}
