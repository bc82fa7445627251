/*
 * Single shared owner of HistoryStack entries. applyEntry builds a new stack by handing each item
 * to its own owner.
 */
package com.telrarel.app.memory;

import com.telrarel.app.History.HistoryEntry;
import com.telrarel.app.History.HistoryOwner;

import java.util.List;

public class HistoryStackFactory implements HistoryOwner {
    private static HistoryStackFactory instance;

    private HistoryStackFactory() {
    }

    /**
     * Created on the first call and reused after that.
     */
    static HistoryStackFactory getInstance() {
        if (instance == null) {
            instance = new HistoryStackFactory();
        }
        return instance;
    }

    // Copies the entries in reverse order
    @Override
    public HistoryStack applyEntry(HistoryEntry historyEntry) {
        HistoryStack historyStack = new HistoryStack();
        // The entry must be a HistoryStack, or the cast throws ClassCastException.
        List<HistoryEntry> items = ((HistoryStack) historyEntry).getItems();
        int size = items.size();
        while (true) {
            int i = size - 1;
            if (size > 0) {
                HistoryEntry item = items.get(i);
                // Each item is copied by its own owner, so nested stacks are copied recursively.
                // Items [A, B, C] yield a stack [C', B', A'].
                historyStack.push(item.getOwner().applyEntry(item));
                size = i;
            } else {
                return historyStack;
            }
        }
    }
}
