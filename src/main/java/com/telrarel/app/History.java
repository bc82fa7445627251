package com.telrarel.app;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Undo and redo stacks. Applying an entry through its owner returns the inverse entry, which the
 * caller puts on the other side.
 */
public class History {

    /**
     * One undoable step, applied by its owner.
     */
    public interface HistoryEntry {
        HistoryOwner getOwner();

        int getByteCount();
    }

    /**
     * Applies an entry it created and returns the entry that reverses that step.
     */
    public interface HistoryOwner {
        HistoryEntry applyEntry(HistoryEntry entry);
    }

    /**
     * The host that layers and the layer manager report their new entries to.
     */
    public interface HistoryListener {
        void onEntry(HistoryEntry entry);
    }

    private Deque<HistoryEntry> undo = new ArrayDeque<>();
    private Deque<HistoryEntry> redo = new ArrayDeque<>();

    /**
     * A new step makes the redo side unavailable.
     */
    public void push(HistoryEntry entry) {
        undo.push(entry);
        redo.clear();
    }

    public HistoryEntry popUndo() {
        return undo.pop();
    }

    public HistoryEntry popRedo() {
        return redo.pop();
    }

    public void pushUndo(HistoryEntry entry) {
        undo.push(entry);
    }

    public void pushRedo(HistoryEntry entry) {
        redo.push(entry);
    }

    public boolean isUndoEmpty() {
        return undo.isEmpty();
    }

    public boolean isRedoEmpty() {
        return redo.isEmpty();
    }

    public long getByteCount() {
        long count = 0;
        for (HistoryEntry entry : undo) {
            count += entry.getByteCount();
        }
        for (HistoryEntry entry : redo) {
            count += entry.getByteCount();
        }
        return count;
    }
}
