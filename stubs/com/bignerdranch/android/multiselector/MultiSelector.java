package com.bignerdranch.android.multiselector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in for MultiSelector of the recyclerview-multiselect library (the served build needs the
 * old android.support classes and cannot load beside androidx). It keeps the selected adapter
 * positions and whether selection mode is on, and refreshes the holders it has seen; only the
 * members the gallery calls.
 */
public class MultiSelector {
    private final TreeSet<Integer> selectedPositions = new TreeSet<>();
    private final List<WeakReference<SwappingHolder>> holders = new ArrayList<>();
    private boolean selectable;

    void track(SwappingHolder holder) {
        holders.add(new WeakReference<>(holder));
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean isSelectable) {
        selectable = isSelectable;
        refreshAllHolders();
    }

    public boolean isSelected(int position, long id) {
        return selectedPositions.contains(position);
    }

    public void setSelected(int position, long id, boolean isSelected) {
        if (isSelected) {
            selectedPositions.add(position);
        } else {
            selectedPositions.remove(position);
        }
        refreshAllHolders();
    }

    public void setSelected(SwappingHolder holder, boolean isSelected) {
        setSelected(holder.getAdapterPosition(), holder.getItemId(), isSelected);
    }

    /**
     * In selection mode a tap toggles the holder's selection and returns true; otherwise it
     * returns false and the caller handles the tap.
     */
    public boolean tapSelection(SwappingHolder holder) {
        if (!selectable) {
            return false;
        }
        int position = holder.getAdapterPosition();
        setSelected(position, holder.getItemId(), !isSelected(position, holder.getItemId()));
        return true;
    }

    public void clearSelections() {
        selectedPositions.clear();
        refreshAllHolders();
    }

    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selectedPositions);
    }

    private void refreshAllHolders() {
        Iterator<WeakReference<SwappingHolder>> iterator = holders.iterator();
        while (iterator.hasNext()) {
            SwappingHolder holder = iterator.next().get();
            if (holder == null) {
                iterator.remove();
            } else {
                holder.setSelectable(selectable);
                holder.itemView.setActivated(isSelected(holder.getAdapterPosition(), holder.getItemId()));
            }
        }
    }
}
