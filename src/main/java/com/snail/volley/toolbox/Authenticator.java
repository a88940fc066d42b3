package com.snail.volley.toolbox;

import com.snail.volley.AuthFailureError;

/**
 * An interface for retrieving auth tokens for use in Authorization headers.
 * 
 */
public interface Authenticator {
    /**
     * Synchronously retrieves an auth token.
     *
     * @throws AuthFailureError If authentication did not succeed
     */
    public String getAuthToken() throws AuthFailureError;

    /**
     * Invalidates the provided auth token.
     *
     * @param authToken The auth token to invalidate
     */
    public void invalidateAuthToken(String authToken);
}
