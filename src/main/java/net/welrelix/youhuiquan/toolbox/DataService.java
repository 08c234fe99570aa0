/*
 * Fetches an app list with HttpQuery.requestByHttpPost and maps each JSON array element to an
 * AppInfoDto; a null response gives null.
 */
package net.welrelix.youhuiquan.toolbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataService {
	public static List<AppInfoDto> getAppListFromNet(String url) {
		List<AppInfoDto> appList = new ArrayList<AppInfoDto>();
		String jsoninfo = HttpQuery.requestByHttpPost(url, null);
		if (jsoninfo == null)
			return null;

		// Any missing key or malformed element discards the whole list and returns null. The JSON
		// key vcharslogan feeds the slogan, and the numeric id becomes a string, so 12 becomes
		// "12".
		try {
			JSONArray jsonArray = new JSONArray(jsoninfo);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject appJson = jsonArray.getJSONObject(i);
				AppInfoDto app = new AppInfoDto();
				app.setAminFinish("");
				app.setSlogan(appJson.getString("vcharslogan"));
				app.setAppIntroduction(appJson.getString("appIntroduction"));
				app.setAppName(appJson.getString("appName"));
				app.setDownloadStringUrl(appJson.getString("downloadUrl"));
				app.setVersion(appJson.getString("version"));
				app.setIconUrl(appJson.getString("iconUrl"));
				app.setId(appJson.getInt("id") + "");
				app.setPackageName(appJson.getString("packageName"));
				appList.add(app);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return appList;
	}
}
