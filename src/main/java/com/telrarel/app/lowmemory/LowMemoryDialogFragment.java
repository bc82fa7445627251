/*
 * Shows a dialog that offers, one at a time, runs of consecutive layers that can be merged, with a
 * horizontal list previewing each run. onCreate builds a MergeCandidates from the target
 * fragment's document, onCreateDialog shows its first group, and onResume wires the merge and skip
 * buttons. Merging hands the group to the host, requests a collection if heap use is high,
 * rebuilds the groups and goes on only while the host still reports low memory. Skipping moves to
 * the next group. The dialog closes when no group is left, when the host has no document, or after
 * a merge once memory is no longer low.
 */
package com.telrarel.app.lowmemory;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrarel.app.Layer;
import com.telrarel.app.LayerDocument;
import com.telrarel.app.LayerItemView;
import com.telrarel.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers the merge groups from MergeCandidates one at a time. Whatever getTargetFragment() returns
 * must implement LowMemoryHost, or the cast in getLowMemoryHost throws ClassCastException.
 */
public class LowMemoryDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Contract the target fragment supplies: the document the groups come from, the merge applied
     * to one group's layers, and the test that decides whether another group is shown after a
     * merge.
     */
    public interface LowMemoryHost {
        LayerDocument getDocument();
        void mergeLayers(List<Layer> layers);
        boolean isMemoryLow();
    }

    /**
     * One adapter lives as long as the fragment. It starts empty and shows whichever group list
     * showCurrentGroup last handed it.
     */
    private final LayerAdapter adapter = new LayerAdapter();
    /**
     * Stays null when onCreate found no document. setShowsDialog(false) then leaves getDialog()
     * null, so onResume attaches no button listener that could reach it.
     */
    private MergeCandidates candidates;

    public static LowMemoryDialogFragment newInstance() {
        return new LowMemoryDialogFragment();
    }

    /**
     * Requests a collection only when used heap (total minus free) exceeds 90% of the maximum
     * heap. For example, with a 512 MB maximum, 470 MB used is past the 460.8 MB mark, so gc() is
     * requested.
     */
    private void collectGarbageIfLow() {
        Runtime runtime = Runtime.getRuntime();
        if (((double) (runtime.totalMemory() - runtime.freeMemory())) > ((double) runtime.maxMemory()) * 0.9d) {
            runtime.gc();
        }
    }

    /**
     * Looked up on every call rather than cached, so the host is whatever target fragment is set
     * at that moment.
     */
    private LowMemoryHost getLowMemoryHost() {
        return (LowMemoryHost) getTargetFragment();
    }

    /**
     * Skipping only moves the index and does not rebuild. Once the index passes the last group,
     * currentLayers returns null and showCurrentGroup calls dismiss().
     */
    private void skipCurrentGroup() {
        candidates.advance();
        showCurrentGroup();
    }

    /**
     * The host receives the same list object the adapter is showing. rebuildGroups must follow the
     * merge because the layer list has changed, and it resets the index to 0, so groups skipped
     * earlier can be offered again.
     */
    private void mergeCurrentGroup() {
        List<Layer> mergeLayers = candidates.currentLayers();
        LowMemoryHost host = getLowMemoryHost();
        host.mergeLayers(mergeLayers);

        collectGarbageIfLow();

        candidates.rebuildGroups();
        // Whether to continue is decided by the host, not by candidates. If candidates has no
        // group left, showCurrentGroup still ends in dismiss().
        if (host.isMemoryLow()) {
            showCurrentGroup();
        } else {
            dismiss();
        }
    }

    /**
     * Reads the group at the current index; null means the index has passed the last group. The
     * adapter keeps a reference to the group's own list rather than a copy.
     */
    private void showCurrentGroup() {
        List<Layer> layers = candidates.currentLayers();
        if (layers == null) {
            dismiss();
            return;
        }
        adapter.setLayers(layers);
        // Needed because setLayers only swaps the list reference and tells the RecyclerView
        // nothing.
        adapter.notifyDataSetChanged();
    }

    /**
     * With no document, dismiss() is called before any button listener is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getLowMemoryHost().getDocument() == null) {
            dismiss();
            return;
        }
        // Setting the button listeners directly keeps the dialog open after a click
        AlertDialog dialog = (AlertDialog) getDialog();
        // getButton only returns buttons once the dialog has been shown, which DialogFragment does
        // in onStart, so this wiring cannot move to onCreateDialog.
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> mergeCurrentGroup());
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> skipCurrentGroup());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayerDocument document = getLowMemoryHost().getDocument();
        if (document == null) {
            // No dialog is built, as it would need the candidates.
            setShowsDialog(false);
            dismiss();
            return;
        }
        // Groups are computed once here. After that they change only through rebuildGroups after a
        // merge.
        candidates = new MergeCandidates(document);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_low_memory_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        // Fills the adapter with the first group before the dialog exists. If there is no group,
        // dismiss() is called right away.
        showCurrentGroup();

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.memory_is_low);
        builder.setView(view);
        // Listeners are null here. The merge and skip handlers are attached to the buttons in
        // onResume().
        builder.setPositiveButton(R.string.merge_layers, null);
        builder.setNeutralButton(R.string.skip, null);
        // Stop asking gets no listener here or in onResume, so a click on it only closes the
        // dialog through AlertDialog's default button handling.
        builder.setNegativeButton(R.string.stop_asking, null);
        return builder.create();
    }

    private class LayerAdapter extends RecyclerView.Adapter<LayerViewHolder> {
        private List<Layer> layers = new ArrayList<>();

        @Override
        public void onBindViewHolder(LayerViewHolder holder, int position) {
            holder.bind(layers.get(position));
        }

        @Override
        public int getItemCount() {
            return layers.size();
        }

        @Override
        public LayerViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            LayoutInflater inflater = LayoutInflater.from(LowMemoryDialogFragment.this.requireContext());
            View itemView = inflater.inflate(R.layout.layer_item_low_memory_dialog, parent, false);
            // Item size is set in code, replacing whatever the item layout declares.
            itemView.setLayoutParams(createItemLayoutParams());
            return new LayerViewHolder(itemView);
        }

        /**
         * Thumbnails are 72 dp wide, doubled when is_phone is false, and their height keeps the
         * document's proportions. Example: with one_dp = 3 px the width is 216 px; a 1000x1500
         * document then gives 216 / 1000 * 1500 = 324 px of height. Margins are 3 dp left and
         * right and 6 dp top and bottom.
         */
        private ViewGroup.LayoutParams createItemLayoutParams() {
            Resources resources = LowMemoryDialogFragment.this.getResources();
            int dp = resources.getDimensionPixelSize(R.dimen.one_dp);
            int width = dp * 72;
            if (!resources.getBoolean(R.bool.is_phone)) {
                width *= 2;
            }
            // Reads the host's document on each item creation, so it needs the document present
            // and with a non-zero width.
            LayerDocument document = LowMemoryDialogFragment.this.getLowMemoryHost().getDocument();
            int height = (int) (((double) width / document.getWidth()) * document.getHeight());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            int marginHorizontal = dp * 3;
            int marginVertical = dp * 6;
            params.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical);
            return params;
        }

        public void setLayers(List<Layer> layers) {
            this.layers = layers;
        }
    }

    /**
     * Expects the inflated item's root view to be a LayerItemView; the cast in the constructor
     * throws otherwise.
     */
    private static class LayerViewHolder extends RecyclerView.ViewHolder {
        private LayerItemView layerView;
        LayerViewHolder(View itemView) {
            super(itemView);
            layerView = (LayerItemView) itemView;
        }

        void bind(Layer layer) {
            layerView.setLayerAndIgnoreListener(layer);
        }
    }
}
