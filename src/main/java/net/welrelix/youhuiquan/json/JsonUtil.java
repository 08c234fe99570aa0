/*
 * Converts JSON text from the data API into Section, Image and Article objects, and converts int
 * arrays to and from JSON array strings. The list methods parse each array element with toSection
 * or toArticle, which in turn call toImage for the nested image object. Parsing failures are
 * printed and turned into null or partial results rather than thrown.
 */
package net.welrelix.youhuiquan.json;

import java.util.ArrayList;
import java.util.List;

import net.welrelix.youhuiquan.vo.Article;
import net.welrelix.youhuiquan.vo.Image;
import net.welrelix.youhuiquan.vo.Section;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	/**
	 * 将json
	 * 
	 * <pre>
	 * id = 2
	 * name = "寮€鐢熸椿"
	 * </pre>
	 * 
	 * 转换为java类Section的list
	 * 
	 * <pre>
	 * {@link Section} section.sectionid=2 section.name="寮€鐢熸椿"
	 * </pre>
	 * 
	 * @param json
	 * @return
	 */
	public static List<Section> toSectionList(String json) {
		List<Section> list = new ArrayList<Section>();
		try {
			JSONArray jsonArray = new JSONArray(json);
			// If the text isn't a JSON array, an empty list comes back; a later error returns the
			// sections gathered so far. toSection returns null for a bad element, and that null is
			// added to the list.
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(JsonUtil.toSection(jsonArray.getJSONObject(i).toString()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return list;
		}
		return list;
	}

	/**
	 * 将json
	 * 
	 * <pre>
	 * id = 2
	 * name = "寮€鐢熸椿"
	 * </pre>
	 * 
	 * 转换为java类Section
	 * 
	 * <pre>
	 * {@link Section} section.sectionid=2 section.name="寮€鐢熸椿"
	 * </pre>
	 * 
	 * @param json
	 *            json字符串
	 * @return java类 Section
	 */
	public static Section toSection(String json) {
		Section section = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			// Required keys are sectionid, name, state, type and image; any missing one makes the
			// result null.
			int sectionid = jsonObject.getInt("sectionid");
			String name = jsonObject.getString("name");
			int state = jsonObject.getInt("state");
			int type = jsonObject.getInt("type");
			Image image = JsonUtil.toImage(jsonObject.getJSONObject("image")
					.toString());
			section = new Section(sectionid, name, state, type, image);
		} catch (JSONException e) {
			e.printStackTrace();
			return section;
		}
		return section;
	}

	/**
	 * int数组转json数组
	 * 
	 * @param printNum
	 * @return
	 */
	public static String toJsonIntArray(int[] printNum) {
		JSONArray jsonArray = new JSONArray();
		// A null array gives null, not "[]"; {2, 1} gives "[2,1]".
		if (printNum != null) {
			for (int i = 0; i < printNum.length; i++) {
				jsonArray.put(printNum[i]);
			}
			return jsonArray.toString();
		}
		return null;
	}

	public static int[] toIntArray(String string) {
		try {
			// Inverse of toJsonIntArray: "[2,1]" gives {2, 1}, while malformed text or an element
			// that can't be read as an int gives null.
			JSONArray jsonArray = new JSONArray(string);

			int[] result = new int[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				result[i] = jsonArray.getInt(i);
			}

			return result;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 将json
	 * 
	 * <pre>
	 * url = "xxx/xxx/xx.jpg",
	 * originalurl = "xxx/xxx/xx.jpg",
	 * height = 21,
	 * width = 21
	 * size = 123456
	 * </pre>
	 * 
	 * 转换为java类Image
	 * 
	 * <pre>
	 * image.url = "xxx/xxx/xx.jpg"
	 * image.originalurl = "xxx/xxx/xx.jpg"
	 * image.height = 21
	 * image.width = 21
	 * image.size = 123456
	 * </pre>
	 * 
	 * @param json
	 * @return
	 */
	public static Image toImage(String json) {
		try {
			JSONObject object = new JSONObject(json);
			String url = object.getString("url");
			String originalurl = object.getString("originalurl");
			// height, width and size are optional and default to 0; each read has its own try, so
			// a missing width keeps the height already read. Only a missing url or originalurl
			// makes the result null.
			int height = 0;
			int width = 0;
			int size = 0;
			try {
				height = object.getInt("height");
			} catch (JSONException e) {
			}
			try {
				width = object.getInt("width");
			} catch (JSONException e) {
			}
			try {
				size = object.getInt("size");
			} catch (JSONException e) {
			}
			return new Image(url, originalurl, height, width, size);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 将json数组转换为java类Article的list
	 * 
	 * @param json
	 * @return
	 */
	public static List<Article> toArticleList(String json) {
		List<Article> list = new ArrayList<Article>();
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				// As in toSectionList, a bad element adds null and an error at array level returns
				// what was collected.
				list.add(JsonUtil.toArticle(jsonArray.getJSONObject(i)
						.toString()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return list;
		}
		return list;
	}

	/**
	 * 将json
	 * 
	 * <pre>
	 * "id": 1,
	 * "sectionid": 0,
	 * "title": "活动标题1",
	 * "description": "活动介绍1",
	 * "lastdatetime": 1400820952,
	 * "price": 50,
	 * "image": {
	 *	 "url": "xxx/xxx/xx.jpg",
	 *	 "originalurl": "xxx/xxx/xx.jpg",
	 *	 "height": 40,
	 *	 "width": 300,
	 *	 "size": 123456
	 * }
	 * </pre>
	 * 
	 * 转换为java类Article
	 * 
	 * @param json
	 * @return
	 */
	public static Article toArticle(String json) {
		Article article = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			int id = jsonObject.getInt("id");
			int sectionid = jsonObject.getInt("sectionid");
			String title = jsonObject.getString("title");
			// Scales seconds to milliseconds in long arithmetic, so 1400820952 becomes
			// 1400820952000.
			long lastdatetime = jsonObject.getLong("lastdatetime") * 1000;
			// The price is read as a double and narrowed to float, so 50 becomes 50.0f and
			// fractional prices may lose precision.
			float price = (float) jsonObject.getDouble("price");
			String description = jsonObject.getString("description");
			Image image = JsonUtil.toImage(jsonObject.getJSONObject("image")
					.toString());
			article = new Article(id, sectionid, title, lastdatetime, price,
					description, image);
		} catch (JSONException e) {
			e.printStackTrace();
			return article;
		}
		return article;
	}
}
