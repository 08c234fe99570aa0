/*
 * Loads bitmaps by URL through a file cache in the directory held by the static path, either
 * synchronously via load or in the background via getImage, which reports to an ImageListener on
 * the thread that called getImage. run() calls load and posts SUCCESS with the bitmap, or FAILED,
 * to ImageHandler. path must be set before any load, since new File(path) fails on null.
 */
package net.welrelix.youhuiquan.imageutil;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.welrelix.youhuiquan.data.DataCache;

public class LoadImage implements Runnable {
	private String url;
	private ImageListener listener;

	private Handler handler = new ImageHandler();
	public static String path;

	public static boolean hasSDCard = Environment.MEDIA_MOUNTED
			.equals(Environment.getExternalStorageState());

	/**
	 * Loads the image synchronously, from the cache or the network; null on failure. A cached
	 * file that does not decode is loaded again.
	 */
	public static Bitmap load(String url) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		Bitmap bitmap = null;
		// The cache name is the URL's hashCode plus .jpg; for example, a hash of -12345 gives
		// -12345.jpg, so a given URL always maps to one file.
		File imageFile = new File(path + "/" + getFileName(url));

		if (imageFile.exists()) {
			bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		}
		if (bitmap == null) {
			try {
				URL imageUrl = new URL(url);
				InputStream is = imageUrl.openStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				if (bitmap == null) {
					return null;
				}
				FileOutputStream fileOutputStream = new FileOutputStream(
						imageFile);
				// Downloaded images are re-encoded as JPEG at quality 100 whatever their source
				// format; if only this write fails, the decoded bitmap is still returned.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	@Override
	public void run() {
		Bitmap bitmap = load(url);
		if (bitmap != null) {
			handler.sendMessage(handler.obtainMessage(ImageHandler.SUCCESS,
					bitmap));
		} else {
			handler.sendMessage(handler.obtainMessage(ImageHandler.FAILED, null));
		}
	}

	private LoadImage(String url, ImageListener listener) {
		this.url = url;
		this.listener = listener;
	}

	/**
	 * 得到一个图片
	 * 
	 * @param url
	 * @param listener
	 */
	public static void getImage(String url, ImageListener listener) {
		DataCache.es.execute(new LoadImage(url, listener));
	}

	/**
	 * 通过图片url得到本地文件名
	 * 
	 * @param url
	 * @return
	 */
	private static String getFileName(String url) {
		return String.valueOf(url.hashCode()) + ".jpg";
	}

	@SuppressLint("HandlerLeak")
	class ImageHandler extends Handler {
		public static final int SUCCESS = 100;
		public static final int FAILED = 101;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SUCCESS:
				listener.onSuccess((Bitmap) msg.obj);
				break;
			case FAILED:
				// Failure carries no message: onFailed always receives null.
				listener.onFailed(null);
				break;
			default:
				break;
			}
		}
	}
}
