/*
 * Puts images from LoadImage into ImageViews and guards against reused views. download records the
 * latest url for each view and clears the view when that url changed. The callback then goes
 * through show, which applies a result only while its url is still the view's latest. Keys are
 * weak, so an entry goes away with its view.
 */
package net.welrelix.youhuiquan.imagedownloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

import net.welrelix.youhuiquan.imageutil.ImageListener;
import net.welrelix.youhuiquan.imageutil.LoadImage;

/**
 * 图片下载器: shows images through LoadImage, from its file cache or the network.
 */
public class ImageDownloader {
	/**
	 * The last url asked for each view. List rows are reused, so an answer for an older url is
	 * dropped.
	 */
	private Map<ImageView, String> urls = new WeakHashMap<ImageView, String>();

	public ImageDownloader(Context context) {
	}

	public void download(String url, ImageView view) {
		download(url, view, null);
	}

	/**
	 * Must be called on a thread with a Looper; the image is set and the listener called there.
	 * The listener is called when the load ends, also when it failed (the view then stays empty).
	 */
	public void download(final String url, final ImageView view,
			final ImageDownloadFinishListener listener) {
		// put returns the previous url, and the drawable is cleared only when that differs, so
		// asking again for the same url keeps the current image instead of blanking it.
		if (!url.equals(urls.put(view, url))) {
			view.setImageDrawable(null);
		}
		LoadImage.getImage(url, new ImageListener() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				show(url, view, bitmap, listener);
			}

			@Override
			public void onFailed(String message) {
				show(url, view, null, listener);
			}
		});
	}

	private void show(String url, ImageView view, Bitmap bitmap,
			ImageDownloadFinishListener listener) {
		// A stale answer is dropped whole, so the listener is not called for it either.
		if (!url.equals(urls.get(view))) {
			return;
		}
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
		if (listener != null) {
			listener.onFinish();
		}
	}

	/**
	 * Loads the image into the cache on the calling thread and returns it, or null on failure.
	 */
	public Bitmap downloadBitmap(String url) {
		return LoadImage.load(url);
	}
}
