/*
 * Checks JsonUtil's parsing of articles, sections and images, and what it returns for bad input:
 * an empty list, a list cut short, or null.
 */
package net.welrelix.youhuiquan.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.welrelix.youhuiquan.vo.Article;
import net.welrelix.youhuiquan.vo.Section;

import org.junit.Test;

public class JsonUtilTest {
	/**
	 * lastdatetime is in seconds and the description holds an escaped newline; both are checked
	 * after parsing.
	 */
	private static final String ARTICLE = "{\"id\":7,\"sectionid\":2,\"title\":\"t\",\"description\":\"a\\nb\",\"lastdatetime\":1400820952,"
			+ "\"price\":12.5,\"image\":{\"url\":\"u\",\"originalurl\":\"o\",\"height\":40,\"width\":300,\"size\":123456}}";

	@Test
	public void readsEveryFieldSecondsAsMillisAndOptionalImageFieldsAsZero() {
		Article a = JsonUtil.toArticleList("[" + ARTICLE + "]").get(0);
		assertEquals(7, a.getId());
		assertEquals(2, a.getSectionid());
		assertEquals("t", a.getTitle());
		assertEquals("a\nb", a.getDesc());
		// Seconds become milliseconds: 1400820952 × 1000 = 1400820952000.
		assertEquals(1400820952000L, a.getLastdatetime());
		assertEquals(12.5f, a.getPrice(), 0);
		assertEquals("u", a.getImg().getUrl());
		assertEquals("o", a.getImg().getOriginalurl());
		assertEquals(40, a.getImg().getHeight());
		assertEquals(300, a.getImg().getWidth());
		assertEquals(123456, a.getImg().getSize());

		Section s = JsonUtil.toSectionList("[{\"sectionid\":4,\"name\":\"n\",\"state\":1,\"type\":1,\"image\":{\"url\":\"u\",\"originalurl\":\"o\"}}]").get(0);
		assertEquals(4, s.getSectionid());
		assertEquals("n", s.getName());
		assertEquals(1, s.getState());
		assertEquals(1, s.getType());
		assertEquals("o", s.getImg().getOriginalurl());
		// A section image without height, width and size is accepted, with each of them read as 0.
		assertEquals(0, s.getImg().getHeight() + s.getImg().getWidth() + s.getImg().getSize());
	}

	@Test
	public void badInputGivesEmptyPartialOrNull() {
		// Input that is not JSON gives an empty list rather than null or an exception.
		assertTrue(JsonUtil.toSectionList("<html>").isEmpty());
		assertTrue(JsonUtil.toArticleList("").isEmpty());
		// the list stops at an element that is not an object
		assertEquals(1, JsonUtil.toArticleList("[" + ARTICLE + ",1," + ARTICLE + "]").size());
		// a required field missing
		assertNull(JsonUtil.toArticle(ARTICLE.replace("\"title\"", "\"name\"")));
		// Each of these lacks a field the parser requires: a section without image, and an image
		// with url but no originalurl.
		assertNull(JsonUtil.toSection("{\"sectionid\":4,\"name\":\"n\",\"state\":1,\"type\":1}"));
		assertNull(JsonUtil.toImage("{\"url\":\"u\"}"));
	}
}
