/*
 * Runs HTTP requests on a fixed pool of worker threads and hands each result back on the main
 * thread. The public entry points raise a shared request counter, firing onRequestBegin when it
 * leaves zero. Each then queues a worker that builds a fresh DefaultHttpClient, executes the
 * request and packs status, body and message into a Result. The worker posts that Result to a
 * main-looper handler. The handler calls the caller's OnAsyncResponse, lowers the counter and
 * fires onRequestEnd once it reaches zero.
 */
package com.landeza.async.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landeza.util.SDKSettings;
import com.landeza.util.LandezaLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AsyncHttp {
	/**
	 * Selectors for doPostAsync; any value other than POST is sent as a GET.
	 */
	public static final int POST = 1;
	public static final int GET = 2;
	
	/**
	 * At most five requests run at once; further ones wait in the pool's queue.
	 */
	private static ExecutorService mPool = Executors.newFixedThreadPool(5);
	/**
	 * Requests started but not yet delivered: raised by the entry points, lowered in the handler.
	 */
	private static int sRequestCount = 0;
	private static OnRequestStateListener sOnRequestStateListener;
	
	/**
	 * Bound to the main looper, so every respond callback runs on the UI thread.
	 */
	private static Handler  mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Result result = (Result) msg.obj;
			result.onResponse.respond(result.json, result.code, result.message);
			sRequestCount--;
			// Example: with two requests in flight the counter is 2; the first delivery leaves 1,
			// the second leaves 0 and onRequestEnd fires.
			if(sRequestCount <= 0) {
				if(sOnRequestStateListener != null) {
					sOnRequestStateListener.onRequestEnd();
					sRequestCount = 0;
				}
				
			}
		}
	};

	public static void doPostAsync(final int method, final String url,
			final HashMap<String, String> params, final OnAsyncResponse respond) {
		// onRequestBegin fires only on the move from zero to one pending request.
		if(sRequestCount == 0) {
			if(sOnRequestStateListener != null) {
				sOnRequestStateListener.onRequestBegin();	
			}
		}
		sRequestCount++;
		mPool.execute(new Runnable() {

			@Override
			public void run() {
				if (method == POST)
					doPost(url, params, respond);
				else
					doGet(url, params, respond);
			}
			
		});
	}

	private static void doPost(String url,
			HashMap<String, String> params,OnAsyncResponse respond) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		// Null params give an empty form body.
		if (params != null) {
			for (String key : params.keySet()) {
				data.add(new BasicNameValuePair(key, params.get(key)));
			}
		}
		LandezaLog.i(url);

		HttpPost httpPost = new HttpPost(url);
		HttpClient httpClient = new DefaultHttpClient();
		// 60000 ms limit for establishing the connection.
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
		HttpResponse response = null;
		httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
		
		String deviceInfo = getDevicesParams();
		// getDevicesParams returns null if building the JSON throws; the placeholder keeps the
		// header present.
		if (deviceInfo == null) {
			deviceInfo = "info is null";
		}
		httpPost.addHeader("device-info", deviceInfo);
		
		Result result = new Result();
		result.onResponse = respond;
		// Stays -1 when execute throws, so callers can tell "no response" apart from a real HTTP
		// status.
		result.code = -1;
		try {
			if (data != null) {
				UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(data,
						"UTF-8");
				httpPost.setEntity(p_entity);
			}
			response = httpClient.execute(httpPost);
			result.code = response.getStatusLine().getStatusCode();
			
			// 从Set-Cookie中取出ci_session会话信息
			Header[] headers = response.getHeaders("Set-Cookie");
			// Only the first Set-Cookie header is examined. For "ci_session=abc; path=/" the cut
			// runs from "ci_session" to the next ";", giving "ci_session=abc", which is returned
			// in message.
			if(headers.length > 0) {
				String cookie = headers[0].getValue();
				int startIndex = cookie.indexOf("ci_session");
				if (startIndex >= 0) {
					int endIndex = cookie.indexOf(";", startIndex);
					if (endIndex < 0) {
						endIndex = cookie.length();
					}
					cookie = cookie.substring(startIndex, endIndex);
					result.message = cookie;
				}
			} 
			
			// The body is read only for status 200; any other status leaves json null.
			if (result.code == 200) {
				result.json = getResponseString(response);
			}
		} catch (Exception e) {
			// On failure, message holds the exception text in place of any cookie.
			result.message = e.getMessage();
		}
		// Each client is shut down after its single request, so no connections are reused.
		httpClient.getConnectionManager().shutdown();
		// With no callback, no message is posted.
		if (respond != null) {
			Message msg = new Message();
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	}
	/**
	 * Serializes device and account identifiers from SDKSettings into one JSON string, or returns
	 * null on any exception.
	 */
	private static String getDevicesParams() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("device_id", SDKSettings.imei);
			jsonObject.put("mac", SDKSettings.mac);

			jsonObject.put("sdk_version", SDKSettings.sdkVersion);
			jsonObject.put("advertising_id",
					SDKSettings.google_advertising_id);
			jsonObject.put("customer_id", SDKSettings.customer_id);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return jsonObject.toString();
	}

	private static void doGet(String url, HashMap<String, String> params,
			OnAsyncResponse respond) {
		Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
		if (params != null) {
			for (String key : params.keySet()) {
				// Parameters go through Uri.Builder, which encodes them into the query string.
				uriBuilder.appendQueryParameter(key, params.get(key));
			}
		}
		LandezaLog.i(url);
		// Any literal space still in the built string becomes %20 before HttpGet parses it as a
		// URI.
		HttpGet httpGet = new HttpGet(uriBuilder.toString().replace(" ", "%20"));
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
		HttpResponse response = null;
		httpGet.addHeader("Content-Type", "Application/Json");
		String deviceInfo = getDevicesParams();
		httpGet.addHeader("device-info", deviceInfo);
		Result result = new Result();
		result.onResponse = respond;
		result.code = -1;
		try {

			response = httpClient.execute(httpGet);
			result.code = response.getStatusLine().getStatusCode();
			if (result.code == 200) {
				result.json = getResponseString(response);
			}
		} catch (Exception e) {
			result.message = e.getMessage();
		}
		httpClient.getConnectionManager().shutdown();
		if (respond != null) {
			Message msg = new Message();
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Same counter bookkeeping as doPostAsync, but it always POSTs the given string as the raw
	 * body.
	 */
	public static void doPostStringAynsc(final String url,
			final String dataString, final OnAsyncResponse respond) {
		if(sRequestCount == 0) {
			if(sOnRequestStateListener != null) {
				sOnRequestStateListener.onRequestBegin();	
			}
		}
		sRequestCount ++;
		
		mPool.execute(new Runnable() {

			@Override
			public void run() {
					doPostData(url, dataString,respond);	
			}
			
		});
	}

	
	/**
	 * Sends the string as a UTF-8 JSON body; unlike doPost it adds no device-info header and reads
	 * no cookie.
	 */
	private static void doPostData(String url,
			String dataString,OnAsyncResponse respond){		
		HttpPost httpPost = new HttpPost(url);
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
		HttpResponse response = null;
		httpPost.addHeader("Content-Type", "Application/Json");
		Result result = new Result();
		result.onResponse = respond;
		result.code = -1;
		try {
			StringEntity p_entity ;
			p_entity = new StringEntity(dataString, "UTF-8");
			httpPost.setEntity(p_entity);
			response = httpClient.execute(httpPost);
			result.code = response.getStatusLine().getStatusCode();
			if (result.code == 200) {
				result.json = getResponseString(response);
			}
		} catch (Exception e) {
			result.message = e.getMessage();
		}
		httpClient.getConnectionManager().shutdown();
		if (respond != null) {
			Message msg = new Message();
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	}
	/**
	 * Reads the entity as UTF-8, then rewrites HTML entities encoded as JSON escapes: &nbsp;
	 * becomes a space, <br> a newline, &quot; an escaped quote and &amp; a plain escaped
	 * ampersand.
	 */
	private static String getResponseString(HttpResponse response)
			throws IOException {
		String json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		json = json.replace("\\u0026nbsp;", " ");
		json = json.replace("\\u003cbr\\u003e", "\n");
		json = json.replace("\\u0026quot;", "\\\"");
		json = json.replace("\\u0026amp;", "\\u0026");
		return json;
	}

	/**
	 * Carries one request's outcome from the worker thread to the handler through Message.obj.
	 */
	private static class Result {
		String json;
		int code;
		String message;
		OnAsyncResponse onResponse;
	}

	/**
	 * Only one listener is held; registering replaces the previous one.
	 */
	public static void registRequestStateListener(OnRequestStateListener listener) {
		sOnRequestStateListener = listener;
	}
	
	public static void unRegistRequestStateListener() {
		sOnRequestStateListener = null;
	}
	
	public interface OnAsyncResponse {
		public void respond(String json, int code, String message);
	}
	
	public interface OnRequestStateListener {
		public void onRequestBegin();
		public void onRequestEnd();
	}

}
