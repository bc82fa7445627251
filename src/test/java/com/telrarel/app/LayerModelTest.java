/*
 * Checks that every change to the layer model can be undone and redone through one shared History.
 * Layers and the LayerManager push their entries through the host callback, and the undo and redo
 * helpers pop an entry, hand it to its owner's applyEntry, and push whatever that returns onto the
 * other side. Layer lists are compared element by element, pixel edits as int arrays read from the
 * bitmaps, and property edits through getters. Property edits sit between markDirty and
 * clearDirty(true), and one undo after that pair reverts all of them. Byte counting, HistoryStack
 * grouping, snapped rotation and content bounds are also checked.
 */
package com.telrarel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.telrarel.app.drawingtools.DrawingFacade;
import com.telrarel.app.memory.HistoryStack;
import com.telrarel.app.shapelayers.ResizableShape;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerModelTest {
    /**
     * Size of every layer and bitmap here, so one ARGB_8888 bitmap costs 40 × 30 × 4 = 4800 bytes,
     * the figure the byte-count test expects.
     */
    private static final int W = 40, H = 30;

    private Context context;
    /**
     * Receives every entry made in a test, and the undo and redo helpers read from it.
     */
    private History history;
    private History.HistoryListener host;
    private LayerManager manager;
    private ColorLayer root;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        history = new History();
        // Given to the manager and to each layer, so all of them push onto the undo side of the
        // same history.
        host = history::push;
        manager = new LayerManager();
        manager.setHost(host);
        // The callback and listener ignore every event; they are only there so that manager calls
        // have targets.
        manager.setCallback(() -> { });
        manager.setListener(new LayerManager.LayerListener() {
            @Override
            public void onLayerAdded(Layer layer, int index, boolean shouldOpenMenu) { }

            @Override
            public void onLayerRemoved(Layer layer) { }

            @Override
            public void onLayerVisibilityChanged(Layer layer) { }

            @Override
            public void onLayerMoved(int prevIndex, int newIndex) { }
        });
        // The bottom layer of most lists, which starts white, as colorLayerColorRestored expects
        // after its undo.
        root = new ColorLayer(W, H);
        root.setHost(host);
        root.setListener(color -> { });
    }

    /** Applies the top undo entry as DrawingFragment's undo button does. */
    private void undo() {
        History.HistoryEntry entry = history.popUndo();
        // applyEntry returns the entry that reverses what it just applied, so pushing it onto redo
        // lets redo restore the state from before this undo.
        history.pushRedo(entry.getOwner().applyEntry(entry));
    }

    private void redo() {
        History.HistoryEntry entry = history.popRedo();
        // The mirror of undo: the returned entry goes back onto the undo side, so undo and redo
        // can alternate any number of times.
        history.pushUndo(entry.getOwner().applyEntry(entry));
    }

    /**
     * The layer gets its host before onAttach. A colour of 0 leaves the bitmap blank, and any
     * other colour fills the rectangle from (5,3) to (15,8), which covers columns 5..14 and rows
     * 3..7.
     */
    private SketchLayer sketch(int color) {
        SketchLayer layer = new SketchLayer(W, H);
        layer.setHost(host);
        layer.onAttach(context);
        if (color != 0) {
            new Canvas(layer.getBitmap()).drawRect(5, 3, 15, 8, paint(color));
        }
        return layer;
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    private void useLayers(Layer... layers) {
        // The varargs array is copied into an ArrayList, so the manager gets a list that can grow
        // and shrink.
        manager.setLayers(new ArrayList<>(Arrays.asList(layers)));
    }

    /** Runs the change, then checks that undo gives the list before it and redo the list after. */
    private void assertUndoRedo(Runnable change) {
        List<Layer> before = manager.getLayers();
        change.run();
        List<Layer> after = manager.getLayers();
        undo();
        assertEquals(before, manager.getLayers());
        redo();
        assertEquals(after, manager.getLayers());
        // Redo moves the one entry back to the undo side, so the redo side must end empty.
        assertTrue(history.isRedoEmpty());
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Row-major with a stride of the width, so the pixel at (x, y) sits at index y × width +
        // x.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same, and the meta state is 0.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void addLayerUndoRedo() {
        useLayers(root);
        // Adds a blank sketch above root; undo must give back the list holding only root.
        assertUndoRedo(() -> manager.addLayer(sketch(0), false));
    }

    @Test
    public void removeLayerUndoRedo() {
        SketchLayer a = sketch(0);
        useLayers(root, a, sketch(0));
        // Removes the middle one of the three sketches, at index 1.
        assertUndoRedo(() -> manager.removeLayer(a));
    }

    @Test
    public void moveLayerUndoRedo() {
        useLayers(root, sketch(0), sketch(0), sketch(0));
        // In a list of four, the sketch at index 1 moves to the top, index 3.
        assertUndoRedo(() -> manager.moveLayer(1, 3));
    }

    @Test
    public void toggleVisibilityUndoRedo() {
        SketchLayer a = sketch(0);
        useLayers(root, a);
        // The layer starts enabled, so one toggle disables it, and undo and redo flip it back and
        // forth.
        manager.toggleVisibility(a);
        assertFalse(a.isEnabled());
        undo();
        assertTrue(a.isEnabled());
        redo();
        assertFalse(a.isEnabled());
    }

    @Test
    public void mergeDownUndoRedo() {
        SketchLayer lower = sketch(Color.RED);
        SketchLayer upper = sketch(0);
        useLayers(root, lower, upper, sketch(0));
        SketchLayer merged = sketch(0);
        // The pixel (6,4) lies inside the red rectangle of the lower layer, so reading red there
        // shows that the lower layer's content reached merged.
        assertUndoRedo(() -> manager.mergeDown(upper, merged));
        assertEquals(Color.RED, merged.getBitmap().getPixel(6, 4));
    }

    @Test
    public void mergeLayersUndoRedo() {
        SketchLayer a = sketch(Color.RED);
        SketchLayer b = sketch(0);
        SketchLayer c = sketch(0);
        useLayers(root, a, b, c);
        // All three sketches, including the red one, go into a new blank sketch.
        assertUndoRedo(() -> manager.mergeLayers(Arrays.asList(a, b, c), sketch(0)));
    }

    @Test
    public void sketchStrokeRegionRestoredByUndo() {
        SketchLayer layer = sketch(Color.RED);
        // The tool covers the same 40 × 30 area and draws in blue along row 20, below the red
        // rectangle in rows 3..7.
        DrawingFacade facade = new DrawingFacade(context, W, H);
        facade.getToolController().setColor(Color.BLUE);
        layer.setTool(facade);
        // The layer is given the tool and selected before any touch is mapped to it.
        layer.setSelected(true);
        int[] before = pixels(layer.getBitmap());

        layer.mapTouchEvent(touch(MotionEvent.ACTION_DOWN, 2, 20));
        layer.mapTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 20));
        layer.mapTouchEvent(touch(MotionEvent.ACTION_UP, 35, 20));
        int[] after = pixels(layer.getBitmap());
        assertFalse(Arrays.equals(before, after));

        // A single undo restores every pixel, so the down, move and up events form one entry.
        undo();
        assertTrue(Arrays.equals(before, pixels(layer.getBitmap())));
        redo();
        assertTrue(Arrays.equals(after, pixels(layer.getBitmap())));
    }

    @Test
    public void sketchClearRestoredByUndo() {
        SketchLayer layer = sketch(Color.RED);
        int[] before = pixels(layer.getBitmap());
        // Clearing blanks the whole bitmap, and one undo brings back the red rectangle.
        layer.clear();
        assertTrue(layer.isBlank());
        undo();
        assertTrue(Arrays.equals(before, pixels(layer.getBitmap())));
    }

    @Test
    public void bitmapLayerTransformRestored() {
        BitmapLayer layer = new BitmapLayer(W, H);
        layer.setBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        layer.setHost(host);
        layer.onAttach(context);
        // All five changes fall inside one dirty pair, so a single undo must revert all of them.
        layer.markDirty();
        layer.setTranslation(3, 4);
        layer.setContentScale(2f);
        layer.setRotation(30f);
        layer.setAlpha(0.5f);
        layer.flipHorizontal();
        layer.clearDirty(true);

        undo();
        assertFalse(layer.isFlippedHorizontally());
        // 15 and 10 are (40 − 10) / 2 and (30 − 10) / 2, which puts the 10 × 10 bitmap in the
        // middle of the 40 × 30 layer before the translation to (3,4).
        assertEquals(15f, layer.getTranslateX(), 0);
        assertEquals(10f, layer.getTranslateY(), 0);
        assertEquals(1f, layer.getContentScale(), 0);
        assertEquals(0f, layer.getRotation(), 0);
        assertEquals(1f, layer.getAlpha(), 0);
        // Redo is checked on three of the five values.
        redo();
        assertTrue(layer.isFlippedHorizontally());
        assertEquals(2f, layer.getContentScale(), 0);
        assertEquals(0.5f, layer.getAlpha(), 0);
    }

    @Test
    public void rotationNearARightAngleDrawsSnapped() {
        BitmapLayer layer = new BitmapLayer(W, H);
        // The bar is 20 × 4, not square, so a drawing at 90 degrees and one at 93 degrees would
        // differ unless the rotation is snapped.
        Bitmap bar = Bitmap.createBitmap(20, 4, Bitmap.Config.ARGB_8888);
        bar.eraseColor(Color.RED);
        layer.setBitmap(bar);
        layer.setHost(host);
        layer.onAttach(context);
        // A rotation 3 degrees past a right angle must give exactly the same pixels as the right
        // angle itself.
        assertArrayEquals(drawnAt(layer, 90f), drawnAt(layer, 93f));
    }

    private int[] drawnAt(TransformableLayer layer, float rotation) {
        // Each call sets the rotation inside its own dirty pair and draws into a new, fully
        // transparent W × H bitmap.
        layer.markDirty();
        layer.setRotation(rotation);
        layer.clearDirty(true);
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(bitmap));
        return pixels(bitmap);
    }

    @Test
    public void historyCountsBothSidesAndANewStepEmptiesRedo() {
        useLayers(root);
        manager.addLayer(sketch(0), false);
        // The redo side now keeps the removed layer and its bitmap.
        undo();
        // 40 × 30 × 4 = 4800, four bytes per pixel of the removed sketch's bitmap. The undo side
        // is empty by now, so it adds nothing to the count.
        assertEquals(W * H * 4, history.getByteCount());
        // A new step clears the redo side, and the count drops to 0, so the visibility entry
        // itself adds no bytes.
        manager.toggleVisibility(root);
        assertTrue(history.isRedoEmpty());
        assertEquals(0, history.getByteCount());
    }

    @Test
    public void colorLayerColorRestored() {
        root.markDirty();
        root.setColor(Color.RED);
        root.clearDirty(true);
        undo();
        assertEquals(Color.WHITE, root.getColor());
        redo();
        assertEquals(Color.RED, root.getColor());
    }

    @Test
    public void textLayerTextAndFontRestored() {
        TextLayer layer = new TextLayer(W, H);
        layer.setHost(host);
        layer.onAttach(context);
        String text = layer.getText();
        // The default text is saved before the edit; the font is expected to start as "default".
        layer.markDirty();
        layer.setText("Other");
        layer.setFontFamily("serif");
        layer.clearDirty(true);
        undo();
        assertEquals(text, layer.getText());
        assertEquals("default", layer.getFontFamily());
        redo();
        assertEquals("Other", layer.getText());
        assertEquals("serif", layer.getFontFamily());
    }

    @Test
    public void resizableShapeSizeRestored() {
        // Sized and placed before it is attached, as DrawingFragment adds a shape.
        ResizableShape shape = new ResizableShape(W, H);
        shape.setSize(20, 10);
        shape.setTranslation(5, 5);
        shape.setHost(host);
        ((Layer) shape).onAttach(context);
        // The shape grows from 20 × 10 to 30 × 12 inside one dirty pair.
        shape.markDirty();
        shape.setSize(30, 12);
        shape.clearDirty(true);
        undo();
        assertEquals(20f, shape.getWidth(), 0);
        assertEquals(10f, shape.getHeight(), 0);
        redo();
        assertEquals(30f, shape.getWidth(), 0);
    }

    @Test
    public void historyStackUndoneInReverseInOneStep() {
        SketchLayer x = sketch(0);
        SketchLayer a = sketch(0);
        useLayers(root, x);
        List<Layer> before = manager.getLayers();
        HistoryStack group = new HistoryStack();
        // While the host points at the group, the add and the move go into the group and not into
        // history; the group then goes into history as a single entry.
        manager.setHost(group::push);
        manager.addLayer(a, false);
        // The new layer, at index 2, moves down to index 1, giving root, a, x.
        manager.moveLayer(2, 1);
        history.push(group);
        List<Layer> after = manager.getLayers();
        assertEquals(Arrays.asList(root, a, x), after);

        // One undo reverses both steps, and the undo side ends empty because the group was its
        // only entry.
        undo();
        assertEquals(before, manager.getLayers());
        assertTrue(history.isUndoEmpty());
        redo();
        assertEquals(after, manager.getLayers());
    }

    @Test
    public void findBitmapBoundsOfRectangle() {
        SketchLayer layer = sketch(Color.RED);
        layer.markDirty();
        // The rectangle covers columns 5..14 and rows 3..7.
        assertEquals(5f, layer.getTranslateX(), 0);
        assertEquals(3f, layer.getTranslateY(), 0);
        // The expected 9 and 4 are 14 − 5 and 7 − 3, the distance from the first covered pixel to
        // the last, not the counts 10 and 5; they are read after markDirty.
        assertEquals(9f, layer.getContentWidth(), 0);
        assertEquals(4f, layer.getContentHeight(), 0);
    }

    @Test
    public void findBitmapBoundsOfBlankBitmap() {
        SketchLayer layer = sketch(0);
        // A blank bitmap gives zero translation and zero size.
        layer.markDirty();
        assertEquals(0f, layer.getTranslateX(), 0);
        assertEquals(0f, layer.getContentWidth(), 0);
        assertEquals(0f, layer.getContentHeight(), 0);
    }
}
