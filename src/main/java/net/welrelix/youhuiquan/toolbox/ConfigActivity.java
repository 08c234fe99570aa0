/*
 * An Activity that closes itself as soon as it is created, showing nothing.
 */
package net.welrelix.youhuiquan.toolbox;

import android.app.Activity;
import android.os.Bundle;

public class ConfigActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConfigActivity.this.finish();
	}

}
