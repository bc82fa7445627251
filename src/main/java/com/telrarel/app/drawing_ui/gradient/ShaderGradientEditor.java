/*
 * Gradient editor that turns the controller's output into Android shaders on the drawing tool
 * controller. In linear mode it builds a LinearGradient between the two handles. In radial mode it
 * builds a RadialGradient centred on the start handle. Both use MIRROR tiling, so the gradient
 * repeats reversed beyond its ends. A solid color is applied by passing a null shader together
 * with the color.
 */
package com.telrarel.app.drawing_ui.gradient;

import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.ViewGroup;

import com.telrarel.app.AppUtils;
import com.telrarel.app.LayerViewContainer;
import com.telrarel.app.drawingtools.DrawingFacade;

public class ShaderGradientEditor extends GradientEditor {
    public ShaderGradientEditor(ViewGroup container,
                                LayerViewContainer layerContainer,
                                int color,
                                DrawingFacade drawingTools,
                                OnColorPickListener colorPickListener,
                                OnDoneListener doneListener
                             ) {
        // fillType values come from GradientEditor: 1 is linear and 2 is radial. Any other value
        // sets no shader.
        super(
                container,
                layerContainer,
                color,
                true,
                (fillType, startX, startY, endX, endY, colors, positions) -> {
                    // The gradient runs from the start handle to the end handle, and the colors
                    // are placed at the given positions along that line.
                    if (fillType == 1) {
                        drawingTools.getToolController().setFillShader(new LinearGradient(startX,
                                startY,
                                endX,
                                endY,
                                colors,
                                positions,
                                Shader.TileMode.MIRROR
                        ), -1);
                    } else if (fillType == 2) {
                        // The start handle is the center and its distance to the end handle is the
                        // radius, at least 1 because RadialGradient rejects 0.
                        float r = Math.max(1, AppUtils.distance(
                                startX,
                                startY,
                                endX,
                                endY));
                        // For example, handles at (0,0) and (3,4) give a radius of 5, and handles
                        // on the same point give a radius of 1 instead of 0.
                        drawingTools.getToolController().setFillShader(
                                new RadialGradient(
                                        startX,
                                        startY,
                                        r,
                                        colors,
                                        positions,
                                        Shader.TileMode.MIRROR
                                ), -1);
                    }
                },
                fillColor -> drawingTools.getToolController().setFillShader(null, fillColor),
                colorPickListener,
                doneListener);
    }
}
