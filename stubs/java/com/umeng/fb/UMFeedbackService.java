/*
 * Stand-in for the feedback SDK that com.umeng.fb names, an outside SDK that can't be had here. It
 * sends what the user writes to the feedback service of the stub server (stubs/StubServers.java,
 * umeng.example:8080), which keeps it.
 */
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class UMFeedbackService {
	private static final String SERVICE = "http://umeng.example:8080/feedback?package=";
	private static final int TIMEOUT = 5000;

	/**
	 * A dialog to write feedback; sending posts it off the main thread and a toast tells whether it
	 * went.
	 */
	public static void openUmengFeedbackSDK(final Context context) {
		final EditText etFeedback = new EditText(context);
		etFeedback.setHint("请写下您的意见或建议");
		etFeedback.setMinLines(3);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("意见反馈");
		builder.setView(etFeedback);
		builder.setPositiveButton("发送", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = etFeedback.getText().toString().trim();
				if (text.length() == 0) {
					Toast.makeText(context, "反馈内容为空，未发送", Toast.LENGTH_SHORT).show();
				} else {
					send(context, text);
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	private static void send(final Context context, final String text) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean sent = false;
				try {
					HttpClient client = new DefaultHttpClient();
					HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
					HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
					HttpPost post = new HttpPost(SERVICE
							+ URLEncoder.encode(context.getPackageName(), "UTF-8"));
					post.setEntity(new StringEntity(text, "UTF-8"));
					sent = client.execute(post).getStatusLine().getStatusCode() == HttpStatus.SC_OK;
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean ok = sent;
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, ok ? "反馈已发送，谢谢" : "反馈发送失败，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
}
