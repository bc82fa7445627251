/*
 * A transformable layer that draws one string in a chosen font family and style, set on the shared
 * filter paint so that measuring and drawing agree. Edits follow a snapshot pattern: markDirty
 * saves a TextState, clearDirty either pushes that state to the host history or restores it, and
 * applyEntry swaps the current state with a stored one. Text metrics from the paint feed the
 * parent's centering, clamping and frame drawing.
 */
package com.telrarel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.telrarel.app.History.HistoryEntry;
import com.telrarel.app.History.HistoryOwner;

public class TextLayer extends ShapeLayer {
    private String text;
    private String fontFamily;
    private int fontStyle;
    /**
     * Snapshot of all text and transform fields, taken when editing starts.
     */
    private TextState preEditState;

    public TextLayer(int width, int height) {
        super(width, height);
    }

    /**
     * Only the four family names below are accepted; anything else throws, and the setters have
     * already stored the value by then.
     */
    private void applyTypeface() {
        Typeface typeface;
        switch (fontFamily) {
            case "default":
                typeface = Typeface.DEFAULT;
                break;
            case "monospace":
                typeface = Typeface.MONOSPACE;
                break;
            case "serif":
                typeface = Typeface.SERIF;
                break;
            case "sans_serif":
                typeface = Typeface.SANS_SERIF;
                break;
            default:
                throw new IllegalArgumentException("Please pass a valid family name");
        }
        // Combines the base family with fontStyle, for example Typeface.BOLD, into the paint used
        // for both measuring and drawing.
        getFilterPaint().setTypeface(Typeface.create(typeface, fontStyle));
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public String getText() {
        return text;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
        applyTypeface();
        notifyChanged();
    }

    @Override
    public void markDirty() {
        super.markDirty();
        preEditState = new TextState();
        notifyChanged();
    }

    @Override
    protected void setDefaults() {
        super.setDefaults();
        text = "SketchBook";
        fontFamily = "default";
        fontStyle = Typeface.NORMAL;
    }

    @Override
    protected TransformableState createState() {
        return new TextState();
    }

    /**
     * Tight pixel bounds of the whole string in the current paint; an empty string gives 0.
     */
    @Override
    protected float getContentHeight() {
        Rect bounds = new Rect();
        Paint paint = getFilterPaint();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.bottom - bounds.top;
    }

    @Override
    protected float getContentWidth() {
        return getFilterPaint().measureText(text);
    }

    TextLayer(TextLayer original) {
        super(original);
        text = original.text;
        fontFamily = original.fontFamily;
        fontStyle = original.fontStyle;
    }

    @Override
    public void draw(Canvas canvas2D) {
        super.draw(canvas2D);
        float height = getContentHeight();
        // The baseline is placed one bound-height below the origin, so text without descenders
        // spans 0 to height in the canvas that super.draw has transformed.
        canvas2D.drawText(text, 0, height, getFilterPaint());
    }

    @Override
    protected void restoreState(HistoryEntry state) {
        super.restoreState(state);
        TextState textState = (TextState) state;
        text = textState.text;
        fontFamily = textState.fontFamily;
        fontStyle = textState.fontStyle;
        notifyChanged();
        notifyPreview();
    }

    /**
     * Size and typeface must be set before super.onAttach, because it centers the layer using
     * getContentWidth and getContentHeight, both measured with this paint.
     */
    @Override
    protected void onAttach(Context context) {
        getFilterPaint().setTextSize(context.getResources().getDimension(R.dimen.default_text_layer_font_size));
        applyTypeface();
        super.onAttach(context);
    }

    @Override
    public Layer copy() {
        return new TextLayer(this);
    }

    /**
     * The new TextState captures the current fields before restoreState overwrites them, so the
     * returned entry can undo this step.
     */
    @Override
    public HistoryEntry applyEntry(HistoryEntry savedState) {
        HistoryEntry currentState = new TextState();
        restoreState(savedState);
        return currentState;
    }

    /**
     * On apply, the pre-edit state goes to history; otherwise it is restored, and restoreState
     * sends the notifications itself.
     */
    @Override
    public void clearDirty(boolean apply) {
        super.clearDirty(apply);
        if (apply) {
            getHost().onEntry(preEditState);
            notifyChanged();
            notifyPreview();
        } else {
            restoreState(preEditState);
        }
    }

    public void setText(String text) {
        this.text = text;
        notifyChanged();
    }

    /**
     * Captures the text fields at construction, in addition to what its superclass captures from
     * the layer.
     */
    private class TextState extends ShapeAction {
        private String text;
        private String fontFamily;
        private int fontStyle;

        TextState() {
            super(TextLayer.this);
            text = TextLayer.this.text;
            fontFamily = TextLayer.this.fontFamily;
            fontStyle = TextLayer.this.fontStyle;
        }

        @Override
        public String toString() {
            return "TextState contains : " + TextLayer.this.toString();
        }

        @Override
        public HistoryOwner getOwner() {
            return TextLayer.this;
        }
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
        applyTypeface();
        notifyChanged();
    }
}
