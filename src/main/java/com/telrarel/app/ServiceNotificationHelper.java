/*
 * Builds a minimal, silent, service-category notification with an indeterminate progress bar. The
 * constructor creates the FileManager channel on Android 8.0 and later, where a notification must
 * name an existing channel. Earlier versions have no channels and use PRIORITY_MIN instead.
 */
package com.telrarel.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class ServiceNotificationHelper extends ContextWrapper {

    private NotificationManager notificationManager;

    public ServiceNotificationHelper(Context context) {
        super(context);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel() {
        String id = "FileManager";
        String name = getString(R.string.file_manager_channel_name);
        // IMPORTANCE_NONE is the lowest channel importance; lights, vibration and the launcher
        // badge are also turned off.
        int importance = NotificationManager.IMPORTANCE_NONE;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
    }

    public Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "FileManager");
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        // A max of 0 with indeterminate set shows an animated bar with no progress value.
        builder.setProgress(0, 0, true);
        builder.setContentText(getString(R.string.file_manager_notification_content));
        builder.setContentTitle(getString(R.string.file_manager_notification_title));
        builder.setSmallIcon(R.drawable.ic_save_white_24dp);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setChannelId("FileManager");
        return builder.build();
    }
}
