/*
 * Holds a document's id, pixel size and layer stack, with index 0 reserved for a ColorLayer
 * background. initLayers builds a fresh stack from the current width and height, so setSize has to
 * run first or the background is created at 0 by 0. Until initLayers or setLayers runs, the layer
 * list is null. getTotalBytes adds up the byte counts of the Page layers only.
 */
package com.telrarel.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LayerDocument {
    private int width;
    private int height;
    private List<Layer> layers;
    private long id;

    public LayerDocument(long id) {
        this.id = id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getHeight() {
        return height;
    }

    public long getId() {
        return id;
    }

    public List<Layer> getLayers() {
        return layers;
    }

    /**
     * Only layers implementing Page are counted. Layers must be set first through
     * initLayers or setLayers.
     */
    public long getTotalBytes() {
        Iterator<Layer> iter = layers.iterator();
        long total = 0;
        while (iter.hasNext()) {
            Layer layer = iter.next();
            if (layer instanceof Page) {
                total += ((Page) layer).getByteCount();
            }
        }
        return total;
    }

    public int getWidth() {
        return width;
    }

    public void initLayers(Layer ...layers) {
        this.layers = new ArrayList<>();
        this.layers.add(0, new ColorLayer(width, height));
        Collections.addAll(this.layers, layers);
    }

    public ColorLayer getRootLayer() {
        // The cast holds after initLayers; after setLayers it holds only if the supplied list
        // starts with a ColorLayer.
        return (ColorLayer) this.layers.get(0);
    }

    public Layer getLayer(int index) {
        return this.layers.get(index);
    }

    public void setLayers(List<Layer> layers) {
        this.layers = layers;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
