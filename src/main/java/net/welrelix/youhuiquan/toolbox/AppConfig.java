/*
 * Reads and writes single values in the private app_setting SharedPreferences file, and reports
 * the app's version name.
 */
package net.welrelix.youhuiquan.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Map;

/**
 * 应用配置帮助类
 */
public class AppConfig {
	// 配置文件名称
	private static final String config_name = "app_setting";

	/**
	 * 获取配置
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static Object getConfigration(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(config_name, Context.MODE_PRIVATE);
		Map<String, ?> all = settings.getAll();
		// Returns the stored boxed value as is, or null when the key is absent.
		return all.get(key);
	}

	/**
	 * 设置配置
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setConfigration(Context context, String key, Object value) {
		SharedPreferences settings = context.getSharedPreferences(config_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		String canonicalName = value.getClass().getCanonicalName();
		// The putter is chosen by class name: java.lang.String holds "String" at index 10, so
		// putString runs. A type matching none of the five, such as Double, writes nothing, and a
		// null value fails at getClass().
		if (canonicalName.indexOf("String") > 0) {
			editor.putString(key, (String) value);
		} else if (canonicalName.indexOf("Integer") > 0) {
			editor.putInt(key, (Integer) value);
		} else if (canonicalName.indexOf("Boolean") > 0) {
			editor.putBoolean(key, (Boolean) value);
		} else if (canonicalName.indexOf("Long") > 0) {
			editor.putLong(key, (Long) value);
		} else if (canonicalName.indexOf("Float") > 0) {
			editor.putFloat(key, (Float) value);
		}
		// commit writes synchronously; its result is ignored.
		editor.commit();
	}

	/**
	 * 获取版本号
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersion(Context context) {
		// Stays empty if the package manager can't find this package.
		String version = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}
}
