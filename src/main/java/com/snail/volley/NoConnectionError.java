/*
 * NetworkError subtype for a request that found no connection, optionally wrapping a cause.
 */
package com.snail.volley;

public class NoConnectionError extends NetworkError {
	public NoConnectionError() {
		super();
	}

	public NoConnectionError(Throwable reason) {
		super(reason);
	}
}
