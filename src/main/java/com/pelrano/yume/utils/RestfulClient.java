/*
 * Performs one HTTP exchange per call on the calling thread: GET when there is no body, JSON POST
 * otherwise, both funnelled through request. The whole response is buffered and decoded as UTF-8;
 * exceptions are logged and turned into null rather than thrown.
 */
package com.pelrano.yume.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP calls to the server, made from background threads. Each answers the response body
 * as UTF-8 text, or null on any failure.
 */
public class RestfulClient {

	private static final String TAG = "com.pelrano.yume.utils.RestfulClient";

	public static String getFromUrl(String url) {
		return request(url, null);
	}

	public static String postToUrl(String url, org.json.JSONObject json) {
		return request(url, json.toString());
	}

	public static String postToUrl(String url, com.google.gson.JsonObject json) {
		return request(url, json.toString());
	}

	/**
	 * A null body means GET; any non-null body, even an empty string, switches to POST with a JSON
	 * content type.
	 */
	private static String request(String url, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Waits up to 15 s for the connection and up to 60 s between reads; exceeding either
			// throws, which lands in the catch and yields null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			connection.setRequestProperty("Accept", "application/json");
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// For status 400 and above the error stream is read instead, so a 404 or 500 with a
			// body still returns that body as text, not null; null comes back only when there is
			// no stream at all.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1, so responses of any length are
			// collected whole before decoding.
			for (int n; (n = in.read(buffer)) != -1;) {
				result.write(buffer, 0, n);
			}
			in.close();
			return result.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "request to " + url + " failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
