/*
 * Application entry point that keeps a static reference to itself for app-wide context access and
 * initializes analytics and mobile ads. On a background thread it deletes the app's external
 * pictures folder with all its contents. It then logs, as a non-fatal report, how many entries
 * were found and how many remained.
 */
package com.telrarel.app;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

public class SBApplication extends Application {

    private static SBApplication instance;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so getAppContext works for code running during startup;
        // calling it before this point would fail.
        instance = this;
        super.onCreate();

        FirebaseAnalytics.getInstance(getBaseContext());
        MobileAds.initialize(this);
        new Thread(() -> {
            try {

                final File photoFolder = getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (photoFolder.exists() && photoFolder.isDirectory()) {
                    final File[] photos = photoFolder.listFiles();
                    // listFiles returns null on an I/O error, and then nothing is deleted; a null
                    // folder from getExternalFilesDir throws above and is logged by the catch.
                    if (photos == null) {
                        return;
                    }
                    // Removes the folder itself too, so the listing below normally yields null and
                    // is reported as 0.
                    deleteRecursively(photoFolder);
                    final File[] emptyFolder = photoFolder.listFiles();
                    Crashlytics.logException(new Exception("This is not exception: " + photos.length + " photos were discovered, "
                            + (emptyFolder == null ? 0 : emptyFolder.length)));
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }).start();
    }

    /**
     * Depth-first, because File.delete only removes empty directories; the result of each delete
     * is ignored.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] contents = file.listFiles();
            for (File deleteMeAndAllMyContents : contents) {
                deleteRecursively(deleteMeAndAllMyContents);
            }
        }
        file.delete();
    }
}
