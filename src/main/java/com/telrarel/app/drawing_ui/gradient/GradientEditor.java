/*
 * Builds a fill editor inside a caller-supplied container: the constructor clears it, inflates the
 * gradient layout, wires every button and shows the container. Three fill buttons switch fillType
 * between solid (0), linear (1) and radial (2). In solid mode colors go to the fill-color
 * listener; in the gradient modes, changes reported by the gradient controller view are passed to
 * the gradient listener together with the current fillType. Cancel and done both go through close,
 * which hides and empties the container and then tells the done listener whether the edit
 * succeeded.
 */
package com.telrarel.app.drawing_ui.gradient;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telrarel.app.GradientControllerView;
import com.telrarel.app.LayerViewContainer;
import com.telrarel.app.R;

public class GradientEditor {
    private ViewGroup container;
    /**
     * Set only by close, so isClosed reports whether this editor has already been dismissed.
     */
    private boolean closed = false;
    private ImageButton deleteButton;
    private ImageView colorButton;
    private ImageView normalFillButton;
    private ImageView linearFillButton;
    private ImageView radialFillButton;
    private GradientControllerView gradientView;
    // 0 = solid fill, 1 = linear gradient, 2 = radial gradient
    private int fillType;
    private GradientEditor.OnGradientChangeListener gradientListener;
    private GradientEditor.OnFillColorListener fillColorListener;
    private GradientEditor.OnColorPickListener colorPickListener;
    private GradientEditor.OnDoneListener doneListener;
    /**
     * The solid fill color, kept apart from gradient node colors so that returning to solid mode
     * can reapply it; the color button also offers it as the picker's starting color.
     */
    private int selectedColor;

    public interface OnGradientChangeListener {
        void onGradientChanged(int fillType,
                               float startX,
                               float startY,
                               float endX,
                               float endY,
                               int[] colors,
                               float[] positions);
    }

    public interface OnColorPickListener {
        void onColorPicked(int initialColor);
    }


    public interface OnFillColorListener {
        void onFillColorChanged(int color);
    }

    public interface OnDoneListener {
        void onDone(boolean success);
    }


    public GradientEditor(ViewGroup container,
                          LayerViewContainer layerContainer,
                          int color,
                          boolean isShader,
                          GradientEditor.OnGradientChangeListener gradientListener,
                          GradientEditor.OnFillColorListener fillColorListener,
                          GradientEditor.OnColorPickListener colorPickListener,
                          GradientEditor.OnDoneListener doneListener) {
        this.container = container;
        this.gradientListener = gradientListener;
        this.fillColorListener = fillColorListener;
        this.colorPickListener = colorPickListener;
        this.doneListener = doneListener;
        // ORing in 0xff000000 forces the alpha byte to 0xff, so for example 0x00336699 is stored
        // as 0xff336699 and the initial solid color is always opaque.
        selectedColor = color | 0xff000000;
        // Clearing first keeps views from an earlier editor in the same container from remaining,
        // so the findViewById calls in setupViews resolve to the views inflated here.
        container.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
        layoutInflater.inflate(R.layout.view_gradient, this.container, true);
        // The gradient view gets the reciprocal of the layer container's scale; for example a
        // scale factor of 2 is passed on as 0.5.
        setupViews(
                container,
                1f / layerContainer.getScaleFactor(),
                layerContainer.getTranslation(),
                color);
        this.container.setVisibility(View.VISIBLE);
    }

    /**
     * All three fill buttons are reset to the unselected background before the given one is
     * marked, so only one of them ever appears selected.
     */
    private void highlightFillButton(View fillButton) {
        normalFillButton.setBackgroundResource(R.color.layer_editing_unselected_button_bg);
        linearFillButton.setBackgroundResource(R.color.layer_editing_unselected_button_bg);
        radialFillButton.setBackgroundResource(R.color.layer_editing_unselected_button_bg);
        fillButton.setBackgroundResource(R.color.layer_editing_selected_button_bg);
    }

    /**
     * The color button and the selected gradient node are always updated. The fill listener and
     * selectedColor change only in solid mode, so picking a node color while editing a gradient
     * leaves the stored solid color alone.
     */
    public void setColor(int color) {
        colorButton.setBackgroundColor(color);
        gradientView.setSelectedNodeColor(color);
        if (fillType == 0) {
            fillColorListener.onFillColorChanged(color);
            selectedColor = color;
        }
    }



    /**
     * The editor is marked closed and its views are removed before the done listener runs, so a
     * listener that checks isClosed already sees true.
     */
    public void close(boolean success) {
        closed = true;
        container.setVisibility(View.GONE);
        container.removeAllViews();
        doneListener.onDone(success);
    }

    public boolean isClosed() {
        return closed;
    }


    /**
     * Must run after the layout is inflated into rootView. The gradient view and the delete button
     * start hidden, and the editor starts in solid mode with the normal fill button highlighted.
     */
    private void setupViews(View rootView,
                            float scaleFactor,
                            float[] translation,
                            int color) {
        gradientView = rootView.findViewById(R.id.gradient_controller_view);
        gradientView.setPointsScaleFactor(scaleFactor);
        gradientView.setPointsTranslation(translation);
        gradientView.setVisibility(View.GONE);
        gradientView.setGradientViewListener(new GradientControllerView.GradientListener() {
            @Override
            public void onGradientChanged(float[] startPoint,
                                      float[] endPoint,
                                      int[] colors,
                                      float[] positions) {
                // In solid mode, reports from the controller are dropped, so a stray gradient
                // change cannot replace the solid fill.
                if (fillType != 1 && fillType != 2) {
                    return;
                }
                gradientListener.onGradientChanged(
                        fillType,
                        startPoint[0],
                        startPoint[1],
                        endPoint[0],
                        endPoint[1],
                                colors,
                        positions);
            }

            @Override
            public void onSelectedNodeChanged(GradientControllerView.GradientNode node) {
                // Mirrors the newly selected node's color in the color button so the picker swatch
                // matches the node being edited.
                colorButton.setBackgroundColor(node.getColor());
            }

            @Override
            public void onNodesChanged() {
                // Any change to the nodes re-enables delete, undoing the disabled state set by the
                // delete handler.
                deleteButton.setEnabled(true);
                deleteButton.setImageResource(R.drawable.ic_delete_white_24dp);
            }
        });
        ImageButton cancelButton = rootView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(v -> {
            close(false);
        });
        ImageButton doneButton = rootView.findViewById(R.id.done);
        doneButton.setOnClickListener(v -> {
            close(true);
        });


        deleteButton = rootView.findViewById(R.id.delete);
        deleteButton.setOnClickListener(v -> {
            gradientView.removeSelectedNode();
            // After a removal, a count of two or fewer disables the button. For example, three
            // nodes minus one leaves two, so delete is greyed out and this button cannot take the
            // count below two.
            if (gradientView.getNodeNumber() <= 2) {
                deleteButton.setEnabled(false);
                deleteButton.setImageResource(R.drawable.ic_delete_inactive_white_24dp);
            } else {
                deleteButton.setEnabled(true);
                deleteButton.setImageResource(R.drawable.ic_delete_white_24dp);
            }
        });
        deleteButton.setVisibility(View.GONE);

        colorButton = rootView.findViewById(R.id.color_button);
        colorButton.setBackgroundColor(color);
        colorButton.setOnClickListener(v -> {
            // The picker is seeded with the solid color held in selectedColor, not with the
            // selected node's color.
            colorPickListener.onColorPicked(selectedColor);
        });

        normalFillButton = rootView.findViewById(R.id.normal_fill);
        // Going back to solid hides the gradient controls and pushes selectedColor to the fill
        // listener again, replacing whatever gradient was applied.
        normalFillButton.setOnClickListener(v -> {
            deleteButton.setVisibility(View.GONE);
            fillType = 0;
            gradientView.setVisibility(View.GONE);
            highlightFillButton(normalFillButton);
            fillColorListener.onFillColorChanged(selectedColor);
            colorButton.setBackgroundColor(selectedColor);
        });
        linearFillButton = rootView.findViewById(R.id.linear_gradient_fill);
        // Entering linear mode only shows and redraws the controller; the gradient listener is
        // called only when the controller itself reports a change.
        linearFillButton.setOnClickListener(v -> {
            deleteButton.setVisibility(View.VISIBLE);
            fillType = 1;
            gradientView.setVisibility(View.VISIBLE);
            highlightFillButton(linearFillButton);
            gradientView.invalidate();
        });
        radialFillButton = rootView.findViewById(R.id.radial_gradient_fill);
        radialFillButton.setOnClickListener(v -> {
            deleteButton.setVisibility(View.VISIBLE);
            fillType = 2;
            gradientView.setVisibility(View.VISIBLE);
            highlightFillButton(radialFillButton);
            gradientView.invalidate();
        });

        // Initial state: solid fill.
        fillType = 0;
        highlightFillButton(normalFillButton);
    }
}
