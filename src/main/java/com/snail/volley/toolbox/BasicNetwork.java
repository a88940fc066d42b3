/*
 * Turns a Request into a NetworkResponse: it sends the request through the HttpStack, reads the
 * whole body, copies the headers and checks the status. Transport failures and non-2xx statuses
 * become VolleyError subtypes, which RequestQueue delivers as errors.
 */
package com.snail.volley.toolbox;

import com.snail.volley.Network;
import com.snail.volley.NetworkResponse;
import com.snail.volley.NoConnectionError;
import com.snail.volley.Request;
import com.snail.volley.ServerError;
import com.snail.volley.TimeoutError;
import com.snail.volley.VolleyError;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

/**
 * A network performing requests over an {@link HttpStack}.
 */
public class BasicNetwork implements Network {

    private final HttpStack mHttpStack;

    public BasicNetwork(HttpStack httpStack) {
        mHttpStack = httpStack;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        HttpResponse httpResponse;
        byte[] data;
        try {
            httpResponse = mHttpStack.performRequest(request,
                    Collections.<String, String>emptyMap());
            // A reply without an entity gets an empty array, so NetworkResponse.data is never null
            // from here.
            data = httpResponse.getEntity() != null
                    ? EntityUtils.toByteArray(httpResponse.getEntity()) : new byte[0];
        } catch (SocketTimeoutException e) {
            // This catch and the next must come before the IOException catch, because both
            // exceptions are IOException subtypes; timeouts are reported as TimeoutError, and
            // other I/O failures as NoConnectionError.
            throw new TimeoutError();
        } catch (ConnectTimeoutException e) {
            throw new TimeoutError();
        } catch (IOException e) {
            throw new NoConnectionError(e);
        }
        // Case-insensitive keys let HttpHeaderParser find ETag whatever its case; a repeated
        // header keeps only its last value.
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Header header : httpResponse.getAllHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        NetworkResponse networkResponse = new NetworkResponse(statusCode, data, headers);
        // Any status outside 200 to 299, for example 304 or 404, throws ServerError carrying the
        // body and headers already read.
        if (statusCode < 200 || statusCode > 299) {
            throw new ServerError(networkResponse);
        }
        return networkResponse;
    }
}
