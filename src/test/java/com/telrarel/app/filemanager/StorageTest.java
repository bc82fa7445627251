/*
 * These tests run FileTaskThread and FileMangerService on real files under the app's files
 * directory. Each request is queued on the worker looper, and finishTasks then idles the worker
 * and main loopers in turn until the callbacks have arrived. The worker is a singleton that
 * tearDown quits and clears by reflection, so every test, and a simulated restart, starts on a new
 * thread. Documents come from newDocument with a root colour layer and five content layers.
 * assertSameDocument checks them against values hard-coded to match newDocument.
 */
package com.telrarel.app.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.telrarel.app.BitmapLayer;
import com.telrarel.app.ColorLayer;
import com.telrarel.app.GalleryItem;
import com.telrarel.app.Layer;
import com.telrarel.app.LayerDocument;
import com.telrarel.app.LayerView;
import com.telrarel.app.SketchLayer;
import com.telrarel.app.TextLayer;
import com.telrarel.app.shapelayers.ResizableCurveShape;
import com.telrarel.app.shapelayers.ResizableShape;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Save, load, temporary save, duplicate, export and a broken file, on real files through the
 * file task thread, whose queue is run to the end after each request.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageTest {

    private Application app;
    private FileTaskThread tasks;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Creating the instance queues its start-up pass over stored sketches, and finishTasks
        // runs it before the test starts.
        tasks = FileTaskThread.getInstance(app);
        finishTasks();
    }

    @After
    public void tearDown() {
        tasks.quit();
        // Clears the cached singleton, so the next setUp gets a new thread instead of the one just
        // quit.
        ReflectionHelpers.setStaticField(FileTaskThread.class, "instance", null);
    }

    /** Runs the worker queue and the main thread posts it makes until both are idle. */
    private void finishTasks() {
        // Three rounds cover a worker task that posts to main, which posts back to the worker; a
        // longer chain would stay unrun.
        for (int i = 0; i < 3; i++) {
            shadowOf(tasks.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Bitmap filled(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The one blue pixel at (1,2) breaks the symmetry, so a flipped or shifted bitmap fails
        // sameAs.
        bitmap.setPixel(1, 2, Color.BLUE);
        return bitmap;
    }

    /**
     * The id passed in is replaced when the document is saved, which is why save returns getId()
     * afterwards.
     */
    private LayerDocument newDocument(long id) {
        LayerDocument document = new LayerDocument(id);
        document.setSize(40, 30);
        SketchLayer sketchLayer = new SketchLayer(40, 30);
        sketchLayer.setBitmap(filled(40, 30, Color.RED));
        sketchLayer.setAlpha(0.5f);
        TextLayer textLayer = new TextLayer(40, 30);
        textLayer.setText("hi");
        textLayer.setFontFamily("serif");
        textLayer.setFontStyle(2);
        textLayer.setTranslation(3f, 4f);
        BitmapLayer bitmapLayer = new BitmapLayer(40, 30);
        bitmapLayer.setBitmap(filled(10, 8, Color.GREEN));
        bitmapLayer.setRotation(30f);
        bitmapLayer.setFlippedHorizontally(true);
        ResizableShape shape = new ResizableShape(40, 30);
        shape.setShapeType(1);
        shape.setSize(12f, 9f);
        shape.setStroked(true);
        ResizableCurveShape curve = new ResizableCurveShape(40, 30);
        // Point set 5; the curve must report shape type 5, and its first three point arrays are
        // compared.
        curve.initPoints(5, 40, 30);
        // Disabled so that the isEnabled comparison also covers false.
        curve.setEnabled(false);
        document.initLayers(sketchLayer, textLayer, bitmapLayer, shape, curve);
        document.getRootLayer().setColor(Color.YELLOW);
        return attach(document);
    }

    /** As the drawing screen does before a document is saved: its layers go to a layer view. */
    private LayerDocument attach(LayerDocument document) {
        new LayerView(app).setLayers(document.getLayers());
        return document;
    }

    private LayerDocument load(long id) {
        // One-element arrays carry the callback's values out of the lambda.
        LayerDocument[] result = new LayerDocument[1];
        boolean[] called = new boolean[1];
        tasks.loadSketch(id, document -> {
            called[0] = true;
            result[0] = document;
        });
        finishTasks();
        // Tells "called with null", as for a malformed file, apart from "never called".
        assertTrue(called[0]);
        return result[0];
    }

    private LayerDocument loadLastTemp() {
        LayerDocument[] result = new LayerDocument[1];
        // There is no called flag here, so null means either no temp sketch or no callback.
        tasks.loadLastTempSketch(document -> result[0] = document);
        finishTasks();
        return result[0];
    }

    private void assertSameDocument(LayerDocument expected, LayerDocument actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        List<Layer> a = expected.getLayers();
        List<Layer> b = actual.getLayers();
        assertEquals(a.size(), b.size());
        for (int i = 0; i < a.size(); i++) {
            assertEquals(a.get(i).getClass(), b.get(i).getClass());
            assertEquals(a.get(i).isEnabled(), b.get(i).isEnabled());
        }
        // From here on the expected values are fixed, so this check suits only documents built by
        // newDocument, with the root layer at index 0.
        assertEquals(Color.YELLOW, ((ColorLayer) b.get(0)).getColor());
        SketchLayer sketchLayer = (SketchLayer) b.get(1);
        assertTrue(((SketchLayer) a.get(1)).getBitmap().sameAs(sketchLayer.getBitmap()));
        assertEquals(0.5f, sketchLayer.getAlpha(), 0f);
        TextLayer textLayer = (TextLayer) b.get(2);
        assertEquals("hi", textLayer.getText());
        assertEquals("serif", textLayer.getFontFamily());
        assertEquals(2, textLayer.getFontStyle());
        assertEquals(3f, textLayer.getTranslateX(), 0f);
        assertEquals(4f, textLayer.getTranslateY(), 0f);
        BitmapLayer bitmapLayer = (BitmapLayer) b.get(3);
        assertTrue(((BitmapLayer) a.get(3)).getBitmap().sameAs(bitmapLayer.getBitmap()));
        assertEquals(30f, bitmapLayer.getRotation(), 0f);
        assertTrue(bitmapLayer.isFlippedHorizontally());
        ResizableShape shape = (ResizableShape) b.get(4);
        assertEquals(1, shape.getShapeType());
        assertEquals(12f, shape.getWidth(), 0f);
        assertEquals(9f, shape.getHeight(), 0f);
        assertTrue(shape.isStroked());
        ResizableCurveShape curve = (ResizableCurveShape) b.get(5);
        assertEquals(5, curve.getShapeType());
        // Only the first three point arrays are compared.
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(((ResizableCurveShape) a.get(5)).getPoints()[i], curve.getPoints()[i], 0f);
        }
    }

    private long[] sketchIds() {
        // Runs on the test thread, not through the worker queue.
        List<GalleryItem> items = tasks.getStorage().listSketchThumbnails();
        long[] ids = new long[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).getId();
        }
        return ids;
    }

    private long save(LayerDocument document) throws InterruptedException {
        // ids come from the clock in milliseconds
        Thread.sleep(2);
        tasks.saveSketch(document);
        finishTasks();
        return document.getId();
    }

    @Test
    public void savedDocumentLoadsBackWithEveryLayer() throws Exception {
        LayerDocument document = newDocument(0);
        long id = save(document);

        // Exactly one sketch is listed, and its thumbnail file exists.
        assertArrayEquals(new long[]{id}, sketchIds());
        assertTrue(new File(tasks.getStorage().getThumbnailPath(id)).isFile());
        assertSameDocument(document, load(id));
    }

    @Test
    public void tempSaveIsPendingAndRestored() {
        assertFalse(tasks.hasPendingSaves());
        LayerDocument document = newDocument(0);
        tasks.saveTempSketch(document);
        finishTasks();

        // A temp save stays pending until a full save or deleteTempFiles clears it, as later tests
        // check.
        assertTrue(tasks.hasPendingSaves());
        LayerDocument restored = loadLastTemp();
        assertNotNull(restored);
        assertSameDocument(document, restored);
    }

    @Test
    public void savingOverASketchLeavesOne() throws Exception {
        long first = save(newDocument(0));
        // The first sketch is loaded and saved again, which gives it a new id.
        long second = save(attach(load(first)));

        assertNotEquals(first, second);
        assertArrayEquals(new long[]{second}, sketchIds());
        // Counting folders under sketches shows that the old files were removed, not just hidden
        // from the list.
        assertEquals(1, new File(app.getFilesDir(), "sketches").list().length);
    }

    private ServiceController<FileMangerService> runStartedService() {
        // Takes the intent that startDuplicate or startExport sent; the service is built from it
        // by hand and given startId 1.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<FileMangerService> service =
                Robolectric.buildService(FileMangerService.class, intent).create().startCommand(0, 1);
        finishTasks();
        return service;
    }

    @Test
    public void duplicateGivesEachCopyItsOwnIdWithSameFiles() throws Exception {
        long id = save(newDocument(0));
        // Keeps the copies off the original's millisecond.
        Thread.sleep(2);

        // Eight copies in one call take about as many milliseconds, so ids read then would repeat.
        long[] selected = new long[8];
        // The same id eight times asks for eight copies of one sketch, so 1 + 8 = 9 sketches are
        // expected.
        Arrays.fill(selected, id);
        FileMangerService.startDuplicate(app, selected);
        ServiceController<FileMangerService> service = runStartedService();

        long[] ids = sketchIds();
        assertEquals(9, ids.length);
        // The first listed id is taken as a copy, and it must differ from the original.
        long copy = ids[0];
        assertNotEquals(id, copy);
        File original = new File(app.getFilesDir(), "sketches/" + id);
        File duplicate = new File(app.getFilesDir(), "sketches/" + copy);
        // The two files must match byte for byte; for the layers folder, only the file names are
        // compared.
        for (String name : new String[]{"sketch.xml", "thumbnail.png"}) {
            assertArrayEquals(Files.readAllBytes(new File(original, name).toPath()),
                    Files.readAllBytes(new File(duplicate, name).toPath()));
        }
        String[] layers = new File(original, "layers").list();
        Arrays.sort(layers);
        String[] copiedLayers = new File(duplicate, "layers").list();
        Arrays.sort(copiedLayers);
        assertArrayEquals(layers, copiedLayers);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void exportWritesOnePngPerSketch() throws Exception {
        long first = save(newDocument(0));
        long second = save(newDocument(0));

        // Two sketches requested four times each; eight files are expected, so every entry,
        // repeated or not, writes its own PNG.
        FileMangerService.startExport(app, new long[]{first, second, first, second, first, second,
                first, second});
        ServiceController<FileMangerService> service = runStartedService();

        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Sketchbook");
        File[] files = folder.listFiles();
        assertEquals(8, files.length);
        for (File file : files) {
            assertTrue(file.getName().endsWith(".png"));
            Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(file.getPath());
            // 40 is the document width set in newDocument.
            assertEquals(40, bitmap.getWidth());
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void exportEndingBeforeAQueuedDuplicateKeepsTheServiceRunning() throws Exception {
        long id = save(newDocument(0));
        FileMangerService.startExport(app, new long[]{id});
        FileMangerService.startDuplicate(app, new long[]{id});
        // Pausing the worker lets both start commands arrive before any work runs.
        shadowOf(tasks.getLooper()).pause();
        ServiceController<FileMangerService> service = Robolectric.buildService(FileMangerService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The same service instance gets the duplicate request with startId 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        // Only the export task runs, and idling main delivers its completion; the service must
        // keep running while the duplicate is still queued.
        shadowOf(tasks.getLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        finishTasks();
        // The service stops only once the duplicate has run as well.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void malformedSketchLoadsAsNull() throws Exception {
        File dir = new File(app.getFilesDir(), "sketches/123");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "sketch.xml"))) {
            // The XML is cut off inside an attribute value and has no closing tags.
            out.write("<sketch width=\"4\" height=\"4\"><background color=\"#fff".getBytes());
        }

        // load also asserts that the callback ran, so null here is the reported result.
        assertNull(load(123));
    }

    @Test
    public void savingAfterATempSaveLeavesNothingPending() throws Exception {
        LayerDocument document = newDocument(0);
        tasks.saveTempSketch(document);
        finishTasks();

        save(document);

        assertFalse(tasks.hasPendingSaves());
        // The full save also empties temp_sketches.
        assertEquals(0, new File(app.getFilesDir(), "temp_sketches").list().length);
    }

    @Test
    public void failedSaveOverASketchKeepsTheOldOneShown() throws Exception {
        long first = save(newDocument(0));
        LayerDocument broken = attach(load(first));
        // a thumbnail of no width cannot be drawn, so the store step fails
        broken.setSize(0, 30);

        // The store step fails (see above); the first sketch must stay listed with no
        // to_be_removed mark left in its folder.
        save(broken);

        assertTrue(Arrays.stream(sketchIds()).anyMatch(id -> id == first));
        assertFalse(new File(app.getFilesDir(), "sketches/" + first + "/to_be_removed").exists());
    }

    @Test
    public void discardDropsAQueuedTempSaveAndDeleteTempFilesAStoredOne() {
        LayerDocument document = newDocument(0);
        // With the worker paused, the temp save and the discard are queued together, and the
        // discard drops the save before it writes.
        shadowOf(tasks.getLooper()).pause();
        tasks.saveTempSketch(document);
        tasks.discardTempSketch(document);
        finishTasks();
        assertFalse(tasks.hasPendingSaves());

        tasks.saveTempSketch(document);
        finishTasks();
        // No finishTasks follows, so the pending state is already cleared when deleteTempFiles
        // returns.
        tasks.deleteTempFiles(document.getId());
        assertFalse(tasks.hasPendingSaves());
    }

    @Test
    public void discardingTheTempCopyKeepsAQueuedSaveWhole() {
        LayerDocument document = newDocument(0);
        // A full save and a discard of the temp copy are queued together; the full save must still
        // complete in whole.
        shadowOf(tasks.getLooper()).pause();
        tasks.saveSketch(document);
        tasks.discardTempSketch(document);
        finishTasks();

        assertSameDocument(document, load(document.getId()));
    }

    @Test
    public void startUpPassClearsLeftoverMarksSoTheSketchShowsAgain() throws Exception {
        File dir = new File(app.getFilesDir(), "sketches/123");
        dir.mkdirs();
        // A folder holding this mark is left out of the listing.
        new File(dir, "to_be_removed").createNewFile();
        assertEquals(0, sketchIds().length);

        // Simulates a restart: the new thread's start-up pass removes the mark.
        tearDown();
        setUp();

        assertArrayEquals(new long[]{123}, sketchIds());
        assertFalse(new File(dir, "to_be_removed").exists());
    }

    @Test
    public void trashIsEmptiedOnceItHoldsMoreThanFive() throws Exception {
        File trash = new File(app.getFilesDir(), "trash");
        for (long id = 1; id <= 6; id++) {
            new File(app.getFilesDir(), "temp_sketches/" + id).mkdirs();
            // The trash is checked right after the call, so each folder is moved into it before
            // deleteTempFiles returns; the sixth takes it past five.
            tasks.deleteTempFiles(id);
            if (id == 5) {
                assertEquals(5, trash.list().length);
            }
        }
        // the trash is emptied on a thread of its own
        for (int i = 0; i < 1000 && trash.list().length > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, trash.list().length);
    }
}
