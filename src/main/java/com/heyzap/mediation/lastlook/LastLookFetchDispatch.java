/*
 * Keeps one last-look fetch agent running for each display options that has been requested, and
 * replaces agents when they retire or when a network they rely on becomes unavailable. addFetch
 * records demand in a per-options counter, and dispatchFetches walks those counters and starts an
 * agent wherever none is active. Load options for each new fetch come from rules parsed by
 * configureFromJson, with a fixed default when none match. consumeFetch gives callers the agent's
 * waterfall future, creating the agent first if needed. Both maps are read and changed only while
 * holding the dispatch's own lock.
 */
package com.heyzap.mediation.lastlook;

import com.heyzap.common.concurrency.PausableRunnable;
import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.internal.SwappableProvider;
import com.heyzap.mediation.AdUnitOrdinalTracker;
import com.heyzap.mediation.abstr.NetworkAdapter;
import com.heyzap.mediation.adapter.AdapterPool;
import com.heyzap.mediation.display.DisplayConfigLoader;
import com.heyzap.mediation.filters.InterstitialVideoTracker;
import com.heyzap.sdk.segmentation.SegmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastLookFetchDispatch {

    private final AdapterPool adapterPool;
    private final SwappableProvider<SegmentManager> segmentManager;
    private final DisplayConfigLoader displayConfigLoader;
    private final ScheduledExecutorService scheduledExecutorService;
    private final PausableRunnable.PauseSignal pauseSignal;
    private final InterstitialVideoTracker interstitialVideoTracker;
    private final AdUnitOrdinalTracker adUnitOrdinalTracker;

    public LastLookFetchDispatch(AdapterPool adapterPool, SwappableProvider<SegmentManager> segmentManager, DisplayConfigLoader displayConfigLoader, ScheduledExecutorService scheduledExecutorService, PausableRunnable.PauseSignal pauseSignal, InterstitialVideoTracker interstitialVideoTracker, AdUnitOrdinalTracker adUnitOrdinalTracker) {
        this.adapterPool = adapterPool;
        this.segmentManager = segmentManager;
        this.displayConfigLoader = displayConfigLoader;
        this.scheduledExecutorService = scheduledExecutorService;
        this.pauseSignal = pauseSignal;
        this.interstitialVideoTracker = interstitialVideoTracker;
        this.adUnitOrdinalTracker = adUnitOrdinalTracker;

        // The listener reads the agent map and calls dispatchFetches, so it is registered only
        // after every dependency above is assigned.
        adapterPool.addUnavailableListener(new AvailabilityChangeListener());
    }

    // Retires agents that rely on a network which became unavailable, then dispatches replacements
    private class AvailabilityChangeListener implements NetworkAdapter.AvailabilityChangeListener {
        @Override
        public void onAvailabilityChange(String tag, String name, Constants.CreativeType creativeType, boolean available) {
            Logger.debug("LastLookFetchDispatch - availability changed - " + name + ": " + creativeType + " a = " + available);

            if (!available) {
                // The maps are guarded by the dispatch's lock, which dispatchFetches also holds.
                synchronized (LastLookFetchDispatch.this) {
                    for (LastLookFetchAgent fetchAgent : fetchAgentMap.values()) {
                        // A null tag retires every agent relying on this network and creative
                        // type. A non-null tag spares agents whose own display tag equals it and
                        // retires only the others.
                        if (fetchAgent.relyingOn(name, creativeType) && (tag == null || !tag.equals(fetchAgent.fetch.displayOptions.getTag()))) {
                            Logger.debug("[created agent] tag " + tag + " is retiring agent " + fetchAgent + " because it relies on " + name + " ct=" + creativeType);
                            fetchAgent.retire();
                        }
                    }
                }

                // Runs after the block above releases the lock. dispatchFetches takes the same
                // lock again and starts replacements for the agents just retired, as long as their
                // options still have a positive count.
                dispatchFetches();
            }
        }
    }

    /**
     * Passed to each new agent so that, when it runs, the dispatch scans again and replaces any
     * retired agent.
     */
    private class AgentRetiredListener implements Runnable {
        @Override
        public void run() {
            dispatchFetches();
        }
    }

    /**
     * Current agent for each display options. An entry stays after its agent retires until
     * dispatchFetches overwrites it.
     */
    private Map<DisplayOptions, LastLookFetchAgent> fetchAgentMap = new HashMap<DisplayOptions, LastLookFetchAgent>();
    /**
     * Number of addFetch calls for each display options. Only a positive count lets
     * dispatchFetches create an agent for those options.
     */
    private Map<DisplayOptions, AtomicInteger> fetchMap = new HashMap<DisplayOptions, AtomicInteger>();
    /**
     * Rules from configureFromJson, checked in insertion order.
     */
    private List<FetchLoadOptions> fetchLoadOptions = new ArrayList<FetchLoadOptions>();
    /**
     * Fallback used when no configured rule matches: tta 60 seconds, fetch count 2, showable
     * count 1, and no matcher.
     */
    private FetchLoadOptions defaultFetchLoadOptions = new FetchLoadOptions(60, 2, 1, null);

    private synchronized void dispatchFetches() {
        for (Map.Entry<DisplayOptions, AtomicInteger> entry : fetchMap.entrySet()) {
            LastLookFetchAgent activeAgent = fetchAgentMap.get(entry.getKey());
            Logger.debug("LastLookFetchDispatch - dispatchFetches (" + entry.getKey() + ") activeAgent - " + activeAgent + " retired? " + (activeAgent == null ? "null!" : activeAgent.isRetired()));
            // Example: two addFetch calls for the same options leave the count at 2. The first
            // call created an agent, and the second found it active and created none. When that
            // agent retires, the next scan sees a retired agent with a count of 2 and starts a
            // replacement.
            if ((activeAgent == null || activeAgent.isRetired()) && entry.getValue().get() > 0) {
                // create a fetch
                DisplayOptions displayOptions = entry.getKey();
                // The display ordinal of the ad unit is passed so that ordinal-filtered rules can
                // match, and the fetch is stamped with the current time.
                LastLookFetch fetch = new LastLookFetch(entry.getKey(), getLoadOptionsForFetch(entry.getKey(), adUnitOrdinalTracker.getDisplayOrdinal(displayOptions.getAdUnit())), System.currentTimeMillis());
                LastLookFetchAgent agent = new LastLookFetchAgent(fetch, interstitialVideoTracker, segmentManager,adapterPool, displayConfigLoader, pauseSignal, new AgentRetiredListener(), scheduledExecutorService);
                Logger.debug("LastLookFetchDispatch - dispatchFetches created agent (" + agent + ") for DisplayOptions - " + displayOptions);
                // The agent is started before it is stored. Both steps happen under the lock, so
                // other synchronized methods see the new entry only after go returns.
                agent.go();
                fetchAgentMap.put(fetch.displayOptions, agent);
            }
        }
    }

    /**
     * The first matching rule wins, so rules parsed earlier take precedence. With no rules, or no
     * match, the default options are returned.
     */
    private FetchLoadOptions getLoadOptionsForFetch(DisplayOptions displayOptions, int displayOrdinal) {
        Logger.debug("LastLookFetchDispatch - getLoadOptionsForFetch: " + displayOptions.getAdUnit() + ", " + displayOptions.getTag());
        for (FetchLoadOptions fetchLoadOption : fetchLoadOptions) {
            if (fetchLoadOption.match(displayOptions, displayOrdinal)) {
                return fetchLoadOption;
            }
        }
        return defaultFetchLoadOptions;
    }

    public synchronized void addFetch(DisplayOptions options) {
        // Banner requests are ignored: no count is recorded and no agent is dispatched for them.
        if (options.getAdUnit() == Constants.AdUnit.BANNER) {
            return;
        }

        Logger.debug("LastLookFetchDispatch - addFetch: " + options.getAdUnit() + ", " + options.getTag());

        // The counter is created on the first request and incremented on every call, so repeated
        // requests for equal options share one entry.
        AtomicInteger count = fetchMap.get(options);
        if(count == null){
            count = new AtomicInteger();
        }
        count.incrementAndGet();
        fetchMap.put(options, count);
        Logger.debug("LastLookFetchDispatch - addFetch agent map size " + fetchMap.size() + " placed a new entry for " + options);

        dispatchFetches();
    }

    /**
     * Each array element becomes one rule appended to fetchLoadOptions, and missing numbers take
     * the defaults 60, 2 and 1. For example, {"tta": 30} yields tta 30, fetch count 2, showable
     * count 1 and a matcher built from three null lists. A bad ordinal or an unknown ad unit skips
     * only that rule. An element that is not an object makes getJSONObject throw out of the
     * method, and the rules added before it stay.
     */
    public void configureFromJson(JSONArray array) throws JSONException {
        Logger.debug("LastLookFetchDispatch - configureFromJson");

        for (int i = 0; i < array.length(); i++) {
            JSONObject fetchConfiguration = array.getJSONObject(i);

            try {
                // tta defaults to 60 seconds, matching the fallback options.
                int ttaSeconds = fetchConfiguration.optInt("tta", 60);
                int fetchCount = fetchConfiguration.optInt("fetch_count", 2);
                int showableFetchCount = fetchConfiguration.optInt("showable_fetch_count", 1);

                JSONObject filterParams = fetchConfiguration.optJSONObject("filter");
                List<Integer> ordinals = null;
                List<String> tags = null;
                List<Constants.AdUnit> adUnits = null;
                if (filterParams != null) {
                    JSONArray ordinalParams = filterParams.optJSONArray("ordinals");
                    if (ordinalParams != null) {
                        ordinals = new ArrayList<Integer>();
                        for (int j = 0; j < ordinalParams.length(); j++) {
                            ordinals.add(ordinalParams.getInt(j));
                        }
                    }

                    JSONArray tagParams = filterParams.optJSONArray("tags");
                    if (tagParams != null) {
                        tags = new ArrayList<String>();
                        for (int j = 0; j < tagParams.length(); j++) {
                            tags.add(tagParams.getString(j));
                        }
                    }

                    JSONArray adUnitParams = filterParams.optJSONArray("ad_units");
                    if (adUnitParams != null) {
                        adUnits = new ArrayList<Constants.AdUnit>();
                        for (int j = 0; j < adUnitParams.length(); j++) {
                            // Ad unit names are upper-cased with a fixed locale so enum lookup
                            // does not vary with the device language. An unknown name throws
                            // IllegalArgumentException, which the catch below also handles.
                            adUnits.add(Constants.AdUnit.valueOf(adUnitParams.getString(j).toUpperCase(Locale.US)));
                        }
                    }
                }
                FetchLoadOptions.Matcher matcher = new FetchLoadOptions.Matcher(tags, adUnits, ordinals);

                FetchLoadOptions fetchLoadOptions = new FetchLoadOptions(ttaSeconds, fetchCount, showableFetchCount, matcher);
                this.fetchLoadOptions.add(fetchLoadOptions);
            } catch (JSONException | IllegalArgumentException ex) {
                Logger.warn("LastLookFetchDispatch - could not parse rule, skipping: " + fetchConfiguration.toString());
            }
        }
    }

    /**
     * Only a missing map entry triggers addFetch, which records demand and dispatches an agent. An
     * existing entry is used as it is.
     */
    public synchronized SettableFuture<LastLookFetch> consumeFetch(DisplayOptions options) {
        LastLookFetchAgent fetchAgent = fetchAgentMap.get(options);

        if (fetchAgent == null) {
            addFetch(options);
            fetchAgent = fetchAgentMap.get(options);
        }

        SettableFuture<LastLookFetch> fetchFuture;

        // After the addFetch call above, this happens for banner options, which addFetch ignores.
        if (fetchAgent == null) {
            Logger.debug("LastLookFetchDispatch - agent could not be created - returning indefinite future");
            // no agent was created, so hand back a future that is never completed here
            fetchFuture = SettableFuture.create();
        } else {
            fetchFuture = fetchAgent.getFetchWithWaterfallFuture();
        }

        return fetchFuture;
    }

}
