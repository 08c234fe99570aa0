/*
 * Callback interface with a single notice that a download has finished.
 */
package net.welrelix.youhuiquan.imagedownloader;

public interface ImageDownloadFinishListener {
	/**
	 * 下载完成
	 */
	void onFinish();
}
