/*
 * Does all its work in a single start. It marks the download notification as no longer shown when
 * that notification auto-cancels, launches and registers any carried Intent with DownloadService,
 * then stops itself.
 */
package net.welrelix.youhuiquan;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotificationDeleteService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The flags must equal FLAG_AUTO_CANCEL exactly; if any other flag is set too,
		// isNotificationShown stays unchanged.
		if (DownloadService.notification != null && DownloadService.notification.flags == Notification.FLAG_AUTO_CANCEL)
			DownloadService.isNotificationShown = false;
		
		// Opens the Intent carried in the INTENT_KEY extra, if there is one.
		if (intent.hasExtra(DownloadService.INTENT_KEY)) {
			Intent top = intent.getParcelableExtra(DownloadService.INTENT_KEY);
			startActivity(top);
			DownloadService.createActivity(top);
		}
		
		// All work is done above, so the service stops right after this start.
		stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}
}
