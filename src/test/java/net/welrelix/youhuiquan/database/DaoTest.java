/*
 * Tests the DAOs on Robolectric's application context: sections are replaced as a whole, articles
 * are replaced per section and read newest first, update times are upserted per key, and ClearDao
 * removes only expired articles and favorites. Each test creates new DAO objects on the same
 * context, so rows written through one instance are read back through another.
 */
package net.welrelix.youhuiquan.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import net.welrelix.youhuiquan.vo.Article;
import net.welrelix.youhuiquan.vo.Favorite;
import net.welrelix.youhuiquan.vo.Image;
import net.welrelix.youhuiquan.vo.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * One Image shared by every row; its values do not affect any assertion.
	 */
	private final Image img = new Image("u", "o", 40, 300, 123);

	private Article article(int id, int sectionid, long lastdatetime) {
		return new Article(id, sectionid, "t" + id, lastdatetime, 1.5f, "d", img);
	}

	@Test
	public void sectionsAreReplacedWhole() {
		SectionDao dao = new SectionDao(app);
		dao.addSection(Arrays.asList(new Section(1, "a", 1, 0, img), new Section(2, "b", 1, 1, img)));
		dao.addSection(Arrays.asList(new Section(3, "c", 1, 1, img)));
		List<Section> sections = dao.getSections();
		assertEquals(1, sections.size());
		assertEquals("c", sections.get(0).getName());
		assertNull(dao.findBySectionid(1));
	}

	@Test
	public void articlesAreReplacedPerSectionNewestFirst() {
		ArticleDao dao = new ArticleDao(app);
		dao.addArticle(1, Arrays.asList(article(10, 1, 5L), article(11, 1, 5L)));
		dao.addArticle(2, Arrays.asList(article(20, 2, 5L)));
		// Adding to section 1 again drops articles 10 and 11 and leaves section 2 alone; 13 comes
		// first because 6000000000000 exceeds 5, and that value, beyond the int range, shows
		// lastdatetime is kept as a long.
		dao.addArticle(1, Arrays.asList(article(12, 1, 5L), article(13, 1, 6000000000000L)));
		List<Article> one = dao.findBySectionId(1);
		assertEquals(2, one.size());
		assertEquals(13, one.get(0).getId());
		assertEquals(6000000000000L, one.get(0).getLastdatetime());
		assertEquals(12, one.get(1).getId());
		assertEquals(20, dao.findBySectionId(2).get(0).getId());
	}

	@Test
	public void updateTimesAreUpserted() {
		UpdatetimeDao dao = new UpdatetimeDao(app);
		// An id that has never been set reads as 0.
		assertEquals(0, dao.getUpdatetime(7));
		dao.setUpdatetime(7, 100L);
		dao.setUpdatetime(8, 300L);
		dao.setUpdatetime(7, 200L);
		assertEquals(200, dao.getUpdatetime(7));
		assertEquals(300, dao.getUpdatetime(8));
	}

	@Test
	public void clearingOverdueDropsOnlyExpiredCouponsAndFavorites() {
		long now = System.currentTimeMillis();
		Section section = new Section(1, "a", 1, 0, img);
		// Article 1 expired a second ago and article 2 is valid for another minute, so
		// clearOverdue is expected to keep only 2.
		new ArticleDao(app).addArticle(1, Arrays.asList(article(1, 1, now - 1000), article(2, 1, now + 60000)));
		FavoriteDao favorites = new FavoriteDao(app);
		Favorite expired = new Favorite(article(1, 1, now - 1000), section);
		assertTrue(expired.isOverdue());
		// The ten-argument constructor, taking lastdatetime fourth, is also expected to mark a
		// past time as overdue.
		assertTrue(new Favorite(1, 1, "t", now - 1000, 1f, "d", img, "a", 1, 0).isOverdue());
		favorites.addFavorite(expired);
		favorites.addFavorite(new Favorite(article(2, 1, now + 60000), section));
		new ClearDao(app).clearOverdue();
		List<Article> left = new ArticleDao(app).findBySectionId(1);
		assertEquals(1, left.size());
		assertEquals(2, left.get(0).getId());
		assertEquals(1, favorites.findBySectionidToList(1).size());
		assertEquals(2, favorites.findBySectionidToList(1).get(0).getId());
	}
}
