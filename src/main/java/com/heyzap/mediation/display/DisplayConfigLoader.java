/*
 * Parses a waterfall from the mediation server's JSON and publishes it through a future, so
 * callers can wait for it before the first load arrives. The first load completes the initial
 * future. Each later load installs a fresh future that is already complete, so holders of the old
 * future keep the older waterfall while new calls to peek get the newest.
 */
package com.heyzap.mediation.display;

import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.CreativeType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DisplayConfigLoader {
    /**
     * volatile, so a future swapped in by load on one thread is seen by peek on others.
     */
    private volatile SettableFuture<DisplayConfig> displayConfig = SettableFuture.create();

    /**
     * Completes once a waterfall is loaded, with the newest one.
     */
    public SettableFuture<DisplayConfig> peek() {
        return displayConfig;
    }

    /**
     * Loads the waterfall that the mediation server answered. A bad waterfall throws and leaves
     * the current one in place.
     */
    public void load(JSONObject json) throws JSONException {
        JSONArray networkArray = json.getJSONArray("networks");
        List<DisplayConfig.Network> networks = new ArrayList<DisplayConfig.Network>();
        for (int i = 0; i < networkArray.length(); i++) {
            JSONObject network = networkArray.getJSONObject(i);
            // network, creative_type and ttl are required and throw JSONException when missing.
            // score defaults to 0, load to 1 and auction_type to monetization. Names are
            // upper-cased in Locale.US so valueOf matches the enum constants whatever the device
            // locale; an unknown name throws IllegalArgumentException.
            networks.add(new DisplayConfig.Network(network.getString("network"),
                    CreativeType.valueOf(network.getString("creative_type").toUpperCase(Locale.US)),
                    network.optDouble("score", 0), network.getLong("ttl"), network.optInt("load", 1),
                    AuctionType.valueOf(network.optString("auction_type", "monetization").toUpperCase(Locale.US))));
        }
        // id is required, interstitial_video_enabled defaults to true, the interval and
        // display_ttl default to 0, and sorting on score defaults to off.
        DisplayConfig config = new DisplayConfig(json.getString("id"), json.optBoolean("interstitial_video_enabled", true),
                json.optInt("interstitial_video_interval", 0), json.optInt("display_ttl", 0),
                json.optBoolean("sort_networks_on_score", false), networks);
        // set fails once the future is already complete, which is the case for every load after
        // the first.
        if (!displayConfig.set(config)) {
            SettableFuture<DisplayConfig> next = SettableFuture.create();
            next.set(config);
            displayConfig = next;
        }
    }
}
