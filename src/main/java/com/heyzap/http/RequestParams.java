/*
 * Builds a URL query string from the keys and values added with put.
 */
package com.heyzap.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
    /**
     * Insertion order is kept, and putting a key again replaces its value but keeps its first
     * position.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    /**
     * A null value leaves the key out.
     */
    public void put(String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    /**
     * The URL-encoded query string, e.g. "a=1&b=x+y".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are form-encoded, so a space becomes "+" and "&" becomes "%26".
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only wraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
