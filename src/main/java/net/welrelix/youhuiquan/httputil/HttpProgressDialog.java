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
		// setHttpListener must be called before the dialog can be dismissed with back, or this
		// line throws NullPointerException.
		listener.isContinue = false;
		super.onBackPressed();
	}

}
