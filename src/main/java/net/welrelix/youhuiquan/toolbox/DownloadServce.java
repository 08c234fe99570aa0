/*
 * Service that starts one DownLoadHelper per requested app and shows that download's progress in a
 * notification whose id is the start id. onStart reads an AppInfoDto from the intent, refuses ids
 * already in the static taskQueue, shows the notification built by InitialNotification, and
 * downloads the APK into a folder named after this app. Listener callbacks update or cancel the
 * notification. When the last id leaves the queue after completion or an error, the service stops
 * itself.
 */
package net.welrelix.youhuiquan.toolbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.welrelix.youhuiquan.R;

public class DownloadServce extends Service {

	public static final String Intent_Flag_App = "app";

	private Context context = this;
	private IBinder mBinder = new DownloadServceBinder();
	private NotificationManager notificationManager;
	/**
	 * 下载任务队列
	 */
	private static List<String> taskQueue = new ArrayList<String>();

	public class DownloadServceBinder extends Binder {
		/**
		 * Package-private, so only code in this package can reach the service instance through the
		 * binder.
		 */
		DownloadServce getService() {
			return DownloadServce.this;
		}

		public void test(String message) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Service's default onStartCommand calls the deprecated onStart below, so this super call
		// is what actually starts each download.
		super.onStartCommand(intent, flags, startId);
		// A download killed with its process can't go on, so the system is not asked to start
		// this again (it would do so with no intent).
		return START_NOT_STICKY;
	}

	/**
	 * 
	 * @param intent AppInfoDto
	 *            需要下载app的对象
	 */
	@Override
	public void onStart(Intent intent, final int startId) {
		// The notification is built before the duplicate check, so a refused request still builds
		// one but never shows it.
		AppInfoDto app = (AppInfoDto) intent.getSerializableExtra(Intent_Flag_App);

		final Notification notification = InitialNotification(app);

		// taskQueue is static, so it outlives a single service instance within the process and
		// keeps duplicate ids refused across restarts of the service.
		if (!taskQueue.contains(app.getId())) {
			taskQueue.add(app.getId());
		} else {
			Toast.makeText(context, "这个应用正在下载中", Toast.LENGTH_SHORT).show();
			return;
		}
		// Using startId as the notification id gives each accepted request its own notification,
		// and the callbacks below update and cancel it by that id.
		notificationManager.notify(startId, notification);

		// The helper is created on the main thread, so its Handler delivers callbacks there. The
		// listener is set after the download thread starts, but no message can be handled before
		// onStart returns, so none is missed.
		final DownLoadHelper helper = new DownLoadHelper(context);
		helper.downLoadFile(app.getDownloadStringUrl(),
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/" + getResources().getString(R.string.app_name)
						+ "/", app.getAppName() + ".apk", context);
		helper.setOnDownLoadListener(new  DownLoadHelper.DownLoadListener() {

			@Override
			public void onStartDownload() {
				
			}
			@Override
			public void OnGetCurrentDownLoadCount(long currentCount,
					long allCount) {
				// With no Content-Length the total is unknown (0).
				int currentProgress = allCount > 0 ? (int) (currentCount * 100 / allCount) : 0;
				// Example: 1,048,576 of 4,194,304 bytes gives 104,857,600 / 4,194,304 = 25, shown
				// as "进度25%".
				notification.contentView.setTextViewText(
						R.id.com_hyhy_recommandapp_notiy_textView_appName,
						app.getAppName() + " 进度" + currentProgress + "%");
				notification.contentView.setProgressBar(
						R.id.com_hyhy_recommandapp_notiy_progressBar, 100,
						currentProgress, false);
				notificationManager.notify(startId, notification);
			}

			@Override
			public void OnDownLoadErrorInfo(String errorInfo) {
				Toast.makeText(context,
						"网络可能发生错误：【" + app.getAppName() + "】  被取消下载",
						Toast.LENGTH_SHORT).show();
				// 首先需要删除通知
				notificationManager.cancel(startId);
				// 然后需要在当前任务中删除
				if (taskQueue.size() > 0) {
					for (int i = 0; i < taskQueue.size(); i++) {
						if (taskQueue.get(i).equals(app.getId()))
							taskQueue.remove(i);
					}
				}
				// Stops the service only when no other app download is still listed.
				if (taskQueue.size() == 0) {
					stopSelf();
				}
			}

			@Override
			public void OnDownLoadCompleted() {
				notificationManager.cancel(startId);
				// 然后需要在当前任务中删除
				if (taskQueue.size() > 0) {
					for (int i = 0; i < taskQueue.size(); i++) {
						if (taskQueue.get(i).equals(app.getId()))
							taskQueue.remove(i);
					}
				}
				// Same removal and stop rule as the error path, but without a toast.
				if (taskQueue.size() == 0) {
					stopSelf();
				}
			}

			@Override
			public void onDownloadStop() {
				
			}

			@Override
			public void OnDownloadPase() {

			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 初始化notification
	 */
	private Notification InitialNotification(AppInfoDto app) {
		// 显示在ticker中的文字
		String tickerText = "开始下载 " + app.getAppName();
		// 现在的显示时间
		long when = System.currentTimeMillis();
		// 创建一个通知
		Notification notification = new Notification(
				android.R.drawable.stat_sys_download, tickerText, when);
		// 通知显示的标题和内容
		notification.contentView = new RemoteViews(getApplication()
				.getPackageName(), R.layout.com_hyhy_recommandapp_plugin_notiy);

		// 设置点击notification消息后跳转的activity
		notification.contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, ConfigActivity.class), 0);

		// Starts at 0 of 100, matching the percentage scale used by the progress callback.
		notification.contentView.setTextViewText(
				R.id.com_hyhy_recommandapp_notiy_textView_appName,
				app.getAppName());
		notification.contentView.setProgressBar(
				R.id.com_hyhy_recommandapp_notiy_progressBar, 100, 0, false);
		//initial icon
		File imgFile = new File(app.getIconUrl());
		// The icon is set only when getIconUrl names an existing local file; otherwise the
		// layout's default image stays.
		if(imgFile.exists()){
			Drawable icon = Drawable.createFromPath(app.getIconUrl());
			notification.contentView.setImageViewBitmap(R.id.com_hyhy_recommandapp_notiy_imageView_appIcon,ImageUtil.convertDrawableToBitmap(icon));
		}
		return notification;
	}

}
