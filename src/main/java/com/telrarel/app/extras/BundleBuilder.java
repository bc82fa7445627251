/*
 * Fills one Bundle through chained putString and putFloat calls and hands that same instance back
 * from build.
 */
package com.telrarel.app.extras;

import android.os.Bundle;

public class BundleBuilder {

    private Bundle bundle = new Bundle();

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder putFloat(String key, float value) {
        bundle.putFloat(key, value);
        return this;
    }

    public Bundle build() {
        return bundle;
    }
}
