// Stand-in for the Mobile Ads request (com.google.android.gms.ads.AdRequest): an empty request
// that AdView.loadAd accepts.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
