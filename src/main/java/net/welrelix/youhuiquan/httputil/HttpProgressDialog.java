/*
 * A ProgressDialog that, on back press, clears the attached HttpListener's isContinue flag before
 * the usual dismissal; without a listener, back behaves as normal.
 */
package net.welrelix.youhuiquan.httputil;

import android.app.ProgressDialog;
import android.content.Context;

public class HttpProgressDialog extends ProgressDialog {
	private HttpListener listener;

	public HttpProgressDialog(Context context) {
		super(context);
	}

	public void setHttpListener(HttpListener listener) {
		this.listener = listener;
	}

	@Override
	public void onBackPressed() {
		if (listener != null)
			listener.isContinue = false;
		super.onBackPressed();
	}

}
