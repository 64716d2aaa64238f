/*
 * Minimal HTTP client. request starts a new thread for each call, builds the URL from scheme,
 * host, path and an encoded query, sends any headers and body over HttpURLConnection, and reads
 * the status, headers and body. Both a read answer and an IOException then go to deliver. deliver
 * runs the callback either on the main thread through a Handler or directly on the worker thread.
 * An IOException becomes status 0 in the callback instead of being thrown.
 */
package com.jaldavan.npf.sdk.internal.http;

import android.os.Handler;
import android.os.Looper;

import com.jaldavan.npf.sdk.internal.logging.SdkLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Sends a request off the calling thread and hands the answer to a callback.
 */
public class HttpRequester {

    private final static String logTag = HttpRequester.class.getSimpleName();

    public interface ResponseCallback {
        /**
         * @param respStatusCode the HTTP status, 0 when no answer came
         */
        void onResponse(int respStatusCode, Map<String, List<String>> header, String body);
    }

    /**
     * @param params      put into the query, may be null
     * @param body        sent as the request body, may be null
     * @param mainThread  true delivers the callback on the main thread, false on the request's own
     */
    public static void request(final String method, final String scheme, final String host, final String path,
                               final Map<String, String> headers, final Map<String, String> params,
                               final String contentType, final byte[] body, final ResponseCallback callback,
                               final boolean mainThread) {
        // Each call gets its own thread, so requests run at the same time and their callbacks can
        // arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These are the values the callback gets when no answer is read: status 0, no
                // headers, and a body that the catch fills with the exception's text.
                int status = 0;
                Map<String, List<String>> respHeaders = Collections.emptyMap();
                String respBody = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(scheme + "://" + host + path + query(params)).openConnection();
                    conn.setRequestMethod(method);
                    // Redirects are not followed, so a 3xx status reaches the callback as it is;
                    // the callers treat only 2xx as success.
                    conn.setInstanceFollowRedirects(false);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // Content-Type and output are set only when there is a body.
                    if (body != null) {
                        conn.setRequestProperty("Content-Type", contentType);
                        conn.setDoOutput(true);
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(body);
                        }
                    }
                    status = conn.getResponseCode();
                    respHeaders = conn.getHeaderFields();
                    // HttpURLConnection throws on getInputStream for a status of 400 or above, so
                    // those bodies come from the error stream. That stream can be null, which read
                    // turns into an empty string.
                    respBody = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
                } catch (IOException e) {
                    SdkLogger.log(logTag, "No answer to " + method + " " + path, e);
                    // Status goes back to 0 even if a status was read before the failure, so the
                    // callback treats the request as unanswered.
                    status = 0;
                    respBody = e.toString();
                }
                deliver(callback, status, respHeaders, respBody, mainThread);
            }
        }).start();
    }

    private static void deliver(final ResponseCallback callback, final int status, final Map<String, List<String>> headers,
                                final String body, boolean mainThread) {
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                callback.onResponse(status, headers, body);
            }
        };
        if (mainThread) {
            // The Handler is built on the worker thread but bound to the main looper, so the
            // posted callback runs on the main thread.
            new Handler(Looper.getMainLooper()).post(delivery);
        } else {
            delivery.run();
        }
    }

    private static String query(Map<String, String> params) throws IOException {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The first pair starts with ? and each later one with &. Keys and values are
            // form-encoded as UTF-8, so {missionGroupId=a b} gives ?missionGroupId=a+b.
            query.append(query.length() == 0 ? '?' : '&')
                    .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in chunks of up to 4096 bytes. The whole body is decoded as UTF-8 only at the
            // end, so a multibyte character split across two chunks stays intact.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
