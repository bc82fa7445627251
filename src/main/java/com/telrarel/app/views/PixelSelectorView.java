/*
 * Eyedropper overlay that lets the user drag a ring over the parent LayerViewContainer and pick
 * the pixel colour at its centre. startColorPick stores a listener and the current colour, centres
 * the ring and shows the view. Touches then move the ring, with offset keeping it steady under or
 * clear of the finger. Lifting the finger samples the colour, adds it to the recent-colours
 * palette, calls the listener once and fades the view out.
 */
package com.telrarel.app.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telrarel.app.AppUtils;
import com.telrarel.app.LayerViewContainer;
import com.telrarel.app.colorpicker.custom_palette.PaletteStore;

public class PixelSelectorView extends View {
    /**
     * center follows the finger. offset is added to it to give where the ring is drawn and where
     * colour is sampled.
     */
    private float[] center;
    private final float density;
    private final float dotRadius;
    private ColorPickListener listener;
    private float[] offset;
    private Paint paint;
    private final float radius;
    private int selectedColor;
    private final float thickStrokeWidth;
    private final float thinStrokeWidth;

    public interface ColorPickListener{
        void onColorPicked(int color);
    }

    public PixelSelectorView(Context context) {
        this(context, null);
    }

    public PixelSelectorView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PixelSelectorView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.center = new float[2];
        this.offset = new float[2];
        this.offset[1] = 0.0F;
        this.offset[0] = 0.0F;
        this.density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled by screen density. At density 2 the ring radius is 140 px and its
        // stroke 32 px.
        this.thinStrokeWidth = 4.0F * this.density;
        this.thickStrokeWidth = 16.0F * this.density;
        this.dotRadius = 8.0F * this.density;
        this.radius = 70.0F * this.density;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.paint.setStrokeWidth(this.thickStrokeWidth);
        this.paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The parent must be a LayerViewContainer, otherwise this cast throws ClassCastException.
     */
    private int colorAt(float x, float y) {
        return ((LayerViewContainer) getParent()).colorAt(x, y);
    }

    public void startColorPick(ColorPickListener colorPickerListener, int selectedColor) {
        this.selectedColor = selectedColor;
        this.listener = colorPickerListener;
        this.offset[1] = 0.0F;
        this.offset[0] = 0.0F;
        // Integer halving, so a width of 1081 px centres at 540.
        this.center[0] = (float) (getWidth() / 2);
        this.center[1] = (float) (getHeight() / 2);
        setVisibility(VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = this.center[0] + this.offset[0];
        float y = this.center[1] + this.offset[1];
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(Color.BLACK);
        this.paint.setStrokeWidth(this.thinStrokeWidth);
        // Cross-hair arms stop half the thick stroke inside the radius, which is the inner edge of
        // the ring drawn next.
        canvas.drawLine((x - this.radius) + (this.thickStrokeWidth / 2.0f), y, (this.radius + x) - (this.thickStrokeWidth / 2.0f), y, this.paint);
        canvas.drawLine(x, (y - this.radius) + (this.thickStrokeWidth / 2.0f), x, (this.radius + y) - (this.thickStrokeWidth / 2.0f), this.paint);
        // The centre dot previews the colour currently under the ring.
        this.paint.setColor(colorAt(x, y));
        this.paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, this.dotRadius, this.paint);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(this.thickStrokeWidth);
        // The full ring is drawn in the sampled colour first. The clipped pass below repaints only
        // its lower half in the previously selected colour, so the top shows the new colour and
        // the bottom the old one.
        canvas.drawCircle(x, y, this.radius, this.paint);
        this.paint.setColor(this.selectedColor);
        canvas.save();
        canvas.clipRect(0.0f, y, (float) getWidth(), (float) getHeight());
        canvas.drawCircle(x, y, this.radius, this.paint);
        canvas.restore();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(Color.BLACK);
        this.paint.setStrokeWidth(this.thinStrokeWidth);
        // With a 16 dp thick and 4 dp thin stroke, this outline is centred at radius minus 6 dp
        // and covers radius minus 8 to minus 4 dp, tracing the ring's inner edge.
        canvas.drawCircle(x, y, this.radius - ((this.thickStrokeWidth - this.thinStrokeWidth) / 2.0f), this.paint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Re-centres on resize but keeps any existing offset.
        this.center[0] = (float) (width / 2);
        this.center[1] = (float) (height / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Once a pick is done the listener is null, so touches are consumed but ignored until
        // startColorPick is called again.
        if (this.listener == null) {
            return true;
        }
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touching inside the ring picks it up without a jump. With center (500, 500) and
                // a touch at (520, 480), offset becomes (-20, 20) and the ring stays drawn at
                // (500, 500).
                if (AppUtils.distance(x, y, this.center[0], this.center[1]) <= this.radius) {
                    this.offset[0] = this.center[0] - x;
                    this.offset[1] = this.center[1] - y;
                    this.center[0] = x;
                    this.center[1] = y;
                } else {
                    // Touching outside moves the ring to sit one radius above the finger, so the
                    // finger does not hide it.
                    this.center[0] = x;
                    this.center[1] = y;
                    this.offset[0] = 0.0f;
                    this.offset[1] = -this.radius;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // Samples at finger plus offset, the same point where the ring was last drawn.
                float sampleX = this.offset[0] + x;
                float sampleY = this.offset[1] + y;
                int color = colorAt(sampleX, sampleY);
                PaletteStore.recentColorsStore(getContext()).addColor(color);
                this.listener.onColorPicked(color);
                // Cleared before the fade, so touches during the animation are ignored and the
                // listener fires only once.
                this.listener = null;
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this, "alpha", new float[]{1.0f, 0.0f});
                fadeOut.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        PixelSelectorView.this.setVisibility(GONE);
                        // Alpha is restored after hiding so the next startColorPick shows the view
                        // fully opaque.
                        PixelSelectorView.this.setAlpha(1.0f);
                    }
                });
                fadeOut.start();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only center moves and offset is kept, so the ring stays a fixed distance from
                // the finger.
                this.center[0] = x;
                this.center[1] = y;
                invalidate();
                return true;
            default:
                // Other actions, such as cancel, go to View and leave the pick state unchanged.
                return super.onTouchEvent(motionEvent);
        }
    }
}
