/*
 * Stores sketches as directories under the app's files directory: sketches/<id>/ holds sketch.xml,
 * layers/ and thumbnail.png, temp_sketches/<id>/ is read back by loadLatestTempSketch,
 * temp_room/<id>/ receives the XML and layer PNGs being saved, and trash/ collects removed
 * entries. Removal never deletes directly: moveToTrash renames the target into trash under a
 * random name. Once trash holds more than five entries, a background thread empties it. A
 * to_be_removed marker inside a sketch directory hides that sketch from listSketchThumbnails until
 * clearToBeRemoved deletes the marker. Exports re-encode thumbnails into the shared
 * Pictures/Sketchbook folder, and duplicates copy whole sketch directories under new time-based
 * ids.
 */
package com.telrarel.app.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.telrarel.app.Layer;
import com.telrarel.app.GalleryItem;
import com.telrarel.app.LayerDocument;
import com.telrarel.app.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class SketchFileManager {

    /**
     * Reads and writes sketch.xml; it is handed this manager so it can call back into it.
     */
    private SketchXmlCodec xmlStore = new SketchXmlCodec(this);

    private final String rootPath;

    private final String trashPath;

    private final String sketchesPath;

    private final String tempSketchesPath;

    /**
     * Set while a cleanup thread runs, so moveToTrash calls made in between do not start a second
     * thread.
     */
    private AtomicBoolean trashCleanupRunning = new AtomicBoolean(false);

    private final String exportPath;

    /**
     * Creates the four working directories up front; mkdirs does nothing when they already exist.
     * The export folder is created only later, in exportThumbnails.
     */
    SketchFileManager(Context context) {
        rootPath = context.getFilesDir().getPath() + "/";
        sketchesPath = rootPath + "sketches/";
        new File(sketchesPath).mkdirs();

        tempSketchesPath = rootPath + "temp_sketches/";
        new File(tempSketchesPath).mkdirs();

        trashPath = rootPath + "trash/";
        new File(trashPath).mkdirs();

        new File(rootPath + "temp_room/").mkdirs();

        //noinspection deprecation
        exportPath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() +
                "/Sketchbook/";

    }

    /**
     * No trailing slash; callers append "/sketch.xml", "/layers/" and similar suffixes.
     */
    private String sketchPath(long sketchId) {
        return sketchesPath + sketchId;
    }

    private String tempSketchPath(long sketchId) {
        return tempSketchesPath + sketchId;
    }

    /* Marks an existing sketch so that it can be deleted later */
    void markToBeRemoved(long sketchId) throws IOException {
        // Only an existing sketch directory gets the marker, and createNewFile leaves an existing
        // marker in place, so marking twice is harmless.
        File sketchParentDir = new File(sketchesPath + sketchId + "/");
        if (!sketchParentDir.exists()) return;
        new File(sketchesPath + sketchId + "/to_be_removed").createNewFile();
    }

    String[] listTempSketchNames() {
        return new File(tempSketchesPath).list();
    }

    LayerDocument loadLatestTempSketch() {
        String[] files = new File(tempSketchesPath).list();
        // With no temp sketches this logs and returns null.
        if (files.length == 0) {
            Crashlytics.logException(new Exception("There is no any temp-sketch"));
            return null;
        }

        // Picks the highest numeric directory name; for example, names "17" and "42" load 42. A
        // non-numeric name makes parseLong throw out of this method.
        long latestSketchId = 0;
        for (String f : files) {
            Long id = Long.parseLong(f);
            if (id > latestSketchId) {
                latestSketchId = id;
            }
        }

        LayerDocument sketch = new LayerDocument(latestSketchId);
        File dir = new File(tempSketchPath(sketch.getId()) + "/");
        try {
            xmlStore.readSketch(sketch, new FileInputStream(dir.getPath() + "/sketch.xml"), true);
            return sketch;
        } catch (Exception e) {
            Log.e("FileManager", "Error while loading temp sketch", e);
            // A temp sketch that cannot be read is moved to trash, so the next call falls back to
            // the next-highest id.
            removeTempSketch(sketch.getId());
            Crashlytics.log("Failed to load a temp sketch :( and removes it");
            Crashlytics.logException(e);
            return null;
        }
    }

    LayerDocument loadSketch(long sketchId) {
        Log.d("FileManager", "loadSketch: " + sketchId);
        LayerDocument sketch = new LayerDocument(sketchId);
        try {
            // On any read failure this logs and returns null, and the sketch directory stays where
            // it is, unlike the temp-sketch case.
            xmlStore.readSketch(sketch, new FileInputStream(sketchPath(sketchId) + "/sketch.xml"), false);
            return sketch;
        } catch (Exception e) {
            Log.e("FileManager", "Error ", e);
            Crashlytics.logException(e);
            return null;
        }
    }

    void removeSketch(long sketchId) {
        Log.d("FileManager", "removeSketch: " + sketchId);
        moveToTrash(new File(sketchPath(sketchId)));
    }

    void removeTempRoomSketch(long sketchId) {
        Log.d("FileManager", "removeTempRoomSketch: " + sketchId);
        // moveToTrash checks existence first, so a missing temp-room directory is a no-op.
        moveToTrash(new File(rootPath + "temp_room/" + sketchId + "/"));
    }

    void removeTempSketch(long sketchId) {
        Log.d("FileManager", "removeTempSketch: " + sketchId);
        moveToTrash(new File(tempSketchPath(sketchId)));
    }

    void clearToBeRemoved(long sketchId) {
        // Undoes markToBeRemoved; File.delete just returns false when there is no marker.
        new File(sketchesPath + sketchId + "/to_be_removed").delete();
    }

    boolean sketchExists(long sketchId) {
        return new File(sketchesPath + sketchId + "/").exists();
    }

    /**
     * Re-encodes each sketch's thumbnail as a PNG in the public Pictures/Sketchbook folder. File
     * names come from the current time in milliseconds, plus the item's index so that each differs.
     * The returned paths follow the order of sketchIds.
     */
    String[] exportThumbnails(long[] sketchIds) throws Exception {
        String[] paths = new String[sketchIds.length];
        new File(exportPath).mkdirs();
        long now = System.currentTimeMillis();
        for (int i = 0; i < sketchIds.length; i++) {
            long id = sketchIds[i];
            // Example: with now = 1000, three ids give 1000.png, 1001.png and 1002.png.
            String path = exportPath + (now + i) + ".png";
            Bitmap bitmap = BitmapFactory.decodeFile(getThumbnailPath(id));
            saveBitmapPng(path, bitmap);
            paths[i] = path;
        }

        return paths;
    }

    public GalleryItem getThumbnail(long id) {
        return new GalleryItem(id, sketchPath(id) + "/thumbnail.png");
    }

    private List<Long> listSketchIds() {
        // list returns null when the directory is missing or unreadable, which yields an empty
        // list.
        String[] sketchesIds = new File(sketchesPath + "/").list();
        if (sketchesIds == null) return new ArrayList<>(0);

        List<Long> ids = new ArrayList<>(sketchesIds.length);

        for (String sketchesId : sketchesIds) {
            try {
                long id = Long.parseLong(sketchesId);
                ids.add(id);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        // Sorts in descending order: ids 5, 12, 9 come out as 12, 9, 5.
        Collections.sort(ids, new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                return o2.compareTo(o1); // from newest to oldest
            }
        });
        return ids;
    }

    /**
     * Each copy gets its own new id from the current time. The whole directory is copied,
     * including the thumbnail and any to_be_removed marker.
     */
    void duplicateSketches(long[] sketchesIds) throws IOException {
        // New ids run consecutively from now: with now = 500, duplicating sketches 7 and 8 writes
        // sketches 500 and 501.
        long newId = System.currentTimeMillis();
        for (long id : sketchesIds) {
            LayerDocument newSketch = new LayerDocument(newId++);
            copyRecursively(new File(sketchPath(id) + "/"), new File(sketchPath(newSketch.getId()) + "/"));
        }
    }

    public List<GalleryItem> listSketchThumbnails() {
        List<GalleryItem> items = new ArrayList<>();
        for (Long id : listSketchIds()) {
            // Marked sketches stay on disk but are left out of this list; the order stays the
            // order from listSketchIds.
            if (new File(sketchesPath + id + "/to_be_removed").exists()) continue;
            items.add(new GalleryItem(id, getThumbnailPath(id)));
        }

        return items;
    }

    private void cleanUpTrashFolder() {
        Log.d("FileManager", "cleanUpTrashFolder()");
        // The flag is checked and set on the caller's thread, and the worker clears it only after
        // it has deleted every trash entry.
        if (trashCleanupRunning.get()) return;
        trashCleanupRunning.set(true);

        Thread trashCleanupThread = new Thread() {
            @Override
            public void run() {
                File trashFolder = new File(trashPath);
                // Deletes everything in trash, including the entry whose move started the cleanup.
                for (File file : trashFolder.listFiles()) {
                    deleteRecursively(file);
                }

                trashCleanupRunning.set(false);
            }
        };
        trashCleanupThread.start();
    }

    void saveTempRoomSketch(LayerDocument doc) throws Exception {
        // sketch.xml is created on the first save; createNewFile needs temp_room/<id>/ to exist,
        // and createTempRoomLayers provides it by creating its layers/ child.
        File xmlFile = new File(rootPath + "temp_room/" + doc.getId() + "/sketch.xml");
        if (!xmlFile.exists()) {
            if (!xmlFile.createNewFile()) {
                throw new Exception("Was not able to create " + xmlFile.getPath());
            }
        }

        // FileOutputStream truncates an existing file, so each save fully replaces the previous
        // XML.
        xmlStore.writeSketch(doc, new FileOutputStream(xmlFile.getPath()));
    }

    void saveLayer(long sketchId, Page page) throws Exception {
        // Each layer file is named by its page label; createTempRoomLayers must already have run
        // for this sketch.
        saveBitmapPng(rootPath + "temp_room/" + sketchId + "/layers/" + page.getLabel(), page.getBitmap());
    }

    void createTempRoomLayers(long sketchId) {
        new File(rootPath + "/temp_room/" + sketchId + "/layers/").mkdirs();
    }

    void deleteMarkedSketches() {
        // Deletes only the marker files, across every sketch directory; a marker that cannot be
        // deleted aborts the loop with a RuntimeException.
        for (String sketch : new File(sketchesPath).list()) {
            File file = new File(sketchesPath + sketch + "/to_be_removed");
            if (file.isFile() && file.exists()) {
                if (!file.delete()) {
                    throw new RuntimeException("ToBeRemoved file could not be removed");
                }
            }
        }
    }

    Bitmap loadLayerBitmap(LayerDocument sketch,
                           String name,
                           boolean isTempSketch) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decoded as mutable so the layer can be drawn onto afterwards; decodeFile returns null
        // when the file is missing or cannot be decoded.
        opts.inMutable = true;
        if (isTempSketch) {
            return BitmapFactory.decodeFile(tempSketchPath(sketch.getId()) + "/layers/" + name, opts);
        } else {
            return BitmapFactory.decodeFile(sketchPath(sketch.getId()) + "/layers/" + name, opts);
        }
    }

    public String getThumbnailPath(long id) {
        return sketchPath(id) + "/thumbnail.png";
    }

    boolean renameEntry(String from, String to) {
        // Both names are relative to the files root; the result is File.renameTo's, which is false
        // when the move fails.
        return new File(rootPath + from).renameTo(new File(rootPath + to));
    }

    private void moveToTrash(File file) {
        Log.d("FileManager", "moveToTrash: " + file.getPath());
        if (!file.exists()) return;
        // A random UUID name keeps repeated removals of the same id from colliding inside trash.
        File fileInTrash = new File(trashPath + UUID.randomUUID() + "/");
        fileInTrash.mkdirs();
        file.renameTo(fileInTrash);
        // Cleanup starts only above five entries; for example, the sixth removed item triggers
        // deletion of all six.
        if (new File(trashPath).list().length > 5) {
            cleanUpTrashFolder();
        }
    }

    void saveThumbnail(LayerDocument sketch) throws Exception {
        // The thumbnail is the sketch's full width and height; enabled layers are drawn in list
        // order, so later layers land on top.
        Bitmap thumb = Bitmap.createBitmap(sketch.getWidth(),
                sketch.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumb);
        for (int i = 0, c = sketch.getLayers().size(); i < c; i++) {
            Layer layer = sketch.getLayer(i);
            // Scale is reset to 1 on every layer, enabled or not, and stays at 1 afterwards.
            layer.setScale(1);
            if (layer.isEnabled()) {
                // save/restore keeps one layer's canvas transforms from carrying over to the next
                // layer.
                canvas.save();
                layer.draw(canvas);
                canvas.restore();
            }
        }

        saveBitmapPng(sketchPath(sketch.getId()) + "/thumbnail.png", thumb);
    }

    void createSketchDir(long sketchId) {
        File dir = new File(sketchesPath + sketchId + "/");
        dir.mkdirs();
    }

    boolean discardTempRoom() {
        File tempRoom = new File(rootPath + "temp_room/");
        // An empty or missing temp_room returns false and moves nothing.
        if (tempRoom.list() == null || tempRoom.list().length == 0) return false;
        moveToTrash(tempRoom);
        // Recreated at once so later temp-room saves have a parent directory.
        new File(rootPath + "temp_room/").mkdirs();
        return true;
    }

    private void deleteRecursively(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory.
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                deleteRecursively(f);
            }
            file.delete();
        } else {
            file.delete();
        }
    }

    private void saveBitmapPng(String path, Bitmap bitmap) throws Exception {
        File file = new File(path);

        // An existing file is reused, and FileOutputStream truncates it before writing.
        if (!file.exists()) {
            if (!file.createNewFile()) {
                throw new Exception("Not able to create " + file.getPath());
            }
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
            // PNG is lossless, so compress ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
        }
    }

    private void copyRecursively(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            // Copying into an existing directory merges the source into it.
            if (!destination.exists() && !destination.mkdirs()) {
                throw new IOException("Cannot create dir " + destination.getAbsolutePath());
            }

            String[] children = source.list();
            for (String child : children) {
                File srcFile = new File(source, child);
                File destFile = new File(destination, child);
                copyRecursively(srcFile, destFile);
            }
        } else {
            File destinationParent = destination.getParentFile();
            // Creates missing parent directories when a single file is copied on its own.
            if (destinationParent != null && !destinationParent.exists() && !destinationParent.mkdirs()) {
                throw new IOException("Cannot create dir " + destinationParent.getAbsolutePath());
            }
            Log.d("FileManager", "copyDirectoryContent: copy " + source.getPath() + " " + destination.getPath());
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(destination);

            byte[] buf = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop; bytes move at most
            // 1024 at a time.
            while ((length = in.read(buf)) > 0) {
                out.write(buf, 0, length);
            }

            in.close();
            out.close();
        }
    }
}
