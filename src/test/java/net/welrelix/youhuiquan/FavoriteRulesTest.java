/*
 * Checks the rules that favorites and e-mail sending rest on, below the screens. These are
 * FavoriteDao's storage and grouping, how DataCache's pending add and remove lists cancel each
 * other, the order in which HttpUtil.sendEmail writes coupons and counts, and the send screen's
 * failure and unbind paths. Fixtures come from favorite, which fixes every field except id,
 * section, name and type, so each test varies only those. Tests that touch static caches begin
 * with AppStart.freshProcess.
 */
package net.welrelix.youhuiquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.data.DataUtil;
import net.welrelix.youhuiquan.database.FavoriteDao;
import net.welrelix.youhuiquan.httputil.HttpListener;
import net.welrelix.youhuiquan.httputil.HttpUtil;
import net.welrelix.youhuiquan.json.JsonUtil;
import net.welrelix.youhuiquan.vo.Article;
import net.welrelix.youhuiquan.vo.Favorite;
import net.welrelix.youhuiquan.vo.Image;
import net.welrelix.youhuiquan.vo.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules favorites and sending by e-mail rest on. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteRulesTest {
	/**
	 * One shared image for every fixture; only its original URL is compared after storage.
	 */
	private static final Image IMG = new Image("http://img.coupon-app.example/img/c1.png",
			"http://img.coupon-app.example/img/b1.png", 0, 0, 0);

	private static Favorite favorite(int id, int sectionid, String name, int type) {
		// The title is built from the id and the other fields are fixed, so stored rows differ
		// only by id, section, name and type.
		return new Favorite(id, sectionid, "#" + id, 1900000000000L, 12.5f, "d", IMG, name, 1, type);
	}

	@Test
	public void favoriteDaoGroupsBySectionAndMatchesParsedCoupons() {
		FavoriteDao dao = new FavoriteDao(RuntimeEnvironment.getApplication());
		// Coupon 401 is added twice, and the list keeps duplicates in insertion order, so section
		// 4 reads 401, 403, 401.
		dao.addFavorite(favorite(401, 4, "餐饮打印", 1));
		dao.addFavorite(favorite(101, 1, "美食", 0));
		dao.addFavorite(favorite(403, 4, "餐饮打印", 1));
		dao.addFavorite(favorite(401, 4, "餐饮打印", 1));
		List<Article> list = dao.findBySectionidToList(4);
		assertEquals(3, list.size());
		assertEquals(Arrays.asList(401, 403, 401), Arrays.asList(list.get(0).getId(), list.get(1).getId(), list.get(2).getId()));
		Favorite stored = (Favorite) list.get(1);
		assertEquals("餐饮打印", stored.getName());
		assertEquals(1, stored.getType());
		assertEquals(12.5f, stored.getPrice(), 0);
		assertEquals(1900000000000L, stored.getLastdatetime());
		assertEquals(IMG.getOriginalurl(), stored.getImg().getOriginalurl());
		assertTrue(stored.isFavorite());

		Set<Article> set = dao.findBySectionid(4);
		// The set form drops the duplicate 401, leaving 2 of the 3 rows.
		assertEquals(2, set.size());
		// The parsed coupon differs from stored 403 in title, price and date, yet both must be
		// equal with equal hashes, so those fields take no part in equality.
		Article parsed = JsonUtil.toArticle("{\"id\":403,\"sectionid\":4,\"title\":\"t\",\"description\":\"d\",\"lastdatetime\":1,"
				+ "\"price\":20,\"image\":{\"url\":\"u\",\"originalurl\":\"o\"}}");
		assertTrue(set.contains(parsed));
		assertTrue(parsed.equals(stored) && stored.equals(parsed) && parsed.hashCode() == stored.hashCode());
		assertFalse(parsed.equals(list.get(0)));

		// findAll groups rows by section: first section 4 with all 3 rows, including the
		// duplicate, then section 1 with coupon 101.
		List<List<Favorite>> all = dao.findAll();
		assertEquals(2, all.size());
		assertEquals(3, all.get(0).size());
		assertEquals(4, all.get(0).get(2).getSectionid());
		assertEquals(101, all.get(1).get(0).getId());

		// Cancelling 401 removes both of its rows and leaves 403; deleteAll then returns the 2
		// rows it removed.
		dao.cancelFavorite(401);
		assertEquals(1, dao.findBySectionidToList(4).size());
		assertEquals(1, dao.findBySectionidToList(1).size());
		assertEquals(2, dao.deleteAll());
		assertEquals(0, dao.findAll().size());
	}

	@Test
	public void addAndRemoveListsCancelEachOther() {
		AppStart.freshProcess();
		// Right after freshProcess the lists are null, and adding is skipped rather than failing.
		DataCache.addFavorite(favorite(1, 1, "a", 0));
		assertEquals(null, DataCache.favoriteAddList);
		DataCache.favoriteAddList = new LinkedList<Favorite>();
		DataCache.favoriteRemoveList = new LinkedList<Favorite>();
		// Adding then removing the same coupon leaves both lists empty rather than recording both
		// changes.
		DataCache.addFavorite(favorite(1, 1, "a", 0));
		DataCache.removeFavorite(favorite(1, 1, "a", 0));
		assertTrue(DataCache.favoriteAddList.isEmpty() && DataCache.favoriteRemoveList.isEmpty());
		// Remove 2, add 3, add 2: the add of 2 cancels the pending remove, so only 3 is left to
		// add.
		DataCache.removeFavorite(favorite(2, 1, "a", 0));
		DataCache.addFavorite(favorite(3, 1, "a", 0));
		DataCache.addFavorite(favorite(2, 1, "a", 0));
		assertTrue(DataCache.favoriteRemoveList.isEmpty());
		assertEquals(Arrays.asList(favorite(3, 1, "a", 0)), DataCache.favoriteAddList);
	}

	@Test
	public void sendmailCarriesIdsAndPagesInOrder() {
		AppStart.freshProcess();
		final String to = "r" + System.nanoTime() + "@example.com";
		final String[] reply = new String[1];
		// Coupons and counts are paired by index (403:1, 401:0, 402:5); the one with 0 copies is
		// left out and the rest keep their order.
		HttpUtil.sendEmail(4, Arrays.<Article> asList(favorite(403, 4, "", 1), favorite(401, 4, "", 1), favorite(402, 4, "", 1)),
				new int[] { 1, 0, 5 }, to, new HttpListener() {
					public void onComplete(String json) {
						reply[0] = json;
					}

					public void onFailed(Integer code) {
						reply[0] = "failed " + code;
					}

					public void onError(String errorMessage) {
						reply[0] = "error";
					}
				});
		// The reply arrives through the listener; the one-element array lets the anonymous class
		// hand it back, and waitFor polls until it is set.
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return reply[0] != null;
			}
		}, 10000));
		assertEquals("{\"code\":0}", reply[0]);
		String outbox = read("target/stubs/outbox.txt");
		String sent = outbox.substring(outbox.indexOf("To: " + to));
		// A blank line closes each message in the outbox, so the match also proves that 402 is the
		// last line.
		assertTrue(sent, sent.contains("\n1 x #403 午市套餐9折\n5 x #402 早餐买一送一\n\n"));
	}

	@Test
	public void sendScreenShowsRefusalAndBlankUnbinds() throws Exception {
		AppStart.freshProcess();
		Context app = RuntimeEnvironment.getApplication();
		// An address is already bound and there is one favorite, id 999, so the send reaches the
		// server and the expected reply is the failure toast.
		DataUtil.setString(app, "email", "me@example.com");
		new FavoriteDao(app).addFavorite(favorite(999, 4, "餐饮打印", 1));
		// The send screen takes its section as a Section extra under the key section.
		Intent intent = new Intent(app, SendEmailActivity.class).putExtra("section", new Section(4, "餐饮打印", 1, 1, IMG));
		final SendEmailActivity mail = Robolectric.buildActivity(SendEmailActivity.class, intent).setup().get();
		final ListView rows = (ListView) mail.findViewById(R.id.listView_article);
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return rows.getAdapter() != null;
			}
		}, 10000));
		TextView address = (TextView) mail.findViewById(R.id.textView_bind_email);
		assertEquals("me@example.com", address.getText().toString());
		rows.getChildAt(0).findViewById(R.id.button_add).performClick();
		mail.findViewById(R.id.button_send).performClick();
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return "获得优惠券失败".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000));
		// A failed send leaves the screen open so the user can retry.
		assertFalse(mail.isFinishing());

		mail.findViewById(R.id.linearLayout_bind_email).performClick();
		AlertDialog bind = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) bind.findViewById(R.id.editText_email)).setText("  ");
		bind.findViewById(R.id.button_ok).performClick();
		assertEquals("尚未绑定邮箱", address.getText().toString());
		AppStart.drainDb();
		assertEquals("", DataUtil.getString(app, "email"));
		mail.findViewById(R.id.button_send).performClick();
		assertEquals("您还没有绑定邮箱", ShadowToast.getTextOfLatestToast());
	}

	private static String read(String file) {
		try {
			// Wraps any IO failure in a RuntimeException, so callers need no throws clause.
			return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
