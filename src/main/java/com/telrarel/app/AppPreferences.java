/*
 * Static getters and setters over the app's default SharedPreferences, resolved through
 * SBApplication.getAppContext() on every call. They cover ad visibility, which defaults to true,
 * and the time and user response of the last upgrade prompt.
 */
package com.telrarel.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {

    public static boolean isAdsVisible() {
        return prefs().getBoolean("default_ads_visibility", true);
    }

    /**
     * Returns null rather than 0 when no time has been stored, so callers can tell a prompt that
     * was never shown from one stored with time 0.
     */
    public static Long getLastUpgradeMessageTime() {
        SharedPreferences prefs = prefs();
        if (!prefs.contains("last_upgrade_message_time")) {
            return null;
        } else {
            return prefs.getLong("last_upgrade_message_time", 0);
        }
    }

    public static String getLastUpgradeUserResponse() {
        return prefs().getString("last_upgrade_user_response", null);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(SBApplication.getAppContext());
    }

    public static void setAdsVisible(boolean isVisible) {
        prefs().edit().putBoolean("default_ads_visibility", isVisible).apply();
    }

    public static void setLastUpgradeUserResponse(String response) {
        prefs().edit().putString("last_upgrade_user_response", response).apply();
    }

    public static void setLastUpgradeMessageTime(long time) {
        prefs().edit().putLong("last_upgrade_message_time", time).apply();
    }
}
