/*
 * Runs each JsonAuthRequest on a shared pool of three threads and posts the outcome to the main
 * looper. Success goes to onSuccess with the body, and any failure goes to onError with an empty
 * result, so listeners may touch views.
 */
package com.lanveria.boyaaad.network.request;

import android.os.Handler;
import android.os.Looper;

import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.network.JsonAuthRequest;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.util.BLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests off the main thread and answers their listeners on the main thread.
 */
public class ServerRequester {
	private static ServerRequester uniqueInstance = null;
	/**
	 * At most three requests run at once; the rest wait in the pool's queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	private ServerRequester() {
	}

	public static synchronized ServerRequester getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new ServerRequester();
		}
		return uniqueInstance;
	}

	public void doServerConnect(final JsonAuthRequest request) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				HttpResult result;
				boolean ok;
				// Any exception, including a runtime one, is logged and turned into onError with
				// zero bytes, so the listener always gets an answer.
				try {
					result = request.execute();
					ok = true;
				} catch (Exception e) {
					BLog.i("ServerRequester", String.valueOf(e));
					result = new HttpResult(new byte[0]);
					ok = false;
				}
				// Final copies are needed because the posted Runnable can only capture final
				// locals.
				final HttpResult answer = result;
				final boolean success = ok;
				handler.post(new Runnable() {
					@Override
					public void run() {
						ResponseListener<HttpResult> listener = request.getListener();
						// A request built without a listener still runs; its answer is dropped
						// here.
						if (listener == null) {
							return;
						}
						if (success) {
							listener.onSuccess(answer);
						} else {
							listener.onError(answer);
						}
					}
				});
			}
		});
	}
}
