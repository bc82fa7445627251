package com.telrarel.app.memory;

import android.graphics.Bitmap;

import com.telrarel.app.ByteSizedItem;
import com.telrarel.app.History.HistoryEntry;
import com.telrarel.app.History.HistoryOwner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An undo entry that groups other entries.
 */
public class HistoryStack implements HistoryEntry {
    /**
     * All stacks share the one HistoryStackFactory instance.
     */
    private HistoryOwner factory = HistoryStackFactory.getInstance();
    private List<HistoryEntry> items = new ArrayList();

    public void push(HistoryEntry historyEntry) {
        this.items.add(historyEntry);
    }

    /**
     * Counts only ByteSizedItem entries whose bitmap is not null. Other entries, nested stacks
     * among them, add 0.
     */
    @Override
    public int byteCount() {
        Iterator<HistoryEntry> it = this.items.iterator();
        int count = 0;
        while (it.hasNext()) {
            HistoryEntry next = it.next();
            if (next instanceof ByteSizedItem) {
                Bitmap bitmap = ((ByteSizedItem) next).getBitmap();
                if (bitmap != null) {
                    count += bitmap.getAllocationByteCount();
                }
            }
        }
        return count;
    }

    /**
     * Returns the list itself, so changes made through it change this stack.
     */
    public List<HistoryEntry> getItems() {
        return this.items;
    }

    @Override // com.telrarel.app.History.HistoryEntry
    public HistoryOwner getFactory() {
        return this.factory;
    }
}
