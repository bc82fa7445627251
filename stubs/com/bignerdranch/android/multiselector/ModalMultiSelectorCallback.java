package com.bignerdranch.android.multiselector;

import android.view.Menu;

import androidx.appcompat.view.ActionMode;

/**
 * Stand-in for ModalMultiSelectorCallback of the recyclerview-multiselect library (the served
 * build needs the old android.support classes): an action mode callback that turns selection mode
 * on when the mode starts, and clears the selection and turns it off when the mode ends.
 */
public abstract class ModalMultiSelectorCallback implements ActionMode.Callback {
    private final MultiSelector multiSelector;

    public ModalMultiSelectorCallback(MultiSelector multiSelector) {
        this.multiSelector = multiSelector;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        multiSelector.clearSelections();
        multiSelector.setSelectable(true);
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        multiSelector.clearSelections();
        multiSelector.setSelectable(false);
    }
}
