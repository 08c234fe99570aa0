/*
 * Stand-in for the analytics SDK that com.umeng.analytics names, an outside SDK that can't be had
 * here. Crash analytics: a plain stand-in that records and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	/**
	 * Would report uncaught exceptions of the app; the stand-in sends nothing.
	 */
	public static void onError(Context context) {
	}
}
