/*
 * Hands results from RequestQueue's worker threads to the handler's thread by posting a Runnable.
 * The two-argument postResponse passes a null runnable; a given runnable runs after
 * deliverResponse, on the same thread.
 */
package com.snail.volley;

import android.os.Handler;

/**
 * Delivers responses and errors on the thread of the given handler.
 */
public class ExecutorDelivery implements ResponseDelivery {

    private final Handler mHandler;

    public ExecutorDelivery(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void postResponse(Request<?> request, Response<?> response) {
        postResponse(request, response, null);
    }

    @Override
    public void postResponse(final Request<?> request, final Response<?> response,
            final Runnable runnable) {
        mHandler.post(new Runnable() {
            // The cast to Request<Object> lets response.result go to deliverResponse; it holds
            // because RequestQueue pairs each response with the request whose parseNetworkResponse
            // made it.
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                ((Request<Object>) request).deliverResponse(response.result);
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    @Override
    public void postError(final Request<?> request, final VolleyError error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                request.deliverError(error);
            }
        });
    }
}
