package com.snail.volley;

/**
 * Interface responsible for delivering parsed responses back to the UI thread.
 * 
 */
public interface ResponseDelivery {
	/**
	 * Parses a response from the network or cache and delivers it.
	 */
	public void postResponse(Request<?> request, Response<?> response);

	/**
	 * Parses a response from the network or cache and delivers it. The
	 * provided Runnable will be executed after delivery.
	 */
	public void postResponse(Request<?> request, Response<?> response, Runnable runnable);

	/**
	 * Posts the specified error.
	 */
	public void postError(Request<?> request, VolleyError error);

}
