// Stand-in for the Mobile Ads SDK entry point (com.google.android.gms.ads.MobileAds): there is
// no ad network behind it; initialize only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i("MobileAds", "initialize: stand-in, no ads are fetched");
    }
}
