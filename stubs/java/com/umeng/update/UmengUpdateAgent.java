/*
 * Stand-in for the update SDK that com.umeng.update names, an outside SDK that can't be had here.
 * It asks the update service of the stub server (stubs/StubServers.java, umeng.example:8080) for the
 * newest version of the app's package and compares it with the installed one. Updates on Wi-Fi only.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UmengUpdateAgent {
	private static final String SERVICE = "http://umeng.example:8080/update?package=";
	private static final int TIMEOUT = 5000;
	private static boolean autoPopup = true;
	private static UmengUpdateListener listener;

	public static void setUpdateAutoPopup(boolean popup) {
		autoPopup = popup;
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	/**
	 * Checks off the main thread and reports on it, to the listener set by then.
	 */
	public static void update(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi == null || !wifi.isConnected()) {
			report(context, 2, null);
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String packageName = context.getPackageName();
					UpdateResponse response = fetch(packageName);
					PackageInfo installed = context.getPackageManager()
							.getPackageInfo(packageName, 0);
					if (response.versionCode > installed.versionCode) {
						report(context, 0, response);
					} else {
						report(context, 1, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					report(context, 3, null);
				}
			}
		}).start();
	}

	private static UpdateResponse fetch(String packageName) throws Exception {
		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
		HttpResponse response = client.execute(new HttpGet(SERVICE
				+ URLEncoder.encode(packageName, "UTF-8")));
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new Exception("update service: " + response.getStatusLine());
		}
		JSONObject json = new JSONObject(body);
		return new UpdateResponse(json.getInt("versionCode"),
				json.getString("versionName"), json.getString("log"),
				json.getString("path"));
	}

	private static void report(final Context context, final int status,
			final UpdateResponse response) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (status == 0 && autoPopup) {
					showUpdateDialog(context, response);
				}
				if (listener != null) {
					listener.onUpdateReturned(status, response);
				}
			}
		});
	}

	/**
	 * Shows the new version and its notes; one button opens the download address, one closes.
	 */
	public static void showUpdateDialog(final Context context,
			final UpdateResponse response) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("发现新版本 " + response.version);
		builder.setMessage(response.updateLog);
		builder.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(response.path)));
			}
		});
		builder.setNegativeButton("以后再说", null);
		builder.show();
	}
}
