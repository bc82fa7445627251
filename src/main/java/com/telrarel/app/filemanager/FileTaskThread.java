/*
 * Runs sketch file IO on one background looper thread and passes results and change notices back
 * to the main thread. Public methods run on the caller's thread and queue one or more message
 * codes; TaskMessageHandler then handles them one by one, calling SketchFileManager for each step.
 * A permanent save renumbers the document, writes the thumbnail, layer bitmaps and XML, renames
 * temp_room/<id>/ to sketches/<id>/ and deletes the copy under the old id. A temp save follows the
 * same steps but ends in temp_sketches/. Concurrent maps and sets shared by both threads track the
 * ids in flight, and every callback or listener call is posted to the main-thread handler.
 */
package com.telrarel.app.filemanager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.telrarel.app.LayerDocument;
import com.telrarel.app.Page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles long-running IO tasks in a background thread.
 */
public class FileTaskThread extends HandlerThread {

  private static final String TAG = "FileTasksHandler";
  /**
   * Message codes for the worker handler. The type of msg.obj depends on the code: a Long id, a
   * LayerDocument, a long[], a callback or a Runnable. The sender and the matching branch in
   * handleMessage must agree on it.
   */
  private static final int MESSAGE_STORE_THUMBNAIL = 0;
  private static final int MESSAGE_STORE_BITMAP_LAYER = 1;
  private static final int MESSAGE_STORE_TEMP_BITMAP_LAYER = 2;
  private static final int MESSAGE_STORE_XML_FILE = 3;
  private static final int MESSAGE_STORE_TEMP_XML_FILE = 4;
  private static final int MESSAGE_REMOVE_AND_MOVE_TEMP_SKETCH = 5;
  private static final int MESSAGE_REMOVE_AND_MOVE_SKETCH = 6;
  private static final int MESSAGE_LOAD_SKETCH = 7;
  private static final int MESSAGE_LOAD_LAST_TEMP_SKETCH = 8;
  private static final int MESSAGE_REMOVE_SKETCH = 9;
  private static final int MESSAGE_EXPORT_SKETCH = 10;
  private static final int MESSAGE_DUPLICATE_SKETCH = 11;
  private static final int MESSAGE_NOTIFY_ME = 12;
  private static final int MESSAGE_REMOVE_SKETCH_FILES_FROM_TEMP_ROOM = 13;
  private static final int MESSAGE_CLEAN_UP_TEMP_ROOM = 14;
  private static final int MESSAGE_CREATE_SKETCH_FOLDERS = 15;
  private static final int MESSAGE_CREATE_TEMP_SKETCH_FOLDERS = 16;
  private static final int MESSAGE_CREATE_TO_BE_REMOVED_FILE = 17;
  private static final int MESSAGE_DELETE_MARKED_SKETCHES = 18;


  /**
   * Exactly one of the two methods is called for each export, on the main thread, after its
   * callback has been taken out of the callbacks map.
   */
  interface ExportCallback {
    void onExportSucceeded(String[] fileNames);

    void onExportFailed();
  }

  /**
   * Called on the main thread with whatever SketchFileManager returned for the requested sketch.
   */
  public interface LoadCallback {
    void onSketchLoaded(LayerDocument document);
  }


  /**
   * onSketchChanged fires after sketch folders are created and after an old sketch is marked, even
   * if the marking failed. onSketchDuplicated fires after each duplicate request, even if it
   * threw.
   */
  public interface TaskListener {
    void onSketchChanged();

    void onSketchDuplicated();
  }

  /**
   * Created on the first getInstance call. Later calls ignore their context argument.
   */
  private static FileTaskThread instance;
  /**
   * Holds load callbacks keyed by the boxed sketch id and export callbacks keyed by the long[]
   * instance that was passed in.
   */
  private Map<Object, Object> callbacks;
  private Handler handler;
  private SketchFileManager storage;
  /**
   * Maps the id a document gets in saveSketch to the id it had before. The entry is removed when
   * any write step fails or when the final move step runs.
   */
  private Map<Long, Long> tempIdMap;
  /**
   * New ids from saveSketch. Each stays here until its thumbnail step has run, whether that step
   * succeeded or failed.
   */
  private Set<Long> sketchIdsBeingSaved;
  /**
   * Ids that documents had before saveSketch renumbered them, kept while their permanent save is
   * still queued. hasPendingSaves skips temp sketches whose ids are in this set.
   */
  private Set<Long> pendingStoreIds;
  /**
   * Ids whose temp save has been queued but has not yet been moved into place or discarded.
   */
  private Set<Long> tempSketchIds;

  /**
   * The listeners are walked on the main thread, so add and remove them from the main thread too.
   * A listener may remove itself while the list is walked.
   */
  private List<TaskListener> listeners;

  /**
   * Handler for running tasks on main thread
   */
  private Handler mainHandler;

  /**
   * Retrieves singleton instance of {@link FileTaskThread} class.
   */
  public static FileTaskThread getInstance(Context context) {
    if (instance == null) {
      instance = new FileTaskThread(context);
    }
    return instance;
  }

  private FileTaskThread(Context context) {
    super("FileTasksHandler");
    callbacks = new ConcurrentHashMap<>();
    tempIdMap = new ConcurrentHashMap<>();
    sketchIdsBeingSaved = new ConcurrentSkipListSet<>();
    pendingStoreIds = new ConcurrentSkipListSet<>();
    tempSketchIds = new ConcurrentSkipListSet<>();
    listeners = new CopyOnWriteArrayList<>();
    // The no-argument Handler binds to the looper of the calling thread, so the first getInstance
    // call must come from the main thread.
    mainHandler = new Handler();
    storage = new SketchFileManager(context);
    // The thread must be started first: getLooper returns null on a thread that was never started,
    // and it blocks once started until the looper is ready.
    start();
    Crashlytics.log("Looper: " + getLooper());
    handler = new TaskMessageHandler(getLooper());
    // The cleanup message is queued only when the main thread runs this runnable. Any messages
    // that callers send during the current main-thread turn therefore reach the worker queue
    // before it.
    mainHandler.post(() -> {
      Message cleanUpMsg = handler.obtainMessage(MESSAGE_DELETE_MARKED_SKETCHES);
      cleanUpMsg.sendToTarget();
    });
  }

  /**
   * Removes the sketch with the given id.
   */
  public void removeSketch(long sketchId) {
    handler.obtainMessage(MESSAGE_REMOVE_SKETCH, sketchId).sendToTarget();
  }

  /**
   * Load the sketch with the given sketch id.
   * The result will be sent to the given {@code LoadCallback} interface asynchronuously.
   */
  public void loadSketch(long sketchId, LoadCallback callback) {
    // A second load for the same id before the first finishes replaces the callback. The first
    // result then goes to the new callback, and the second result finds nothing in the map and is
    // dropped.
    callbacks.put(sketchId, callback);
    handler.obtainMessage(MESSAGE_LOAD_SKETCH, sketchId).sendToTarget();
  }


  public void saveSketch(LayerDocument document) {
    // Cleanup is queued ahead of this save's steps. Every save queued earlier has therefore moved
    // its temp room folder out before the folder is discarded.
    handler.obtainMessage(MESSAGE_CLEAN_UP_TEMP_ROOM).sendToTarget();
    long tempId = document.getId();
    pendingStoreIds.add(tempId);
    // The document is renumbered now, but each handler reads document.getId() only when it runs,
    // so every step sees the new id. Example: a sketch with id 100 saved when the clock reads 5000
    // becomes id 5000. tempIdMap then holds 5000→100 and pendingStoreIds holds 100.
    document.setId(System.currentTimeMillis());
    sketchIdsBeingSaved.add(document.getId());
    tempIdMap.put(document.getId(), tempId);
    // an existing sketch is marked as to be removed; the mark is cleared if the save fails
    if (storage.sketchExists(tempId)) {
      handler.obtainMessage(MESSAGE_CREATE_TO_BE_REMOVED_FILE, tempId).sendToTarget();
    }
    handler.obtainMessage(MESSAGE_CREATE_SKETCH_FOLDERS, document.getId()).sendToTarget();
    handler.obtainMessage(MESSAGE_STORE_THUMBNAIL, document).sendToTarget();
    // Layer and XML messages are queued after the thumbnail and before the final move, so the move
    // runs after every write step has been handled.
    sendLayerMessages(document, MESSAGE_STORE_XML_FILE, MESSAGE_STORE_BITMAP_LAYER);
    handler.obtainMessage(MESSAGE_REMOVE_AND_MOVE_SKETCH, document).sendToTarget();
  }

  /**
   * Save temporary file for the given sketch document.
   */
  public void saveTempSketch(LayerDocument document) {
    // The id is added before any message is queued, so hasPendingSaves reports true right away.
    tempSketchIds.add(document.getId());
    handler.obtainMessage(MESSAGE_CLEAN_UP_TEMP_ROOM).sendToTarget();
    handler.obtainMessage(MESSAGE_CREATE_TEMP_SKETCH_FOLDERS, document.getId()).sendToTarget();
    sendLayerMessages(document, MESSAGE_STORE_TEMP_XML_FILE, MESSAGE_STORE_TEMP_BITMAP_LAYER);
    handler.obtainMessage(MESSAGE_REMOVE_AND_MOVE_TEMP_SKETCH, document).sendToTarget();
  }

  /**
   * Load the temp sketch with the most recent date
   */
  public void loadLastTempSketch(LoadCallback callback) {
    handler.obtainMessage(MESSAGE_LOAD_LAST_TEMP_SKETCH, callback).sendToTarget();
  }

  /**
   * Discards temporary file of given sketch document
   */
  public void discardTempSketch(LayerDocument document) {
    // Only queued temp save messages whose obj is this same document are dropped. The temp room
    // files are then removed on the worker thread, behind anything already queued.
    handler.removeMessages(MESSAGE_REMOVE_AND_MOVE_TEMP_SKETCH, document);
    handler.removeMessages(MESSAGE_STORE_TEMP_XML_FILE, document);
    handler.removeMessages(MESSAGE_STORE_TEMP_BITMAP_LAYER, document);
    handler.obtainMessage(MESSAGE_REMOVE_SKETCH_FILES_FROM_TEMP_ROOM, document.getId()).sendToTarget();
    tempSketchIds.remove(document.getId());
  }

  public void deleteTempFiles(long sketchId) {
    // Unlike the other operations, this runs directly on the caller's thread rather than through
    // the worker queue.
    storage.removeTempSketch(sketchId);
  }

  /**
   * Asynchronously export sketches for given sketchIds and send the result to the given callback.
   * The callback method will be called on the main thread.
   */
  void exportSketches(long[] ids, ExportCallback callback) {
    // long[] uses identity equality, so only this exact array instance retrieves the callback. Two
    // calls with equal contents each keep their own callback.
    callbacks.put(ids, callback);
    handler.obtainMessage(MESSAGE_EXPORT_SKETCH, ids).sendToTarget();
  }

  void duplicateSketches(long[] ids) {
    handler.obtainMessage(MESSAGE_DUPLICATE_SKETCH, ids).sendToTarget();
  }


  /**
   * Runs on the worker looper and handles messages one at a time in the order they were sent. Each
   * step of a save therefore sees the files left by the steps queued before it.
   */
  private class TaskMessageHandler extends Handler {

    TaskMessageHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      super.handleMessage(msg);
      if (msg.what == MESSAGE_CREATE_SKETCH_FOLDERS) {
        Log.d(TAG, "handleMessage: MESSAGE_CREATE_SKETCH_FOLDERS");
        long sketchId = (Long) msg.obj;
        // A permanent save creates both the temp room layer folder and the sketch folder for the
        // new id. A temp save creates only the temp room folder.
        storage.createTempRoomLayers(sketchId);
        storage.createSketchDir(sketchId);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            for (TaskListener listener : listeners) {
              listener.onSketchChanged();
            }
          }
        });


      } else if (msg.what == MESSAGE_CREATE_TEMP_SKETCH_FOLDERS) {
        Log.d(TAG, "handleMessage: MESSAGE_CREATE_TEMP_SKETCH_FOLDERS");
        long sketchId = (Long) msg.obj;
        storage.createTempRoomLayers(sketchId);

      } else if (msg.what == MESSAGE_STORE_THUMBNAIL) {
        Log.d(TAG, "handleMessage: MESSAGE_STORE_THUMBNAIL");
        LayerDocument document = (LayerDocument) msg.obj;
        try {
          storage.saveThumbnail(document);
        } catch (Exception e) {
          Log.e(TAG, "Error in handling MESSAGE_STORE_THUMBNAIL", e);
          Crashlytics.logException(e);
          // Rollback for a failed permanent save: the mapping is dropped, the old sketch's
          // to-be-removed mark is cleared, and its id leaves pendingStoreIds. The final move step
          // then finds no old id and leaves the old sketch in place.
          Long tempId = tempIdMap.remove(document.getId());
          if (tempId != null) {
            storage.clearToBeRemoved(tempId);
            pendingStoreIds.remove(tempId);
          }
        }
        // This runs whether or not the thumbnail was stored. isSketchBeingSaved is true only from
        // saveSketch until this step.
        sketchIdsBeingSaved.remove(document.getId());

      } else if (msg.what == MESSAGE_STORE_BITMAP_LAYER || msg.what == MESSAGE_STORE_TEMP_BITMAP_LAYER) {
        Log.d(TAG, "handleMessage: " + (msg.what == MESSAGE_STORE_BITMAP_LAYER ? "MESSAGE_STORE_BITMAP_LAYER" : "MESSAGE_STORE_TEMP_BITMAP_LAYER"));
        LayerDocument document = (LayerDocument) msg.obj;
        try {
          // The layer is read when the message is handled, not when it was queued. arg1 is the
          // index that sendLayerMessages stored.
          Page pageLayer = (Page) document.getLayer(msg.arg1);
          storage.saveLayer(document.getId(), pageLayer);
        } catch (Exception e) {
          Log.e(TAG, "Error in handling " + (msg.what == MESSAGE_STORE_BITMAP_LAYER ? "MESSAGE_STORE_BITMAP_LAYER" : "MESSAGE_STORE_TEMP_BITMAP_LAYER"), e);
          Crashlytics.logException(e);
          // Only permanent saves roll back. A failed temp layer write is logged, and the temp save
          // continues to its move step.
          if (msg.what == MESSAGE_STORE_BITMAP_LAYER) {
            Long tempId = tempIdMap.remove(document.getId());
            if (tempId != null) {
              storage.clearToBeRemoved(tempId);
              pendingStoreIds.remove(tempId);
            }
          }
        }

      } else if (msg.what == MESSAGE_STORE_XML_FILE || msg.what == MESSAGE_STORE_TEMP_XML_FILE) {

        if (msg.what == MESSAGE_STORE_XML_FILE) {
          Log.d(TAG, "handleMessage: MESSAGE_STORE_XML_FILE");
        } else {
          Log.d(TAG, "handleMessage: MESSAGE_STORE_TEMP_XML_FILE");
        }
        LayerDocument document = (LayerDocument) msg.obj;
        try {
          // Temp and permanent saves both write the XML through the same temp room call. They
          // differ only in the rollback below.
          storage.saveTempRoomSketch(document);
        } catch (Exception e) {
          Log.e(TAG, "Error in handling MESSAGE_STORE_XML_FILE or MESSAGE_STORE_TEMP_XML_FILE ", e);
          Crashlytics.logException(e);
          if (msg.what == MESSAGE_STORE_XML_FILE) {
            Long tempId = tempIdMap.remove(document.getId());
            if (tempId != null) {
              storage.clearToBeRemoved(tempId);
              pendingStoreIds.remove(tempId);
            }
          }
        }

      } else if (msg.what == MESSAGE_REMOVE_AND_MOVE_TEMP_SKETCH) {
        LayerDocument document = (LayerDocument) msg.obj;
        Log.d(TAG, "handleMessage: MESSAGE_REMOVE_AND_MOVE_TEMP_SKETCH, sketchID = " + document.getId());
        String initialPath = "temp_room/" + document.getId() + "/";
        String finalPath = "temp_sketches/" + document.getId() + "/";
        // The existing entry for this id is removed before the rename. A failed rename is only
        // reported, and the id leaves tempSketchIds either way.
        storage.removeTempSketch(document.getId());
        if (!storage.renameEntry(initialPath, finalPath)) {
          Crashlytics.logException(new Exception("Error in handling MESSAGE_REMOVE_AND_MOVE_TEMP_SKETCH"));
        }
        tempSketchIds.remove(document.getId());

      } else if (msg.what == MESSAGE_REMOVE_AND_MOVE_SKETCH) {
        Log.d(TAG, "handleMessage: MESSAGE_REMOVE_AND_MOVE_SKETCH");
        LayerDocument document = (LayerDocument) msg.obj;
        String initialPath = "temp_room/" + document.getId() + "/";
        String finalPath = "sketches/" + document.getId() + "/";
        // Brings any thumbnail at sketches/<id>/ into the temp room folder, so the directory
        // rename below carries it along.
        storage.renameEntry(finalPath + "thumbnail.png", initialPath + "thumbnail.png");
        Long tempId = tempIdMap.get(document.getId());
        // The old id's temp copy and sketch are deleted only when the move succeeds and a mapping
        // survived, meaning no write step failed.
        if (storage.renameEntry(initialPath, finalPath)) {
          if (tempId != null) {
            storage.removeTempSketch(tempId);
            storage.removeSketch(tempId);
          }
        } else {
          Crashlytics.logException(new Exception("Error in handling MESSAGE_REMOVE_AND_MOVE_TEMP_SKETCH"));
        }
        // The save's bookkeeping is cleared in both outcomes.
        tempIdMap.remove(document.getId());
        if (tempId != null) {
          pendingStoreIds.remove(tempId);
        }
      } else if (msg.what == MESSAGE_DUPLICATE_SKETCH) {
        Log.d(TAG, "handleMessage: MESSAGE_DUPLICATE_SKETCH");
        long[] sketchIds = (long[]) msg.obj;
        try {
          storage.duplicateSketches(sketchIds);
        } catch (IOException e) {
          Log.e(TAG, "Error while duplicating sketches ", e);
          Crashlytics.logException(e);
        }
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            for (TaskListener listener : listeners) {
              listener.onSketchDuplicated();
            }
          }
        });

      } else if (msg.what == MESSAGE_EXPORT_SKETCH) {
        Log.d(TAG, "handleMessage: MESSAGE_EXPORT_SKETCH");
        long[] sketchIds = (long[]) msg.obj;
        try {
          String[] fileNames = storage.exportThumbnails(sketchIds);
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              // remove is called with the same array instance that exportSketches used as the key.
              ExportCallback callback = (ExportCallback) callbacks.remove(sketchIds);
              callback.onExportSucceeded(fileNames);
            }
          });

        } catch (Exception e) {
          Log.e(TAG, "Error while exporting sketches", e);
          Crashlytics.logException(e);
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              ExportCallback callback = (ExportCallback) callbacks.remove(sketchIds);
              callback.onExportFailed();
            }
          });
        }
      } else if (msg.what == MESSAGE_LOAD_SKETCH) {
        Log.d(TAG, "handleMessage: MESSAGE_LOAD_SKETCH");
        long sketchId = (Long) msg.obj;
        LayerDocument document = storage.loadSketch(sketchId);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            LoadCallback callback = (LoadCallback) callbacks.remove(sketchId);
            if (callback != null) {
              callback.onSketchLoaded(document);
            }
          }
        });
      } else if (msg.what == MESSAGE_LOAD_LAST_TEMP_SKETCH) {
        Log.d(TAG, "handleMessage: MESSAGE_LOAD_LAST_TEMP_SKETCH");
        LayerDocument document = storage.loadLatestTempSketch();
        // The callback travels in the message rather than the map, so repeated calls each receive
        // their own result.
        LoadCallback loadCallback = (LoadCallback) msg.obj;
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            loadCallback.onSketchLoaded(document);
          }
        });
      } else if (msg.what == MESSAGE_NOTIFY_ME) {
        Log.d(TAG, "handleMessage: MESSAGE_NOTIFY_ME");
        Runnable r = (Runnable) msg.obj;
        // Reached through runOnMainThread. The runnable is posted to the main thread only after
        // every worker message queued before it has been handled.
        mainHandler.post(r);
      } else if (msg.what == MESSAGE_REMOVE_SKETCH) {
        Log.d(TAG, "handleMessage: MESSAGE_REMOVE_SKETCH");
        long sketchId = (Long) msg.obj;
        storage.removeSketch(sketchId);
      } else if (msg.what == MESSAGE_CLEAN_UP_TEMP_ROOM) {
        Log.d(TAG, "handleMessage: MESSAGE_CLEAN_UP_TEMP_ROOM");
        // A true result is recorded as a non-fatal exception. A save's cleanup step is the only
        // handler that reports it.
        boolean emergencyCleanUp = storage.discardTempRoom();
        if (emergencyCleanUp) {
          Crashlytics.logException(new Exception("Temp room contains some files"));
        }
      } else if (msg.what == MESSAGE_REMOVE_SKETCH_FILES_FROM_TEMP_ROOM) {
        Log.d(TAG, "handleMessage: MESSAGE_REMOVE_SKETCH_FILES_FROM_TEMP_ROOM");
        long sketchId = (Long) msg.obj;
        storage.removeTempRoomSketch(sketchId);
      } else if (msg.what == MESSAGE_CREATE_TO_BE_REMOVED_FILE) {
        Log.d(TAG, "handleMessage: MESSAGE_CREATE_TO_BE_REMOVED_FILE");
        try {
          storage.markToBeRemoved((Long) msg.obj);
        } catch (IOException e) {
          Log.e(TAG, "Error in creating to_be_removed file: ", e);
          Crashlytics.log("to_bo_removed file could no be created");
          Crashlytics.logException(e);
        }

        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            for (TaskListener listener : listeners) {
              listener.onSketchChanged();
            }
          }
        });
      } else if (msg.what == MESSAGE_DELETE_MARKED_SKETCHES) {
        // Queued once, from the constructor's main-thread runnable.
        storage.deleteMarkedSketches();
      }

    }
  }

  /**
   * Queues one bitmap message per Page layer, with its index in arg1, then one XML message after
   * all of them. Example: layers [A, Page, B, Page] give bitmap messages for indices 1 and 3, then
   * the XML message.
   */
  private void sendLayerMessages(LayerDocument document, int xmlFileType, int layerType) {
    List<?> layers = document.getLayers();
    int len = layers.size();
    // the first layer is skipped; only Page layers are stored
    for (int i = 1; i < len; i++) {
      Object layer = layers.get(i);
      if (!(layer instanceof Page)) {
        continue;
      }
      handler.obtainMessage(layerType, i, 0, document).sendToTarget();
    }
    handler.obtainMessage(xmlFileType, document).sendToTarget();
  }

  /**
   * Returns true when a temp save is queued. Otherwise it returns true when any sketch directory
   * listed under the temp names has an id outside pendingStoreIds. Each name is parsed as a long.
   * Example: names 5 and 9 with pendingStoreIds {5}: 5 is skipped and 9 gives true. With {5, 9}
   * the result is false, and with no names it is false.
   */
  public boolean hasPendingSaves() {
    if (tempSketchIds.size() != 0) {
      return true;
    }
    String[] names = storage.listTempSketchNames();
    if (names.length == 0) {
      return false;
    }
    List<Long> ids = new ArrayList<>(names.length);
    for (String name : names) {
      ids.add(Long.parseLong(name));
    }
    Collections.sort(ids);
    while (ids.size() != 0) {
      long id = ids.remove(0);
      if (pendingStoreIds.contains(id)) {
        continue;
      }
      return true;
    }
    return false;
  }

  /**
   * Only ids assigned by saveSketch appear here, and only until their thumbnail step has run.
   */
  public boolean isSketchBeingSaved(long sketchId) {
    return sketchIdsBeingSaved.contains(sketchId);
  }

  /**
   * Sends the runnable through the worker queue first, so it acts as a notice that all earlier
   * queued IO has been handled.
   */
  void runOnMainThread(Runnable runnable) {
    handler.obtainMessage(MESSAGE_NOTIFY_ME, runnable).sendToTarget();
  }

  /**
   * @return the storage
   */
  public SketchFileManager getStorage() {
    return storage;
  }

  /**
   * The list is a CopyOnWriteArrayList, so each loop that notifies listeners works on a snapshot
   * of it.
   */
  public void addListener(TaskListener listener) {
    listeners.add(listener);
  }

  public void removeListener(TaskListener listener) {
    listeners.remove(listener);
  }

}
