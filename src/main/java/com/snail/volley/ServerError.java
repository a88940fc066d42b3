package com.snail.volley;

/**
 * Indicates that there was an server error processing the request.
 * 
 */
public class ServerError extends VolleyError {

    /**
     * Keeps the server's NetworkResponse so callers can inspect status and body.
     */
    public ServerError(NetworkResponse networkResponse) {
        super(networkResponse);
    }

    /**
     * No response is attached here.
     */
    public ServerError() {
        super();
    }
}
