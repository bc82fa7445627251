/*
 * Editor for image layers that inflates the image layout into a cleared container and hands it to
 * LayerEditor for the shared bindings. The private constructor leaves create as the only entry
 * point, which guarantees inflation happens before binding.
 */
package com.telrarel.app.drawing_ui.layer_editing;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.telrarel.app.TransformableLayer;
import com.telrarel.app.R;

public class ImageLayerEditor extends LayerEditor {

    private ImageLayerEditor(TransformableLayer layer, ViewGroup container, OnFinishListener finishListener) {
        super(layer, container, finishListener);
    }

    public static ImageLayerEditor create(
            TransformableLayer layer,
            ViewGroup container,
            OnFinishListener finishListener) {
        // The layout must be in place before the constructor runs, because the base constructor
        // looks up its views right away.
        container.removeAllViews();
        LayoutInflater.from(container.getContext()).inflate(
                R.layout.view_image_layer_editing, container, true);
        return new ImageLayerEditor(layer, container, finishListener);
    }
}
