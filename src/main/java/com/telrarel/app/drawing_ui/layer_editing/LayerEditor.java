/*
 * Base editor for adjusting a layer. Subclass factories inflate a layout, and this constructor
 * binds it: cancel and done, the optional flip buttons, and five filter buttons that share one
 * seek bar. Each filter button loads its own range and current value into the seek bar, and seek
 * bar changes are written back to the layer through fixed offsets. finish hides and clears the
 * container, reports to the listener, then drops the layer.
 */
package com.telrarel.app.drawing_ui.layer_editing;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.telrarel.app.TransformableLayer;
import com.telrarel.app.Layer;
import com.telrarel.app.R;

public class LayerEditor {
    private ViewGroup container;
    private boolean finished = false;
    private TransformableLayer layer;
    private View toolBar;
    private View filtersBar;
    private AppCompatSeekBar seekBar;
    private View seekbarContainer;
    private TextView seekbarText;
    private TextView amountView;
    private OnFinishListener finishListener;
    private View selectedButton;

    public interface OnFinishListener {
        void onFinished(boolean performed, Layer layer, Bundle out );
    }

    /**
     * The container must already hold a layout with the cancel, done, increase, decrease, seekbar,
     * seekbar text, amount and filter ids; only the flip buttons may be absent.
     */
    LayerEditor(TransformableLayer layer, ViewGroup container, OnFinishListener finishListener ) {
        this.layer = layer;
        this.container = container;
        this.finishListener = finishListener;
        bindViews(container);
        container.setVisibility(View.VISIBLE);
    }

    private void bindViews( View container ) {
        filtersBar = container.findViewById(R.id.filters_bar);
        toolBar = container.findViewById(R.id.tool_bar);
        container.findViewById( R.id.cancel).setOnClickListener(v -> finish(false));
        container.findViewById( R.id.done).setOnClickListener(v -> finish(true));
        View flipHorizontallyButton = container.findViewById(R.id.flip_horizontally);
        // Flip buttons are null-checked because some layouts leave them out.
        if (flipHorizontallyButton != null) {
            flipHorizontallyButton.setOnClickListener(v -> layer.flipHorizontal());
        }
        View flipVerticallyButton = container.findViewById(R.id.flip_vertically);
        if (flipVerticallyButton != null) {
            flipVerticallyButton.setOnClickListener(v -> layer.flipVertical());
        }
        seekbarContainer = container.findViewById(R.id.seekbar_container);
        // The step buttons move the seek bar by one unit, and the SeekBar keeps progress within
        // 0..max. The change reaches the layer through the same listener as dragging does.
        container.findViewById(R.id.increase ).setOnClickListener(v -> seekBar.incrementProgressBy(1));
        container.findViewById(R.id.decrease ).setOnClickListener(v -> seekBar.incrementProgressBy(-1));
        seekBar = container.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler());
        // seekbarText is assigned further down, which works because this lambda only runs on a
        // click after bindViews has returned.
        container.findViewById( R.id.hue ).setOnClickListener(v -> {
            seekbarText.setText(R.string.hue);
            // Hue rotation -180..180 maps to progress 0..360. For example, a rotation of -30
            // becomes progress 150.
            selectButton(v, 360, layer.getHueRotation() + 180);
        });
        container.findViewById( R.id.saturation ).setOnClickListener(v -> {
            seekbarText.setText(R.string.saturation);
            // Saturation is used as progress directly, in the range 0..200.
            selectButton(v, 200, layer.getSaturation());
        });
        container.findViewById( R.id.brightness ).setOnClickListener(v -> {
            seekbarText.setText(R.string.brightness);
            // Brightness, contrast and warmth map -128..128 onto 0..256 by adding 128. For
            // example, brightness 10 becomes progress 138.
            selectButton(v, 256, layer.getBrightness() + 128);
        });
        container.findViewById( R.id.contrast ).setOnClickListener(v -> {
            seekbarText.setText(R.string.contrast);
            selectButton(v, 256, layer.getContrast() + 128);
        });
        container.findViewById( R.id.temperature ).setOnClickListener(v -> {
            seekbarText.setText(R.string.temperature);
            selectButton(v, 256, layer.getWarmth() + 128);
        });

        seekbarText = container.findViewById(R.id.seekbar_text_view);
        amountView = container.findViewById(R.id.amount_view);
    }

    /**
     * The listener receives the layer and getState before the layer is cleared; afterwards
     * getLayer returns null.
     */
    public void finish( boolean success ) {
        finished = true;
        container.setVisibility(View.GONE);
        container.removeAllViews();
        finishListener.onFinished(success, layer, getState());
        layer = null;
    }

    public TransformableLayer getLayer() {
        return layer;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Tapping the selected button deselects it and hides the seek bar. Tapping another button
     * moves the selection to it and loads that filter's range.
     */
    private void selectButton(View aButton, int max, int progress ) {
        if (aButton.isSelected()) {
            selectedButton = null;
            seekbarContainer.setVisibility(View.GONE);
            aButton.setBackgroundResource(R.color.layer_editing_unselected_button_bg);
            aButton.setSelected(false);
        } else {
            if (selectedButton != null) {
                selectedButton.setSelected(false);
                selectedButton.setBackgroundResource(R.color.layer_editing_unselected_button_bg);
            }
            aButton.setSelected(true);
            aButton.setBackgroundResource(R.color.layer_editing_selected_button_bg);
            // selectedButton must be set before setProgress, because setProgress calls
            // onProgressChanged, which dispatches on selectedButton.
            selectedButton = aButton;
            // The max is set before the progress so the old range cannot clamp the new value. For
            // example, progress 228 for brightness would be cut to 200 if saturation's max were
            // still in force.
            seekBar.setMax(max);
            seekBar.setProgress(progress);
            seekbarContainer.setVisibility(View.VISIBLE);
        }
    }

    private class SeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {

        private String formatAmount(int amount) {
            return container.getContext().getString(R.string.number, amount);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The change is routed to whichever filter button is currently selected.
            switch (selectedButton.getId()) {
                case R.id.hue:
                    // For example, progress 200 gives a hue rotation of 20.
                    layer.setHueRotation(progress - 180);
                    amountView.setText(formatAmount(layer.getHueRotation()));
                    break;
                case R.id.saturation:
                    layer.setSaturation(progress);
                    // The displayed amount is centred on zero: progress 150 shows 50, and progress
                    // 0 shows -100.
                    amountView.setText(formatAmount(layer.getSaturation() - 100));
                    break;
                case R.id.brightness:
                    layer.setBrightness(progress - 128);
                    amountView.setText(formatAmount(layer.getBrightness()));
                    break;
                case R.id.contrast:
                    layer.setContrast(progress - 128);
                    amountView.setText(formatAmount(layer.getContrast()));
                    break;
                case R.id.temperature:
                    layer.setWarmth(progress - 128);
                    amountView.setText(formatAmount(layer.getWarmth()));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * The base returns null, so finish passes a null bundle unless an override supplies one.
     */
    Bundle getState() {
        return null;
    }

}
