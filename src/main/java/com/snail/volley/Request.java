/*
 * Base for requests run by RequestQueue. On a worker thread, the network reads getMethod, getUrl,
 * getHeaders and getBody, and parseNetworkResponse turns the reply into a Response.
 * ExecutorDelivery then calls deliverResponse or deliverError on the main thread. Subclasses
 * supply parsing and delivery and may override getParams or getHeaders; the base class
 * form-encodes the params into the body.
 */
package com.snail.volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/**
 * Base class for all network requests.
 *
 * @param <T> The type of parsed response this request expects.
 */
public abstract class Request<T> {

    /**
     * Used both for URL-encoding the params and for the body bytes and content type, so the
     * charset named in the header matches the bytes sent.
     */
    private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";

    /** Supported request methods. */
    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private final int mMethod;
    private final String mUrl;
    private final Response.ErrorListener mErrorListener;

    /**
     * The listener may be null; deliverError then drops the error.
     */
    public Request(int method, String url, Response.ErrorListener listener) {
        mMethod = method;
        mUrl = url;
        mErrorListener = listener;
    }

    public int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    /** Returns a list of extra HTTP headers to go along with this request. */
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Collections.emptyMap();
    }

    /** Returns the POST parameters, or null for none. */
    protected Map<String, String> getParams() throws AuthFailureError {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + DEFAULT_PARAMS_ENCODING;
    }

    /** Returns the raw POST body: the params form-encoded, or null without params. */
    public byte[] getBody() throws AuthFailureError {
        Map<String, String> params = getParams();
        // Null or empty params give a null body; HttpClientStack then sends a POST with no entity
        // and no Content-Type.
        if (params == null || params.size() == 0) {
            return null;
        }
        StringBuilder encodedParams = new StringBuilder();
        try {
            // Pairs follow the map's iteration order. For example, {a=1, b=x y} in that order
            // becomes a=1&b=x+y, since URLEncoder turns a space into a plus.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (encodedParams.length() > 0) {
                    encodedParams.append('&');
                }
                encodedParams.append(URLEncoder.encode(entry.getKey(), DEFAULT_PARAMS_ENCODING));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), DEFAULT_PARAMS_ENCODING));
            }
            return encodedParams.toString().getBytes(DEFAULT_PARAMS_ENCODING);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + DEFAULT_PARAMS_ENCODING, uee);
        }
    }

    /** Parses the raw network response on a worker thread. */
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /** Delivers a parsed response on the main thread. */
    protected abstract void deliverResponse(T response);

    /** Delivers an error on the main thread to the error listener, if any. */
    public void deliverError(VolleyError error) {
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
        }
    }
}
