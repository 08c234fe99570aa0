/*
 * Tests the tools tab and its download flow under Robolectric, using the recommended-app server at
 * APPS. The UI tests launch the app through AppStart, switch to the tools tab and poll the looper
 * until the list has filled, then click rows, dialog buttons and the download service. The
 * remaining tests exercise single helpers: DownLoadHelper's stop path, HttpQuery's value encoding,
 * CatcheHelper's file format, AsyncTaskWorker's shortcut and AppUtil's package lookup. main and
 * list are set by openTools and read by name, icon and download, so those helpers need openTools
 * to have run earlier in the same test.
 */
package net.welrelix.youhuiquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.welrelix.youhuiquan.toolbox.AppInfoDto;
import net.welrelix.youhuiquan.toolbox.AppUtil;
import net.welrelix.youhuiquan.toolbox.AsyncTaskWorker;
import net.welrelix.youhuiquan.toolbox.CatcheHelper;
import net.welrelix.youhuiquan.toolbox.DownLoadHelper;
import net.welrelix.youhuiquan.toolbox.DownloadServce;
import net.welrelix.youhuiquan.toolbox.HttpQuery;
import net.welrelix.youhuiquan.toolbox.IAsyncTaskWorkCallBack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 and 12: the recommended apps of the tools tab and their download. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	/**
	 * The app list, the icons (img/) and the APKs (apk/) all sit under this base, so the download
	 * URLs asserted below are built from it.
	 */
	private static final String APPS = "http://img.coupon-app.example:8080/";
	private MainActivity main;
	private ListView list;

	/** Launcher, then the tools tab, until it shows count rows. */
	private void openTools(final int count) {
		main = AppStart.launch();
		MainActivity.rbTools.setChecked(true);
		assertTrue("tools list", AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				// Looked up again on every poll, because the list view exists only after the tab
				// has inflated it and is null before that.
				list = (ListView) main.findViewById(R.id.com_hyhy_recommandapp_plugin_listView_appLlist);
				// Waiting for exactly count laid-out rows, not merely for the view, means the
				// adapter's data has arrived before any row is read.
				return list != null && list.getChildCount() == count;
			}
		}, 10000));
	}

	/**
	 * getChildAt returns laid-out child views, so row is a position on screen; it matches the
	 * adapter position only while the list is not scrolled.
	 */
	private String name(int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.com_hyhy_recommandapp_plugin_textView_appName)).getText().toString();
	}

	/**
	 * The drawable stays null until the row's icon has been loaded, which is what the icon waits
	 * below poll for.
	 */
	private Object icon(int row) {
		return ((ImageView) list.getChildAt(row).findViewById(R.id.com_hyhy_recommandapp_plugin_imageView_appIcon)).getDrawable();
	}

	/** Clicks a row that is not installed and "download" in its dialog; returns the service intent. */
	private Intent download(int row) {
		list.performItemClick(list.getChildAt(row), row, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		// Checking the dialog's app name against the row's ensures the latest dialog really
		// belongs to the row that was clicked.
		assertEquals(name(row), ((TextView) d.findViewById(R.id.com_hyhy_recommandapp_msgbox_appName)).getText().toString());
		d.findViewById(R.id.com_hyhy_recommandapp_msgBox_button_download).performClick();
		// getNextStartedService takes the intent off the shadow's queue, so each call returns the
		// next service started.
		return shadowOf(main).getNextStartedService();
	}

	@Test
	public void toolsTabListsAppsSavesIconsAndOpensOrOffersThem() {
		// opened before the splash's list came, with nothing cached: the tab stays empty when it comes
		main = AppStart.launch();
		// Cleared after launch so that the tab opens as if the list fetch had not yet finished,
		// and nothing is cached in this fresh test.
		ToolsFragment.netAppList = null;
		MainActivity.rbTools.setChecked(true);
		AppStart.idle(0);
		// The list then arrives late and handler gets message 0; the assert below expects that
		// even then no list view appears in this activity.
		ToolsFragment.netAppList = ToolsFragment.getNetAppList(APPS + "recommand_app/IGetAppList");
		ToolsFragment.handler.sendEmptyMessage(0);
		AppStart.idle(0);
		assertNull(main.findViewById(R.id.com_hyhy_recommandapp_plugin_listView_appLlist));

		// A second launch with netAppList now set shows both apps; the rows are expected in the
		// order 记账本, 天气通.
		openTools(2);
		assertEquals("记账本", name(0));
		assertEquals("天气通", name(1));
		assertTrue("icons", AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return icon(0) != null && icon(1) != null;
			}
		}, 10000));
		// Icons are expected to be saved in the files folder under the app's name plus ".png", not
		// under their URL's file name.
		File icon = new File(main.getFilesDir(), "记账本.png");
		assertTrue(icon.length() > 0 && new File(main.getFilesDir(), "天气通.png").length() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("简单好用的记账工具\n支持分类统计",
				((TextView) d.findViewById(R.id.com_hyhy_recommandapp_msgbox_textView_appIntroduction)).getText().toString());
		// The "no" button is expected only to close the dialog; the download is started afterwards
		// through download(0) with a new dialog.
		d.findViewById(R.id.com_hyhy_recommandapp_msgBox_button_no).performClick();
		assertFalse(d.isShowing());
		Intent service = download(0);
		assertEquals(DownloadServce.class.getName(), service.getComponent().getClassName());
		AppInfoDto app = (AppInfoDto) service.getSerializableExtra(DownloadServce.Intent_Flag_App);
		assertEquals(APPS + "apk/example.stub.jizhang.apk", app.getDownloadStringUrl());
		// The AppInfoDto handed to the service carries the saved icon's local path in iconUrl, not
		// the remote URL.
		assertEquals(icon.getPath(), app.getIconUrl());

		// an installed app opens
		ComponentName tianqi = new ComponentName("example.stub.tianqi", "example.stub.tianqi.Main");
		// An activity with a MAIN/LAUNCHER filter under the package makes the package manager
		// report 天气通 as installed and launchable, so clicking its row is expected to start that
		// activity.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(tianqi);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(tianqi, launcher);
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(tianqi, shadowOf(main).getNextStartedActivity().getComponent());

		// the list, icons as saved files, is cached when the page goes
		main.getSupportFragmentManager().beginTransaction()
				.remove(main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent)).commit();
		AppStart.idle(0);
		// Removing the fragment runs its teardown, after which the list is expected in
		// recappcatche.dat with the icon paths as saved files.
		List<AppInfoDto> cached = CatcheHelper.getInstance(main, "recappcatche.dat").getCatche();
		assertEquals(2, cached.size());
		assertEquals(icon.getPath(), cached.get(0).getIconUrl());
	}

	/** Keeps what each notification shows when it is posted (the host shows a copy of it). */
	@Implements(NotificationManager.class)
	public static class PostedText extends ShadowNotificationManager {
		/**
		 * Static and never cleared, so the test reads only the last entry.
		 */
		static final List<String> shown = new ArrayList<String>();

		@Implementation
		protected void notify(String tag, int id, Notification n) {
			// Applying the RemoteViews against the application context with no parent inflates the
			// layout and runs its actions, so the text read is what the notification showed when
			// posted.
			View v = n.contentView.apply(RuntimeEnvironment.getApplication(), null);
			shown.add(((TextView) v.findViewById(R.id.com_hyhy_recommandapp_notiy_textView_appName)).getText().toString());
			// Passing the call on keeps the shadow's record of active notifications, which
			// shadowOf(nm).size() counts.
			super.notify(tag, id, n);
		}
	}

	@Test
	@Config(shadows = PostedText.class)
	public void downloadServiceShowsProgressRefusesSecondAndOpensInstaller() throws Exception {
		openTools(2);
		Intent intent = download(0);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// create, then a start with startId 1 begins the first download; the same intent again,
		// with startId 2, is expected to be refused with a toast while the first is running.
		ServiceController<DownloadServce> controller = Robolectric.buildService(DownloadServce.class, intent).create().startCommand(0, 1);
		controller.startCommand(0, 2);
		assertEquals("这个应用正在下载中", ShadowToast.getTextOfLatestToast());
		// not started again by the system after a kill, which would hand it no intent
		assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(intent, 0, 3));
		// Up to 20000 ms are allowed for the service to finish the download and start the
		// installer activity.
		Intent installer = started(controller.get(), 20000);
		// By the time the installer starts, the progress notification is expected to be cancelled
		// and the service stopped by itself.
		assertEquals(0, shadowOf(nm).size());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertEquals("记账本 进度100%", PostedText.shown.get(PostedText.shown.size() - 1));
		// Robolectric has no external storage: the app's files
		File apk = new File(main.getFilesDir(), "记账本.apk");
		assertTrue(apk.length() > 0);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	/** Runs the looper until the service starts an activity. */
	private static Intent started(final DownloadServce service, long millis) {
		// A one-element array lets the anonymous Check store the intent it found; waitFor's result
		// is ignored, so on a timeout this returns null and the caller fails when it uses it.
		final Intent[] started = new Intent[1];
		AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return (started[0] = shadowOf(service).getNextStartedActivity()) != null;
			}
		}, millis);
		return started[0];
	}

	@Test
	public void downloadSavesToExternalStorageOrCancelsOnError() throws Exception {
		AppStart.freshProcess();
		List<AppInfoDto> apps = ToolsFragment.getNetAppList(APPS + "recommand_app/IGetAppList");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Row 1's download URL is pointed at a file the server does not have, so the download
		// fails after it has started.
		AppInfoDto broken = apps.get(1);
		broken.setDownloadStringUrl(APPS + "apk/missing.apk");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadServce.class).putExtra("app", broken);
		ServiceController<DownloadServce> controller = Robolectric.buildService(DownloadServce.class, intent).create().startCommand(0, 1);
		// One notification is posted at start, before the failure; after the error toast none is
		// left.
		assertEquals(1, shadowOf(nm).size());
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		}, 10000));
		assertEquals("网络可能发生错误：【记账本】  被取消下载", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(nm).size());

		// With external storage mounted, the service is expected to save under the external
		// directory in a folder named by the app_name string.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// withIntent reuses the same service instance with a new app extra; startId 2 starts the
		// second download on it.
		controller.withIntent(intent.putExtra("app", apps.get(2))).startCommand(0, 2);
		Intent installer = started(controller.get(), 20000);
		File apk = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_name) + "/天气通.apk");
		assertTrue(apk.length() > 0);
		assertEquals(Uri.fromFile(apk).getPath(), installer.getData().getPath());

		// a server that sends no length
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// sendResponseHeaders with length 0 makes the JDK server send a chunked body with no
		// Content-Length, so the download must work without knowing the total size.
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				x.sendResponseHeaders(200, 0);
				x.getResponseBody().write(new byte[100]);
				x.close();
			}
		});
		server.start();
		try {
			// The broken entry from above is reused with a local URL on the free port the server
			// picked (port 0 in its address).
			apps.get(1).setDownloadStringUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/jizhang.apk");
			controller.withIntent(intent.putExtra("app", apps.get(1))).startCommand(0, 3);
			assertNotNull(started(controller.get(), 20000));
			// Saved next to 天气通.apk, and its 100 bytes show the whole chunked body was written.
			assertEquals(100, new File(apk.getParentFile(), "记账本.apk").length());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aStoppedDownloadReportsItsStopAndLeavesNoFile() {
		Context context = RuntimeEnvironment.getApplication();
		final List<String> seen = new ArrayList<String>();
		DownLoadHelper helper = new DownLoadHelper(context);
		helper.setOnDownLoadListener(new DownLoadHelper.DownLoadListener() {
			public void onStartDownload() {
				seen.add("start");
			}

			public void OnGetCurrentDownLoadCount(long currentCount, long allCount) {
			}

			public void OnDownLoadErrorInfo(String errorInfo) {
				seen.add("error");
			}

			public void OnDownLoadCompleted() {
				seen.add("completed");
			}

			public void onDownloadStop() {
				seen.add("stop");
			}

			public void OnDownloadPase() {
			}
		});
		helper.downLoadFile(APPS + "apk/example.stub.jizhang.apk", "unused", "stopped.apk", context);
		// stop is only called once the start callback has come, so it stops a running download
		// rather than one not yet begun.
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return seen.contains("start");
			}
		}, 10000));
		helper.stop();
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return seen.size() > 1;
			}
		}, 10000));
		// The extra idle leaves time for late callbacks; the exact list then shows that no error
		// or completion was reported after the stop.
		AppStart.idle(100);
		assertEquals("[start, stop]", seen.toString());
		// The partly written file is expected to be deleted on stop.
		assertFalse(new File(context.getFilesDir(), "stopped.apk").exists());
	}

	@Test
	public void httpQueryEncodesItsValues() {
		Hashtable<String, String> query = new Hashtable<String, String>();
		query.put("action", "sendmail");
		query.put("sectionid", "4");
		query.put("ids", "403");
		query.put("pages", "1");
		// The address holds '+', which survives only if HttpQuery percent-encodes it, since form
		// decoding turns a bare '+' into a space; nanoTime makes each run's address different.
		query.put("email", "q+" + System.nanoTime() + "@example.com");
		assertEquals("{\"code\":0}", HttpQuery.requestByHttpGet("http://coupons.example/api/data.php", query));
	}

	/**
	 * Builds a cached entry whose download URL is APPS + "apk/" + id + ".apk" and whose package is
	 * "example.stub." + id; the slogan repeats the name.
	 */
	private static AppInfoDto app(String id, String name, String version, String icon) {
		AppInfoDto a = new AppInfoDto();
		a.setId(id);
		a.setAppName(name);
		a.setVersion(version);
		a.setSlogan(name);
		a.setIconUrl(icon);
		a.setDownloadStringUrl(APPS + "apk/" + id + ".apk");
		a.setPackageName("example.stub." + id);
		return a;
	}

	@Test
	public void cachedListMergesAddedRemovedAndUpdatedApps() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File oldIcon = new File(context.getFilesDir(), "old.png"), keptIcon = new File(context.getFilesDir(), "kept.png");
		context.getFilesDir().mkdirs();
		// Paths are relative to the working folder, so this test must run from the project folder,
		// where stubs/img exists.
		Files.copy(Paths.get("stubs/img/a3.png"), oldIcon.toPath());
		Files.copy(Paths.get("stubs/img/a3.png"), keptIcon.toPath());
		List<AppInfoDto> cache = new ArrayList<AppInfoDto>();
		cache.add(app("2", "旧记账本", "2.0", oldIcon.getPath()));
		cache.add(app("3", "天气通", "1.5", keptIcon.getPath()));
		cache.add(app("9", "已下架", "1.0", APPS + "img/a9.png"));
		// Called only to name the file: the static writeObject(list) takes no file name, and the
		// tools tab later reads recappcatche.dat.
		CatcheHelper.getInstance(context, "recappcatche.dat");
		CatcheHelper.writeObject(cache);

		openTools(2);
		assertEquals("记账本", name(0)); // updated: new fields, saved icon dropped
		assertEquals("每一笔都清楚",
				((TextView) list.getChildAt(0).findViewById(R.id.com_hyhy_recommandapp_plugin_textView_appIntroduction)).getText().toString());
		// Entry "2" at version 2.0 is replaced by the server's entry, and the icon file saved for
		// the old entry is expected to be deleted.
		assertFalse(oldIcon.exists());
		assertEquals("天气通", name(1)); // unchanged: its saved icon is read, not fetched again
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return icon(0) != null && icon(1) != null;
			}
		}, 10000));
		assertTrue(new File(context.getFilesDir(), "记账本.png").exists());
		assertTrue(keptIcon.exists());
		// Entry "3" keeps kept.png as its icon, so no second icon file is written for it.
		assertFalse(new File(context.getFilesDir(), "天气通.png").exists());
		// two rows: "9" removed, the net's own package ("1") left out, "3" not added twice
	}

	@Test
	public void catcheHelperStoresUrlsWithAlphaAndReadsThemBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<AppInfoDto> apps = new ArrayList<AppInfoDto>();
		apps.add(app("2", "记账本", "2.3", APPS + "img/a2.png"));
		CatcheHelper helper = CatcheHelper.getInstance(context, "test.dat");
		CatcheHelper.writeObject(apps);
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), "test.dat")));
		AppInfoDto stored = (AppInfoDto) ((List<?>) in.readObject()).get(0);
		in.close();
		assertEquals("http:\u03b1\u03b1img.coupon-app.example:8080\u03b1img\u03b1a2.png", stored.getIconUrl());
		assertEquals("http:\u03b1\u03b1img.coupon-app.example:8080\u03b1apk\u03b12.apk", stored.getDownloadStringUrl());
		AppInfoDto read = helper.getCatche().get(0);
		assertEquals(APPS + "img/a2.png", read.getIconUrl());
		assertEquals(APPS + "apk/2.apk", read.getDownloadStringUrl());
		// the same through the calls that name the file
		assertTrue(CatcheHelper.writeObject(apps, "named.dat", context));
		// writeObject with a file name reports success as a boolean; readObject reads the same
		// list back from that file.
		assertEquals(APPS + "img/a2.png", CatcheHelper.readObject("named.dat", context).get(0).getIconUrl());
	}

	@Test
	public void asyncTaskWorkerSkipsTheWorkWhenCheckWorkHasAResult() {
		final List<Object> finished = new ArrayList<Object>();
		// A non-null checkWork result is expected to go straight to finishTask, synchronously,
		// with doAsyncTask skipped.
		AsyncTaskWorker.doAsyncTask(new IAsyncTaskWorkCallBack() {
			public Object checkWork() {
				return "saved";
			}

			public Object doAsyncTask() {
				finished.add("work");
				return null;
			}

			public void finishTask(Object param) {
				finished.add(param);
			}
		});
		assertEquals("[saved]", finished.toString()); // at once, on this thread
		AsyncTaskWorker.doAsyncTask(new IAsyncTaskWorkCallBack() {
			public Object checkWork() {
				return null;
			}

			public Object doAsyncTask() {
				// With checkWork null, the work runs and returns its own thread, so finishTask can
				// tell whether it runs on a different thread.
				return Thread.currentThread();
			}

			public void finishTask(Object param) {
				finished.add(param != Thread.currentThread() ? "fetched" : "work on the main thread");
			}
		});
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return finished.size() > 1;
			}
		}, 10000));
		assertEquals("[saved, fetched]", finished.toString());
	}

	@Test
	public void appUtilFindsOnlyInstalledPackages() {
		Context context = RuntimeEnvironment.getApplication();
		// An empty package name gives false, as does a package that is not installed;
		// installPackage on the shadow then makes the lookup true.
		assertFalse(AppUtil.checkApkExist(context, ""));
		assertFalse(AppUtil.checkApkExist(context, "example.stub.jizhang"));
		PackageInfo installed = new PackageInfo();
		installed.packageName = "example.stub.jizhang";
		shadowOf(context.getPackageManager()).installPackage(installed);
		assertTrue(AppUtil.checkApkExist(context, "example.stub.jizhang"));
	}
}
