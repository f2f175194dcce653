/*
 * Defines what every ad network adapter must provide: a canonical name, checks for whether it can
 * serve and is ready, a way to start a fetch, and a future for the fetch result. The base class
 * keeps the availability listeners. Subclasses report changes through notifyAvailabilityChange,
 * which adds getCanonicalName to each notice, so one listener can tell many adapters apart.
 */
package com.heyzap.mediation.abstr;

import com.heyzap.common.concurrency.ListenableFuture;
import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchResult;
import com.heyzap.internal.Constants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class NetworkAdapter {

    public interface AvailabilityChangeListener {
        void onAvailabilityChange(String tag, String name, Constants.CreativeType creativeType, boolean available);
    }

    /**
     * CopyOnWriteArrayList lets a listener be added while a notification loop is running. That
     * loop keeps walking the list as it stood when the loop began, so a listener added mid-loop
     * first hears the next notice.
     */
    private final List<AvailabilityChangeListener> availabilityChangeListeners = new CopyOnWriteArrayList<AvailabilityChangeListener>();

    public abstract String getCanonicalName();

    public abstract boolean isCapable(DisplayOptions displayOptions);

    public abstract boolean isReady(DisplayOptions displayOptions);

    public abstract boolean isReadyForFetch(FetchOptions fetchOptions);

    public abstract void start(FetchOptions fetchOptions);

    public abstract ListenableFuture<FetchResult> awaitFetchResult(FetchOptions fetchOptions);

    public abstract boolean wasStarted();

    public void addAvailabilityChangeListener(AvailabilityChangeListener listener) {
        availabilityChangeListeners.add(listener);
    }

    /**
     * A null tag means the change is not bound to one display tag.
     */
    protected void notifyAvailabilityChange(String tag, Constants.CreativeType creativeType, boolean available) {
        for (AvailabilityChangeListener listener : availabilityChangeListeners) {
            // The name is read again for each listener instead of being passed in by the subclass,
            // so every notice carries the adapter's own canonical name.
            listener.onAvailabilityChange(tag, getCanonicalName(), creativeType, available);
        }
    }
}
