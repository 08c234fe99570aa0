/*
 * Stand-in for the update SDK that com.umeng.update names, an outside SDK that can't be had here.
 * See UmengUpdateAgent.
 */
package com.umeng.update;

public interface UmengUpdateListener {
	/**
	 * Called on the main thread with 0 (newer version, response set), 1 (none newer), 2 (not on
	 * Wi-Fi) or 3 (request failed or timed out); response is null but for 0.
	 */
	void onUpdateReturned(int updateStatus, UpdateResponse response);
}
