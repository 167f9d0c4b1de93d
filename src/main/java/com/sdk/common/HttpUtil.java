/*
 * Sends one blocking HTTP request and returns the response body decoded as UTF-8. get and post
 * both go through request, which sends a POST only when the body is not null.
 */
package com.sdk.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	public static String get(String url, int connect_timeout, int read_timeout)
			throws IOException {
		return request(url, null, connect_timeout, read_timeout);
	}

	public static String post(String url, String data, int connect_timeout,
			int read_timeout) throws IOException {
		return request(url, data, connect_timeout, read_timeout);
	}

	// the answer's body; an HTTP error throws
	static String request(String url, String post_data, int connect_timeout,
			int read_timeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(connect_timeout);
			conn.setReadTimeout(read_timeout);
			// A null body leaves the connection as a GET; turning output on makes
			// HttpURLConnection send a POST carrying the UTF-8 bytes.
			if (post_data != null) {
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(post_data.getBytes("utf-8"));
				os.close();
			}
			int code = conn.getResponseCode();
			// Any status but 200 throws, including other 2xx codes, so a caller only ever gets the
			// body of a 200 answer.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("http error " + code);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = is.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			return body.toString("utf-8");
		} finally {
			// This runs even when the status check throws, so the connection is released on every
			// path.
			conn.disconnect();
		}
	}
}
