/*
 * Shows or hides an AdView, and optionally a fallback view with it, depending on whether ads have
 * been removed. The constructor applies the last stored choice from AppPreferences at once, then
 * creates a BillingManager with updateVisibility as its callback. updateVisibility asks the
 * billing side, stores the answer and updates the views. After pause the manager is disposed and
 * later answers are ignored.
 */
package com.telrarel.app.views;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telrarel.app.AppPreferences;
import com.telrarel.app.billing.BillingManager;

public class AdVisibilityController {
    private final AdView adView;
    private final BillingManager notifier;
    private boolean paused;
    private final View fallbackView;

    public AdVisibilityController(AdView adView) {
        this(adView, null);
    }

    public AdVisibilityController(AdView adView, View fallbackView) {
        // Uses the stored preference so the views are right before the billing check answers.
        if (AppPreferences.isAdsVisible()) {
            adView.setVisibility(View.VISIBLE);
            if (fallbackView != null) {
                fallbackView.setVisibility(View.VISIBLE);
            }
        } else {
            adView.setVisibility(View.GONE);
            if (fallbackView != null) {
                fallbackView.setVisibility(View.GONE);
            }
        }
        this.adView = adView;
        this.fallbackView = fallbackView;
        this.notifier = new BillingManager(this::updateVisibility);
    }

    public void pause() {
        this.adView.pause();
        this.notifier.dispose();
        this.paused = true;
    }

    public void updateVisibility() {
        try {
            // The answer arrives in a callback, and showAds true means ads stay visible.
            this.notifier.checkAdsRemoved(showAds -> {
                // paused is never cleared, so once pause has run, no answer changes the views or
                // the preference.
                if (!this.paused) {
                    AppPreferences.setAdsVisible(showAds);
                    if (showAds) {
                        AdVisibilityController.this.adView.setVisibility(View.VISIBLE);
                        if (this.fallbackView != null) {
                            this.fallbackView.setVisibility(View.VISIBLE);
                        }
                        // An ad is requested only when ads are shown.
                        AdRequest adRequest = new AdRequest.Builder().build();
                        AdVisibilityController.this.adView.loadAd(adRequest);
                    } else {
                        AdVisibilityController.this.adView.setVisibility(View.GONE);
                        if (this.fallbackView != null) {
                            this.fallbackView.setVisibility(View.GONE);
                        }
                    }
                }
            });
        } catch (IllegalStateException ignored) {
        }
    }
}
