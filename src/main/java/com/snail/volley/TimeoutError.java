package com.snail.volley;

/**
 * Indicates that the server did not respond to a request in time.
 * 
 */
public class TimeoutError extends VolleyError {
    /**
     * Carries no response and no cause.
     */
    public TimeoutError() {
        super();
    }
}
