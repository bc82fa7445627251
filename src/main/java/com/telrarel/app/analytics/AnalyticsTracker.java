/*
 * Base for analytics trackers: it holds the Firebase Analytics instance and measures milliseconds
 * since the tracker was constructed.
 */
package com.telrarel.app.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telrarel.app.SBApplication;

public abstract class AnalyticsTracker {
    private FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(SBApplication.getAppContext());
    /**
     * Set at construction, so elapsed time counts from when the object was created.
     */
    private long startTime = System.currentTimeMillis();

    protected FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    protected long getElapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }
}
