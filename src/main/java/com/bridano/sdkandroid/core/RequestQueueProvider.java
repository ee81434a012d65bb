/*
 * Lazily creates one Volley queue per process under the class lock. The queue is built on the
 * application context, so no activity is kept alive, and contexts passed by later callers are
 * ignored.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley queue.
 */
final class RequestQueueProvider {

    private static RequestQueue queue;

    private RequestQueueProvider() {
    }

    static synchronized RequestQueue getInstance(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }
}
