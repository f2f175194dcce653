/*
 * Sends a GET on a new thread named "APIClient", so the caller does not block and the handler's
 * callbacks run on that thread. The query string from the params is added to the URL, a non-2xx
 * status or any exception becomes onFailure after a warning, and a 2xx body parsed as JSON goes to
 * onSuccess. The connection is always disconnected and the stream closed.
 */
package com.heyzap.common.net;

import android.content.Context;

import com.heyzap.http.RequestParams;
import com.heyzap.http.SyncJsonHttpResponseHandler;
import com.heyzap.internal.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class APIClient {

    /**
     * GETs url with the params on a new thread; a 2xx answer's JSON body (an empty body is an empty
     * object) goes to onSuccess, anything else to onFailure.
     */
    public static void simpleGet(Context context, final String url, final RequestParams params, final SyncJsonHttpResponseHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String query = params.toString();
                // The query is added with "?" or "&". For example, url "base" with "a=1" gives
                // "base?a=1", "base?k=v" gives "base?k=v&a=1", and an empty query leaves the url
                // as it is.
                String fullUrl = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
                JSONObject response;
                int statusCode;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
                    try {
                        statusCode = connection.getResponseCode();
                        // This uses integer division, so 204/100 is 2 and passes, while 302/100 is
                        // 3 and fails.
                        if (statusCode / 100 != 2) {
                            throw new IOException("HTTP " + statusCode + " from " + url);
                        }
                        String body = read(connection.getInputStream()).trim();
                        response = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    Logger.warn("APIClient - GET " + url + " failed: " + e);
                    handler.onFailure(e);
                    return;
                }
                // onSuccess is outside the try, so an exception thrown by the handler is not
                // reported as a failure as well.
                handler.onSuccess(statusCode, response);
            }
        }, "APIClient").start();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The stream is read in 4096-byte chunks until -1, decoded as UTF-8, and closed in the
            // finally block.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
