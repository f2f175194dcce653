package com.heyzap.http;

import org.json.JSONObject;

/**
 * Receives the outcome of a request; both methods ignore it unless overridden.
 */
public class SyncJsonHttpResponseHandler {
    /**
     * APIClient calls both methods on its own worker thread.
     */
    public void onSuccess(int statusCode, JSONObject response) {
    }

    public void onFailure(Throwable throwable) {
    }
}
