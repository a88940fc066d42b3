/*
 * Sends a Request with Apache's HttpClient. encodeUrl percent-encodes the URL, a POST gets its
 * form body from getBody, and any other method becomes a GET. Headers and 10-second timeouts are
 * set per request before execute. BasicNetwork calls this from RequestQueue's worker threads and
 * reads the returned HttpResponse.
 */
package com.snail.volley.toolbox;

import com.snail.volley.AuthFailureError;
import com.snail.volley.Request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;

/**
 * An HttpStack on Apache's DefaultHttpClient.
 */
public class HttpClientStack implements HttpStack {

    private static final int TIMEOUT_MS = 10000;
    private static final String UNSAFE_CHARS = " \"<>\\^`{|}";

    /**
     * One pooled client per stack instance, shared by worker threads that call performRequest at
     * the same time; the pooling manager is what lets concurrent executes share it.
     */
    protected final HttpClient mClient = new DefaultHttpClient(new PoolingClientConnectionManager());

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        String url = encodeUrl(request.getUrl());
        HttpUriRequest httpRequest;
        if (request.getMethod() == Request.Method.POST) {
            HttpPost post = new HttpPost(url);
            byte[] body = request.getBody();
            if (body != null) {
                post.addHeader("Content-Type", request.getBodyContentType());
                post.setEntity(new ByteArrayEntity(body));
            }
            httpRequest = post;
        } else {
            httpRequest = new HttpGet(url);
        }
        // Request headers are set first and additionalHeaders after, and setHeader replaces, so an
        // additional header wins when names clash.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            httpRequest.setHeader(header.getKey(), header.getValue());
        }
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            httpRequest.setHeader(header.getKey(), header.getValue());
        }
        // The same limit applies to connecting and to waiting between reads; hitting either one
        // surfaces in BasicNetwork as TimeoutError.
        HttpConnectionParams.setConnectionTimeout(httpRequest.getParams(), TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(httpRequest.getParams(), TIMEOUT_MS);
        return mClient.execute(httpRequest);
    }

    /**
     * Percent-encodes the characters a URI may not hold (spaces, "|", non-ASCII), keeping the
     * rest, as the platform's own HTTP stack does.
     */
    static String encodeUrl(String url) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Printable ASCII outside UNSAFE_CHARS is kept, so '%', '?', '&' and '#' pass through
            // and existing escapes are not encoded twice. For example, "a b|é" becomes
            // "a%20b%7C%C3%A9".
            if (c > 0x20 && c < 0x7f && UNSAFE_CHARS.indexOf(c) < 0) {
                sb.append(c);
            } else {
                for (byte b : String.valueOf(c).getBytes("UTF-8")) {
                    sb.append(String.format("%%%02X", b & 0xff));
                }
            }
        }
        return sb.toString();
    }
}
