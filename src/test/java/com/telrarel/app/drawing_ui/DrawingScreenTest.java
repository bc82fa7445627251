/*
 * Tests of the drawing screen's main flows, each starting a sketch itself through the base class
 * helpers. Strokes are drawn by sending touch events to the canvas container, and layers are
 * changed through rows of the layers bar. Results are read as counts of non-white canvas pixels,
 * rows in the bar and items in the file storage. The leaving tests answer the back-press dialog or
 * destroy the activity, then start a new activity to check what was saved or kept.
 */
package com.telrarel.app.drawing_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.telrarel.app.GalleryItem;
import com.telrarel.app.Layer;
import com.telrarel.app.LayerViewContainer;
import com.telrarel.app.MessageDialogFragment;
import com.telrarel.app.R;
import com.telrarel.app.colorpicker.ColorPickerDialog;
import com.telrarel.app.filemanager.FileTaskThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

/**
 * The drawing screen driven through DrawingActivity: strokes, undo, the layers bar, the background
 * colour, and leaving with save, discard or a temporary copy.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawingScreenTest extends DrawingActivityTestBase {

    private RecyclerView layersBar() {
        return activity.findViewById(R.id.layers_recycler_view);
    }

    private View row(int index, int id) {
        // Only rows already bound by the RecyclerView have a view holder; position 0 is the
        // background row.
        return layersBar().findViewHolderForAdapterPosition(index).itemView.findViewById(id);
    }

    private int nonWhitePixels() {
        Bitmap bitmap = canvas();
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Any pixel not exactly white counts, so a blank sketch on a white background
                // gives 0.
                if (bitmap.getPixel(x, y) != Color.WHITE) count++;
            }
        }
        return count;
    }

    /** A one-finger drag across the middle of the sketch, given to the canvas container. */
    private void drag() {
        LayerViewContainer container = activity.findViewById(R.id.container);
        float left = layerView().getLeft();
        float top = layerView().getTop();
        long down = SystemClock.uptimeMillis();
        // The stroke runs at sketch y = 150 from x = 60 to 340 in ten 28 px moves (60 + 10 x 28 =
        // 340), then lifts at the last point.
        container.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, left + 60, top + 150, 0));
        for (int i = 1; i <= 10; i++) {
            container.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, left + 60 + i * 28, top + 150, 0));
        }
        container.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, left + 340, top + 150, 0));
        finishTasks();
    }

    /** Types a colour into the open colour picker and presses OK. */
    private void pickColor(int color) {
        AlertDialog dialog = (AlertDialog) shown(ColorPickerDialog.class).getDialog();
        EditText hex = dialog.findViewById(R.id.color_edit_text);
        // Only the low 24 bits are typed, as six lower-case hex digits: Color.RED gives "ff0000"
        // and alpha is dropped.
        hex.setText(String.format("%06x", color & 0xFFFFFF));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();
    }

    private void backThenAnswer(int button) {
        activity.onBackPressed();
        finishTasks();
        MessageDialogFragment dialog = shown(MessageDialogFragment.class);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        finishTasks();
        // The activity must be finishing after the answer; the controller then runs the rest of
        // the lifecycle so teardown work is queued and drained.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        finishTasks();
    }

    private int layerRows() {
        return layersBar().getAdapter().getItemCount();
    }

    @Test
    public void newSketchShowsBackgroundAndPencilDragDrawsOnANewLayer() {
        startNewSketch();
        assertEquals(1, layerRows());
        assertEquals(0, nonWhitePixels());

        drag();

        // The first stroke on a new sketch adds a layer above the background, so there are two
        // rows and two layers.
        assertEquals(2, layerRows());
        assertEquals(2, layerView().getLayers().getLayers().size());
        assertTrue(nonWhitePixels() > 0);
    }

    @Test
    public void undoAndRedoFlipTheStroke() {
        startNewSketch();
        drag();
        int stroke = nonWhitePixels();
        // Redo is disabled until something has been undone, and disabled again once the redo
        // history is used up.
        assertFalse(activity.findViewById(R.id.redo).isEnabled());

        click(R.id.undo);
        assertEquals(0, nonWhitePixels());
        assertTrue(activity.findViewById(R.id.redo).isEnabled());

        click(R.id.redo);
        assertEquals(stroke, nonWhitePixels());
        assertFalse(activity.findViewById(R.id.redo).isEnabled());
    }

    @Test
    public void layersBarAddsHidesMergesAndDeletesLayers() {
        startNewSketch();
        drag();
        int stroke = nonWhitePixels();

        click(R.id.add_layer_button);
        assertEquals(3, layerRows());

        // Row 1 is the stroke's layer, so hiding it blanks the canvas and showing it again gives
        // the same pixel count.
        row(1, R.id.visibility).performClick();
        finishTasks();
        assertEquals(0, nonWhitePixels());
        row(1, R.id.visibility).performClick();
        finishTasks();
        assertEquals(stroke, nonWhitePixels());

        // Row 2 is the empty layer just added; selecting it and merging leaves two rows and the
        // stroke unchanged.
        row(2, R.id.window).performClick();
        finishTasks();
        click(R.id.merge);
        assertEquals(2, layerRows());
        assertEquals(stroke, nonWhitePixels());

        row(1, R.id.window).performClick();
        finishTasks();
        // Deleting the stroke's layer leaves only the background row and a blank canvas.
        click(R.id.delete);
        assertEquals(1, layerRows());
        assertEquals(0, nonWhitePixels());
    }

    @Test
    public void draggingARowReordersTheLayers() {
        startNewSketch();
        drag();
        click(R.id.brush_color);
        pickColor(Color.RED);
        click(R.id.add_layer_button);
        drag();
        // The second stroke is red and on the top layer; both strokes run along y = 150, so (200,
        // 150) is covered by both.
        int onTop = canvas().getPixel(200, 150);

        dragRow(2, 1);

        assertEquals(3, layerRows());
        int below = canvas().getPixel(200, 150);
        assertNotEquals(onTop, below);
        // After the red layer moves below the first one, the pixel comes from the first stroke and
        // is less red.
        assertTrue(Color.red(below) < Color.red(onTop));

        // The background row can not be dragged.
        List<Layer> layers = layerView().getLayers().getLayers();
        dragRow(0, 1);
        // The list is taken before the drag and compared after it, so a drag that starts on row 0
        // leaves the order unchanged.
        assertEquals(layers, layerView().getLayers().getLayers());
        assertEquals(below, canvas().getPixel(200, 150));
    }

    /** Long press on a row of the layers bar, then move it past the other row. */
    private void dragRow(int from, int to) {
        RecyclerView bar = layersBar();
        View row = bar.findViewHolderForAdapterPosition(from).itemView;
        View target = bar.findViewHolderForAdapterPosition(to).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float fromY = row.getTop() + row.getHeight() / 2f;
        // The target y is 10 px past the far edge of the other row, so the moved row crosses it
        // fully in either direction.
        float toY = target.getTop() > row.getTop() ? target.getBottom() + 10 : target.getTop() - 10;
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Holding the down for a second of looper time lets the long press fire before any move,
        // which starts the row drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 1; i <= 10; i++) {
            // Each move goes a tenth of the way and is followed by 50 ms of looper time, so the
            // drag can react between steps.
            bar.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
        finishTasks();
    }

    @Test
    public void backgroundColourFollowsThePickersResult() {
        startNewSketch();

        // Tapping the background row's thumbnail opens the colour picker for the background.
        row(0, R.id.layer_thumbnail).performClick();
        finishTasks();
        pickColor(Color.BLUE);
        assertEquals(Color.BLUE, canvas().getPixel(10, 10));

        click(R.id.undo);
        assertEquals(Color.WHITE, canvas().getPixel(10, 10));
        // After the undo the undo button is disabled, so the colour change was the only step in
        // the history.
        assertFalse(activity.findViewById(R.id.undo).isEnabled());
        assertTrue(activity.findViewById(R.id.redo).isEnabled());

        // Cancel keeps the colour and takes the picker away.
        row(0, R.id.layer_thumbnail).performClick();
        finishTasks();
        ((AlertDialog) shown(ColorPickerDialog.class).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        finishTasks();
        assertEquals(Color.WHITE, canvas().getPixel(10, 10));
        // No ColorPickerDialog fragment is left attached after Cancel.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof ColorPickerDialog));
    }

    @Test
    public void backThenSaveStoresASketchThatOpensWithItsStroke() {
        startNewSketch();
        drag();
        int stroke = nonWhitePixels();

        backThenAnswer(DialogInterface.BUTTON_POSITIVE);

        // Saving is checked through the storage of the same FileTaskThread, and the single saved
        // item is then opened by its id.
        List<GalleryItem> saved = FileTaskThread.getInstance(app).getStorage().listSketchThumbnails();
        assertEquals(1, saved.size());
        start(DrawingActivity.newIntentWithItem(app, saved.get(0).getId()));
        assertEquals(2, layerRows());
        assertEquals(stroke, nonWhitePixels());
    }

    @Test
    public void backThenDiscardLeavesNoSketch() {
        startNewSketch();
        drag();

        backThenAnswer(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(0, FileTaskThread.getInstance(app).getStorage().listSketchThumbnails().size());
        // Discard leaves no sketch in storage and no save still pending on the worker.
        assertFalse(FileTaskThread.getInstance(app).hasPendingSaves());
    }

    @Test
    public void secondStartRestoresThePendingTemporarySketch() {
        startNewSketch();
        drag();
        int stroke = nonWhitePixels();
        // Destroying the activity without answering any dialog leaves a pending save of the
        // unsaved sketch on the worker.
        controller.pause().stop().destroy();
        finishTasks();
        assertTrue(FileTaskThread.getInstance(app).hasPendingSaves());

        // A plain new intent, with no item and no size, brings back the pending sketch with its
        // stroke layer.
        start(DrawingActivity.newIntent(app));

        assertEquals(2, layerRows());
        assertEquals(stroke, nonWhitePixels());
    }
}
