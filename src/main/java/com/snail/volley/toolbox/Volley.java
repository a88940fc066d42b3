/*
 * Lazily builds one process-wide RequestQueue on the first call. It sends through BasicNetwork
 * over HttpClientStack and delivers on the main looper. The method is synchronized, so concurrent
 * first calls still create and start a single queue.
 */
package com.snail.volley.toolbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.snail.volley.ExecutorDelivery;
import com.snail.volley.RequestQueue;

public class Volley {

    private static RequestQueue sRequestQueue;

    /**
     * @return the process's one started queue, sending over Apache's HTTP client and delivering
     *         on the main looper
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (sRequestQueue == null) {
            sRequestQueue = new RequestQueue(new BasicNetwork(new HttpClientStack()),
                    new ExecutorDelivery(new Handler(Looper.getMainLooper())));
            sRequestQueue.start();
        }
        return sRequestQueue;
    }
}
