/*
 * Tests offline download end to end. The user picks sections on DownloadActivity and confirms the
 * network and expiry dialogs. DownloadService then stores coupons, images and expiry times, and
 * its notification reports progress and reopens screens. The screen finishes and asks for a
 * service start; runService builds the service from that intent, then the test waits for it to
 * stop itself and drains writes before reading ArticleDao and UpdatetimeDao. Static state on
 * DownloadService (notification, isNotificationShown, intentList) is read directly, and
 * untilStarted with AppStart.hold catch a run partway.
 */
package net.welrelix.youhuiquan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.data.DataUtil;
import net.welrelix.youhuiquan.database.ArticleDao;
import net.welrelix.youhuiquan.database.UpdatetimeDao;
import net.welrelix.youhuiquan.imageutil.LoadImage;
import net.welrelix.youhuiquan.json.JsonUtil;
import net.welrelix.youhuiquan.vo.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {
	/**
	 * 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, more than int can hold; the 30L makes the whole
	 * product long.
	 */
	private static final long DAYS_30 = 30L * 24 * 3600 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();

	/** The notification's text views as the status bar shows them: title, then progress. */
	private String shown() {
		// Inflates the notification's RemoteViews into a real view so the text can be read the way
		// the status bar shows it.
		View v = DownloadService.notification.contentView.apply(app, null);
		return ((TextView) v.findViewById(R.id.textView2_upload_titie)).getText() + " "
				+ ((TextView) v.findViewById(R.id.textView1_upload_progress)).getText();
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work queued by the confirmation run before the next check.
		AppStart.idle(0);
	}

	private static DownloadService runService(Intent intent) {
		// Runs onCreate, then onStartCommand with flags 0 and start id 1.
		return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
	}

	/** Waits until the download screen has closed; returns the service start it asked for. */
	private Intent closedStartingService(final DownloadActivity screen) {
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return screen.isFinishing();
			}
		}, 10000));
		// Gives null if the screen closed without starting the service.
		return shadowOf(app).getNextStartedService();
	}

	private void waitForEnd(final DownloadService service) throws Exception {
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				// Stopping itself marks the end of a run; drainDb then lets pending stores finish.
				return shadowOf(service).isStoppedBySelf();
			}
		}, 30000));
		AppStart.drainDb();
	}

	/** Runs the main looper task by task until a run has begun (a new notification view is up), no further. */
	private static void untilStarted(RemoteViews before) throws InterruptedException {
		// Steps the main looper one task at a time so the test stops as soon as a new content view
		// replaces before, rather than running the whole download; it sleeps when nothing is
		// queued and gives up after 10 s.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		while ((DownloadService.notification == null || DownloadService.notification.contentView == before) && System.currentTimeMillis() < end)
			if (looper.isIdle())
				Thread.sleep(5);
			else
				looper.runOneTask();
		// Passing null waits for the first notification; passing the current view waits for the
		// next run's.
		assertTrue(DownloadService.notification.contentView != before);
	}

	@Test
	public void chosenSectionsAreStoredWithTheirImagesFor30Days() throws Exception {
		MainActivity main = AppStart.launch();
		main.findViewById(R.id.imageButton_download).performClick();
		final DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Button download = (Button) screen.findViewById(R.id.button_download), all = (Button) screen.findViewById(R.id.button_selectAll);
		// With nothing chosen, download only toasts.
		download.performClick();
		assertEquals("您还没有选择任何要下载的内容", ShadowToast.getTextOfLatestToast());
		// Select all picks all 5 sections; a second press clears the choice and restores the
		// label.
		all.performClick();
		assertEquals(5, DataCache.downloadList.size());
		all.performClick();
		assertEquals("全选", all.getText().toString());
		final View show = ((ViewGroup) screen.findViewById(R.id.linearLayout_show)).getChildAt(0);
		final View print = ((ViewGroup) screen.findViewById(R.id.linearLayout_print)).getChildAt(0);
		// Waits until both tiles have drawn their images before the test clicks them.
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return ((ImageView) show.findViewById(R.id.imageView_3)).getDrawable() != null
						&& ((ImageView) print.findViewById(R.id.imageView_2)).getDrawable() != null;
			}
		}, 10000));
		show.findViewById(R.id.frameLayout_1).performClick(); // 美食, section 1: 25 coupons
		print.findViewById(R.id.frameLayout_1).performClick(); // 餐饮打印, section 4: 3 coupons
		// A chosen tile shows its overlay; the two clicks leave 2 sections in the download list.
		assertEquals(View.VISIBLE, show.findViewById(R.id.imageView_conver1).getVisibility());
		assertEquals(2, DataCache.downloadList.size());

		// a device without Wi-Fi is off Wi-Fi
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		// Off Wi-Fi, one dialog warns about the network and a second about the 30-day expiry; only
		// after both are confirmed does the screen close and start the service.
		download.performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("非WIFI"));
		ok();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("30天"));
		ok();
		DownloadService service = runService(closedStartingService(screen));
		waitForEnd(service);

		// A finished run shows full progress, and its notification cancels itself when tapped.
		assertEquals("天津优惠券——下载完成 100%", shown());
		assertEquals(Notification.FLAG_AUTO_CANCEL, DownloadService.notification.flags);
		ArticleDao articles = new ArticleDao(app);
		UpdatetimeDao times = new UpdatetimeDao(app);
		assertEquals(25, articles.findBySectionId(1).size());
		assertEquals(3, articles.findBySectionId(4).size());
		assertEquals(0, articles.findBySectionId(2).size());
		for (int section : new int[] { 1, 4 }) {
			// Each section's time is set to storage time plus 30 days, so the gap to now must lie
			// within the last minute below 30 days.
			long ahead = times.getUpdatetime(section) - System.currentTimeMillis();
			assertTrue(ahead > DAYS_30 - 60000 && ahead <= DAYS_30);
			// Both image sizes of every coupon are saved under LoadImage.path, named by the URL's
			// hashCode plus .jpg.
			for (Article a : articles.findBySectionId(section))
				for (String url : new String[] { a.getImg().getUrl(), a.getImg().getOriginalurl() })
					assertTrue(url, new File(LoadImage.path, url.hashCode() + ".jpg").exists());
		}

		// nothing stored to fetch: the run ends at once
		DataUtil.setString(main, "download", "[]");
		// A plain intent carries no choice, so the service reads the stored download string, here
		// an empty array.
		waitForEnd(runService(new Intent(main, DownloadService.class)));
		assertEquals("天津优惠券——下载完成 100%", shown());
	}

	/** Taps the notification (its content, or with delete its dismissal); returns the screen it opens. */
	private Intent tap(boolean delete) {
		Notification n = DownloadService.notification;
		// delete picks the dismiss intent, otherwise the tap intent; NotificationDeleteService is
		// built from the saved intent rather than fired through the PendingIntent.
		Robolectric.buildService(NotificationDeleteService.class, shadowOf(delete ? n.deleteIntent : n.contentIntent).getSavedIntent()).create()
				.startCommand(0, 1);
		// Returns whichever activity the service started, or null if it started none.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void notificationTapOpensTheScreenOnTop() throws Exception {
		MainActivity main = AppStart.launch();
		// The stored choice [3] starts a run for section 3 without going through the screen.
		DataUtil.setString(main, "download", "[3]");
		DownloadService service = runService(new Intent(main, DownloadService.class));
		// Stops as soon as the run is under way, so the tap lands during the download.
		untilStarted(null);
		main.findViewById(R.id.imageButton_download).performClick(); // while downloading
		Intent top = shadowOf(main).getNextStartedActivity();
		// During a run a tap opens the same screen the download button just opened, and the
		// notification counts as shown.
		assertEquals(top.getComponent(), tap(false).getComponent());
		assertTrue(DownloadService.isNotificationShown);

		waitForEnd(service);
		// After the run ends, the screen opened from main is built and closed with back.
		Robolectric.buildActivity(DownloadActivity.class, top).setup().get().onBackPressed();
		// the copy that the tap opened is still on the stack
		assertEquals(top.getComponent(), tap(false).getComponent());
		// A finished run clears isNotificationShown, and dismissing the notification opens
		// nothing.
		assertFalse(DownloadService.isNotificationShown);
		assertNull(tap(true));
		// a tap brings back the main screen on top instead of a second one
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
				main.getPackageManager().getActivityInfo(main.getComponentName(), 0).launchMode);
	}

	@Test
	public void chosenIdsRoundTripThroughJson() {
		// Ids keep their order through JSON; a null array and an empty string both give null.
		assertArrayEquals(new int[] { 4, 1 }, JsonUtil.toIntArray(JsonUtil.toJsonIntArray(new int[] { 4, 1 })));
		assertNull(JsonUtil.toJsonIntArray(null));
		assertNull(JsonUtil.toIntArray(""));
	}

	@Test
	public void intentListIsAStackOfOpenScreens() {
		AppStart.freshProcess();
		DownloadService.destroyActivity(); // nothing open: only logged
		Intent a = new Intent(app, MainActivity.class), b = new Intent(app, DownloadActivity.class);
		// createActivity appends and destroyActivity drops the last entry; popping past empty
		// leaves the list empty.
		DownloadService.createActivity(a);
		DownloadService.createActivity(b);
		assertEquals(b, DownloadService.intentList.getLast());
		DownloadService.destroyActivity();
		assertEquals(a, DownloadService.intentList.getLast());
		DownloadService.destroyActivity();
		DownloadService.destroyActivity();
		assertTrue(DownloadService.intentList.isEmpty());
	}

	@Test
	public void secondStartStopsTheFirstAndStartsOver() throws Exception {
		MainActivity main = AppStart.launch();
		CountDownLatch one = new CountDownLatch(1), rest = new CountDownLatch(1);
		// The first latch is held once and the second four times, so the first run's request can
		// be released alone while later ones stay blocked.
		AppStart.hold(one);
		for (int i = 0; i < 4; i++)
			AppStart.hold(rest);
		try {
			DataUtil.setString(main, "download", "[1]");
			ServiceController<DownloadService> running = Robolectric.buildService(DownloadService.class, new Intent(main, DownloadService.class))
					.create().startCommand(0, 1);
			untilStarted(null); // the first run's request waits
			// A second start during a run: after the usual two dialogs, a third says a download is
			// in progress, and confirming it passes the new choice to the service.
			main.findViewById(R.id.imageButton_download).performClick();
			DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			((ViewGroup) screen.findViewById(R.id.linearLayout_print)).getChildAt(0).findViewById(R.id.frameLayout_1).performClick(); // section 4
			screen.findViewById(R.id.button_download).performClick();
			ok(); // off Wi-Fi
			ok(); // 30 days
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("正在进行中"));
			ok();
			// The same service receives start id 2; the test waits for the new run's notification
			// before releasing the first request.
			running.withIntent(closedStartingService(screen)).startCommand(0, 2);
			untilStarted(DownloadService.notification.contentView);
			one.countDown(); // one thread: the first run answers before the second
			waitForEnd(running.get());
		} finally {
			// Releases both latches even when an assertion fails, so no blocked request outlives
			// the test.
			one.countDown();
			rest.countDown();
		}
		assertEquals("天津优惠券——下载完成 100%", shown());
		ArticleDao articles = new ArticleDao(app);
		// Only the second choice, section 4, is stored; section 1 from the stopped first run has
		// no rows.
		assertEquals(3, articles.findBySectionId(4).size());
		assertEquals(0, articles.findBySectionId(1).size());
	}
}
