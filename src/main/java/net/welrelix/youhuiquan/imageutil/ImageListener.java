/*
 * Receives a loaded bitmap on success or a message on failure.
 */
package net.welrelix.youhuiquan.imageutil;

import android.graphics.Bitmap;

public interface ImageListener {
	void onSuccess(Bitmap bitmap);
	void onFailed(String message);
}
