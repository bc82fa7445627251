/*
 * Shows a stack of layers held by a LayerManager and passes touches to the selected layer. Each
 * layer that is added, inserted, set or used as a merge target is attached to the context, given
 * this view's change listener, and, for sketch layers, given the DrawingFacade, so
 * setDrawingFacade must come before layers arrive. Layer changes and manager callbacks both call
 * invalidate, and onDraw lets the manager draw. A touch lock taken from
 * LayerViewListener.isTouchBlocked refuses the rest of a gesture.
 */
package com.telrarel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telrarel.app.drawingtools.DrawingFacade;

import java.util.List;

/**
 * A view class representing a list of layers arranged on top
 * of each other.
 */
public class LayerView extends View {
    /**
     * Holds the layer order and the selection and produces history entries; its callback redraws
     * this view.
     */
    private LayerManager layers;
    private Layer.ChangeListener layerChangeListener = new Layer.ChangeListener() {
        @Override
        public void onChanged(Layer layer) {
            invalidate();
        }
    };
    private DrawingFacade drawingFacade; /* needed by sketch layers */
    /**
     * Once set, every event is refused until the next ACTION_DOWN clears it.
     */
    private boolean touchLocked = false;
    private LayerViewListener layerViewListener;

    public LayerView(Context context) {
        this(context, null);
    }

    public LayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        layers = new LayerManager();
        layers.setCallback(new LayerManager.Callback() {
            @Override
            public void onChanged() {
                invalidate();
            }
        });
    }

    public void addLayer(Layer layer, boolean shouldOpenMenu) {
        layer.onAttach(getContext());
        if(layer instanceof SketchLayer) {
            ((SketchLayer) layer).setTool(drawingFacade);
        }
        layer.setChangeListener(layerChangeListener);
        layers.addLayer(layer, shouldOpenMenu);
        invalidate();
    }

    /**
     * Prepares the layer like addLayer but inserts it with a history state and returns the
     * manager's entry; no redraw is requested here.
     */
    public History.HistoryEntry addLayerWithState(Layer layer, History.HistoryEntry state, boolean shouldOpenMenu) {
        layer.onAttach(getContext());
        if(layer instanceof SketchLayer) {
            ((SketchLayer) layer).setTool(drawingFacade);
        }
        layer.setChangeListener(layerChangeListener);

        return layers.insertLayer(layer, state, shouldOpenMenu);
    }

    public boolean isSelectedLayerDirty() {
        return layers.isSelectedDirty();
    }


    /**
     * Returns the manager's history entry; no redraw is requested here.
     */
    public History.HistoryEntry detachLayer(Layer layer) {
        return layers.detachLayer(layer);
    }

    public void removeLayer(Layer layer) {
        layers.removeLayer(layer);
        invalidate();
    }

    public LayerManager getLayers() {
        return layers;
    }

    public void moveLayer(int index, int newIndex) {
        layers.moveLayer(index, newIndex);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layers.drawLayers(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            /* a new gesture starts without a touch lock */
            touchLocked = false;
        }

        if(touchLocked) {
            return false;
        }

        // Sketch layers and dirty layers skip the lock check; for other layers the listener is
        // asked on each event while no lock is set, not only on ACTION_DOWN.
        if(!(layers.getSelectedLayer() instanceof SketchLayer ||
                layers.getSelectedLayer().isDirty())) {
            /* let the listener decide whether to lock touches for this gesture */
            touchLocked = layerViewListener.isTouchBlocked();
            // The event that sets the lock is refused too.
            if(touchLocked) {
                return false;
            }
        }

        // A disabled selected layer is reported to the listener, and the event is still passed on
        // to it.
        if(!layers.getSelectedLayer().isEnabled()) {
            layerViewListener.onLayerEdit();
        }

        layers.getSelectedLayer().mapTouchEvent(event);
        // Consuming the event keeps the rest of the gesture coming to this view, as Android sends
        // later events only to a view that accepted ACTION_DOWN.
        return true;
    }

    /**
     * The merge target is prepared like an added layer before the manager merges into it.
     */
    public void mergeDown(Layer upperLayer, SketchLayer mergeTarget) {
        mergeTarget.onAttach(getContext());
        mergeTarget.setTool(drawingFacade);
        mergeTarget.setChangeListener(layerChangeListener);
        layers.mergeDown(upperLayer, mergeTarget);
        invalidate();
    }

    public void mergeLayers(List<Layer> layers, SketchLayer mergeTarget) {
        mergeTarget.onAttach(getContext());
        mergeTarget.setTool(drawingFacade);
        mergeTarget.setChangeListener(layerChangeListener);
        this.layers.mergeLayers(layers, mergeTarget);
        invalidate();
    }

    public void toggleVisibility(Layer layer){
        layers.toggleVisibility(layer);
        invalidate();
    }

    public void setDrawingFacade(DrawingFacade drawingFacade) {
        this.drawingFacade = drawingFacade;
    }

    public void setLayerViewListener(LayerViewListener listener) {
        layerViewListener = listener;
    }

    /**
     * The manager gets the list first, then each layer is prepared; no redraw is requested here.
     */
    public void setLayers(List<Layer> layers) {
        this.layers.setLayers(layers);

        for(Layer layer : layers) {
            layer.setChangeListener(layerChangeListener);
            layer.onAttach(getContext());
            if(layer instanceof SketchLayer) {
                ((SketchLayer) layer).setTool(drawingFacade);
            }
        }
    }

    public void setScaleFactor(float factor) {
        layers.setScale(factor);
    }

    /**
     * isTouchBlocked is asked only while no lock is set, and its answer holds until the next
     * ACTION_DOWN.
     */
    public  interface LayerViewListener {
        boolean isTouchBlocked();
        void onLayerEdit(); /* called when the touched layer is not enabled */
    }

}
