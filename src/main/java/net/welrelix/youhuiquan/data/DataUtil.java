/*
 * Reads and writes single values in the private "TJCoupon" SharedPreferences file. Every method is
 * synchronized on the class, and setters use commit, so the value is written to disk before they
 * return. For a missing key, getLong returns 0 and getString returns an empty string.
 */
package net.welrelix.youhuiquan.data;

import android.content.Context;
import android.content.SharedPreferences;

public class DataUtil {
	public synchronized static void setString(Context context,String key,String value){
		SharedPreferences sp=context.getSharedPreferences("TJCoupon", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putString(key, value);
		editor.commit();
	}
	public synchronized static long getLong(Context context,String key){	
		return context.getSharedPreferences("TJCoupon", Context.MODE_PRIVATE).getLong(key, 0);
	}
	public synchronized static String getString(Context context,String key) {
		return context.getSharedPreferences("TJCoupon", Context.MODE_PRIVATE).getString(key, "");
	}
	public synchronized static void setLong(Context context,String key,long value){
		SharedPreferences sp=context.getSharedPreferences("TJCoupon", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putLong(key, value);
		editor.commit();
	}


	public static final String DOWNLOAD_LIST="download";
	/**
	 * WelcomeActivity stores the millisecond time of the last section download under this key.
	 */
	public static final String UPDATE="update";
	public static final String EMAIL="email";
}
