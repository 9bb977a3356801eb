package com.lanveria.boyaaad.network;

/**
 * Receives a request's answer on the main thread.
 */
public interface ResponseListener<T> {
	public void onSuccess(T response);

	public void onError(T response);
}
