package com.bignerdranch.android.multiselector;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for SwappingHolder of the recyclerview-multiselect library (the served build needs the
 * old android.support classes): a view holder known to its MultiSelector that swaps its item
 * background between the selection-mode and default-mode drawables.
 */
public class SwappingHolder extends RecyclerView.ViewHolder {
    private Drawable selectionModeBackgroundDrawable;
    private Drawable defaultModeBackgroundDrawable;
    private boolean selectable;

    public SwappingHolder(View itemView, MultiSelector multiSelector) {
        super(itemView);
        defaultModeBackgroundDrawable = itemView.getBackground();
        multiSelector.track(this);
        selectable = multiSelector.isSelectable();
    }

    public void setSelectionModeBackgroundDrawable(Drawable drawable) {
        selectionModeBackgroundDrawable = drawable;
        if (selectable) {
            itemView.setBackground(drawable);
        }
    }

    public void setDefaultModeBackgroundDrawable(Drawable drawable) {
        defaultModeBackgroundDrawable = drawable;
        if (!selectable) {
            itemView.setBackground(drawable);
        }
    }

    void setSelectable(boolean isSelectable) {
        selectable = isSelectable;
        itemView.setBackground(isSelectable ? selectionModeBackgroundDrawable : defaultModeBackgroundDrawable);
    }
}
