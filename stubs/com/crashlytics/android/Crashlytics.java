// Stand-in for the Crashlytics crash reporter (com.crashlytics.android.Crashlytics): it sends
// nothing anywhere and writes its breadcrumbs and reported exceptions to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /**
     * Records a breadcrumb message.
     */
    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Records a handled (non-fatal) exception.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }
}
