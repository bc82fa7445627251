/*
 * These tests drive drawing tools through a LayerView with synthetic touch events and check the
 * pixels of one 100x100 SketchLayer. setUp connects the facade to the view and makes that layer
 * the only, selected layer. It also routes the layer's history entries, selection callbacks and
 * apply callbacks into fields. The tests count history entries as committed strokes. Each test
 * picks a tool id and a stroke scale on the facade's ToolController before it drags, so tool
 * settings are read at touch time.
 */
package com.telrarel.app.drawingtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.telrarel.app.BrushPreview;
import com.telrarel.app.History;
import com.telrarel.app.Layer;
import com.telrarel.app.LayerView;
import com.telrarel.app.SketchLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingEngineTest {

    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;
    /**
     * GREEN is compared exactly with getPixel in the bucket test, so its full alpha byte matters
     * there.
     */
    private static final int GREEN = 0xFF00FF00;

    private DrawingFacade facade;
    private ToolController tools;
    private LayerView view;
    private SketchLayer layer;
    /**
     * Gets one element for each HistoryEntry the layer hands to its host, so its size is the
     * number of committed operations.
     */
    private List<History.HistoryEntry> entries = new ArrayList<>();
    private int selections;
    private int applies;

    @Before
    public void setUp() {
        // The facade is 100x100 like the layer, and every test coordinate stays within 0..99.
        facade = new DrawingFacade(RuntimeEnvironment.getApplication(), 100, 100);
        tools = facade.getToolController();
        view = new LayerView(RuntimeEnvironment.getApplication());
        view.setDrawingFacade(facade);
        layer = new SketchLayer(100, 100);
        List<Layer> layers = new ArrayList<>();
        layers.add(layer);
        view.setLayers(layers);
        // The layer is both the list's selected layer and, at the end of setUp, selected on
        // itself.
        view.getLayers().setSelectedLayer(layer);
        layer.setHost(entries::add);
        layer.setSelectionListener(() -> selections++);
        layer.setApplyListener(() -> applies++);
        layer.setSelected(true);
        // Red is the default colour, so isRed can check any stroke that does not set its own
        // colour.
        tools.setColor(RED);
    }

    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are all zero.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.onTouchEvent(event);
        // The event is recycled only after onTouchEvent returns, so the view must not keep it.
        event.recycle();
    }

    /** Drag one finger through the points, x,y pairs. */
    private void drag(float... points) {
        // Needs at least one x,y pair; an odd count throws. For example, drag(10,y,40,y,90,y)
        // sends DOWN(10,y), MOVE(40,y), MOVE(90,y), UP(90,y).
        touch(MotionEvent.ACTION_DOWN, points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            touch(MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
        }
        // UP repeats the last point, so drag(50,50,50,50) becomes a tap: DOWN, MOVE and UP at one
        // spot.
        touch(MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
    }

    private void use(int toolId, float scale) {
        tools.setToolId(toolId);
        tools.setStrokeScale(scale);
    }

    private int pixel(int x, int y) {
        return layer.getBitmap().getPixel(x, y);
    }

    private static boolean isRed(int color) {
        // Thresholds rather than an exact match, so any visible pixel that is mostly red counts.
        return Color.alpha(color) > 0 && Color.red(color) > 200 && Color.green(color) < 50 && Color.blue(color) < 50;
    }

    /** Rows of column x that are drawn on. */
    private int coveredRows(int x) {
        int rows = 0;
        for (int y = 0; y < 100; y++) {
            // Any nonzero alpha counts, so this is the line's thickness where only horizontal
            // lines cross column x.
            if (Color.alpha(pixel(x, y)) > 0) rows++;
        }
        return rows;
    }

    @Test
    public void pencilBrushAndPenDrawTheirColorAlongThePath() {
        int[] toolIds = {0, 3, 102};
        for (int i = 0; i < toolIds.length; i++) {
            // Rows 20, 50 and 80 keep the three strokes apart.
            int y = 20 + i * 30;
            use(toolIds[i], 0.5f);
            drag(10, y, 40, y, 90, y);
            assertEquals("undo entries after tool " + toolIds[i], i + 1, entries.size());
            // x 25 and 65 lie between the drag points, so the segments have to be drawn, not just
            // the touched points.
            assertTrue("tool " + toolIds[i], isRed(pixel(25, y)) && isRed(pixel(65, y)));
        }
        assertEquals(0, Color.alpha(pixel(50, 5)));
    }

    @Test
    public void largerSizeGivesWiderLine() {
        use(102, 0.1f);
        drag(10, 25, 90, 25);
        int narrow = coveredRows(50);
        use(102, 0.9f);
        drag(10, 70, 90, 70);
        // Column 50 now crosses both lines, so the first count is subtracted; for example, 9 rows
        // in all minus 2 narrow gives 7 wide.
        int wide = coveredRows(50) - narrow;
        assertTrue(narrow + " < " + wide, narrow > 0 && wide > narrow);
    }

    @Test
    public void eraserClearsDrawnPixels() {
        use(102, 0.5f);
        drag(5, 50, 95, 50);
        use(100, 0.5f);
        // A vertical stroke across the full height through (50,50), where the red line lies.
        drag(50, 0, 50, 99);
        assertEquals(2, entries.size());
        assertEquals(0, Color.alpha(pixel(50, 50)));
        // x 10 is far from the erased column and must stay red.
        assertTrue(isRed(pixel(10, 50)));
    }

    @Test
    public void disabledBrushDrawsNothing() {
        use(6, 0.5f);
        drag(10, 50, 50, 50, 90, 50);
        assertEquals(0, entries.size());
        assertEquals(0, Color.alpha(pixel(50, 50)));
    }

    @Test
    public void eraserOpacityIsHowMuchItErases() {
        use(102, 0.5f);
        drag(5, 50, 95, 50);
        use(100, 0.5f);
        // The opacity is set after the tool is chosen, since it is kept per tool.
        tools.setStrokeOpacity(0.25f);
        assertEquals(0.25f, tools.getStrokeOpacity(), 0.001f);
        drag(50, 0, 50, 99);
        // 255 × (1 − 0.25) = 191.25, so about 191 alpha is left; the tolerance of 3 allows for
        // rounding.
        assertEquals(191, Color.alpha(pixel(50, 50)), 3);
        // The pen keeps its own opacity.
        tools.setToolId(102);
        // Switching back to tool 102 reads 1 again, because only tool 100's opacity was changed.
        assertEquals(1f, tools.getStrokeOpacity(), 0);
    }

    @Test
    public void bucketFillsClosedOutlineOnly() {
        use(102, 0.1f);
        // A closed square outline from (20,20) to (80,80) that ends at its start.
        drag(20, 20, 80, 20, 80, 80, 20, 80, 20, 20);
        tools.setToolId(1000);
        tools.setColor(BLUE);
        // A tap inside the square.
        drag(50, 50, 50, 50);
        assertEquals(1, applies);
        // Shown, not yet in the layer; a new colour repaints the waiting fill.
        assertEquals(0, Color.alpha(pixel(50, 50)));
        tools.setFillShader(null, GREEN);
        // The outline and the fill make one history entry each, so the total checked below is 2.
        layer.applySelection(true);
        // An exact match, so the committed fill is fully opaque green.
        assertEquals(GREEN, pixel(50, 50));
        assertEquals(0, Color.alpha(pixel(10, 10)));
        assertEquals(0, Color.alpha(pixel(90, 50)));
        assertEquals(2, entries.size());
    }

    @Test
    public void selectionToolReportsClosedPath() {
        use(102, 1f);
        drag(0, 50, 99, 50);
        tools.setToolId(1001);
        // Three sides only: the path is closed back to its start.
        drag(20, 20, 80, 20, 80, 80, 20, 80);
        assertEquals(1, selections);
        int[] origin = new int[2];
        Bitmap selected = layer.extractSelection(origin);
        assertNotNull(selected);
        // origin[0] must be within 1 of the left edge 20, and the width within 2 of 80 − 20 = 60.
        assertTrue(Math.abs(origin[0] - 20) <= 1 && Math.abs(selected.getWidth() - 60) <= 2);
    }

    @Test
    public void secondFingerCancelsStroke() {
        use(102, 0.5f);
        touch(MotionEvent.ACTION_DOWN, 10, 50);
        touch(MotionEvent.ACTION_MOVE, 50, 50);
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        // Pointer ids 0 and 1 at (50,50) and (70,50).
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 50 + i * 20;
            coords[i].y = 50;
        }
        // POINTER_DOWN with pointer index 1 shifted into the action bits: the second finger comes
        // down.
        MotionEvent second = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.onTouchEvent(second);
        touch(MotionEvent.ACTION_UP, 60, 50);
        assertTrue(!facade.isBusy());
        assertEquals(0, entries.size());
        // (30,50) lies on the segment already dragged, so the partial stroke was dropped, not
        // committed by the UP.
        assertEquals(0, Color.alpha(pixel(30, 50)));
    }

    @Test
    public void brushPreviewDrawsBrushAndStroke() {
        BrushPreview preview = new BrushPreview(RuntimeEnvironment.getApplication());
        // Laid out at 200x60 before it is attached anywhere.
        preview.layout(0, 0, 200, 60);
        preview.setDrawingTools(tools);
        // Taken off its window and put back at the same size, it still draws.
        FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
        Robolectric.setupActivity(Activity.class).setContentView(frame);
        frame.addView(preview, 200, 60);
        frame.removeView(preview);
        frame.addView(preview, 200, 60);
        for (int toolId : new int[] {0, 102}) {
            use(toolId, 0.5f);
            // Invalidated after each tool change, then drawn straight into a bitmap; more than 20
            // red pixels must result.
            preview.invalidate();
            Bitmap bitmap = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
            preview.draw(new Canvas(bitmap));
            int red = 0;
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 60; y++) {
                    if (isRed(bitmap.getPixel(x, y))) red++;
                }
            }
            assertTrue("tool " + toolId, red > 20);
        }
    }
}
