// A small stand-in replacement for the android-async-http client, written for this project.
package com.loopj.android.http;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends GET and POST requests with HttpURLConnection on a thread pool and reports each outcome to
 * its AsyncHttpResponseHandler on the main thread. HTTPS trusts the back-end replacement's
 * self-signed certificate (class path resource /backend/localhost.p12) when it is present.
 */
public class AsyncHttpClient {

    private static final String TAG = "AsyncHttpClient";
    private static final String TRUST_STORE = "/backend/localhost.p12";
    private static final String TRUST_STORE_PASSWORD = "changeit";
    private static final int BUFFER_SIZE = 4096;

    private static SSLSocketFactory sslSocketFactory;
    private static boolean sslLoaded;

    private final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Map<Context, List<Future<?>>> requestMap = new WeakHashMap<Context, List<Future<?>>>();
    private final HttpClient httpClient = new DefaultHttpClient();
    private int timeout = 10 * 1000;

    public AsyncHttpClient() {
    }

    /** Holds settings callers make through getParams(); the requests themselves use HttpURLConnection. */
    public HttpClient getHttpClient() {
        return httpClient;
    }

    /** Connect and read timeout, in milliseconds, for requests sent from now on. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Future<?> get(String url, AsyncHttpResponseHandler responseHandler) {
        return get(null, url, responseHandler);
    }

    public Future<?> get(Context context, String url, AsyncHttpResponseHandler responseHandler) {
        return sendRequest(context, url, null, responseHandler);
    }

    public Future<?> post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        return sendRequest(null, url, params != null ? params : new RequestParams(), responseHandler);
    }

    /** Cancels one request; its handler gets no further callback. A null request is ignored. */
    public void cancel(Context context, boolean mayInterruptIfRunning, Future<?> request) {
        if (request != null) {
            request.cancel(mayInterruptIfRunning);
        }
    }

    /** Cancels the requests that were sent with this context. */
    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        List<Future<?>> requests;
        synchronized (requestMap) {
            requests = requestMap.remove(context);
        }
        if (requests != null) {
            for (Future<?> request : requests) {
                request.cancel(mayInterruptIfRunning);
            }
        }
    }

    private Future<?> sendRequest(Context context, String url, RequestParams params,
            AsyncHttpResponseHandler responseHandler) {
        Request request = new Request(url.replace(" ", "%20"), params, responseHandler, timeout);
        FutureTask<Object> task = new FutureTask<Object>(request, null);
        request.task = task;
        if (context != null) {
            synchronized (requestMap) {
                List<Future<?>> requests = requestMap.get(context);
                if (requests == null) {
                    requests = new ArrayList<Future<?>>();
                    requestMap.put(context, requests);
                }
                for (Iterator<Future<?>> i = requests.iterator(); i.hasNext();) {
                    if (i.next().isDone()) {
                        i.remove();
                    }
                }
                requests.add(task);
            }
        }
        threadPool.execute(task);
        return task;
    }

    private static synchronized SSLSocketFactory getSslSocketFactory() {
        if (!sslLoaded) {
            sslLoaded = true;
            InputStream in = AsyncHttpClient.class.getResourceAsStream(TRUST_STORE);
            if (in != null) {
                try {
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    keyStore.load(in, TRUST_STORE_PASSWORD.toCharArray());
                    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    trustStore.load(null, null);
                    for (String alias : Collections.list(keyStore.aliases())) {
                        trustStore.setCertificateEntry(alias, keyStore.getCertificate(alias));
                    }
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
                    // Once the resource loads, HTTPS trusts only its certificates and not the
                    // system's, unlike android-async-http, which keeps the default trust.
                    factory.init(trustStore);
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, factory.getTrustManagers(), null);
                    sslSocketFactory = sslContext.getSocketFactory();
                } catch (Exception e) {
                    Log.w(TAG, "Cannot load " + TRUST_STORE + ", using the default trust", e);
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nothing left to do
                    }
                }
            }
        }
        return sslSocketFactory;
    }

    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static class Request implements Runnable {

        private final String url;
        private final RequestParams params;
        private final AsyncHttpResponseHandler handler;
        private final int timeout;
        private Future<?> task;

        Request(String url, RequestParams params, AsyncHttpResponseHandler handler, int timeout) {
            this.url = url;
            this.params = params;
            this.handler = handler;
            this.timeout = timeout;
        }

        @Override
        public void run() {
            deliver(new Runnable() {
                @Override
                public void run() {
                    handler.onStart();
                }
            });
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection instanceof HttpsURLConnection && getSslSocketFactory() != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(getSslSocketFactory());
                }
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                if (params != null) {
                    writeBody(connection);
                }
                final int status = connection.getResponseCode();
                final String content = readBody(status >= 400
                        ? connection.getErrorStream() : connection.getInputStream());
                if (status < 300) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(content);
                        }
                    });
                } else {
                    fail(new HttpResponseException(status, connection.getResponseMessage()), content);
                }
            } catch (IOException e) {
                // No retries are made here; android-async-http retries such network errors a few
                // times before it reports a failure.
                if (e instanceof UnknownHostException || e instanceof SocketException
                        || e instanceof SocketTimeoutException) {
                    fail(e, null);
                } else {
                    ConnectException error = new ConnectException(e.toString());
                    error.initCause(e);
                    fail(error, null);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void writeBody(HttpURLConnection connection) throws IOException {
            String boundary = "----" + Long.toHexString(System.nanoTime())
                    + Long.toHexString(Double.doubleToLongBits(Math.random()));
            byte[] body = params.getBody(boundary);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", params.getContentType(boundary));
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            for (int offset = 0; offset < body.length; offset += BUFFER_SIZE) {
                final int written = Math.min(offset + BUFFER_SIZE, body.length);
                final int total = body.length;
                out.write(body, offset, written - offset);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        handler.onProgress(written, total);
                    }
                });
            }
            out.close();
        }

        private void fail(final Throwable error, final String content) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    handler.onFailure(error, content);
                }
            });
        }

        /** Runs the callback on the main thread unless there is no handler or the request was cancelled. */
        private void deliver(final Runnable callback) {
            if (handler == null || task.isCancelled()) {
                return;
            }
            handler.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!task.isCancelled()) {
                        callback.run();
                    }
                }
            });
        }
    }
}
