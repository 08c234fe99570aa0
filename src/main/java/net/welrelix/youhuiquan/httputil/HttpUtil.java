/*
 * Builds request URLs for the coupon data API, runs each GET through DataCache.es, and relays the
 * outcome to an HttpListener on the thread that created the HttpUtil. run() does the network call
 * and posts one of three codes to an inner Handler, which maps COMPLETE to onComplete with the
 * body, FAILED to onFailed with the HTTP status and ERROR to onError. The Handler is made in the
 * constructor, so the static entry points must be called from a thread with a Looper.
 */
package net.welrelix.youhuiquan.httputil;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.vo.Article;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpUtil implements Runnable {
	private static final String HOST = "http://coupons.example/api/data.php?action=";

	private String url;
	private HttpListener listener;

	private Handler handler;

	/**
	 * 发送邮箱
	 * 
	 * @param sectionid
	 * @param ids
	 * @param printNum
	 * @param email
	 * @param listener
	 */
	public static void sendEmail(int sectionid, List<Article> ids, int[] printNum, String email,
			HttpListener listener) {
		// Requires a non-empty ids list and a printNum array of length at least one, because the
		// first element of each is appended unconditionally. Ids 3 and 7 with printNum {2, 1} give
		// sendmail&sectionid=S&email=E&ids=3,7&pages=2,1; only the email is URI-encoded.
		StringBuffer sb = new StringBuffer(HOST);
		sb.append("sendmail");
		sb.append("&sectionid=").append(String.valueOf(sectionid));
		sb.append("&email=").append(Uri.encode(email));
		sb.append("&ids=");
		Iterator<Article> it = ids.iterator();
		Article first = it.next();
		sb.append(first.getId());
		while (it.hasNext()) {
			sb.append(",");
			Article article = it.next();
			sb.append(article.getId());
		}
		sb.append("&pages=").append(printNum[0]);
		for (int i = 1; i < printNum.length; i++) {
			sb.append(",").append(printNum[i]);
		}

		String uri = sb.toString();

		DataCache.es.execute(new HttpUtil(uri, listener));
	}

	/**
	 * 得到频道
	 * 
	 * @param listener
	 */
	public static void getChannel(HttpListener listener) {
		String uri = HOST + "channel";
		DataCache.es.execute(new HttpUtil(uri, listener));
	}

	/**
	 * 得到list
	 * 
	 * @param listener
	 */
	public static void getArticle(int sectionid, int lastid, HttpListener listener) {
		String uri = HOST + "list&lastId=" + String.valueOf(lastid) + "&sectionid=" + String.valueOf(sectionid);
		DataCache.es.execute(new HttpUtil(uri, listener));
	}

	/**
	 * 得到list
	 * 
	 * @param sectionid
	 * @param listener
	 */
	public static void getArticle(int sectionid, HttpListener listener) {
		String uri = HOST + "list&sectionid=" + String.valueOf(sectionid);
		DataCache.es.execute(new HttpUtil(uri, listener));
	}

	public HttpUtil(String url, HttpListener listener) {
		this.url = url;
		this.listener = listener;
		// new Handler() binds to the Looper of the constructing thread, which is where the
		// listener callbacks later run.
		this.handler = new HttpHandler();
	}

	@Override
	public void run() {
		HttpGet request = new HttpGet(url);
		HttpClient client = new DefaultHttpClient();
		// This limits connecting to 10000 ms.
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		try {
			HttpResponse response = client.execute(request);
			// Any status other than 200, such as 404, is reported as onFailed(404) without reading
			// the body.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String json = EntityUtils.toString(response.getEntity());
				handler.sendMessage(handler.obtainMessage(HttpHandler.COMPLETE, json));
			} else {
				handler.sendMessage(handler.obtainMessage(HttpHandler.FAILED,
						Integer.valueOf(response.getStatusLine().getStatusCode())));
			}
		} catch (IOException e) {
			// Network failures reach onError with a null message, since the message object here is
			// null.
			handler.sendMessage(handler.obtainMessage(HttpHandler.ERROR, null));
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	class HttpHandler extends Handler {
		public static final int COMPLETE = 100;
		public static final int FAILED = 101;
		public static final int ERROR = 102;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// With a null listener every result is dropped.
			if (listener != null) {
				switch (msg.what) {
				case COMPLETE:
					listener.onComplete((String) msg.obj);
					break;
				case FAILED:
					listener.onFailed((Integer) msg.obj);
					break;
				case ERROR:
					listener.onError((String) msg.obj);
					break;
				default:
					break;
				}
			}
		}
	}
}
