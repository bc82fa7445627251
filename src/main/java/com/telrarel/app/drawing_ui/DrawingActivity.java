package com.telrarel.app.drawing_ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telrarel.app.R;

/**
 * Hosts DrawingFragment. An intent carries at most one of: an image Uri as its data, a saved
 * sketch's id, or the size of a new sketch. With none of them the pending temporary sketch is
 * reopened.
 */
public class DrawingActivity extends AppCompatActivity {
    private static final String EXTRA_SKETCH_ID = "sketch_id";
    private static final String EXTRA_SKETCH_SIZE = "sketch_size";

    /**
     * Reopens the last temporary sketch.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, DrawingActivity.class);
    }

    /**
     * Starts a new blank sketch of {width, height}.
     */
    public static Intent newIntentWithSize(Context context, int[] size) {
        Intent intent = new Intent(context, DrawingActivity.class);
        intent.putExtra(EXTRA_SKETCH_SIZE, size);
        return intent;
    }

    /**
     * Opens the saved sketch with this id.
     */
    public static Intent newIntentWithItem(Context context, long sketchId) {
        Intent intent = new Intent(context, DrawingActivity.class);
        intent.putExtra(EXTRA_SKETCH_ID, sketchId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing);

        // A restored fragment finishes this activity itself, so a new one is added only on a
        // fresh start.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, DrawingFragment.newInstance(
                            intent.getData(),
                            intent.getLongExtra(EXTRA_SKETCH_ID, 0),
                            intent.getIntArrayExtra(EXTRA_SKETCH_SIZE)))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        DrawingFragment fragment = (DrawingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        if (fragment == null || !fragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }
}
