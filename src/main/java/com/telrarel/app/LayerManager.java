/*
 * Keeps the layer stack, the selected layer and one display scale shared by every layer in the
 * stack. Edits such as addLayer, removeLayer, moveLayer, mergeDown and mergeLayers build a
 * LayerAction describing how to reverse the edit and push it to the host before changing the list.
 * detachLayer and insertLayer make the same kind of edit but hand the entry back instead. The
 * Callback fires only from applyEntry. host, listener and callback are used without null checks,
 * so all three must be set before the first edit.
 */
package com.telrarel.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the ordered layer list, where index 0 is drawn first at the bottom. Each structural change
 * is pushed to the host history as a LayerAction, and applyEntry replays an entry and
 * returns its inverse.
 */
public class LayerManager implements History.HistoryOwner {

    /**
     * addLayer and insertLayer place new layers directly above this one; null means append at the
     * top.
     */
    private Layer selectedLayer;
    private List<Layer> layers = new ArrayList<Layer>();
    /**
     * Copied onto every layer that enters the list, including layers restored by applyEntry, so
     * all layers draw at the same zoom.
     */
    private float scale = 1f;
    private History.HistoryListener host;
    private Callback callback;
    private LayerListener listener;

    interface Callback {
        void onChanged();
    }

    public interface LayerListener {
        void onLayerAdded(Layer layer, int index, boolean shouldOpenMenu);

        void onLayerRemoved(Layer layer);

        void onLayerVisibilityChanged(Layer layer);

        void onLayerMoved(int prevIndex, int newIndex);
    }

    /**
     * Walks from index 0 upward so later layers paint over earlier ones; save and restore keep
     * each layer's canvas scaling from leaking into the next.
     */
    void drawLayers(Canvas canvas) {
        for (Layer layer : this.layers) {
            if (layer.isEnabled()) {
                canvas.save();
                layer.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * The entry holds the layer object and its old index. Applying it through ACTION_DELETE_LAYER
     * reinserts that same object there. Example: removing B from [A, B, C] records (B, 1), and
     * undo restores [A, B, C].
     */
    void removeLayer(Layer selectedLayer) {
        int index = this.layers.indexOf(selectedLayer);
        LayerAction removeAction = new LayerAction(selectedLayer, index);
        removeAction.setAction(ACTION_DELETE_LAYER);
        host.onEntry(removeAction);
        this.layers.remove(index);
        this.listener.onLayerRemoved(selectedLayer);
    }

    History.HistoryEntry detachLayer(Layer layer) {
        int index = this.layers.indexOf(layer);
        LayerAction removeAction = new LayerAction(layer, index);
        removeAction.setAction(ACTION_DELETE_LAYER);
        this.layers.remove(index);
        this.listener.onLayerRemoved(layer);
        return removeAction;
    }

    boolean isSelectedDirty() {
        return selectedLayer.isDirty();
    }

    /**
     * One recorded edit whose fields depend on action. index is a list position. targetIndex is
     * the destination for ACTION_MOVE_LAYER but the number of layers for
     * ACTION_UNMERGE_TWO_OR_MORE. layer and secondLayer hold the objects needed to reverse it,
     * such as the upper and lower sources of a merge down. layerList holds the sources of a
     * multi-layer merge.
     */
    class LayerAction implements History.HistoryEntry {
        int action;
        int index;
        int targetIndex;
        Layer layer;
        Layer secondLayer;
        private List<Layer> layerList;

        LayerAction(Layer layer, int index) {
            this.layer = layer;
            this.index = index;
        }

        LayerAction(Layer layer) {
            this.layer = layer;
        }

        LayerAction(int index, List<Layer> layerList) {
            this.index = index;
            this.layerList = layerList;
        }

        LayerAction(int index, Layer layer, Layer secondLayer) {
            this.index = index;
            this.layer = layer;
            this.secondLayer = secondLayer;
        }

        LayerAction(int index, int targetIndex) {
            this.index = index;
            this.targetIndex = targetIndex;
        }

        LayerAction(int index) {
            this.index = index;
        }

        LayerAction(Layer layer, int index, int targetIndex) {
            this.layer = layer;
            this.index = index;
            this.targetIndex = targetIndex;
        }

        public void setAction(int action) {
            this.action = action;
        }

        /**
         * Sizes the entry from the bitmap allocations it keeps alive, counting layer, secondLayer
         * and every layerList entry. Layers without a bitmap count as 0.
         */
        @Override
        public int getByteCount() {
            int byteCount = layerBytes(layer) + layerBytes(secondLayer);
            if (layerList != null) {
                for (Layer layer : layerList) {
                    byteCount += layerBytes(layer);
                }
            }
            return byteCount;
        }

        /**
         * A null layer, like any type other than SketchLayer or BitmapLayer, fails both instanceof
         * checks and counts as 0. This covers the unused layer or secondLayer of most actions.
         */
        private int layerBytes(Layer layer) {
            if (layer instanceof SketchLayer) {
                Bitmap bitmap = ((SketchLayer) layer).getBitmap();
                if (bitmap != null) {
                    return bitmap.getAllocationByteCount();
                }
            } else if (layer instanceof BitmapLayer) {
                return ((BitmapLayer) layer).getBitmap().getAllocationByteCount();
            }
            return 0;
        }

        /**
         * Layers are matched through Layer.equals, which is identity; hashCode mixes the same
         * fields, so equal entries hash alike.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            LayerAction that = (LayerAction) obj;

            if (action != that.action) return false;
            if (index != that.index) return false;
            if (targetIndex != that.targetIndex) return false;
            if (layer != null ? !layer.equals(that.layer) : that.layer != null) return false;
            return !(secondLayer != null ? !secondLayer.equals(that.secondLayer) : that.secondLayer != null);

        }

        @Override
        public int hashCode() {
            int result = action;
            result = 31 * result + index;
            result = 31 * result + targetIndex;
            result = 31 * result + (layer != null ? layer.hashCode() : 0);
            result = 31 * result + (secondLayer != null ? secondLayer.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "LayersAction{" +
                    "action=" + action +
                    ", arg0=" + index +
                    ", arg1=" + targetIndex +
                    ", mLayer=" + layer +
                    '}';
        }

        @Override
        public History.HistoryOwner getOwner() {
            return LayerManager.this;
        }
    }

    /**
     * Actions form inverse pairs in applyEntry: add and delete, merge down and unmerge down, and
     * the multi merge and multi unmerge. Move and visibility each invert to their own kind.
     */
    public static final int ACTION_ADD_LAYER = 0;
    public static final int ACTION_DELETE_LAYER = 1;
    public static final int ACTION_MOVE_LAYER = 2;
    public static final int ACTION_VISIBILITY = 3;
    public static final int ACTION_MERGE_DOWN = 4;
    public static final int ACTION_UNMERGE_DOWN = 5;
    public static final int ACTION_MERGE_TWO_OR_MORE = 6;
    public static final int ACTION_UNMERGE_TWO_OR_MORE = 7;

    /**
     * layer must be non-null, because getClass is called on it for the log line.
     */
    public void setSelectedLayer(Layer layer) {
        com.crashlytics.android.Crashlytics.log("setLayerSelected " + layer.getClass());
        selectedLayer = layer;
    }

    void addLayer(Layer layer, boolean shouldOpenMenu) {
        // Example: with [A, B, C] and B selected, index is 2 and the new layer goes between B and
        // C; with nothing selected it is 3, the top.
        int index = this.selectedLayer != null ? this.layers.indexOf(this.selectedLayer) + 1 : this.layers.size();
        // The entry keeps only the index; undoing it removes whatever layer is then at that
        // position.
        LayerAction addAction = new LayerAction(index);
        addAction.setAction(ACTION_ADD_LAYER);
        this.host.onEntry(addAction);
        this.layers.add(index, layer);
        layer.setScale(this.scale);
        this.listener.onLayerAdded(layer, this.layers.indexOf(layer), shouldOpenMenu);
    }

    public Layer getSelectedLayer() {
        return this.selectedLayer;
    }

    /**
     * Callers can reorder or trim the returned list without touching the stack, but the layer
     * objects are shared.
     */
    public List<Layer> getLayers() {
        return new ArrayList<>(this.layers);
    }

    /**
     * Places the layer like addLayer, or at the index saved in entry when one is given, which must
     * then be a LayerAction. Nothing is pushed to the host; the ACTION_ADD_LAYER entry for that
     * position is returned instead.
     */
    LayerAction insertLayer(Layer layer, History.HistoryEntry entry, boolean shouldOpenMenu) {
        int index;
        if (entry != null) {
            index = ((LayerAction) entry).index;
        } else {
            index = this.selectedLayer != null ? this.layers.indexOf(this.selectedLayer) + 1 : this.layers.size();
        }
        LayerAction addAction = new LayerAction(index);
        addAction.setAction(ACTION_ADD_LAYER);
        this.layers.add(index, layer);
        layer.setScale(this.scale);
        this.listener.onLayerAdded(layer, this.layers.indexOf(layer), shouldOpenMenu);
        return addAction;

    }

    /**
     * targetIndex is a position in the list after removal. Example: moveLayer(0, 2) on [A, B, C]
     * removes A to give [B, C], then inserts at 2 for [B, C, A]. The listener is not told here,
     * unlike the move in applyEntry.
     */
    void moveLayer(int index, int targetIndex) {
        LayerAction moveAction = new LayerAction(index, targetIndex);
        moveAction.setAction(ACTION_MOVE_LAYER);
        this.host.onEntry(moveAction);
        Layer moving = this.layers.get(index);
        this.layers.remove(index);
        this.layers.add(targetIndex, moving);
    }

    /**
     * Merges layer with the one directly below it, so layer must not be at index 0. Both sources
     * are set to scale 1 while compositing, so their pixels are copied unzoomed. They are set back
     * afterwards because the history entry keeps them for undo. The lower layer is composited
     * first so the upper one lands on top. Example: merging B in [R, A, B] gives lowerIdx 1 and
     * ends as [R, merged].
     */
    void mergeDown(Layer layer, SketchLayer merged) {
        merged.setScale(this.scale);
        int lowerIdx = this.layers.indexOf(layer) - 1;
        Layer target = this.layers.get(lowerIdx);
        target.setScale(1f);
        layer.setScale(1f);
        merged.compositeLayer(target);
        merged.compositeLayer(layer);
        target.setScale(this.scale);
        layer.setScale(this.scale);
        LayerAction mergeAction = new LayerAction(lowerIdx, layer, target);
        mergeAction.setAction(ACTION_MERGE_DOWN);
        this.host.onEntry(mergeAction);
        this.layers.remove(layer);
        this.listener.onLayerRemoved(layer);
        this.layers.remove(target);
        this.listener.onLayerRemoved(target);
        this.layers.add(lowerIdx, merged);
        this.listener.onLayerAdded(merged, lowerIdx, false);
    }

    /**
     * Composites the layers in list order, so the list should run from bottom to top. The merged
     * layer takes the position of the list's first element. Example: [R, A, B, C] with list [A, B]
     * records index 1 and ends as [R, merged, C].
     */
    void mergeLayers(List<Layer> layers, SketchLayer layer) {
        layer.setScale(this.scale);
        for (Layer mergeLayer : layers) {
            mergeLayer.setScale(1f);
            layer.compositeLayer(mergeLayer);
            mergeLayer.setScale(this.scale);
        }
        int index = this.layers.indexOf(layers.get(0));
        LayerAction mergeAction = new LayerAction(index, layers);
        mergeAction.setAction(ACTION_MERGE_TWO_OR_MORE);
        this.host.onEntry(mergeAction);
        for (Layer mergedLayer : layers) {
            this.layers.remove(mergedLayer);
            this.listener.onLayerRemoved(mergedLayer);
        }
        this.layers.add(index, layer);
        this.listener.onLayerAdded(layer, index, false);
    }

    /**
     * Applying the entry flips the flag again, which is why ACTION_VISIBILITY is its own inverse.
     */
    void toggleVisibility(Layer layer) {
        LayerAction visibilityAction = new LayerAction(layer);
        visibilityAction.setAction(ACTION_VISIBILITY);
        this.host.onEntry(visibilityAction);
        layer.setEnabled(!layer.isEnabled());
        this.listener.onLayerVisibilityChanged(layer);
    }

    /**
     * Renders every enabled layer into a 1 by 1 bitmap shifted by (-x, -y), so the pixel at (x, y)
     * lands at (0, 0), and returns it as an ARGB int. x and y are in the coordinates drawLayers
     * paints in, with each layer's scale applied.
     */
    public int pickColor(float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        c.translate(-x, -y);
        drawLayers(c);
        return bitmap.getPixel(0, 0);
    }

    @Override
    public History.HistoryEntry applyEntry(History.HistoryEntry action) {
        LayerAction layerAction = (LayerAction) action;
        LayerAction historyAction = null;
        switch (layerAction.action) {
            case ACTION_ADD_LAYER: {
                // The layer now at the stored index goes into the inverse, so redo reinserts that
                // same object.
                historyAction = new LayerAction(layers.get(layerAction.index), layerAction.index);
                historyAction.setAction(ACTION_DELETE_LAYER);
                listener.onLayerRemoved(layers.get(layerAction.index));
                layers.remove(layerAction.index);
                break;
            }
            case ACTION_DELETE_LAYER: {
                historyAction = new LayerAction(layerAction.index);
                historyAction.setAction(ACTION_ADD_LAYER);
                Layer restored = layerAction.layer;
                restored.setScale(this.scale);
                layers.add(layerAction.index, restored);
                listener.onLayerAdded(restored, layerAction.index, false);
                break;
            }
            case ACTION_MOVE_LAYER: {
                // The two indices swap. Example: entry (0, 2) on [B, C, A] takes A from 2 back to
                // 0, giving [A, B, C]. It returns (2, 0), which moves A back up to 2.
                historyAction = new LayerAction(layerAction.targetIndex, layerAction.index);
                historyAction.setAction(ACTION_MOVE_LAYER);
                Layer moved = layers.get(layerAction.targetIndex);
                layers.remove(moved);
                layers.add(layerAction.index, moved);
                listener.onLayerMoved(layerAction.targetIndex, layerAction.index);
                break;
            }
            case ACTION_VISIBILITY: {
                historyAction = new LayerAction(layerAction.layer);
                historyAction.setAction(ACTION_VISIBILITY);
                layerAction.layer.setEnabled(!layerAction.layer.isEnabled());
                listener.onLayerVisibilityChanged(layerAction.layer);
                break;
            }
            case ACTION_MERGE_DOWN: {
                // Replaces the merged layer with its two sources, both inserted at the same index
                // with the upper one first. Inserting the lower one then pushes the upper one up.
                // Example: [R, merged] at index 1 becomes [R, B] and then [R, A, B].
                Layer merged = layers.remove(layerAction.index);
                listener.onLayerRemoved(merged);
                historyAction = new LayerAction(merged, layerAction.index);
                historyAction.setAction(ACTION_UNMERGE_DOWN);
                layerAction.layer.setScale(this.scale);
                layerAction.secondLayer.setScale(this.scale);
                layers.add(layerAction.index, layerAction.layer);
                listener.onLayerAdded(layerAction.layer, layerAction.index, false);
                layers.add(layerAction.index, layerAction.secondLayer);
                listener.onLayerAdded(layerAction.secondLayer, layerAction.index, false);
                break;
            }
            case ACTION_UNMERGE_DOWN: {
                // Reads the current pair at index and index + 1 into a merge-down entry, so the
                // split can be reversed again.
                Layer upper = layers.get(layerAction.index + 1);
                Layer lower = layers.get(layerAction.index);

                historyAction = new LayerAction(layerAction.index, upper, lower);
                historyAction.setAction(ACTION_MERGE_DOWN);

                layers.remove(upper);
                listener.onLayerRemoved(upper);
                layers.remove(lower);
                listener.onLayerRemoved(lower);
                layerAction.layer.setScale(this.scale);
                layers.add(layerAction.index, layerAction.layer);
                listener.onLayerAdded(layerAction.layer, layerAction.index, false);
                break;
            }
            case ACTION_MERGE_TWO_OR_MORE: {
                Layer merged = layers.remove(layerAction.index);
                listener.onLayerRemoved(merged);
                // targetIndex carries the number of source layers, which
                // ACTION_UNMERGE_TWO_OR_MORE uses to know how many to collapse.
                historyAction = new LayerAction(merged, layerAction.index, layerAction.layerList.size());
                historyAction.setAction(ACTION_UNMERGE_TWO_OR_MORE);
                for (int i = 0; i < layerAction.layerList.size(); i++) {
                    Layer layer = layerAction.layerList.get(i);
                    layer.setScale(this.scale);
                    layers.add(layerAction.index + i, layer);
                    listener.onLayerAdded(layer, layerAction.index + i, false);
                }
                break;
            }
            case ACTION_UNMERGE_TWO_OR_MORE: {
                List<Layer> layerList = new ArrayList<>();
                // Example: [R, A, B, C] with index 1 and count 2 collects [A, B] and ends as [R,
                // merged, C].
                for (int i = 0; i < layerAction.targetIndex; i++) {
                    layerList.add(layers.get(layerAction.index + i));
                }
                historyAction = new LayerAction(layerAction.index, layerList);
                historyAction.setAction(ACTION_MERGE_TWO_OR_MORE);

                for (int i = 0; i < layerList.size(); i++) {
                    Layer layer = layerList.get(i);
                    layers.remove(layer);
                    listener.onLayerRemoved(layer);
                }
                layerAction.layer.setScale(this.scale);
                layers.add(layerAction.index, layerAction.layer);
                listener.onLayerAdded(layerAction.layer, layerAction.index, false);
                break;
            }
        }
        callback.onChanged();
        return historyAction;
    }

    /**
     * Layers added later pick up the scale when they are inserted.
     */
    void setScale(float scale) {
        this.scale = scale;
        for (Layer layer : this.layers) {
            layer.setScale(scale);
        }
    }

    public ColorLayer getRootLayer() {
        return (ColorLayer) layers.get(0);
    }

    public void setHost(History.HistoryListener host) {
        this.host = host;
    }

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Keeps the given list as the live stack rather than a copy, so edits made here show up in the
     * caller's list.
     */
    void setLayers(List<Layer> layers) {
        this.layers = layers;
    }

    public void setListener(LayerListener listener) {
        this.listener = listener;
    }
}
