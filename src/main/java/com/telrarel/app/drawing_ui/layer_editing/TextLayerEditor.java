/*
 * Layer editor for text layers. create inflates the text layout, and the constructor forwards the
 * edit-text, font-family and color/gradient buttons to caller-supplied listeners. setText and
 * setTextStyle cast the edited layer to TextLayer, so the layer given to create must be one, and
 * they must be called before finish clears the layer.
 */
package com.telrarel.app.drawing_ui.layer_editing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrarel.app.TransformableLayer;
import com.telrarel.app.R;
import com.telrarel.app.TextLayer;

public class TextLayerEditor extends LayerEditor {
    private TextLayerEditor(TransformableLayer layer, ViewGroup container,
                            OnFinishListener finishListener,
                            View.OnClickListener editTextListener,
                            View.OnClickListener fontFamilyListener,
                            View.OnClickListener gradientListener ) {
        super(layer, container, finishListener);
        // Each click is handed to the caller's listener unchanged; this editor does no text or
        // font handling itself.
        container.findViewById(R.id.edit_text).setOnClickListener(editTextListener);
        container.findViewById(R.id.font_family).setOnClickListener(fontFamilyListener);
        container.findViewById(R.id.color_and_gradient).setOnClickListener(gradientListener);
    }

    public static TextLayerEditor create(TransformableLayer layer, ViewGroup container,
                                         OnFinishListener finishListener,
                                         View.OnClickListener editTextListener,
                                         View.OnClickListener fontFamilyListener,
                                         View.OnClickListener gradientListener) {
        container.removeAllViews();
        LayoutInflater.from(container.getContext()).inflate(
                R.layout.view_text_layer_editing, container, true);
        return new TextLayerEditor(layer, container, finishListener, editTextListener,
                fontFamilyListener, gradientListener);
    }

    /**
     * The cast fails with a ClassCastException for a non-text layer, and getLayer is null once
     * finish has run.
     */
    public void setText(String text) {
        ((TextLayer) getLayer()).setText( text );
    }

    /**
     * The font family is set before the style on the same layer.
     */
    public void setTextStyle(String typefaceName, int typefaceStyle) {
        TextLayer textLayer = (TextLayer) getLayer();
        textLayer.setFontFamily(typefaceName);
        textLayer.setFontStyle(typefaceStyle);
    }

}
