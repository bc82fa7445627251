/*
 * Finds runs of consecutive document layers that can be merged and hands them out one at a time,
 * ordered by MergeGroup's size key. rebuildGroups scans the document's layer list, sorts the runs
 * and resets a cursor. currentLayers reads the run at the cursor and advance moves it on, so a
 * rebuild is needed whenever the document's layers change.
 */
package com.telrarel.app.lowmemory;

import com.telrarel.app.BitmapLayer;
import com.telrarel.app.Page;
import com.telrarel.app.Layer;
import com.telrarel.app.LayerDocument;
import com.telrarel.app.SketchLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class MergeCandidates {
    private final LayerDocument document;
    private List<MergeGroup> groups = new ArrayList<>();
    /**
     * Cursor into groups. It may pass the end, which currentLayers reports as null.
     */
    private int index;

    MergeCandidates(LayerDocument document) {
        this.document = document;
        rebuildGroups();
    }

    List<Layer> currentLayers() {
        if (index >= groups.size()) {
            return null;
        }
        return groups.get(index).layers;
    }

    void advance() {
        index++;
    }

    /**
     * A run starts only at a Page and grows one layer at a time. A SketchLayer start closes at the
     * next Page, and a BitmapLayer start closes at the next SketchLayer. Any other start, or a run
     * that reaches the end of the list first, adds no group. Example: a BitmapLayer Page at index
     * 1, any layer at 2 and a SketchLayer at 3 give the group [1, 2, 3]. Every start index is
     * tried, so groups may overlap.
     */
    void rebuildGroups() {
        groups.clear();

        // Layer[0] can not either be part of or start a group.
        List<Layer> layers = document.getLayers();
        for (int i = 1; i < layers.size(); i++) {
            Layer layer1 = layers.get(i);
            if (!(layer1 instanceof Page)) continue;
            List<Layer> group = new ArrayList<>();
            group.add(layer1);
            for (int j = i + 1; j < layers.size(); j++) {
                Layer layer2 = layers.get(j);
                group.add(layer2);
                if (layer1 instanceof SketchLayer) {
                    if (layer2 instanceof Page) {
                        // A sketch layer groups up to the next sized item.
                        groups.add(new MergeGroup(group));
                        break;
                    }
                } else if (layer1 instanceof BitmapLayer && layer2 instanceof SketchLayer) {
                    // A bitmap item groups up to the next sketch layer.
                    groups.add(new MergeGroup(group));
                    break;
                }
            }
        }
        Collections.sort(groups);
        // Any rebuild restarts from the first group, even after skips.
        index = 0;
    }

    private static class MergeGroup implements Comparable<MergeGroup> {
        final List<Layer> layers;

        MergeGroup(List<Layer> layers) {
            this.layers = layers;
        }

        @Override
        public int compareTo(MergeGroup other) {
            // Ascending by sortKey, so the most negative key comes first.
            return Long.compare(sortKey(), other.sortKey());
        }

        /**
         * Example: a bitmap first layer of 100 bytes and a sketch last layer of 40 bytes give 40 -
         * (100 + 40) = -100.
         */
        long sortKey() {
            Page first = (Page) layers.get(0);
            Page last = (Page) layers.get(layers.size() - 1);
            // Negated byte count of the end that is not the sketch layer, so larger groups sort first.
            return (first instanceof SketchLayer ? first.getByteCount() : last.getByteCount()) -
                    (first.getByteCount() + last.getByteCount());
        }
    }
}
