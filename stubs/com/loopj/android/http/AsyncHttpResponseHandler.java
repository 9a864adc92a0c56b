// A small stand-in replacement for the android-async-http client, written for this project.
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the outcome of one request. AsyncHttpClient posts every callback through this
 * handler's main-thread Handler, so they all run on the main thread, in order.
 */
public class AsyncHttpResponseHandler {

    final Handler mainHandler;

    public AsyncHttpResponseHandler() {
        // Always the main looper; android-async-http posts to the creating thread's looper
        // instead.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /** Called once, before the request is sent. */
    public void onStart() {
    }

    /** Called while a request body is written: bytes written so far and the body's full size. */
    public void onProgress(int bytesWritten, int totalSize) {
    }

    /** Called with the body of a reply whose status is below 300. */
    public void onSuccess(String content) {
    }

    /** Called with the error and, for an HTTP error status, the reply's body (else null). */
    public void onFailure(Throwable error, String content) {
    }
}
