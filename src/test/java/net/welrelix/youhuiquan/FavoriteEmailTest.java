/*
 * Drives two flows from the launcher in Robolectric. The first picks coupons in a print list and
 * sends them by e-mail. The second follows marked coupons on the favorites tab into the pager.
 * Each child screen is built from the intent the previous screen started, and background work is
 * awaited with AppStart.waitFor or AppStart.idle before any view is read. Row lookups go through
 * row, which waits until the ListView has laid out enough children, so tap, copies, name and items
 * rely on it. Stored state is read through FavoriteDao and DataUtil only after AppStart.drainDb.
 */
package net.welrelix.youhuiquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.data.DataUtil;
import net.welrelix.youhuiquan.database.FavoriteDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 (send by e-mail from a print list) and 9 (favorites tab), from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteEmailTest {

	/**
	 * Sending needs a marked coupon, then a bound address, then a nonzero copy count; the test
	 * meets each refusal in that order before the send that succeeds.
	 */
	@Test
	public void printListSendsChosenCouponsByEmail() throws Exception {
		MainActivity main = AppStart.launch();
		// The intent returned for the print grid's first tile is used to build the list activity
		// directly.
		PrintArticleListActivity list = Robolectric.buildActivity(PrintArticleListActivity.class,
				AppStart.openTile(main, R.id.linearLayout_print, 0)).setup().get();
		View send = list.findViewById(R.id.linearLayout_click_to_send);
		// With nothing marked, send only toasts and starts no screen, so the screen picked up
		// after marking is the send screen.
		send.performClick();
		assertEquals("您还没有添加任何要打印的优惠券", ShadowToast.getTextOfLatestToast());
		ListView lv = (ListView) list.findViewById(R.id.listView_article);
		// Marking rows 0 and 2 leaves exactly two coupons, which is why the send screen must list
		// 2 rows.
		row(lv, 0).findViewById(R.id.button_favorite).performClick();
		row(lv, 2).findViewById(R.id.button_favorite).performClick();
		send.performClick();
		final SendEmailActivity mail = Robolectric.buildActivity(SendEmailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		final ListView rows = (ListView) mail.findViewById(R.id.listView_article);
		// The adapter is set only once the rows have loaded, so counting before this wait could
		// fail.
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return rows.getAdapter() != null;
			}
		}, 10000));
		assertEquals(2, rows.getAdapter().getCount());
		TextView address = (TextView) mail.findViewById(R.id.textView_bind_email);
		assertEquals("尚未绑定邮箱", address.getText().toString());
		// Counts stay within 0 to 99: one subtract from 0 stays at 0, and 100 adds from 0 stop at
		// 99.
		assertEquals("0", copies(rows, 0));
		tap(rows, 0, R.id.button_sub, 1);
		assertEquals("0", copies(rows, 0));
		tap(rows, 0, R.id.button_add, 100);
		assertEquals("99", copies(rows, 0));
		// Clear resets every count to 0; idle lets the rows redraw before they are read.
		mail.findViewById(R.id.Button_clear).performClick();
		AppStart.idle(50);
		assertEquals("0", copies(rows, 0));
		// Row 0 ends at 2 and row 1 at 4 − 1 = 3, so the send is refused only because no address
		// is bound.
		tap(rows, 0, R.id.button_add, 2);
		tap(rows, 1, R.id.button_add, 4);
		tap(rows, 1, R.id.button_sub, 1);
		mail.findViewById(R.id.button_send).performClick();
		assertEquals("您还没有绑定邮箱", ShadowToast.getTextOfLatestToast());

		mail.findViewById(R.id.linearLayout_bind_email).performClick();
		AlertDialog bind = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) bind.findViewById(R.id.editText_email);
		View ok = bind.findViewById(R.id.button_ok);
		// OK is enabled only while the text passes the address check.
		field.setText("not an address");
		assertFalse(ok.isEnabled());
		// nanoTime makes the address unique, so the outbox search finds this run's message and not
		// one from an earlier run.
		String to = "t+" + System.nanoTime() + "@example.com";
		field.setText(to);
		assertTrue(ok.isEnabled());
		ok.performClick();
		assertEquals(to, address.getText().toString());
		// The address is stored in the background, so pending writes are drained before it is read
		// back.
		AppStart.drainDb();
		assertEquals(to, DataUtil.getString(mail, "email"));
		// no copies chosen: nothing to send
		mail.findViewById(R.id.Button_clear).performClick();
		mail.findViewById(R.id.button_send).performClick();
		assertEquals("您还没有选择要打印的优惠券", ShadowToast.getTextOfLatestToast());
		// Counts are set again after the clear: 2 copies for row 0 and 3 for row 1.
		tap(rows, 0, R.id.button_add, 2);
		tap(rows, 1, R.id.button_add, 3);

		mail.findViewById(R.id.button_send).performClick();
		// A successful send finishes the screen; waiting on isFinishing keeps the toast and outbox
		// checks after the reply.
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return mail.isFinishing();
			}
		}, 10000));
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		// The stub outbox accumulates every message; this run's message runs from its To line up
		// to the first blank line.
		String outbox = new String(Files.readAllBytes(new File("target/stubs/outbox.txt").toPath()), StandardCharsets.UTF_8);
		String sent = outbox.substring(outbox.indexOf("To: " + to));
		sent = sent.substring(0, sent.indexOf("\n\n"));
		// The lines read copies x #id title in row order, so row 0 must be coupon 403 with 2
		// copies and row 1 coupon 401 with 3.
		assertTrue(sent, sent.endsWith("\n2 x #403 午市套餐9折\n3 x #401 快餐套餐立减8元"));
	}

	/**
	 * The tab shows the empty text until something is marked, then one block per section that has
	 * favorites; tapping a favorite opens the pager at its place among all favorites.
	 */
	@Test
	public void favoritesTabFollowsListsAndOpensPager() throws Exception {
		final MainActivity main = AppStart.launch();
		// rbFavorite is a static field on MainActivity; checking it switches tabs.
		MainActivity.rbFavorite.setChecked(true);
		AppStart.idle(50);
		final TextView none = (TextView) main.findViewById(R.id.textView_none);
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return none.getVisibility() == View.VISIBLE;
			}
		}, 10000));
		MainActivity.rbCoupon.setChecked(true);
		// Marks rows 0 and 1 of the first food list and row 1 of the first print list, so the
		// sections hold 2 and 1 coupons.
		mark(main, R.id.linearLayout_show, 0, ArticleListActivity.class, 0, 1);
		mark(main, R.id.linearLayout_print, 0, PrintArticleListActivity.class, 1);
		MainActivity.rbFavorite.setChecked(true);
		assertEquals(View.GONE, none.getVisibility());
		ViewGroup sections = (ViewGroup) main.findViewById(R.id.linearLayout_favorite);
		assertEquals(2, sections.getChildCount());
		// The food section is expected before the print section.
		assertEquals("美食", name(sections, 0));
		assertEquals("餐饮打印", name(sections, 1));
		assertEquals(2, items(sections, 0).getChildCount());
		View first = items(sections, 0).getChildAt(0);
		assertEquals("自助餐 35元代金券", ((TextView) first.findViewById(R.id.textView_desc)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.textView_lasttime)).getText().toString().startsWith("有效期至2030年02月"));
		// The price is split over an integer view and a decimal view; joined, they give the full
		// price.
		assertEquals("￥ 35.00", ((TextView) first.findViewById(R.id.textView_price_int)).getText().toString()
				+ ((TextView) first.findViewById(R.id.textView_price_float)).getText());

		// Unmarking on the tab removes the row at once and removes it from the database, leaving
		// coupon 124 in section 1.
		first.findViewById(R.id.button_favorite).performClick();
		assertEquals(1, items(sections, 0).getChildCount());
		FavoriteDao dao = new FavoriteDao(main);
		AppStart.drainDb();
		assertEquals(1, dao.findBySectionidToList(1).size());
		assertEquals(124, dao.findBySectionidToList(1).get(0).getId());

		// With one food favorite left and one print favorite, the pager opens at index 1 on the
		// print coupon, and page 0 holds the food coupon.
		items(sections, 1).getChildAt(0).performClick();
		ArticleActivity pager = Robolectric.buildActivity(ArticleActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		ViewPager vp = (ViewPager) pager.findViewById(R.id.viewPager_article);
		TextView header = (TextView) pager.findViewById(R.id.textView_name);
		assertEquals(1, vp.getCurrentItem());
		assertEquals("餐饮打印", header.getText().toString());
		assertEquals("需要打印优惠券享受优惠", ((TextView) pager.findViewById(R.id.textView_info)).getText().toString());
		vp.setCurrentItem(0);
		assertEquals("美食", header.getText().toString());
		// Unmarks the page whose title starts with that prefix, the remaining food coupon; only
		// pages the pager has already created as children are searched.
		for (int i = 0; i < vp.getChildCount(); i++)
			if (((TextView) vp.getChildAt(i).findViewById(R.id.textView_title)).getText().toString().startsWith("砂锅"))
				vp.getChildAt(i).findViewById(R.id.button_favorite).performClick();
		pager.onBackPressed();
		// Pausing and resuming main makes the tab reload, after which only the print section
		// remains.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		AppStart.idle(50);
		assertEquals(1, sections.getChildCount());
		assertEquals("餐饮打印", name(sections, 0));

		// Clear asks first; after the positive button, both the tab and the database are empty.
		main.findViewById(R.id.Button_clear).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return none.getVisibility() == View.VISIBLE;
			}
		}, 10000));
		assertEquals(0, sections.getChildCount());
		assertEquals(0, dao.findAll().size());
	}

	/** Opens a list from a section tile, marks the given rows, leaves it and comes back to main. */
	private static void mark(MainActivity main, int grid, int tile, Class<? extends Activity> c, int... positions) {
		// Pausing main before marking and resuming it after back mirror real navigation, so main
		// reloads favorites on resume.
		Activity list = Robolectric.buildActivity(c, AppStart.openTile(main, grid, tile)).setup().get();
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ListView lv = (ListView) list.findViewById(R.id.listView_article);
		for (int p : positions)
			row(lv, p).findViewById(R.id.button_favorite).performClick();
		list.onBackPressed();
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		AppStart.idle(50);
	}

	private static View row(final ListView lv, final int position) {
		// Positions are indexes of laid-out children, not adapter positions, so they match only
		// while the list is unscrolled.
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return lv.getChildCount() > position;
			}
		}, 10000));
		return lv.getChildAt(position);
	}

	private static void tap(ListView lv, int position, int button, int times) {
		// Each click looks the row up again through row instead of keeping one view.
		for (int i = 0; i < times; i++)
			row(lv, position).findViewById(button).performClick();
	}

	private static String copies(ListView lv, int position) {
		return ((TextView) row(lv, position).findViewById(R.id.textView_num)).getText().toString();
	}

	private static String name(ViewGroup sections, int i) {
		return ((TextView) sections.getChildAt(i).findViewById(R.id.textView_name)).getText().toString();
	}

	private static ViewGroup items(ViewGroup sections, int i) {
		// Each section block keeps its coupon rows in its own inner layout.
		return (ViewGroup) sections.getChildAt(i).findViewById(R.id.linearLayout_section);
	}
}
