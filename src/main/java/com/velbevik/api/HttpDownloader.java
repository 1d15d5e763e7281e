/*
 * Downloads and probes URLs with the shared OkHttp client from FileFetcher. Synchronous text and
 * file downloads go through downloadWithTimeout, which calls FileFetcher.fetchUrl with
 * DefaultConnectivityPolicy.INSTANCE. enqueueDownload instead runs asynchronously and writes the
 * body to disk before forwarding to the caller's callback. Errors are reported through
 * ExceptionReporter and become false, null or a skipped callback rather than being thrown.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.cdn.FileFetcher;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class HttpDownloader {

	public static boolean isReachable(String url) {
		Request request = new Request.Builder()
				.url(url)
				.addHeader("User-Agent", "Android app")
				.addHeader("Connection", "close")
				.build();
		// A copy of the shared client gets 4 second connect and read timeouts so the probe fails
		// fast. Try-with-resources closes the response, and any non-2xx code or exception gives
		// false.
		try (Response response = FileFetcher.client().newBuilder()
				.connectTimeout(4000L, TimeUnit.MILLISECONDS)
				.readTimeout(4000L, TimeUnit.MILLISECONDS)
				.build().newCall(request).execute()) {
			return response.isSuccessful();
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return false;
	}

	public static boolean isResponseOk(String url, String destinationPath, Context context) {
		boolean result = false;
		try {
			String content = downloadContent(url, context, true, destinationPath);
			// The download saves to destinationPath, and the method returns true only when the
			// returned string equals OK, ignoring case.
			result = "OK".equalsIgnoreCase(content);
		} catch (Exception e) {
			ExceptionReporter.reportException(e, context == null || CommonUtils.isNetworkConnected(context), " while writeFile for : " + url);
		}
		return result;
	}

	/**
	 * Downloads the given URL with 60 second connection and read timeouts.
	 */
	private static String downloadContent(String url, Context context, boolean saveFile, String destinationPath) throws Exception {
		return downloadWithTimeout(url, context, saveFile, destinationPath, 60000, 60000);
	}

	//returns downloaded string
	public static String downloadWithTimeout(String url, Context context, boolean saveFile, String destinationPath, int connectionTimeoutMillis, int readTimeoutMillis) {
		String result = null;

		try {
			// A blank URL returns null without a request; fetch failures are reported and also end
			// in null.
			if (TextUtils2.isBlank(url)) return null;
			result = FileFetcher.fetchUrl(url, saveFile, destinationPath, DefaultConnectivityPolicy.INSTANCE, connectionTimeoutMillis, readTimeoutMillis);
		} catch (Exception e) {
			ExceptionReporter.reportException(e, CommonUtils.isNetworkConnected(context), " while downloading : " + url);
		}
		return result;
	}

	public static void enqueueDownload(String url, String destinationPath, Context context, final Callback callback) {
		try {

			Request request =
					new Request.Builder()
							.url(url)
							.tag(Object.class, "DL_DATA_QUERY")
							.build();

			FileFetcher.client().newCall(request).enqueue(
					new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							ExceptionReporter.reportException(e, false, " while writeFile for : " + url);
							if (callback != null) {
								callback.onFailure(call, e);
							}
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							// The body is saved before the caller's callback runs. If saving
							// throws, the caller's onResponse is not called.
							FileUtil.saveResponseBody(response, destinationPath);
							if (callback!= null) {
								callback.onResponse(call, response);
							}
						}
					});

		} catch (Exception e) {
			ExceptionReporter.reportException(e, context == null || CommonUtils.isNetworkConnected(context), " while writeFile for : " + url);
		}
	}

	public static String downloadText(String url, Context context) throws Exception {
		return downloadContent(url, context, false, null);
	}

}
