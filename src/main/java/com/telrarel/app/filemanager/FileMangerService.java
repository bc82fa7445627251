/*
 * Dispatches three intent actions (keep_tasks_running, export_sketches, duplicate_sketches) to
 * work on the FileTaskThread singleton while the service runs in the foreground. The static start
 * helpers build each intent, and onStartCommand records the newest startId, shows the notification
 * and then switches on the action. Each branch ends in stopService with its own start's id, either
 * from an export callback or through runOnMainThread. A main-thread handler posts a ten-minute
 * report that onDestroy cancels.
 */
package com.telrarel.app.filemanager;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.telrarel.app.ServiceNotificationHelper;

import java.io.File;

/**
 * Foreground service that hands export and duplicate work to the shared FileTaskThread and stops
 * itself once that work reports back. Each piece of work stops with the startId of its own start,
 * and only the latest start's id stops the service, so it stays while a newer start is pending.
 */
public class FileMangerService extends Service {

    /**
     * Bound to the main looper, so terminateRunnable runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Id of the most recent onStartCommand call; every new start overwrites it, and stopService
     * compares against it.
     */
    private int startId;
    /**
     * Only logs a non-fatal exception to Crashlytics; it does not stop the service itself.
     */
    private Runnable terminateRunnable = () -> {
        Crashlytics.logException(new Exception("Terminate service after 10 minutes"));
    };


    /**
     * Removes itself from the shared thread once a duplicate is done, so the singleton keeps no
     * reference to this service; the stop is queued behind the duplicate in onStartCommand.
     */
    private FileTaskThread.TaskListener duplicateListener = new FileTaskThread.TaskListener() {
        @Override
        public void onSketchDuplicated() {
            FileTaskThread.getInstance(FileMangerService.this).removeListener(duplicateListener);
        }

        @Override
        public void onSketchChanged() {

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Scheduled once per service instance, 600000 ms after creation; it fires only if
        // onDestroy has not removed it first.
        handler.postDelayed(terminateRunnable, 10 * 60 * 1000);
    }

    @Override
    public void onDestroy() {
        Log.d("FileMangerService", "onDestroy");
        // Cancels the pending ten-minute report so a destroyed service does not log it.
        handler.removeCallbacks(terminateRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stored before dispatch, so a stop that arrives later from an older start is ignored.
        // Example: starts 1 and 2 overlap; start 1's export ends with stopService(1) while the
        // field holds 2, so nothing happens until stopService(2).
        this.startId = startId;
        if (intent == null) {
            stopService(startId);
        }

        Notification notification = new ServiceNotificationHelper(this).buildNotification();
        // On API 26+ the callers use startForegroundService, and the system then requires
        // startForeground soon after, so this runs on every start before the switch.
        startForeground(10, notification);

        FileTaskThread fileTaskThread = FileTaskThread.getInstance(this);

        switch (intent.getAction()) {
            case "keep_tasks_running":
                // The lambda captures the method's startId parameter, which shadows the field, so
                // it stops with this start's id even if a newer start has changed the field.
                fileTaskThread.runOnMainThread(() -> stopService(startId));
                break;
            case "export_sketches":
                fileTaskThread.exportSketches(intent.getLongArrayExtra("sketches_ids"), new FileTaskThread.ExportCallback() {
                    @Override
                    public void onExportSucceeded(String[] filePaths) {

                        // All paths are tagged image/png, the format exportThumbnails writes, so
                        // the media store can index the new files.
                        MediaScannerConnection.scanFile(
                                FileMangerService.this,
                                filePaths,
                                new String[]{"image/png"},
                                null
                        );

                        // Also sends one scan-request broadcast for each exported path.
                        for (String path : filePaths) {
                            sendBroadcast(new Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(new File(path))
                            ));
                        }
                        stopService(startId);
                    }

                    @Override
                    public void onExportFailed() {
                        // A failed export still stops with this start's id so the foreground
                        // notification does not linger.
                        stopService(startId);
                    }
                });
                break;
            case "duplicate_sketches":
                long[] sketchesIds = intent.getLongArrayExtra("sketches_ids");
                // Registered before the duplicate starts so that its duplicated callback reaches
                // this listener.
                fileTaskThread.addListener(duplicateListener);
                fileTaskThread.duplicateSketches(sketchesIds);
                fileTaskThread.runOnMainThread(() -> stopService(startId));
                break;
        }
        // Not sticky: after the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    public static void startKeepingAlive(Context context) {
        Intent intent = new Intent(context, FileMangerService.class);
        intent.setAction("keep_tasks_running");
        // From API 26 a background app may not call startService, so the foreground variant is
        // used, and onStartCommand then calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void startExport(Context context, long[] imagesIds) {
        Intent intent = new Intent(context, FileMangerService.class);
        intent.setAction("export_sketches");
        // The ids use the same extra key that onStartCommand reads for both export and duplicate.
        intent.putExtra("sketches_ids", imagesIds);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void startDuplicate(Context context, long[] sketchesIds) {
        Intent intent = new Intent(context, FileMangerService.class);
        intent.setAction("duplicate_sketches");
        intent.putExtra("sketches_ids", sketchesIds);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void stopService(int startId) {
        Log.d("FileMangerService", "endService:");
        // Calls carrying an older id are dropped, so only the newest start removes the
        // notification; stopSelf(startId) also refuses to stop once a later start has arrived.
        if (startId == this.startId) {
            stopForeground(true);
            stopSelf(startId);
        }
    }


}
