package com.telrarel.app.drawing_ui.gradient;

import android.view.ViewGroup;

import com.telrarel.app.LayerViewContainer;
import com.telrarel.app.ShapeLayer;

/**
 * Gradient editor that hands gradient changes to the shape's configure and solid colors to its
 * setSolidColor, with no conversion in between.
 */
public class ColorGradientEditor extends GradientEditor {
    public ColorGradientEditor(ViewGroup container,
                               LayerViewContainer layerContainer,
                               int color,
                               ShapeLayer shape,
                               OnColorPickListener colorPickListener,
                               OnDoneListener doneListener
                                ) {
        super(
                container,
                layerContainer,
                color,
                false,
                shape::configure,
                shape::setSolidColor,
                colorPickListener,
                doneListener);
    }
}
