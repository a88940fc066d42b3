/*
 * Runs each added request as a task on a fixed pool: the network fetches, the request parses, and
 * the delivery gets either the result or an error. Every failure, whether thrown or returned as an
 * unsuccessful Response, ends in postError, so none escapes the task.
 */
package com.snail.volley;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each added request on a worker thread through a {@link Network} and hands the parsed
 * result or the error to a {@link ResponseDelivery}.
 */
public class RequestQueue {

    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    private final Network mNetwork;
    private final ResponseDelivery mDelivery;
    /**
     * Null until start is called; add called before start fails with a NullPointerException.
     */
    private ExecutorService mExecutor;

    public RequestQueue(Network network, ResponseDelivery delivery) {
        mNetwork = network;
        mDelivery = delivery;
    }

    /** Starts the worker threads. */
    public void start() {
        mExecutor = Executors.newFixedThreadPool(DEFAULT_NETWORK_THREAD_POOL_SIZE);
    }

    public <T> Request<T> add(final Request<T> request) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkResponse networkResponse = mNetwork.performRequest(request);
                    Response<T> response = request.parseNetworkResponse(networkResponse);
                    // A parse that returns an unsuccessful Response is delivered as its error
                    // rather than thrown.
                    if (response.isSuccess()) {
                        mDelivery.postResponse(request, response);
                    } else {
                        mDelivery.postError(request, response.error);
                    }
                } catch (VolleyError error) {
                    mDelivery.postError(request, error);
                } catch (Exception e) {
                    // Anything else, including a RuntimeException from parsing, is wrapped in a
                    // plain VolleyError.
                    mDelivery.postError(request, new VolleyError(e));
                }
            }
        });
        return request;
    }
}
