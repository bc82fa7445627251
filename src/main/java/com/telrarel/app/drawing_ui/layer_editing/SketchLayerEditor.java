/*
 * Editor for sketch layers. It inflates the sketch editing layout into a cleared container and
 * relies entirely on LayerEditor's shared bindings; the private constructor makes create the only
 * entry point.
 */
package com.telrarel.app.drawing_ui.layer_editing;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.telrarel.app.TransformableLayer;
import com.telrarel.app.R;

public class SketchLayerEditor extends LayerEditor {
    private SketchLayerEditor(TransformableLayer layer, ViewGroup container, OnFinishListener finishListener) {
        super(layer, container, finishListener);
    }

    public static SketchLayerEditor create(TransformableLayer layer, ViewGroup container, OnFinishListener finishListener) {
        container.removeAllViews();
        LayoutInflater.from(container.getContext()).inflate(
                R.layout.view_sketch_layer_editing, container, true);
        return new SketchLayerEditor(layer, container, finishListener);
    }
}
