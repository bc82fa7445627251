package com.telrarel.app.drawing_ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrarel.app.R;

/**
 * Panel shown while a selection path is active. The invert toggle reports every change, and each
 * option button closes the panel and reports its option: 0 apply, 1 cut, 2 copy, 3 erase.
 */
public class SelectionToolView {
    public static final int OPTION_APPLY = 0;
    public static final int OPTION_CUT = 1;
    public static final int OPTION_COPY = 2;
    public static final int OPTION_ERASE = 3;

    private ViewGroup container;
    private boolean finished = false;
    private boolean inverted = false;
    private OnOptionListener optionListener;

    public interface OnInvertListener {
        void onInvertChanged(boolean inverted);
    }

    public interface OnOptionListener {
        void onOptionSelected(int option);
    }

    /**
     * Clears the container and inflates the selection layout into it, then shows it.
     */
    public SelectionToolView(ViewGroup container,
                             OnInvertListener invertListener,
                             OnOptionListener optionListener) {
        this.container = container;
        this.optionListener = optionListener;
        container.removeAllViews();
        LayoutInflater.from(container.getContext()).inflate(
                R.layout.view_selection_tool, container, true);

        View invertButton = container.findViewById(R.id.invert_selection);
        invertButton.setOnClickListener(v -> {
            inverted = !inverted;
            v.setSelected(inverted);
            v.setBackgroundResource(inverted ? R.color.layer_editing_selected_button_bg
                    : R.color.layer_editing_unselected_button_bg);
            invertListener.onInvertChanged(inverted);
        });
        container.findViewById(R.id.apply_selection).setOnClickListener(v -> finish(OPTION_APPLY));
        container.findViewById(R.id.cut_selection).setOnClickListener(v -> finish(OPTION_CUT));
        container.findViewById(R.id.copy_selection).setOnClickListener(v -> finish(OPTION_COPY));
        container.findViewById(R.id.erase_selection).setOnClickListener(v -> finish(OPTION_ERASE));
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Hides and empties the container before reporting the option.
     */
    public void finish(int option) {
        finished = true;
        container.setVisibility(View.GONE);
        container.removeAllViews();
        optionListener.onOptionSelected(option);
    }

    public boolean isFinished() {
        return finished;
    }
}
