// Stand-in for the Mobile Ads banner view (com.google.android.gms.ads.AdView): a plain grey box
// that shows the word "Ad" once an ad is loaded, so the screen shows where the banner sits.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private static final String TAG = "AdView";
    private final TextView label;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.DKGRAY);
        // The height of a standard 50dp banner.
        label.setMinHeight(Math.round(50 * getResources().getDisplayMetrics().density));
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "loadAd: showing the placeholder");
        label.setText("Ad");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }
}
