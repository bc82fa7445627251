package com.telrarel.app.drawingtools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Shader;

import com.telrarel.app.R;
import com.telrarel.app.drawingtools.brushes.BrushTip;
import com.telrarel.app.drawingtools.brushes.CalligraphyBrush;
import com.telrarel.app.drawingtools.brushes.ImageBrush;
import com.telrarel.app.drawingtools.brushes.SolidBrush;
import com.telrarel.app.drawingtools.brushes.TextureBrush;
import com.telrarel.app.drawingtools.strokes.EraserStroke;
import com.telrarel.app.drawingtools.strokes.MarkerStroke;
import com.telrarel.app.drawingtools.strokes.PaintStroke;
import com.telrarel.app.drawingtools.strokes.PenStroke;

import java.util.HashMap;

/**
 * Controller to manage the current state of the toolbar tool configuration.
 * Tool ids below 100 are brushes, 100 to 102 are strokes, 1000 is the fill tool
 * and 1001 is the path tool.
 */
public class ToolController {

    /**
     * Kept across tool switches so setToolId can re-apply it to whichever tool is selected next.
     */
    private int color;
    /**
     * Defaults to 0, which is the pencil brush registered in createBrushes.
     */
    private int toolId;
    private HashMap<Integer, BrushTip> brushes;
    private HashMap<Integer, PaintStroke> strokes;
    private FillTool fillTool;
    private PathTool pathTool;
    private ToolListener listener;

    /**
     * Create a new tool controller.
     *
     * @param context context to load initial tools with
     */
    ToolController(Context context) {
        Resources resources = context.getResources();
        fillTool = new FillTool();
        pathTool = new PathTool(context);
        brushes = ToolFactory.createBrushes(resources);
        strokes = ToolFactory.createStrokes(resources);
    }

    /**
     * Set the color and apply it to the current tool.
     *
     * @param color new color to accept
     */
    public void setColor(int color) {
        this.color = color;
        // Ids are routed in this order: path first, then brushes (below 100), then every other id
        // except 1000 to the stroke map. The current id must have an entry in the map it is routed
        // to.
        if(toolId == 1001) {
            pathTool.setColor(color);
        } else if(ToolFactory.isBrushId(toolId)) {
            brushes.get(toolId).setColor(color);
        } else if(toolId != 1000) {
            strokes.get(toolId).setColor(color);
        } else {
            // The fill tool gets no shader and receives the color as its second argument.
            fillTool.setFillShader(null, this.color);
        }
    }

    /**
     * Set the scale factor for the width of the current selected stroke render.
     *
     * @param scale update multiplier for current stroke render
     */
    public void setStrokeScale(float scale) {
        // Only the stroke lookup is null-checked. The fill and path ids have no stroke entry, so
        // they return here without notifying the listener.
        if(ToolFactory.isBrushId(toolId)) {
            brushes.get(toolId).setStrokeScale(scale);
        } else {
            if(strokes.get(toolId) == null) {
                return;
            }
            strokes.get(toolId).setStrokeScale(scale);
        }
        if(listener != null) {
            listener.onSizeChanged();
        }
    }

    /**
     * Get the scale factor for the width of the current tool.
     *
     * @return the stroke scale, or 0 for a tool without one
     */
    public float getStrokeScale() {
        if(ToolFactory.isBrushId(toolId)) {
            return brushes.get(toolId).getStrokeScale();
        }
        if(strokes.get(toolId) == null) {
            return 0;
        }
        return strokes.get(toolId).getStrokeScale();
    }

    /**
     * Get the current configured color for this tool controller.
     *
     * @return the color of the current tool
     */
    public int getColor() {
        return color;
    }

    /**
     * The caller picks T. If T does not match the tool behind the current id, the cast fails with
     * ClassCastException at the call site. Ids with no map entry yield null.
     */
    @SuppressWarnings("unchecked")
    synchronized <T> T getCurrentTool() {
        if(toolId == 1000) {
            return (T) fillTool;
        } else if(toolId == 1001) {
                return (T) pathTool;
        } else if(ToolFactory.isBrushId(toolId)) {
            return (T) brushes.get(toolId);
        } else {
            return (T) strokes.get(toolId);
        }
    }

    /**
     * Get the ID of the current tool in the controller.
     *
     * @return id representing tool in the controller
     */
    public int getToolId() {
        return toolId;
    }

    /**
     * Get the fill tool that is managed by this controller.
     *
     * @return the controller's fill tool
     */
    public FillTool getFillTool() {
        return fillTool;
    }

    /**
     * Get the path tool that is managed by this controller.
     *
     * @return the controller's path tool
     */
    PathTool getPathTool() {
        return pathTool;
    }

    /**
     * Update the current tool for this controller and apply the current color to it.
     *
     * @param toolId unique identifier for the tool in the controller
     */
    @SuppressWarnings("ConstantConditions")
    public void setToolId(int toolId) {
        // The id is stored first so the color lands on the newly selected tool. The listener hears
        // of the change only after that.
        this.toolId = toolId;
        if(toolId == 1001) {
            pathTool.setColor(color);
        } else if(ToolFactory.isBrushId(toolId)) {
            brushes.get(this.toolId).setColor(color);
        } else if(toolId != 1000) {
            strokes.get(this.toolId).setColor(color);
        } else {
            fillTool.setFillShader(null, color);
        }
        if(listener != null) {
            listener.onToolChanged();
        }
    }

    /**
     * Set the opacity of the current stroke render.
     *
     * @param opacity opacity of the paint to apply to renderer, 0 to 1
     */
    public void setStrokeOpacity(float opacity) {
        // Routed the same way as setStrokeScale, but no listener is notified of the opacity change.
        if(ToolFactory.isBrushId(toolId)) {
            brushes.get(toolId).setStrokeOpacity(opacity);
        } else {
            if(strokes.get(toolId) == null) {
                return;
            }
            strokes.get(toolId).setStrokeOpacity(opacity);
        }
    }

    /**
     * Get the opacity of the current stroke render.
     *
     * @return the opacity, or 0 for a tool without one
     */
    public float getStrokeOpacity() {
        if(ToolFactory.isBrushId(toolId)) {
            return brushes.get(toolId).getStrokeOpacity();
        }
        if(strokes.get(toolId) == null) {
            return 0;
        }
        return strokes.get(toolId).getStrokeOpacity();
    }

    /**
     * Set the fill shader and fill color for the fill tool in this controller.
     *
     * @param shader shader to use when drawing paths
     * @param fillColor color to fill with; with a shader only its alpha counts
     */
    public void setFillShader(Shader shader, int fillColor) {
        fillTool.setFillShader(shader, fillColor);
        // The listener is told only after the shader is in place.
        if(listener != null) {
            listener.onShaderChanged();
        }
    }

    /**
     * Get the minimum allowed scale for the current tool.
     *
     * @return min scale factor of current tool
     */
    public float getMinStrokeSize() {
        // The fill and path tools have no size range and report 0 for both bounds.
        if(toolId == 1001 || toolId == 1000) {
            return 0;
        }
        if(ToolFactory.isBrushId(toolId)) {
            return brushes.get(toolId).getMinStrokeSize();
        } else {
            return strokes.get(toolId).getMinStrokeSize();
        }
    }

    /**
     * Get the maximum allowed scale for the current tool.
     *
     * @return max scale factor of current tool
     */
    public float getMaxStrokeSize() {
        if(toolId == 1001 || toolId == 1000) {
            return 0;
        }
        if(ToolFactory.isBrushId(toolId)) {
            return brushes.get(toolId).getMaxStrokeSize();
        } else {
            return strokes.get(toolId).getMaxStrokeSize();
        }
    }

    /**
     * Set a listener to be notified when changes to the stroke renderers are made by the controller.
     *
     * @param listener the listener to notify on configuration changes
     */
    void setListener(ToolListener listener) {
        this.listener = listener;
    }

    /**
     * A factory to create the various tool instances maintained by the tool controller.
     */
    public static class ToolFactory {
        /**
         * Create the set of brushes mapped from their unique constants.
         *
         * @param resources access to resources
         * @return a map of all brushes paired with their int constants
         */
        private static HashMap<Integer, BrushTip> createBrushes(Resources resources) {
            // Brush ids 0 to 6 must stay below 100 so isBrushId routes them to this map.
            HashMap<Integer, BrushTip> brushes = new HashMap<>(7);

            TextureBrush pencilBrush = new TextureBrush(BitmapFactory.decodeResource(resources, R.drawable.brush_pencil),
                    resources.getDimension(R.dimen.pencil_min_stroke_size), resources.getDimension(R.dimen.pencil_max_stroke_size));
            // Spacing differs per brush and is set right after construction.
            pencilBrush.setSpacing(6);
            brushes.put(0, pencilBrush);

            TextureBrush crayonBrush = new TextureBrush(BitmapFactory.decodeResource(resources, R.drawable.brush_crayon),
                    resources.getDimension(R.dimen.crayon_min_stroke_size), resources.getDimension(R.dimen.crayon_max_stroke_size));
            crayonBrush.setSpacing(9);
            brushes.put(1, crayonBrush);

            CalligraphyBrush calligraphyBrush = new CalligraphyBrush(
                    resources.getDimension(R.dimen.calligraphy_min_stroke_size), resources.getDimension(R.dimen.calligraphy_max_stroke_size));
            calligraphyBrush.setSpacing(20);
            // Of all the brushes, only the calligraphy brush starts at half its stroke scale.
            calligraphyBrush.setStrokeScale(0.5f);
            brushes.put(2, calligraphyBrush);

            ImageBrush brush0 = new ImageBrush(BitmapFactory.decodeResource(resources, R.drawable.brush_0),
                    resources.getDimension(R.dimen.brush0_min_stroke_size), resources.getDimension(R.dimen.brush0_max_stroke_size));
            brush0.setSpacing(6);
            brushes.put(3, brush0);

            ImageBrush brush1 = new ImageBrush(BitmapFactory.decodeResource(resources, R.drawable.brush_1),
                    resources.getDimension(R.dimen.brush1_min_stroke_size), resources.getDimension(R.dimen.brush1_max_stroke_size));
            brush1.setSpacing(7);
            brushes.put(4, brush1);

            SolidBrush brush2 = new SolidBrush(BitmapFactory.decodeResource(resources, R.drawable.brush_2),
                    resources.getDimension(R.dimen.brush2_min_stroke_size), resources.getDimension(R.dimen.brush2_max_stroke_size));
            brush2.setSpacing(3);
            brushes.put(5, brush2);

            SolidBrush brush3 = new SolidBrush(BitmapFactory.decodeResource(resources, R.drawable.brush_3),
                    resources.getDimension(R.dimen.brush3_min_stroke_size), resources.getDimension(R.dimen.brush3_max_stroke_size));
            brush3.setSpacing(8);
            // This brush is registered but starts disabled.
            brush3.setEnabled(false);
            brushes.put(6, brush3);

            return brushes;
        }

        /**
         * Create the set of strokes mapped to their unique constants.
         *
         * @param resources access to resources
         * @return a map of all strokes paired to their int constants
         */
        private static HashMap<Integer, PaintStroke> createStrokes(Resources resources) {
            HashMap<Integer, PaintStroke> strokes = new HashMap<>(3);

            // Stroke ids start at 100 so isBrushId sends them here. Ids 1000 and 1001 have no
            // entry in either map.
            strokes.put(100,
                    new EraserStroke(resources.getDimension(R.dimen.eraser_min_stroke_size),
                            resources.getDimension(R.dimen.eraser_max_stroke_size)));

            strokes.put(101,
                    new MarkerStroke(BitmapFactory.decodeResource(resources, R.drawable.brush_marker_shader),
                            resources.getDimension(R.dimen.marker_min_stroke_size),
                            resources.getDimension(R.dimen.marker_max_stroke_size)));

            strokes.put(102,
                    new PenStroke(resources.getDimension(R.dimen.pen_min_stroke_size),
                            resources.getDimension(R.dimen.pen_max_stroke_size)));

            return strokes;
        }

        /**
         * Check if the tool id represents a brush render tool.
         *
         * @param toolId the id of the tool to check
         * @return true if the tool is a brush tool, false otherwise
         */
        static boolean isBrushId(int toolId) {
            // Any id below 100, negatives included, counts as a brush. Ids 1000 and 1001 always
            // fall to the non-brush branches.
            return toolId < 100;
        }
    }

    /**
     * A listener for the tool controller.
     */
    interface ToolListener {
        /**
         * Called when the tool has been updated.
         */
        void onToolChanged();

        /**
         * Called when the fill tool shader has been updated.
         */
        void onShaderChanged();

        /**
         * Called when the stroke scale of the current tool has been modified.
         */
        void onSizeChanged();
    }
}
