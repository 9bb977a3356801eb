package com.lanveria.boyaaad.httpUtil;

/**
 * The bytes of a server answer.
 */
public class HttpResult {
	public byte[] result;

	public HttpResult(byte[] result) {
		this.result = result;
	}
}
