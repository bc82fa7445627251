/*
 * Layer editor for outlined shapes and curves. create inflates the shape-and-curve layout into a
 * cleared container. The constructor then adds a stroke toggle that is shown only for
 * ResizableCurveShape, and hands the color-format button's clicks to a caller-supplied listener.
 */
package com.telrarel.app.drawing_ui.layer_editing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.telrarel.app.R;
import com.telrarel.app.shapelayers.OutlinedShape;
import com.telrarel.app.shapelayers.ResizableCurveShape;

public class ShapeCurveLayerEditor extends LayerEditor {
    private ShapeCurveLayerEditor(
            OutlinedShape shape,
            ViewGroup container,
            OnFinishListener finishListener,
            View.OnClickListener colorFormatListener
    ) {
        super(shape, container, finishListener);
        // For any other OutlinedShape, the stroke button is hidden instead of wired.
        if (shape instanceof ResizableCurveShape) {
            container.findViewById(R.id.stroke_button).setOnClickListener(
                    v -> {
                        // The stroke state is flipped first, and the icon is then picked from the
                        // new state: stroked shows the stroke-disabled icon, and unstroked shows
                        // the stroke-enabled icon.
                        shape.setStroked(!shape.isStroked());
                        if (shape.isStroked()) {
                            ((ImageButton) v).setImageResource(R.drawable.ic_stroke_disabled_white_24dp);
                        } else {
                            ((ImageButton) v).setImageResource(R.drawable.ic_stroke_enabled_white_24dp);
                        }
                    }
            );
        } else {
            container.findViewById(R.id.stroke_button).setVisibility(View.GONE);
        }
        // Color-format clicks go straight to the caller's listener.
        container.findViewById(R.id.color_format).setOnClickListener(colorFormatListener);
    }

    public static ShapeCurveLayerEditor create(
            ViewGroup container,
            OutlinedShape shape,
            OnFinishListener finishListener,
            View.OnClickListener colorFormatListener
                                                ) {
        // The layout is inflated before construction because both the base and this constructor
        // look up views in it.
        container.removeAllViews();
        LayoutInflater.from(container.getContext()).inflate(
                R.layout.view_shape_and_curve_layer_editing, container, true);
        return new ShapeCurveLayerEditor(shape,container,finishListener,colorFormatListener);
    }

}
