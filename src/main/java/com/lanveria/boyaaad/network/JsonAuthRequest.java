/*
 * Sends one HTTP request with 10-second connect and read timeouts. It uses GET when params is null
 * and an url-encoded form POST otherwise, and returns the body bytes of a 2xx answer.
 * ServerRequester calls execute on a worker thread and passes the result to the listener it takes
 * from getListener.
 */
package com.lanveria.boyaaad.network;

import com.lanveria.boyaaad.httpUtil.HttpResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One request to the ad server: a GET of the url, or a form POST of params when they are given.
 */
public class JsonAuthRequest<T> {
	private String url;
	private ResponseListener<HttpResult> listener;
	private Map<String, Object> params;

	public JsonAuthRequest(String url, ResponseListener<HttpResult> listener) {
		this(url, listener, null);
	}

	public JsonAuthRequest(String url, ResponseListener<HttpResult> listener,
			Map<String, Object> params) {
		this.url = url;
		this.listener = listener;
		this.params = params;
	}

	public ResponseListener<HttpResult> getListener() {
		return listener;
	}

	/** Sends the request; a non-2xx answer throws. */
	public HttpResult execute() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			// A null map keeps the default GET; an empty map still sends a POST, with an empty
			// body.
			if (params != null) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, Object> e : params.entrySet()) {
					if (body.length() > 0) {
						body.append("&");
					}
					// Keys and values are encoded as UTF-8, and a null value becomes "null". For
					// example, {"a": "x y"} gives the body a=x+y.
					body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append("=")
							.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
				}
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// Writing the body first matters, because reading the response code sends the request.
			int code = conn.getResponseCode();
			// For example, 204 passes, while 199, 404 and 500 throw, so the caller gets no body
			// for them.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			return new HttpResult(readAll(conn.getInputStream()));
		} finally {
			// The connection is released on success and on every throw.
			conn.disconnect();
		}
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 only at the end of the stream, so the loop keeps whatever chunk
			// sizes arrive.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
