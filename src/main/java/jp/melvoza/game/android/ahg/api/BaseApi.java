/*
 * Helpers send one HTTP GET or POST through an AndroidHttpClient created per request with
 * 15-second connect and read timeouts, then report the result to a callback as a status code and
 * body string. The asynchronous GET and POST do the network work in an AsyncTask and call back in
 * onPostExecute, passing -1 with a null body for a blank URL, a missing response or a failed read.
 * The synchronous GET blocks the calling thread and reports 0 on a blank URL or an IOException.
 * The client is shut down and closed on every path once the request has been attempted.
 */
package jp.melvoza.game.android.ahg.api;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.solvoria.android.sdk.common.util.StringUtil;

import java.io.IOException;

import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class BaseApi {

	protected static interface BaseApiCallbackString {
		public void onFinish(int statusCode, String result);
	}

	protected static interface BaseApiCallbackJSON {
		public void onFinish(int statusCode, JSONObject result);
	}

	/** エンコード **/
	private static final String ENCODE = "UTF-8";

	protected static String addParamToUrl(String url, String paramName, String paramValue) {
		return Util.addParamToUrl(url, paramName, paramValue);
	}

	/**
	 * The header is added only when its name is not blank; the callback may be null, in which case
	 * the result is dropped.
	 */
	protected static void getHttpGETResponse(final String userAgent, final String url, final String headerName, final String headerValue,
			final BaseApiCallbackString callback) {

		LogUtil.d("AHG@ debug BaseApi getHttpGETResponse() " +
						"http GET request: " + url + " header[" + headerName + "] = " + headerValue);

		// リクエスト発行
		HttpGet request = null;
		try {
			// A blank URL goes to the catch below, so the caller still gets one callback with -1
			// and a null body, and no task is started.
			if (StringUtil.isBlank(url)) {
				throw new Exception();
			}
			request = new HttpGet(url);
			if (StringUtil.isNotBlank(headerName)) {
				request.addHeader(headerName, headerValue);
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.onFinish(-1, null);
			}
			e.printStackTrace();
			return;
		}
		final BaseApiCallbackString fCallback = callback;
		// Created on the calling thread and captured by the task, which closes it in onPostExecute
		// on both the null and non-null paths.
		final AndroidHttpClient androidHttpClient = AndroidHttpClient.newInstance(userAgent);
		new AsyncTask<HttpUriRequest, Void, HttpResponse>() {

			@Override
			protected HttpResponse doInBackground(HttpUriRequest... request) {
				LogUtil.d("AHG@ debug BaseApi getHttpGETResponse() : AsyncTask doInBackground() START");

				HttpResponse response = null;

				HttpParams httpParams = androidHttpClient.getParams();
				// Timeouts are set on the client's params before execute; 15000 ms for the
				// connection and 15000 ms for each read.
				HttpConnectionParams.setConnectionTimeout(httpParams, 15000); // タイムアウト(接続)
				HttpConnectionParams.setSoTimeout(httpParams, 15000); // タイムアウト(データ)
				try {
					response = androidHttpClient.execute(request[0]);
				} catch (IOException e) {
					// An IOException turns into a null response, which onPostExecute maps to the
					// -1 callback.
					response = null;
					e.printStackTrace();
				}
				return response;

			}

			@Override
			protected void onPostExecute(HttpResponse response) {
				LogUtil.d("AHG@ debug BaseApi getHttpGETResponse() : AsyncTask onPostExecute() START");

				String responseString = null;
				if (response == null) {
					LogUtil.d("AHG@ debug BaseApi getHttpGETResponse() : AsyncTask onPostExecute() " +
									"response is NULL");

					// Shut down and closed before the callback runs, so the callback must not
					// expect the connection to stay open.
					androidHttpClient.getConnectionManager().shutdown();
					androidHttpClient.close();

					if (fCallback != null) {
						fCallback.onFinish(-1, null);
					}
				} else {
					int statusCode = response.getStatusLine().getStatusCode();

					try {
						// A status of 300 or more makes BasicResponseHandler throw, so the
						// callback gets the real status with a null body; a failed read gives -1.
						responseString = new BasicResponseHandler().handleResponse(response);
					} catch (HttpResponseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						// A body read failure replaces the real status with -1, so callers can
						// tell it apart from an HTTP error status.
						statusCode = -1;
						e.printStackTrace();
					}

					androidHttpClient.getConnectionManager().shutdown();
					androidHttpClient.close();

					if (fCallback != null) {
						fCallback.onFinish(statusCode, responseString);
						LogUtil.d("AHG@ debug BaseApi getHttpGETResponse() http response: " + responseString);
					}
				}

			}
		}.execute(request);
	}

	/**
	 * Same flow and error codes as getHttpGETResponse, but with an HttpPost that carries no body,
	 * only the URL and the optional header.
	 */
	protected static void getHttpPOSTResponse(final String userAgent, final String url, final String headerName, final String headerValue,
			final BaseApiCallbackString callback) {

		LogUtil.d("AHG@ debug BaseApi getHttpPOSTResponse() " +
						"http POST request: " + url + " header[" + headerName + "] = " + headerValue);

		// リクエスト発行
		HttpPost request = null;
		try {
			if (StringUtil.isBlank(url)) {
				throw new Exception();
			}
			request = new HttpPost(url);
			if (StringUtil.isNotBlank(headerName)) {
				request.addHeader(headerName, headerValue);
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.onFinish(-1, null);
			}
			e.printStackTrace();
			return;
		}
		final BaseApiCallbackString fCallback = callback;
		final AndroidHttpClient androidHttpClient = AndroidHttpClient.newInstance(userAgent);
		new AsyncTask<HttpUriRequest, Void, HttpResponse>() {

			@Override
			protected HttpResponse doInBackground(HttpUriRequest... request) {
				LogUtil.d("AHG@ debug BaseApi getHttpPOSTResponse() : AsyncTask doInBackground() START");

				HttpResponse response = null;
				HttpParams httpParams = androidHttpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 15000); // タイムアウト(接続)
				HttpConnectionParams.setSoTimeout(httpParams, 15000); // タイムアウト(データ)
				try {
					response = androidHttpClient.execute(request[0]);
				} catch (IOException e) {
					response = null;
					e.printStackTrace();
				}
				return response;
			}

			@Override
			protected void onPostExecute(HttpResponse response) {
				LogUtil.d("AHG@ debug BaseApi getHttpPOSTResponse() : AsyncTask onPostExecute() START");

				String responseString = null;
				if (response == null) {
					LogUtil.d("AHG@ debug BaseApi getHttpPOSTResponse() : AsyncTask onPostExecute() " +
									"response is NULL");

					androidHttpClient.getConnectionManager().shutdown();
					androidHttpClient.close();

					if (fCallback != null) {
						fCallback.onFinish(-1, null);
					}

				} else {
					int statusCode = response.getStatusLine().getStatusCode();

					try {
						responseString = new BasicResponseHandler().handleResponse(response);
					} catch (HttpResponseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						statusCode = -1;
						e.printStackTrace();
					}

					androidHttpClient.getConnectionManager().shutdown();
					androidHttpClient.close();

					if (fCallback != null) {
						fCallback.onFinish(statusCode, responseString);
						LogUtil.d("AHG@ debug BaseApi getHttpPOSTResponse() http response: " + responseString);
					}

				}
			}
		}.execute(request);
	}

	/**
	 * Runs the request on the calling thread, blocking for up to the two timeouts, and calls the
	 * callback before returning; the callback is called without a null check, so it must be
	 * non-null.
	 */
	protected static void getHttpGETResponseSync(final String userAgent, final String url, final String headerName,
			final String headerValue, final BaseApiCallbackString callback) {

		LogUtil.d("AHG@ debug BaseApi getHttpGETResponse() " +
						"http GET request: " + url + " header[" + headerName + "] = " + headerValue);

		// リクエスト発行
		HttpGet request = null;

		try {
			if (StringUtil.isBlank(url)) {
				throw new Exception();
			}
			request = new HttpGet(url);
			if (StringUtil.isNotBlank(headerName)) {
				request.addHeader(headerName, headerValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A blank URL reports 0 here, not -1 as in the asynchronous helpers.
			callback.onFinish(0, null);
			return;
		}

		final AndroidHttpClient androidHttpClient = AndroidHttpClient.newInstance(userAgent);
		LogUtil.d("AHG@ debug BaseApi getHttpGETResponse() : AsyncTask doInBackground() START");

		HttpParams httpParams = androidHttpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000); // タイムアウト(接続)
		HttpConnectionParams.setSoTimeout(httpParams, 15000); // タイムアウト(データ)
		try {
			HttpResponse response = androidHttpClient.execute(request);
			// BasicResponseHandler throws HttpResponseException, a subclass of IOException, for a
			// status of 300 or more, so such a response goes to the catch below and not to this
			// callback.
			callback.onFinish(response.getStatusLine().getStatusCode(), new BasicResponseHandler().handleResponse(response));
		} catch (IOException e) {
			LogUtil.e("AHG@ debug BaseApi getHttpGETResponseSync() : Exception", e);
			// Reports 0 with the exception message as the body, for network errors and HTTP error
			// statuses alike.
			callback.onFinish(0, e.getMessage());
		} finally {
			// Runs after either callback, so the client is released even if the callback itself
			// throws.
			androidHttpClient.getConnectionManager().shutdown();
			androidHttpClient.close();
		}

	}

}
