/*
 * A history entry that groups other entries in push order. Its owner is the shared
 * HistoryStackFactory, which uses getItems to copy the group entry by entry. getByteCount reports
 * the bitmap memory held by direct Page entries only.
 */
package com.telrarel.app.memory;

import android.graphics.Bitmap;

import com.telrarel.app.Page;
import com.telrarel.app.History.HistoryEntry;
import com.telrarel.app.History.HistoryOwner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HistoryStack implements HistoryEntry {
    /**
     * Every stack has the same factory singleton as its owner.
     */
    private HistoryOwner factory = HistoryStackFactory.getInstance();
    private List<HistoryEntry> items = new ArrayList();

    /**
     * Appends to the end, so items keep the order they were pushed in.
     */
    public void push(HistoryEntry historyEntry) {
        this.items.add(historyEntry);
    }

    /**
     * Counts only Page entries whose bitmap is not null. Other entries, nested stacks
     * among them, add 0.
     */
    @Override
    public int getByteCount() {
        Iterator<HistoryEntry> it = this.items.iterator();
        int count = 0;
        while (it.hasNext()) {
            HistoryEntry next = it.next();
            if (next instanceof Page) {
                Bitmap bitmap = ((Page) next).getBitmap();
                if (bitmap != null) {
                    count += bitmap.getAllocationByteCount();
                }
            }
        }
        return count;
    }

    /**
     * Returns the backing list itself, so any change made through it changes this stack.
     */
    public List<HistoryEntry> getItems() {
        return this.items;
    }

    @Override // com.telrarel.app.History.HistoryEntry
    public HistoryOwner getOwner() {
        return this.factory;
    }
}
