/*
 * Decides when to ask for a rating from total in-app time. startTracking and stopTracking are
 * called in pairs per tracked object. Each pair adds its elapsed milliseconds to a total kept in
 * the rate_us.xml preferences file. shouldAsk turns true once that total reaches 3 whole hours, as
 * long as markAsked has not yet been called.
 */
package com.telrarel.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

public class RateUsTracker {

    /**
     * Keyed through equals and hashCode of the tracked object; calling startTracking again for the
     * same object before stopping overwrites its start.
     */
    private static final HashMap<Object, Long> startTimes = new HashMap<>();

    /**
     * spentTime is an elapsed duration in milliseconds. It is added to the running total across
     * sessions.
     */
    private static void addSpentTime(Context context, long spentTime) {
        SharedPreferences prefs = context.getSharedPreferences("rate_us.xml", Context.MODE_PRIVATE);
        long currentSpentTime = prefs.getLong("spent_time", 0);
        currentSpentTime += spentTime;
        prefs.edit().putLong("spent_time", currentSpentTime).apply();
    }

    static void markAsked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("rate_us.xml", Context.MODE_PRIVATE);
        boolean hasBeenAsked = prefs.getBoolean("has_been_asked", false);
        if (hasBeenAsked) {
            // The flag can be set only once; a call after it is set throws.
            throw new RuntimeException();
        }
        prefs.edit().putBoolean("has_been_asked", true).apply();
    }

    static boolean shouldAsk(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("rate_us.xml", Context.MODE_PRIVATE);
        boolean hasBeenAsked = prefs.getBoolean("has_been_asked", false);
        long spentTimeInAppInMillis = prefs.getLong("spent_time", 0);
        // Integer division truncates: 10,799,999 ms gives 2 hours and false, while 10,800,000 ms
        // gives 3 and true.
        long spentTimeInAppInHours = spentTimeInAppInMillis / 1000 / 60 / 60;
        return !hasBeenAsked && (spentTimeInAppInHours >= 3L);
    }

    public static void startTracking(Object objectToTrack) {
        startTimes.put(objectToTrack, System.currentTimeMillis());
    }

    public static void stopTracking(Context context, Object objectTracked) {
        Long startTime = startTimes.remove(objectTracked);
        // An unmatched stop is logged as a non-fatal exception and adds no time.
        if (startTime == null) {
            Crashlytics.logException(new IllegalArgumentException("startTrackingTime has not been called with this object or stopTrackingTime has already been called with this object"));
            return;
        }
        long spentTime = System.currentTimeMillis() - startTime;
        addSpentTime(context, spentTime);
    }
}
