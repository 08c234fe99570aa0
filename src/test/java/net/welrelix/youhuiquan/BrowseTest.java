/*
 * End-to-end tests built on AppStart. Each test starts a fresh app from the launcher against the
 * stub server, then taps, scrolls and touches real views. It checks views, toasts, started
 * Intents, DataCache and the DAOs. Background timing is controlled in two ways: latches hold the
 * request pool or the database queue, and waitHttp waits until the request pool has finished every
 * submitted task before it flushes the main looper and the database queue. The private helpers
 * build the activity that a started Intent names, find a pager page by its title, read text, and
 * make one- or two-finger MotionEvents.
 */
package net.welrelix.youhuiquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.data.DataUtil;
import net.welrelix.youhuiquan.database.ArticleDao;
import net.welrelix.youhuiquan.database.SectionDao;
import net.welrelix.youhuiquan.database.UpdatetimeDao;
import net.welrelix.youhuiquan.vo.Article;
import net.welrelix.youhuiquan.vo.Image;
import net.welrelix.youhuiquan.vo.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-7 and 14, from the launcher through the app's own screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * DAOs built on this context read and write the app's stored data directly, before and after
	 * the screens run.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void splashFetchesStoresAndClearsThenUsesStoredSections() {
		long now = System.currentTimeMillis();
		// The coupon is stored in section 9 before launching; the splash's fetch clears stored
		// coupons, so section 9 is empty afterwards.
		new ArticleDao(app).addArticle(9, Arrays.asList(new Article(1, 9, "t", now, 1f, "d", new Image("u", "o", 0, 0, 0))));

		MainActivity main = AppStart.launch();
		assertNotNull(main);
		// The stub server answers with 5 sections, the recorded update time is no earlier than the
		// start, and the tools list fetched at start holds 3 apps.
		assertEquals(5, new SectionDao(app).getSections().size());
		assertTrue(DataUtil.getLong(app, DataUtil.UPDATE) >= now);
		assertEquals(0, new ArticleDao(app).findBySectionId(9).size());
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return ToolsFragment.netAppList != null;
			}
		}, 10000));
		assertEquals(3, ToolsFragment.netAppList.size());

		// a second start within 6 h shows what is stored, not what the server has
		SectionDao sections = new SectionDao(app);
		// addSection replaces what is stored, so just the first two sections remain; both of them
		// are show sections, so 2 tiles appear.
		sections.addSection(sections.getSections().subList(0, 2));
		assertEquals(2, showTiles());
		// unless nothing is stored
		sections.addSection(new ArrayList<Section>());
		// Of the server's 5 sections, 3 are show tiles and the other 2 are the print tiles counted
		// in the grid test.
		assertEquals(3, showTiles());
	}

	/** Starts the app and counts the show grid's tiles once it has some. */
	private static int showTiles() {
		// Each call resets static state and builds a new MainActivity, so each count comes from a
		// fresh start.
		final View show = AppStart.launch().findViewById(R.id.linearLayout_show);
		AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return AppStart.tiles(show)[0] > 0;
			}
		}, 10000);
		return AppStart.tiles(show)[0];
	}

	@Test
	public void tabsShowOnePageEachAndBackTwiceExits() {
		MainActivity main = AppStart.launch();
		View coupon = main.findViewById(R.id.linearLayout_show);
		MainActivity.rbFavorite.performClick();
		AppStart.idle(0);
		// Button_clear lives on the favorite page, so its visibility stands for that page's
		// visibility.
		View favorite = main.findViewById(R.id.Button_clear);
		assertTrue(favorite.isShown());
		assertFalse(coupon.isShown());
		MainActivity.rbCoupon.performClick();
		AppStart.idle(0);
		assertTrue(coupon.isShown());
		assertFalse(favorite.isShown());

		// The first back press only shows the exit hint; the second one finishes the activity.
		main.onBackPressed();
		assertEquals("再次点击后退键退出程序", ShadowToast.getTextOfLatestToast());
		main.onBackPressed();
		assertTrue(main.isFinishing());

		// recreated (say, turned): one coupon page, no restored copy beside a new one
		MainActivity turned = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().recreate().get();
		AppStart.idle(0);
		// Exactly one child in tabcontent after recreate means the restored fragment and the newly
		// created one were not both added.
		assertEquals(1, ((ViewGroup) turned.findViewById(android.R.id.tabcontent)).getChildCount());
	}

	@Test
	public void gridsHoldTheirSectionsAndTilesUseStoredCouponsWithinSixHours() {
		MainActivity main = AppStart.launch();
		ViewGroup show = (ViewGroup) main.findViewById(R.id.linearLayout_show);
		ViewGroup print = (ViewGroup) main.findViewById(R.id.linearLayout_print);
		// The 3 show sections fill one row of three, and the 2 print sections make two tiles.
		assertEquals(1, show.getChildCount());
		assertEquals(3, AppStart.tiles(show.getChildAt(0))[0]);
		assertEquals(2, AppStart.tiles(print)[0]);

		Intent list = AppStart.openTile(main, R.id.linearLayout_print, 0);
		assertEquals(PrintArticleListActivity.class.getName(), list.getComponent().getClassName());
		// Print tile 0 is section 4, and with nothing stored its 3 coupons come from the server.
		assertEquals(4, ((Section) list.getSerializableExtra("section")).getSectionid());
		assertEquals(3, DataCache.articleList.size());

		// fetched just now: the stored copy is used
		new ArticleDao(app).addArticle(4, DataCache.articleList.subList(0, 1));
		AppStart.openTile(main, R.id.linearLayout_print, 0);
		assertEquals(1, DataCache.articleList.size());
		// fetched just now but nothing stored: the server is asked
		new UpdatetimeDao(app).setUpdatetime(5, new Date().getTime());
		AppStart.openTile(main, R.id.linearLayout_print, 1);
		assertEquals(2, DataCache.articleList.size());

		// a tile's job outlives the page (the app left meanwhile): it ends quietly
		CountDownLatch db = new CountDownLatch(1);
		// Holding the single database thread makes the tile's database step wait until after its
		// fragment has been removed.
		AppStart.hold(DataCache.getDbes(), db);
		print.getChildAt(0).findViewById(R.id.imageView_1).performClick();
		main.getSupportFragmentManager().beginTransaction().remove(main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent))
				.commit();
		AppStart.idle(0);
		// Exceptions on background threads go to the default handler, so it is swapped out to
		// capture any crash and restored in finally for later tests.
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				crash[0] = e;
			}
		});
		try {
			db.countDown();
			AppStart.drainDb();
			AppStart.idle(100);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(host);
		}
		assertNull(crash[0]);
	}

	@Test
	public void showListRowsFavoriteRefreshPagingHeaderRowAndStore() throws Exception {
		MainActivity main = AppStart.launch();
		ActivityController<? extends Activity> ctl = ctl(AppStart.openTile(main, R.id.linearLayout_show, 0));
		final ArticleListActivity list = (ArticleListActivity) ctl.get();
		final ListView lv = (ListView) list.findViewById(R.id.listView_article);
		// The adapter holds 20 coupons plus the "更多" footer row, hence the minus 1.
		assertEquals(20, lv.getAdapter().getCount() - 1);
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("砂锅 32.5元代金券", text(row, R.id.textView_desc));
		assertEquals("有效期至2030年01月25日", text(row, R.id.textView_lasttime));
		// The price is split into an integer part with its dot and two decimals: 32.5 shows as "￥
		// 32." and "50".
		assertEquals("￥ 32.", text(row, R.id.textView_price_int));
		assertEquals("50", text(row, R.id.textView_price_float));

		Button fav = (Button) row.findViewById(R.id.button_favorite);
		assertEquals("备选", fav.getText());
		// Each tap toggles the label between 备选 and 取消 and updates the favorite counter in the
		// list's own bar.
		fav.performClick();
		assertEquals("取消", fav.getText());
		assertEquals("1", text(list.getWindow().getDecorView(), R.id.textView_favoriteNum));
		assertEquals("您加入了1张优惠券", text(list.getWindow().getDecorView(), R.id.textView_toast));
		fav.performClick();
		assertEquals("备选", fav.getText());
		assertEquals("0", text(list.getWindow().getDecorView(), R.id.textView_favoriteNum));

		// refresh replaces the list
		DataCache.articleList.remove(0);
		list.findViewById(R.id.imageButton_refresh).performClick();
		waitHttp();
		assertEquals(20, DataCache.articleList.size());
		assertEquals(125, DataCache.articleList.get(0).getId());
		// Position 20 is the footer, which reports itself as not enabled, so it can't be picked as
		// a coupon.
		assertFalse(lv.getAdapter().isEnabled(20)); // "更多" is no coupon

		// the server fails the next page (an image of it is missing): "更多" comes back
		Path img = Paths.get("stubs/img/c1.png"), gone = Paths.get("target/c1.png");
		Files.move(img, gone);
		try {
			// First visible 1, 20 visible and 21 in total reports the end of the list; the idle
			// scroll state is what starts the page load.
			list.onScroll(lv, 1, 20, 21);
			list.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			waitHttp();
		} finally {
			Files.move(gone, img);
		}
		assertEquals(20, DataCache.articleList.size());
		assertEquals(1, lv.getFooterViewsCount());

		// scrolled to the end: the next page below the last id, a short page ends paging
		list.onScroll(lv, 1, 20, 21);
		list.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitHttp();
		assertEquals(25, DataCache.articleList.size());
		// 20 + 5 = 25 coupons; the new page starts below the last id with 105, and its 5 rows,
		// fewer than 20, set hasMore to false.
		assertEquals(105, DataCache.articleList.get(20).getId());
		assertFalse(list.hasMore);

		// Clicking position 3 opens the pager with currentIndex 3.
		lv.performItemClick(row, 3, 3);
		Intent pager = shadowOf(list).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), pager.getComponent().getClassName());
		assertEquals(3, pager.getIntExtra("currentIndex", -1));

		// Tapping the favorite bar closes the list and switches the main screen to the favorite
		// tab.
		list.findViewById(R.id.linearLayout_favorite).performClick();
		assertTrue(list.isFinishing());
		AppStart.idle(0);
		assertTrue(MainActivity.rbFavorite.isChecked());
		// Destroying the list stores its coupons; once the database queue is drained, section 1
		// holds all 25.
		ctl.pause().stop().destroy();
		AppStart.drainDb();
		assertEquals(25, new ArticleDao(app).findBySectionId(1).size());
	}

	@Test
	public void printListAddsAndSendsOnlyWhenSomethingIsChosen() {
		MainActivity main = AppStart.launch();
		Activity list = build(AppStart.openTile(main, R.id.linearLayout_print, 0));
		ListView lv = (ListView) list.findViewById(R.id.listView_article);
		// With nothing added, the send button only shows a toast and starts nothing.
		list.findViewById(R.id.linearLayout_click_to_send).performClick();
		assertEquals("您还没有添加任何要打印的优惠券", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		// In the print list the row button reads 添加 instead of 备选.
		Button add = (Button) lv.getAdapter().getView(0, null, lv).findViewById(R.id.button_favorite);
		assertEquals("添加", add.getText());
		add.performClick();
		assertEquals("取消", add.getText());
		list.findViewById(R.id.linearLayout_click_to_send).performClick();
		assertEquals(SendEmailActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pagerShowsTappedCouponTogglesFavoriteAndPanelAndOpensImage() {
		Activity pager = pager(1);
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.viewPager_article)).getCurrentItem());
		View page = pageWith(pager, "砂锅 32.5元代金券");
		assertEquals("￥ 32.50", text(page, R.id.textView_price));
		assertEquals(3, ((ViewGroup) page.findViewById(R.id.linearLayout_desc)).getChildCount());
		Button fav = (Button) page.findViewById(R.id.button_favorite);
		fav.performClick();
		assertEquals("取消", fav.getText());
		// favoriteSet compares Articles by id, so contains finds the coupon through the list's
		// copy.
		assertTrue(DataCache.favoriteSet.contains(DataCache.articleList.get(1)));

		View panel = page.findViewById(R.id.scroolView_articleInfo);
		// Tapping the info area hides the panel, and tapping the free space shows it again.
		page.findViewById(R.id.linearLayout_articleInfo).performClick();
		assertEquals(View.INVISIBLE, panel.getVisibility());
		page.findViewById(R.id.view_clickSpace).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());

		page.findViewById(R.id.imageView_pic).performClick();
		Intent image = shadowOf(pager).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
		// The viewer gets the full-size url, not the thumbnail url.
		assertEquals(DataCache.articleList.get(1).getImg().getOriginalurl(), image.getStringExtra("url"));
	}

	@Test
	public void imageViewerLoadsThenDragsZoomsAndResetsOnTap() {
		Activity pager = pager(0);
		pageWith(pager, "自助餐 35元代金券").findViewById(R.id.imageView_pic).performClick();
		// the image threads are held busy, so the viewer's image can't load yet
		CountDownLatch hold = new CountDownLatch(1);
		// Five holds take all five request threads, so the viewer's image load queues behind them
		// and the spinner stays visible.
		for (int i = 0; i < 5; i++)
			AppStart.hold(hold);
		Activity viewer = build(shadowOf(pager).getNextStartedActivity());
		final View spinner = viewer.findViewById(R.id.progressBar);
		final ImageView iv = (ImageView) viewer.findViewById(R.id.imageView_pic);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertNull(iv.getDrawable());
		hold.countDown();
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return spinner.getVisibility() == View.GONE;
			}
		}, 10000));
		assertNotNull(iv.getDrawable());

		// drag: the image follows the finger
		float[] m = new float[9];
		// The starting offset is read after the load, because the fit-center matrix depends on the
		// image's size.
		iv.getImageMatrix().getValues(m);
		float x = m[Matrix.MTRANS_X];
		// Dragging from x 100 to x 150 moves 50 px, past the 10 px slop, so the horizontal
		// translation grows by exactly 50.
		touch(iv, MotionEvent.ACTION_DOWN, 100, 0);
		touch(iv, MotionEvent.ACTION_MOVE, 150, 0);
		assertEquals(ImageView.ScaleType.MATRIX, iv.getScaleType());
		iv.getImageMatrix().getValues(m);
		assertEquals(x + 50, m[Matrix.MTRANS_X], 0.01);
		float scale = m[Matrix.MSCALE_X];
		touch(iv, MotionEvent.ACTION_UP, 150, 0);
		// pinch: fingers twice as far apart, the image twice as big
		touch(iv, MotionEvent.ACTION_DOWN, 80, 0);
		// The second finger goes down at pointer index 1. With spread 20 the fingers sit at 80 and
		// 120, 40 apart; the move to spread 40 puts them at 60 and 140, 80 apart, which is a
		// factor of 2.
		touch(iv, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 20);
		touch(iv, MotionEvent.ACTION_MOVE, 100, 40);
		iv.getImageMatrix().getValues(m);
		assertEquals(2 * scale, m[Matrix.MSCALE_X], 0.01);
		touch(iv, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 40);
		// This release comes after a pinch, so moved is true and no click happens.
		touch(iv, MotionEvent.ACTION_UP, 60, 0);
		// a tap resets it
		touch(iv, MotionEvent.ACTION_DOWN, 100, 0);
		touch(iv, MotionEvent.ACTION_UP, 100, 0);
		assertEquals(ImageView.ScaleType.FIT_CENTER, iv.getScaleType());
	}

	@Test
	public void backOnTheProgressDialogDropsTheAnswer() {
		// back while the first sections load: the dialog, not cancelable, stays
		CountDownLatch hold = new CountDownLatch(1);
		// All five request threads are held so the first sections request can't answer while back
		// is pressed.
		for (int i = 0; i < 5; i++)
			AppStart.hold(hold);
		MainActivity main;
		try {
			main = AppStart.launch();
			Dialog first = ShadowDialog.getLatestDialog();
			// Back on a dialog that can't be cancelled leaves it showing.
			first.onBackPressed();
			assertTrue(first.isShowing());
		} finally {
			hold.countDown();
		}
		waitHttp();
		ThreadPoolExecutor es = (ThreadPoolExecutor) DataCache.es;
		// The task count before the tap marks the point where the coupon request will be
		// submitted.
		long tasks = es.getTaskCount();
		((ViewGroup) main.findViewById(R.id.linearLayout_show)).getChildAt(0).findViewById(R.id.imageView_1).performClick();
		AppStart.drainDb();
		// runs the main thread up to the coupon request, then presses back before its answer
		while (es.getTaskCount() == tasks)
			shadowOf(Looper.getMainLooper()).runOneTask();
		Dialog pd = ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		// Back now dismisses this dialog and the answer is dropped: no list opens, and section 1's
		// update time stays 0, so nothing was stored.
		pd.onBackPressed();
		waitHttp();
		assertFalse(pd.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(0, new UpdatetimeDao(app).getUpdatetime(1));
	}

	/** Launcher, first show tile, then the row at index: the detail pager it opens. */
	private static Activity pager(int index) {
		Activity list = build(AppStart.openTile(AppStart.launch(), R.id.linearLayout_show, 0));
		ListView lv = (ListView) list.findViewById(R.id.listView_article);
		// The row view, its position and its id are all passed as index, which matches the list's
		// own rows.
		lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
		return build(shadowOf(list).getNextStartedActivity());
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> ctl(Intent intent) {
		try {
			// The activity class is loaded from the Intent's component name, so any started screen
			// can be built with its own Intent.
			return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static Activity build(Intent intent) {
		return ctl(intent).get();
	}

	private static View pageWith(Activity pager, String title) {
		ViewGroup vp = (ViewGroup) pager.findViewById(R.id.viewPager_article);
		for (int i = 0; i < vp.getChildCount(); i++)
			if (title.equals(text(vp.getChildAt(i), R.id.textView_title)))
				return vp.getChildAt(i);
		return null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** One finger at (x, 100) when spread is 0, else two fingers spread apart around it. */
	private static void touch(View v, int action, float x, float spread) {
		// With spread 0 there is one pointer at x; otherwise there are two pointers at x - spread
		// and x + spread, both at y 100.
		int n = spread == 0 ? 1 : 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = i == 0 ? x - spread : x + spread;
			pc[i].y = 100;
		}
		// Down and event time 0, meta state 0, precision 1 by 1; the event is dispatched like a
		// real touch, so it reaches the view's touch listener.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Waits until every HTTP request has answered and its answer has been handled. */
	private static void waitHttp() {
		final ThreadPoolExecutor es = (ThreadPoolExecutor) DataCache.es;
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				// The completed count reaches the task count only once every submitted request has
				// finished; the idles and drainDb that follow let the answers' main-thread and
				// database steps run.
				return es.getCompletedTaskCount() == es.getTaskCount();
			}
		}, 10000));
		AppStart.idle(0);
		AppStart.drainDb();
		AppStart.idle(0);
	}
}
