/*
 * Measures and empties the image cache by working on the files directly inside LoadImage.path;
 * when that path is unset or can't be listed, both methods get an empty array, so the size is
 * "0.00" and nothing is deleted.
 */
package net.welrelix.youhuiquan.imagedownloader;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

import net.welrelix.youhuiquan.imageutil.LoadImage;

/**
 * The image cache that LoadImage fills, the files under LoadImage.path.
 */
public class FileCache {

	public FileCache(Context context) {
	}

	/**
	 * 清除缓存
	 */
	public void clearCache() {
		for (File file : getFiles()) {
			file.delete();
		}
	}

	/**
	 * 缓存大小，单位M, for example "1.25"
	 */
	public String getCacheSizeToMB() {
		long size = 0;
		for (File file : getFiles()) {
			size += file.length();
		}
		// Example: 1310720 bytes / 1024 / 1024 = 1.25, formatted as "1.25".
		return new DecimalFormat("0.00").format(size / 1024.0 / 1024.0);
	}

	private File[] getFiles() {
		File[] files = LoadImage.path == null ? null : new File(LoadImage.path).listFiles();
		return files == null ? new File[0] : files;
	}
}
