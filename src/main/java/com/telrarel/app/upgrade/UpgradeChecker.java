package com.telrarel.app.upgrade;

import android.os.Build;

import com.telrarel.app.AppPreferences;
import com.telrarel.app.AppUtils;

public class UpgradeChecker {

    /**
     * The rollout draw is stored only for installs that pass all the checks before it.
     */
    public static boolean shouldShowUpgrade() {
        if (System.currentTimeMillis() > 1584651600000L)
            return false;

        if (Build.VERSION.SDK_INT < 23)
            return false;

        if (AppUtils.isPackageInstalled("com.drawing.sketch"))
            return false;

        if (!UpgradeRollout.isIncludedInUpgrade())
            return false;

        return shouldShowPrompt(AppPreferences.getLastUpgradeUserResponse(),
                AppPreferences.getLastUpgradeMessageTime());
    }

    private static boolean shouldShowPrompt(String lastPromptResponse, Long lastMessageTime) {
        // If no prompt has been shown yet, show once more than 48 hours have passed since install;
        // otherwise show again after at least 4 hours, unless the prompt was answered 'Cancel'.

        if (lastMessageTime == null) {
            long firstInstallTime = AppUtils.getFirstInstallTime();
            // Strictly more than 48 hours, while a repeat prompt needs 4 hours or more.
            return AppUtils.hoursSince(firstInstallTime) > 48;
        } else {
            return !"cancel".equals(lastPromptResponse)
                    && AppUtils.hoursSince(lastMessageTime) >= 4;
        }
    }

    public static void recordPrompt(String userResponse) {
        // A null response is rejected; the stored response and time drive the next
        // shouldShowPrompt decision.
        if (userResponse == null)
            throw new IllegalArgumentException();
        AppPreferences.setLastUpgradeUserResponse(userResponse);
        AppPreferences.setLastUpgradeMessageTime(System.currentTimeMillis());
    }
}
