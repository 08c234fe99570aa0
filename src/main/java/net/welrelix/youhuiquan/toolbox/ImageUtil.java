/*
 * Two static helpers: one fetches a Drawable from a url over a blocking stream on the calling
 * thread, and the other paints a Drawable into a new ARGB_8888 bitmap.
 */
package net.welrelix.youhuiquan.toolbox;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageUtil {
	/**
	 * 从网络上下载图片, null on failure.
	 */
	public static Drawable loadImageFromNetwork(String url) {
		try {
			InputStream is = new URL(url).openStream();
			try {
				// The stream is closed in finally even when decoding throws; an IOException from
				// opening, reading or closing turns into null.
				return Drawable.createFromStream(is, "src");
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Draws the drawable at its own size onto a new bitmap; null gives null.
	 */
	public static Bitmap convertDrawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		// A drawable with no intrinsic size reports -1, so each side is clamped to at least 1 px,
		// because createBitmap rejects zero or negative sizes.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
