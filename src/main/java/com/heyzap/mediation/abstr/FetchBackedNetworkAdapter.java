/*
 * A base for network adapters whose ads come from one fetch per creative type. start() starts the
 * adapter once on the UI executor and records a FetchStateMachine for the creative type. Once
 * adapterStarted completes, fetchAttempt calls the subclass's fetch and retries a result without
 * an ad before recording NO_FILL or NETWORK_ERROR. awaitFetchResult, getCachedAd, isReady and
 * isReadyForFetch all read the shared fetchStates map, and resetFetchState removes a shown ad's
 * entry so the next start fetches again. init must run before start, which uses
 * uiThreadExecutorService.
 */
package com.heyzap.mediation.abstr;

import com.heyzap.common.concurrency.ListenableFuture;
import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchResult;
import com.heyzap.internal.Constants;
import com.heyzap.internal.ContextReference;
import com.heyzap.internal.Logger;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps one fetch per creative type: start() fetches it once the adapter has started, and the ad
 * it brings stays cached until resetFetchState drops it.
 */
public abstract class FetchBackedNetworkAdapter extends NetworkAdapter {
    /**
     * With 2 retries, fetch is called up to 3 times per start; a single-shot fetch gets one call.
     */
    private static final int MAX_RETRIES = 2;

    protected final AtomicBoolean adapterStarting = new AtomicBoolean(false);
    /**
     * start completes this with SUCCESS unless isAdapterStartAsync returns true. In that case
     * nothing in this class sets it, and fetches queued on it wait.
     */
    protected final SettableFuture<FetchResult> adapterStarted = SettableFuture.create();
    protected ExecutorService uiThreadExecutorService;
    private ContextReference contextRef;
    private Configuration configuration;
    /**
     * The map is concurrent, so the readers take no lock. start's check and put run under
     * synchronized(this) so that two starts for one type cannot both create a machine.
     */
    private final Map<Constants.CreativeType, FetchStateMachine> fetchStates = new ConcurrentHashMap<Constants.CreativeType, FetchStateMachine>();

    /**
     * Hands in what the adapter needs; a subclass calls it before the adapter is used.
     */
    protected void init(ContextReference contextRef, Configuration configuration, ExecutorService uiThreadExecutorService) {
        this.contextRef = contextRef;
        this.configuration = configuration;
        this.uiThreadExecutorService = uiThreadExecutorService;
    }

    /**
     * The network's own fetch: completes with the ad, with null when there is no fill, or with
     * the exception that stopped it.
     */
    protected abstract SettableFuture<CachedAd> fetch(FetchOptions fetchOptions);

    protected void onStart() {
        Logger.debug(getCanonicalName() + " - adapter started");
    }

    protected boolean isAdapterStartAsync() {
        return false;
    }

    protected void onCallbackEvent(String event) {
        Logger.debug(getCanonicalName() + " - callback event: " + event);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public ContextReference getContextRef() {
        return contextRef;
    }

    @Override
    public void start(final FetchOptions fetchOptions) {
        // compareAndSet lets only the first start, even among racing calls, submit onStart.
        if (adapterStarting.compareAndSet(false, true)) {
            uiThreadExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    onStart();
                    if (!isAdapterStartAsync()) {
                        adapterStarted.set(FetchResult.SUCCESS);
                    }
                }
            });
        }
        final FetchStateMachine fetchStateMachine;
        synchronized (this) {
            FetchStateMachine current = fetchStates.get(fetchOptions.getCreativeType());
            // A running fetch, or one that holds an ad, is not started again.
            if (current != null && (!current.result.isDone() || current.cachedAd != null)) {
                return;
            }
            // A finished machine without an ad, after NO_FILL or NETWORK_ERROR, is replaced here,
            // so a later start fetches again.
            fetchStateMachine = new FetchStateMachine();
            fetchStates.put(fetchOptions.getCreativeType(), fetchStateMachine);
        }
        // Once the adapter has started, the listener is dispatched at once; before that, it queues
        // until adapterStarted completes.
        adapterStarted.addListener(new Runnable() {
            @Override
            public void run() {
                fetchWithRetries(fetchStateMachine, fetchOptions);
            }
        }, uiThreadExecutorService);
    }

    protected void fetchWithRetries(FetchStateMachine fetchStateMachine, FetchOptions fetchOptions) {
        fetchAttempt(fetchStateMachine, fetchOptions, fetchOptions.isSingleShot() ? 0 : MAX_RETRIES);
    }

    private void fetchAttempt(final FetchStateMachine fetchStateMachine, final FetchOptions fetchOptions, final int retriesLeft) {
        fetch(fetchOptions).addListener(new SettableFuture.Listener<CachedAd>() {
            @Override
            public void onComplete(CachedAd cachedAd, Throwable throwable) {
                // Any ad counts as success. A null ad, whether from no fill or an exception, is
                // retried while retries remain. For example, with 2 retries: 2 to 1 to 0, then
                // NO_FILL if the last throwable is null.
                if (cachedAd != null) {
                    fetchStateMachine.setSucceeded(cachedAd);
                } else if (retriesLeft > 0) {
                    fetchAttempt(fetchStateMachine, fetchOptions, retriesLeft - 1);
                } else if (throwable == null) {
                    fetchStateMachine.setFailed(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "no fill"));
                } else {
                    // Only the last attempt's throwable is reported, through its toString.
                    fetchStateMachine.setFailed(new FetchFailure(Constants.FetchFailureReason.NETWORK_ERROR, throwable.toString()));
                }
            }
        }, uiThreadExecutorService);
    }

    @Override
    public ListenableFuture<FetchResult> awaitFetchResult(FetchOptions fetchOptions) {
        // The lookup uses only the creative type; the network and auction type in the options are
        // ignored.
        FetchStateMachine fetchStateMachine = fetchStates.get(fetchOptions.getCreativeType());
        // Nothing was started for this creative type, so there is nothing to complete yet.
        return fetchStateMachine == null ? SettableFuture.<FetchResult>create() : fetchStateMachine.result;
    }

    /**
     * The ad of the first of the options' creative types that holds one, or null.
     */
    public CachedAd getCachedAd(DisplayOptions displayOptions) {
        // "First" follows the iteration order of the options' HashSet, not the enum order.
        for (Constants.CreativeType creativeType : displayOptions.getCreativeTypes()) {
            FetchStateMachine fetchStateMachine = fetchStates.get(creativeType);
            if (fetchStateMachine != null && fetchStateMachine.cachedAd != null) {
                return fetchStateMachine.cachedAd;
            }
        }
        return null;
    }

    public void resetFetchState(CachedAd cachedAd) {
        resetFetchState(null, cachedAd);
    }

    /**
     * Drops the ad, so the next start fetches again, and tells the listeners it is gone for tag.
     */
    protected void resetFetchState(String tag, CachedAd cachedAd) {
        // The entry is removed only if it still holds this very ad, so an ad from an earlier fetch
        // cannot drop a newer fetch's state. The availability change is sent either way.
        FetchStateMachine fetchStateMachine = fetchStates.get(cachedAd.creativeType);
        if (fetchStateMachine != null && fetchStateMachine.cachedAd == cachedAd) {
            fetchStates.remove(cachedAd.creativeType);
        }
        notifyAvailabilityChange(tag, cachedAd.creativeType, false);
    }

    @Override
    public boolean isReady(DisplayOptions displayOptions) {
        return getCachedAd(displayOptions) != null;
    }

    @Override
    public boolean isReadyForFetch(FetchOptions fetchOptions) {
        FetchStateMachine fetchStateMachine = fetchStates.get(fetchOptions.getCreativeType());
        // A fetch still running, or one that failed, gives false; only a held ad counts.
        return fetchStateMachine != null && fetchStateMachine.cachedAd != null;
    }

    @Override
    public boolean wasStarted() {
        return adapterStarting.get();
    }

    public static class CachedAd {
        /**
         * The creative type lets resetFetchState find the map entry the ad came from.
         */
        public final Constants.CreativeType creativeType;

        public CachedAd(Constants.CreativeType creativeType) {
            this.creativeType = creativeType;
        }
    }

    public static class Configuration {
        private final Set<String> programmaticPlacementIds;

        public Configuration(Set<String> programmaticPlacementIds) {
            this.programmaticPlacementIds = programmaticPlacementIds;
        }

        /**
         * The placement id must match exactly, as in the set.
         */
        public boolean isProgrammatic(String placementId) {
            return programmaticPlacementIds.contains(placementId);
        }
    }

    protected class FetchStateMachine {
        private final SettableFuture<FetchResult> result = SettableFuture.create();
        /**
         * The field is volatile, so isReady on other threads sees an ad set on the UI executor.
         */
        private volatile CachedAd cachedAd;

        public void setSucceeded(CachedAd cachedAd) {
            // The ad is stored before the result completes, so listeners on result already see it
            // through isReady.
            this.cachedAd = cachedAd;
            result.set(FetchResult.SUCCESS);
        }

        public void setFailed(FetchFailure fetchFailure) {
            Logger.debug(getCanonicalName() + " - fetch failed: " + fetchFailure);
            // A failure leaves cachedAd null, so the next start for this type replaces the
            // machine.
            result.set(new FetchResult(fetchFailure));
        }
    }
}
