/*
 * Indexes a fixed set of adapters by canonical name, and spreads a single unavailability listener
 * over all of them.
 */
package com.heyzap.mediation.adapter;

import com.heyzap.internal.Constants;
import com.heyzap.mediation.abstr.NetworkAdapter;

import java.util.HashMap;
import java.util.Map;

public class AdapterPool {
    private final Map<String, NetworkAdapter> adapters = new HashMap<String, NetworkAdapter>();

    public AdapterPool(NetworkAdapter... adapters) {
        for (NetworkAdapter adapter : adapters) {
            // Adapters are only put into the map here. A later adapter with the same canonical
            // name replaces an earlier one, and get returns null for any name not passed in.
            this.adapters.put(adapter.getCanonicalName(), adapter);
        }
    }

    public NetworkAdapter get(String canonicalName) {
        return adapters.get(canonicalName);
    }

    /**
     * The listener hears each adapter's notices that an ad became unavailable.
     */
    public void addUnavailableListener(final NetworkAdapter.AvailabilityChangeListener listener) {
        for (NetworkAdapter adapter : adapters.values()) {
            // Each adapter gets its own wrapper around the listener. Notices with available true
            // are dropped, so the listener only ever receives false.
            adapter.addAvailabilityChangeListener(new NetworkAdapter.AvailabilityChangeListener() {
                @Override
                public void onAvailabilityChange(String tag, String name, Constants.CreativeType creativeType, boolean available) {
                    if (!available) {
                        listener.onAvailabilityChange(tag, name, creativeType, false);
                    }
                }
            });
        }
    }
}
