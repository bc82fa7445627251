/*
 * Splits time into five rollout stages at four fixed timestamps, giving each stage its own
 * inclusion chance and its own preference key. isIncludedInUpgrade draws a random result the first
 * time it is asked in a stage and stores it in the default shared preferences. The answer then
 * stays the same for the rest of that stage and is drawn afresh when the next stage starts.
 */
package com.telrarel.app.upgrade;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telrarel.app.SBApplication;

/**
 * Decides, per rollout stage, whether this install is included in the upgrade.
 */
public class UpgradeRollout {

    private static String getUpgradeKey() {
        long time = System.currentTimeMillis();

        // These thresholds must match those in getUpgradeChance, since the key and the chance are
        // chosen separately for the same stage.
        if (time < 1579035600000L)
            return "included_in_upgrade_" + 0;
        if (time < 1580418000000L)
            return "included_in_upgrade_" + 1;
        if (time < 1581714000000L)
            return "included_in_upgrade_" + 2;
        if (time < 1582923600000L)
            return "included_in_upgrade_" + 3;
        return "included_in_upgrade_" + 4;
    }

    private static float getUpgradeChance() {
        long time = System.currentTimeMillis();
        if (time < 1579035600000L)
            return 0.20f;
        if (time < 1580418000000L)
            return 0.30f;
        if (time < 1581714000000L)
            return 0.50f;
        if (time < 1582923600000L)
            return 0.70f;
        return 1.0f;
    }

    public static boolean isIncludedInUpgrade() {
        String key = getUpgradeKey();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SBApplication.getAppContext());
        if (preferences.contains(key)) {
            return preferences.getBoolean(key, false);
        } else {
            // Draw once per stage and remember the result
            boolean includedInUpgrade = Math.random() <= getUpgradeChance();
            // apply writes asynchronously, so the result is returned at once without waiting for
            // the write.
            preferences.edit().putBoolean(key, includedInUpgrade).apply();
            return includedInUpgrade;
        }
    }
}
