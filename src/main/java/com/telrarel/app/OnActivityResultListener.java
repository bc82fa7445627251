/*
 * Single-method callback receiving a request code, a result code and an Intent.
 */
package com.telrarel.app;

import android.content.Intent;

public interface OnActivityResultListener {
	void onDeleteConfirmed(int requestCode, int resultCode, Intent data);
}
