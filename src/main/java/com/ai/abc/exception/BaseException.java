/*
 * Unchecked exception that carries an optional string error code beside its message; the
 * one-argument constructor leaves the code null.
 */
package com.ai.abc.exception;

public class BaseException extends RuntimeException {

	private final String code;

	public BaseException(String code, String msg) {
		super(msg);
		this.code = code;
	}

	public BaseException(String msg) {
		this(null, msg);
	}

	public String getCode() {
		return code;
	}
}
