/*
 * Downloads one URL to a file on a background thread and reports start, progress, pause, stop,
 * completion and errors to a listener through a Handler bound to the creating thread's looper.
 * downLoadFile starts the worker, which reads the response in 8 KB chunks, updates the shared
 * count and totalLength fields, and posts integer message codes that handleMessage turns into
 * listener calls. setPasue and stop/setStop are meant to be called from another thread while the
 * worker runs, and both flags are volatile so the loop sees changes. On success the saved file is
 * handed to an ACTION_VIEW intent as an APK. On stop or error the partial file is deleted.
 */
package net.welrelix.youhuiquan.toolbox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载辅助类
 * 
 */
public class DownLoadHelper {
	/**
	 * 当前下载的个数
	 */
	private static final int Current_Count = 0;
	/**
	 * 下载完成
	 */
	private static final int Download_Finish = 1;
	/**
	 * 下载出错
	 */
	private static final int Occur_Error = 2;
	/**
	 * 下载停止
	 */
	private static final int Download_Stop = 3;
	/**
	 * 暂停下载
	 */
	private static final int Download_Pasue = 4;
	/**
	 * 开始下载
	 */
	private static final int Download_Start = 5;
	/**
	 * 线程
	 */
	private Thread thread;
	/**
	 * 当前下载的字节数
	 */
	private int count = 0;
	/**
	 * 全部的字节数
	 */
	private int totalLength;
	/**
	 * 上下文环境
	 */
	private Context context;
	/**
	 * 是否停止下载
	 */
	private volatile boolean isStop = false;
	/**
	 * 下载监听器
	 */
	private DownLoadListener downLoadListener;
	/**
	 * 是否暂停下载
	 */
	private volatile boolean pasue = false;

	public boolean isPasue() {
		return pasue;
	}

	/**
	 * Setting true parks the worker after its current chunk. It posts the pause message once, then
	 * polls every second until the flag is cleared or stop is requested.
	 */
	public void setPasue(boolean pasue) {
		this.pasue = pasue;
	}

	public boolean isStop() {
		return isStop;
	}

	/**
	 * Has the same effect as stop(). downLoadFile does not clear this flag, so once it is set, a
	 * later download on the same helper ends after its first chunk.
	 */
	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	/**
	 * 下载监听器
	 * 
	 */
	public static interface DownLoadListener {
		/**
		 * 获取当前下载的字节数
		 * 
		 * @param currentCount
		 *            当前字节数
		 * @param allCount
		 *            全部字节数
		 */
		void OnGetCurrentDownLoadCount(long currentCount, long allCount);

		/**
		 * 获取下载错误的详细消息
		 * 
		 * @param errorInfo
		 *            错误信息
		 */
		void OnDownLoadErrorInfo(String errorInfo);

		/**
		 * 关于下载完成后的操作
		 */
		void OnDownLoadCompleted();

		/**
		 * 关于下载停止的操作
		 */
		void onDownloadStop();

		/**
		 * 关于下载暂停的操作
		 */
		void OnDownloadPase();

		/**
		 * 关于开始下载的操作
		 */
		void onStartDownload();
	}

	/**
	 * ui主线程的进行下载消息的拉取。
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the looper thread. count and totalLength are read when the message is
			// handled, not when it was sent, so several queued progress messages may all report
			// the latest count.
			switch (msg.what) {
			case Current_Count:
				if (downLoadListener != null)
					downLoadListener.OnGetCurrentDownLoadCount(count,
							totalLength);
				break;
			case Download_Finish:
				if (downLoadListener != null)
					downLoadListener.OnDownLoadCompleted();
				break;
			case Occur_Error:
				if (downLoadListener != null) {
					// The text comes from the "key" Bundle entry written by sendMsgToUiHandler.
					String errorInfo = msg.getData().getString("key");
					downLoadListener.OnDownLoadErrorInfo(errorInfo);
				}
				break;
			case Download_Stop:
				if (downLoadListener != null)
					downLoadListener.onDownloadStop();
				break;
			case Download_Pasue:
				if (downLoadListener != null)
					downLoadListener.OnDownloadPase();
				break;
			case Download_Start:
				if (downLoadListener != null)
					downLoadListener.onStartDownload();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * The uiHandler field is created during construction with the no-argument Handler constructor,
	 * which needs a looper on the current thread, so construct this on the main thread.
	 */
	public DownLoadHelper(Context _context) {
		this.setContext(_context);
	}

	/**
	 * 根据地址下载文件并保存到sd卡上
	 * 
	 * @param url
	 *            下载地址
	 * @param dicPath
	 *            文件存放目录
	 * @param fileName
	 *            文件名称
	 * @param context
	 *            上下文
	 */
	public void downLoadFile(final String url, final String dicPath,
			final String fileName, final Context context) {
		// count is reset on the caller's thread before the worker starts. totalLength is not
		// reset, so it keeps its previous value if the new response has no Content-Length.
		count = 0;
		thread = new Thread(new Runnable() {
			public void run() {
				HttpURLConnection httpConnection = null;
				InputStream inputStream = null;
				FileOutputStream fos = null;
				File download_file = null;
				try {
					URL _url = new URL(url);
					httpConnection = (HttpURLConnection) _url.openConnection();
					String sProperty = "bytes:0-";
					httpConnection.setRequestProperty("RANGE", sProperty);
					httpConnection.setConnectTimeout(5000);
					// Forces the request to be sent. The status is not checked here;
					// HttpURLConnection makes getInputStream throw for error statuses, which ends
					// in the generic catch.
					httpConnection.getResponseCode();
					inputStream = httpConnection.getInputStream();

					// Starts at index 1 because HttpURLConnection reports the status line at index
					// 0 with a null key. The first null key ends the scan.
					for (int j = 1;; j++) {
						String header = httpConnection.getHeaderFieldKey(j);
						if (header == null)
							break;

						if (header.toLowerCase().equals(
								"content-length".toLowerCase())) {
							String value = httpConnection.getHeaderField(header);
							// A length beyond int range throws NumberFormatException, which is
							// reported as an error.
							totalLength = Integer.parseInt(value);
							break;
						}
					}
					// The target depends on whether external storage is mounted: dicPath/fileName,
					// or fileName in the app's files directory. An existing file there is removed
					// before writing.
					if (DownLoadHelper.this.isExternalStorageWriteable()) {
						download_file = new File(dicPath + "/" + fileName);
						if (download_file.exists())
							download_file.delete();
					} else {
						download_file = new File(context.getFilesDir()
								.getAbsolutePath() + "/" + fileName);
						if (download_file.exists())
							download_file.delete();
					}
					if (inputStream != null) {
						if (DownLoadHelper.this.isExternalStorageWriteable()) {
							File dic = new File(dicPath);
							if (!dic.exists()) {
								dic.mkdirs();
							}
							download_file = new File(dicPath + "/" + fileName);
							fos = new FileOutputStream(download_file);
						} else
							fos = context.openFileOutput(fileName,
									Context.MODE_WORLD_READABLE);
						byte[] buf = new byte[8192];
						int ch = -1;
						DownLoadHelper.this.sendMsgToHandler(Download_Start);
						// This counter is never reset during a download, so only the first pause
						// posts Download_Pasue; later pauses in the same download are silent.
						int pasueFlag = 0;// 为了保证只发送一次消息
						while ((ch = inputStream.read(buf)) != -1) {
							Thread.sleep(1000);// 这里暂停下表示延迟下写文件
							fos.write(buf, 0, ch);
							// Only the worker writes count; the UI thread reads it when it handles
							// the progress message.
							count += ch;
							DownLoadHelper.this
									.sendMsgToHandler(Current_Count);
							// Leaves when the pause is cleared or stop is set. Breaking here lands
							// on the isStop check below, which ends the read loop.
							while (DownLoadHelper.this.pasue) {
								if (pasueFlag == 0) {
									DownLoadHelper.this
											.sendMsgToHandler(Download_Pasue);
									pasueFlag++;
								}
								if (DownLoadHelper.this.isStop) {
									break;
								}
								Thread.sleep(1000);
							}
							if (DownLoadHelper.this.isStop) {
								break;
							}
						}
						inputStream.close();
						fos.close();
						httpConnection.disconnect();
						// Example: stop() during a download breaks the loop, posts Download_Stop
						// and deletes the partial file without opening it. Otherwise
						// Download_Finish is posted and the file is opened.
						if (!DownLoadHelper.this.isStop) {
							DownLoadHelper.this.sendMsgToHandler(Download_Finish);
							if (DownLoadHelper.this.isExternalStorageWriteable())
								DownLoadHelper.this.openFile(download_file);
							else {
								// Rebuilds the internal path so it matches where openFileOutput
								// wrote, under getFilesDir.
								download_file = new File(context
										.getFilesDir().getAbsolutePath()
										+ "/" + fileName);
								DownLoadHelper.this.openFile(download_file);
							}
						} else {
							if (DownLoadHelper.this.isStop) {
								DownLoadHelper.this
										.sendMsgToHandler(Download_Stop);
								if (download_file != null
										&& download_file.exists())
									download_file.delete();
							}
							return;
						}
					}
				} catch (ConnectException ex) {
					// ConnectException is caught before Exception because it is a subclass. It
					// gets a fixed message, while other failures pass their own message. Both
					// branches delete any partial file.
					DownLoadHelper.this.sendMsgToUiHandler("网络出现问题，无法继续下载",
							Occur_Error);
					if (download_file != null && download_file.exists())
						download_file.delete();
				} catch (Exception ex) {
					DownLoadHelper.this.sendMsgToUiHandler(
							ex.getLocalizedMessage(), Occur_Error);
					if (download_file != null && download_file.exists())
						download_file.delete();
				}
			}
		});
		thread.start();
	}

	/**
	 * 判断sdCard是否可写
	 * 
	 * @return
	 */
	private boolean isExternalStorageWriteable() {
		boolean mExternalStorageWriteable = false;
		// Only MEDIA_MOUNTED counts as writable. States such as MEDIA_MOUNTED_READ_ONLY make the
		// download use internal storage instead.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageWriteable = false;
		}
		return mExternalStorageWriteable;
	}

	/**
	 * 关闭下载
	 */
	public void stop() {
		// The download loop sees the flag, stops and deletes the partial file.
		isStop = true;
	}

	/**
	 * 打开下载的文件
	 * 
	 * @param file
	 */
	private void openFile(File file) {
		Intent intent = new Intent();
		// Required because context may be a Service or other non-Activity context when
		// startActivity is called. The APK MIME type routes the intent to the package installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 设置监听器
	 * 
	 * @param _downLoadListener
	 */
	public void setOnDownLoadListener(DownLoadListener _downLoadListener) {
		downLoadListener = _downLoadListener;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * 发送消息给ui主线程
	 * 
	 * @param value
	 * @param what
	 */
	private void sendMsgToUiHandler(String value, int what) {
		// The text travels in a Bundle under "key", the same key handleMessage reads for
		// Occur_Error.
		Message message = new Message();
		message.what = what;
		Bundle bundle = new Bundle();
		bundle.putString("key", value);
		message.setData(bundle);
		uiHandler.sendMessage(message);
	}

	private void sendMsgToHandler(int what) {
		Message message = new Message();
		message.what = what;
		uiHandler.sendMessage(message);
	}
}
