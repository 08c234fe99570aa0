/*
 * Two static helpers that send a request with a new DefaultHttpClient and return the response body
 * decoded as UTF-8 when the status is 200. Any other status, or any exception, yields null; the
 * exception is printed first. GET puts the parameters into the query string, and POST sends them
 * as a URL-encoded form.
 */
package net.welrelix.youhuiquan.toolbox;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpQuery {

    private static final int HTTP_OK = 200;

    public static String requestByHttpGet(String url, Hashtable<String, String> paramValue) {
        try {
            String result = null;
            if (paramValue != null && !paramValue.isEmpty()) {
                url+="?";
                for (String key : paramValue.keySet()) {
                    String value = paramValue.get(key);
                    // Only the value is URL-encoded; the key is inserted as is. Example: {"q":"a
                    // b"} appends "q=a+b&". Hashtable iteration order is unspecified, so parameter
                    // order varies.
                    url += "{0}={1}&".replace("{0}", key).replace("{1}",
                            URLEncoder.encode(value, "UTF-8"));
                }
                url = url.substring(0, url.lastIndexOf("&"));
            }
            HttpGet httpGet = new HttpGet(url);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResp = httpClient.execute(httpGet);
            // A non-200 status and a failure both return null, so callers cannot tell them apart.
            if (httpResp.getStatusLine().getStatusCode() == HTTP_OK) {
                result = EntityUtils.toString(httpResp.getEntity(), "UTF-8");
            }

            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String requestByHttpPost(String url, Hashtable<String, String> paramValue) {
        try {
            String result = null;
            HttpPost httpPost = new HttpPost(url);
            // A null table sends no body, while an empty table sends an empty form entity.
            if (paramValue != null) {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                for (String key : paramValue.keySet()) {
                    String value = paramValue.get(key);
                    params.add(new BasicNameValuePair(key, value));
                }
                HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
                httpPost.setEntity(httpEntity);
            }
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResp = httpClient.execute(httpPost);
            if (httpResp.getStatusLine().getStatusCode() == HTTP_OK) {
                result = EntityUtils.toString(httpResp.getEntity(), "UTF-8");
            }

            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
