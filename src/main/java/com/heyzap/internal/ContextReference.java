/*
 * Holds one Activity and returns it as given.
 */
package com.heyzap.internal;

import android.app.Activity;

public class ContextReference {
    private final Activity activity;

    public ContextReference(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
