package net.welrelix.youhuiquan.toolbox;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AppUtil {

	/**
	 * 检查某个程序是否安装
	 * 
	 * @param context
	 *            当前的activity
	 * @param packageName
	 *            包名
	 * @return
	 */
	public static boolean checkApkExist(Context context, String packageName) {

		// A null or empty name returns false without querying the PackageManager.
		if (packageName == null || "".equals(packageName))
			return false;
		try {

			// Only installed packages: one uninstalled with its data kept can't be launched.
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void launchApp(Context context, String packgeName) {
		Intent intent_App = context.getPackageManager()
				.getLaunchIntentForPackage(packgeName);
		// A package with no launch intent is ignored.
		if (null != intent_App) {
			context.startActivity(intent_App);
		}
	}

}
