/*
 * Drives one last-look fetch: it waits for the display config waterfall, walks it one network at a
 * time for an ad that can show now or be cached, and then runs one exchange request that may pass
 * the fill to a PMN network. go() is the loop entry; it is re-entered after the waterfall loads
 * and after every network fetch that does not settle the result, and it starts no work once the
 * agent is retired. availableNowFuture joins the two halves: it is settled by the first network
 * found showable now, by go() when nothing remains to start or wait for, or by the auction-close
 * timeout, and its listener launches the exchange fetch. Listeners run on
 * scheduledExecutorService, and the callbacks read and change currentLoad, requiredNetworks and
 * pmnNetworkAdapters.
 */
package com.heyzap.mediation.lastlook;

import com.heyzap.common.concurrency.FutureUtils;
import com.heyzap.common.concurrency.ListenableFuture;
import com.heyzap.common.concurrency.PausableRunnable;
import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchResult;
import com.heyzap.exchange.ExchangeAd;
import com.heyzap.exchange.PMNExchangeAd;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.internal.LargeSet;
import com.heyzap.internal.Logger;
import com.heyzap.internal.Provider;
import com.heyzap.mediation.abstr.FetchBackedNetworkAdapter.CachedAd;
import com.heyzap.mediation.abstr.NetworkAdapter;
import com.heyzap.mediation.adapter.AdapterPool;
import com.heyzap.mediation.display.DisplayConfig;
import com.heyzap.mediation.display.DisplayConfig.Network;
import com.heyzap.mediation.display.DisplayConfigLoader;
import com.heyzap.mediation.filters.InterstitialVideoTracker;
import com.heyzap.mediation.pmn.PMNNetworkAdapter;
import com.heyzap.mediation.pmn.PMNNetworkInfo;
import com.heyzap.sdk.mediation.adapter.HeyzapExchangeAdapter;
import com.heyzap.sdk.segmentation.SegmentManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class LastLookFetchAgent {
    /**
     * The fetch this agent drives; the constructor links it back through setAgent, and its
     * waterfall stays null until fetchWaterfall stores the display config.
     */
    final LastLookFetch fetch;

    /**
     * Cap on the summed load of fetches go() will have in flight; go() starts another network only
     * while currentLoad is below it, so with one-unit networks, fetches started by go() run one at
     * a time.
     */
    private static final int MAX_LOAD = 1;
    // Completes with the fetch once its waterfall has been loaded.
    private final SettableFuture<LastLookFetch> fetchWithWaterfallFuture = SettableFuture.create();
    /**
     * Settled with the network that can show now, or with null, and its listener, attached in
     * prepareExchangeFetchTrigger, starts the exchange fetch.
     */
    private final SettableFuture<FetchAgentResult> availableNowFuture = SettableFuture.create();

    private final InterstitialVideoTracker interstitialVideoTracker;
    private final Provider<SegmentManager> segmentManager;
    private final AdapterPool adapterPool;
    private final DisplayConfigLoader displayConfigLoader;
    private final PausableRunnable.PauseSignal pauseSignal;
    private final ScheduledExecutorService scheduledExecutorService;
    private final Runnable agentRetiredListener;
    private final LastLookFetchAgentLog log;
    /**
     * Sum of getLoad() over fetches begun by start() and not yet finished; raised before the fetch
     * runs and lowered in its completion listener.
     */
    private int currentLoad = 0;
    /**
     * Count of waterfall indices findNextToStart has reached across all its calls; an index below
     * it was seen by an earlier pass and is never started again.
     */
    private int previouslyVisitedWaterfallIndex = 0;

    /**
     * Set by retire(); go() and the exchange trigger check it, but fetches already in flight still
     * finish.
     */
    private boolean dead = false;
    /**
     * Networks this agent counts on for its ad, deduplicated by creative type and name; relyingOn
     * answers from this list.
     */
    private List<Network> requiredNetworks = new ArrayList<>();
    /**
     * PMN adapters registered by startPMNNetworksIfNeeded; findNextToStart skips them and
     * fetchExchange sends their PMN info with the exchange request.
     */
    List<PMNNetworkAdapter> pmnNetworkAdapters = new ArrayList<>();
    /**
     * Makes go() register PMN networks only on its first pass that has a waterfall.
     */
    private boolean pmnNetworksStarted = false;
    /**
     * compareAndSet on this lets prepareExchangeFetchTrigger attach its listener and timeout once,
     * even though go() calls it on every pass.
     */
    private AtomicBoolean exchangeFetchTriggerPrepared = new AtomicBoolean(false);

    LastLookFetchAgent(LastLookFetch fetch, InterstitialVideoTracker interstitialVideoTracker,
                       Provider<SegmentManager> segmentManager, AdapterPool adapterPool,
                       DisplayConfigLoader displayConfigLoader, PausableRunnable.PauseSignal pauseSignal,
                       Runnable agentRetiredListener, ScheduledExecutorService scheduledExecutorService) {
        this.fetch = fetch;
        this.interstitialVideoTracker = interstitialVideoTracker;
        this.segmentManager = segmentManager;
        this.adapterPool = adapterPool;
        this.displayConfigLoader = displayConfigLoader;
        this.pauseSignal = pauseSignal;
        this.scheduledExecutorService = scheduledExecutorService;
        this.agentRetiredListener = agentRetiredListener;
        // The log keeps a reference back to this agent, set on the next line.
        this.log = new LastLookFetchAgentLog(fetch.displayOptions);
        log.fetchAgent = this;

        this.fetch.setAgent(this);
        this.log.append("new agent created " + fetch.displayOptions);
    }

    /**
     * Adds a network to requiredNetworks unless one with an equal creative type and network name
     * is already there. Entries whose creative type or name is null never count as matches, so
     * they are appended every time.
     */
    private void addRequiredNetwork(Network networkConfig) {
        boolean relying = false;
        for (int j = 0; j < requiredNetworks.size() && !relying; j++) {
            Network n = requiredNetworks.get(j);
            relying = (n != null &&
                    n.creativeType != null && n.network != null &&
                    (networkConfig != null && networkConfig.creativeType != null && networkConfig.network != null) &&
                    n.creativeType.equals(networkConfig.creativeType) &&
                    n.network.equals(networkConfig.network));
        }
        if (!relying) {
            Logger.debug(this + " adding relyingOn for " + networkConfig);
            requiredNetworks.add(networkConfig);
        }
    }

    /**
     * Runs the exchange leg once the available-now result is settled. It needs a heyzap_exchange
     * entry in the waterfall for the requested creative type, whose TTL bounds the request;
     * without one it returns. If a PMN network in the waterfall already reports fill, that network
     * is made required and no exchange request is sent. Otherwise it sends a single-shot exchange
     * request carrying the mediation winner, its score and the PMN info of registered adapters,
     * and on success passes a PMN response to processPMNExchangeAd.
     */
    private void fetchExchange(final String mediationWinnerAdapterName, final CreativeType creativeType,
                               final double score, final String topMediatedNetwork) {
        log.append("fetchExchange called with winner: " + mediationWinnerAdapterName + " ct: " + creativeType + " score: " + score);
        Network exchangeNetworkConfig = null;
        for (Network networkConfig : fetch.waterfall.networks) {
            if ("heyzap_exchange".equals(networkConfig.network) && creativeType == networkConfig.creativeType) {
                exchangeNetworkConfig = networkConfig;
                break;
            }
        }
        if (exchangeNetworkConfig == null) {
            log.append("fetchExchange - skipping, no exchange config found for " + creativeType);
            return;
        }
        // PMN info comes only from adapters registered by startPMNNetworksIfNeeded; adapters with
        // no info for this creative type are left out.
        List<PMNNetworkInfo> pmnList = new ArrayList<>();
        for(PMNNetworkAdapter pmnAdapter : pmnNetworkAdapters) {
            PMNNetworkInfo pmnInfo = pmnAdapter.getPMNinfoForCreativeType(creativeType);
            if (pmnInfo != null) {
                pmnList.add(pmnInfo);
            }
        }

        //check for available pmn fill
        int networkIndex = -1;
        // Stops at the first waterfall entry whose adapter is a PMN adapter with fill for the
        // available-now options; the entry's creative type is not compared with creativeType.
        for(int index=0;index < fetch.waterfall.networks.size() && networkIndex == -1;index++){
            DisplayConfig.Network network = fetch.waterfall.networks.get(index);
            final NetworkAdapter networkAdapter = adapterPool.get(network.network);
            if (networkAdapter != null && networkAdapter instanceof PMNNetworkAdapter){
                boolean hasPMNFill = ((PMNNetworkAdapter)networkAdapter).hasPMNFill(getAvailableNowDisplayOptions());
                log.append("fetchExchange found a PMN hasFill? ("+hasPMNFill+") network adapter: " + network.network+ "[" + network.creativeType+","+fetch.displayOptions.getTag()+"]");
                if(hasPMNFill){
                    networkIndex = index;
                }
            }
        }
        if (networkIndex != -1){//has PMN fill, rely on the PMN network
            this.addRequiredNetwork(fetch.waterfall.networks.get(networkIndex));
        }else {
            FetchOptions fetchOptions = FetchOptions.builder("heyzap_exchange", creativeType, AuctionType.MONETIZATION)
                    .setPMNInfo(mediationWinnerAdapterName, pmnList)
                    .build();
            // Segment rules are applied before the score, network and single-shot flag are set, so
            // those three values are the ones sent.
            fetchOptions = segmentManager.get().transform(fetchOptions);
            fetchOptions.setTopMediatedScore(score);
            fetchOptions.setTopMediatedNetwork(topMediatedNetwork);
            fetchOptions.setSingleShot(true);

            final HeyzapExchangeAdapter adapter = (HeyzapExchangeAdapter) adapterPool.get("heyzap_exchange");
            if (adapter != null) {
                log.append("fetchExchange calling exchangeAdapter.start");
                adapter.start(fetchOptions);

                final ListenableFuture<FetchResult> fetchFuture = adapter.awaitFetchResult(fetchOptions);
                // The exchange config's TTL in milliseconds bounds the wait; a timeout or failure
                // reaches the listener without a successful result and is only logged.
                FutureUtils.wrapTimeout(fetchFuture, scheduledExecutorService, exchangeNetworkConfig.getTtl(), TimeUnit.MILLISECONDS).addListener(new SettableFuture.Listener<FetchResult>() {
                    @Override
                    public void onComplete(FetchResult fetchResult, Throwable throwable) {
                        boolean success = false;
                        if (fetchResult != null && fetchResult.success) {
                            success = true;
                            // process PMN data after success
                            boolean success_pmn = processPMNExchangeAd(adapter, creativeType);
                            if(!success_pmn) {
                                LastLookFetchAgent.this.fetch.disableUnfilledNetworks();
                            }
                        }
                        log.append("fetchExchange finished: " + mediationWinnerAdapterName + " ct: " + creativeType + " score: " + score + " " + (success ? "success" : "failed: " + throwable));
                    }
                }, scheduledExecutorService);
            }
        }
    }

    /**
     * Reads the display config through peek() and, when one is present, stores it as the waterfall
     * and completes fetchWithWaterfallFuture before calling go() again. When the config is null
     * the waterfall stays unset, so that go() call comes back here.
     */
    private void fetchWaterfall() {
        displayConfigLoader.peek().addListener(new SettableFuture.Listener<DisplayConfig>() {
            @Override
            public void onComplete(DisplayConfig value, Throwable throwable) {
                if (value != null) {
                    fetch.setWaterfall(value);
                    fetchWithWaterfallFuture.set(fetch);
                }
                go();
            }
        }, scheduledExecutorService);
    }

    /**
     * Display options for fetches of ads that are not shown right away.
     */
    private DisplayOptions getAvailableLaterDisplayOptions() {
        // The false flag selects the fetch-for-later options; unlike the available-now options,
        // these keep video for interstitials.
        return segmentManager.get().transformDisplayForFetch(fetch.displayOptions, false);
    }

    /**
     * Options for networks that must have an ad to show right away. This reads fetch.waterfall, so
     * it is only called once the waterfall is set.
     */
    private DisplayOptions getAvailableNowDisplayOptions() {
        DisplayOptions tmpOptions = segmentManager.get().transformDisplayForFetch(fetch.displayOptions, true);

        // Drop video for interstitials while the video cooldown is running or interstitial video is disabled
        if (fetch.displayOptions.getAdUnit() == Constants.AdUnit.INTERSTITIAL) {
            // Example: with interstitial video enabled but the cooldown not yet expired, the inner
            // condition is false, so VIDEO is removed and only non-video types stay requestable
            // now.
            if (!(interstitialVideoTracker.interstitialCooldownExpired(fetch.waterfall.interstitialVideoInterval) && fetch.waterfall.interstitialVideoEnabled)) {
                tmpOptions.getCreativeTypes().remove(CreativeType.VIDEO);
            }
        }

        return tmpOptions;
    }

    /**
     * Picks one creative type for exchange and PMN requests from the ad unit's creative types, not
     * from the options' own set. An EnumSet iterates in declaration order, so the default is the
     * first declared type, and any unit that allows VIDEO or STATIC gets VIDEO; a unit allowing
     * only STATIC returns VIDEO. The ad unit must allow at least one type, since next() on an
     * empty set throws.
     */
    private CreativeType getCreativeTypeForExchange(DisplayOptions displayOptions){
        EnumSet<CreativeType> ct_set = displayOptions.getAdUnit().creativeTypes();
        CreativeType ct = ct_set.iterator().next();
        if( ct_set.contains(CreativeType.VIDEO) || ct_set.contains(CreativeType.STATIC) ){
            ct = CreativeType.VIDEO;//special case, always request VIDEO for static PMN
        }
        log.append("getCreativeTypeForExchange returning: " + ct);
        return ct;
    }

    /**
     * Settles availableNowFuture with this network's creative type, name and score; they become
     * the winner and top score in the exchange request.
     */
    private void onFoundAvailableNow(final Network networkConfig) {
        log.append("onFoundAvailableNow - called for " + networkConfig.network + " [" + networkConfig.creativeType + "]");
        FetchAgentResult result = new FetchAgentResult(networkConfig.creativeType, networkConfig.network, networkConfig.score);
        availableNowFuture.set(result);
    }

    /**
     * Attaches the exchange trigger to availableNowFuture and bounds that future by the
     * auction-close interval, so the exchange fetch starts when a showable network is found, when
     * go() runs out of work, or when the interval ends, whichever comes first.
     */
    private void prepareExchangeFetchTrigger() {
        if (exchangeFetchTriggerPrepared.compareAndSet(false, true)) {
            this.availableNowFuture.addListener(new SettableFuture.Listener<FetchAgentResult>() {
                @Override
                public void onComplete(FetchAgentResult result, Throwable throwable) {
                    double score = 0;
                    String topMediatedNetwork = null;
                    CreativeType creativeType = fetch.displayOptions.getAdUnit().creativeTypes().iterator().next();
                    String mediationAdapterName = null;
                    // A null result, as from go() or a timeout, leaves no winner, no top network
                    // and a score of zero.
                    if (result != null) {
                        score = result.score;
                        topMediatedNetwork = result.network;
                        creativeType = result.creativeType;
                        mediationAdapterName = result.network;
                    }

                    // Retired agents skip the exchange. The creative type sent is recomputed from
                    // the ad unit, not taken from the result.
                    if (!isRetired()) {
                        fetchExchange(mediationAdapterName, getCreativeTypeForExchange(fetch.displayOptions), score, topMediatedNetwork);
                    }
                }
            }, scheduledExecutorService);

            log.append("prepareExchangeFetchTrigger - setting timeout for " + fetch.getAuctionCloseIntervalSeconds() + " seconds");
            FutureUtils.addTimeout(availableNowFuture, scheduledExecutorService, fetch.getAuctionCloseIntervalSeconds(), TimeUnit.SECONDS);
        }
    }

   /**
    * Reads the exchange adapter's cached ad for the fetch's later options narrowed to the single
    * exchange creative type. For a PMN response it resets the exchange fetch state, loads the
    * response into the PMN adapter named by pmnId and starts that network's fetch, returning true
    * only on that path.
    */
   private boolean processPMNExchangeAd(HeyzapExchangeAdapter exchangeAdapter,
                                        CreativeType creativeType){
        log.append("processPMNExchangeAd called for : [" + creativeType + "]");
        //proccess exchange response
        DisplayOptions displayOptions = segmentManager.get().transformDisplayForFetch(fetch.displayOptions, false);
        DisplayOptions cachedDisplayOptions = new DisplayOptions(displayOptions.getAdUnit(), displayOptions.getTag(), displayOptions.getAuctionTypes(), displayOptions.getNetworks(), LargeSet.of(new CreativeType[]{getCreativeTypeForExchange(displayOptions)}));
        CachedAd cachedAd = exchangeAdapter.getCachedAd(cachedDisplayOptions);
        log.append("processPMNExchangeAd cachedAd = " + cachedAd);

        if(cachedAd != null) {
            // The cached ad is cast to the exchange adapter's cached type to reach the exchange ad
            // it holds.
            ExchangeAd exchangeAd = ((HeyzapExchangeAdapter.CachedExchangeAd) cachedAd).getAd();
            //check for PMN type response
            if (exchangeAd instanceof PMNExchangeAd) {
                PMNExchangeAd pmnExchangeAd = (PMNExchangeAd) exchangeAd;
                //reset the fetch state for this exchange ad
                exchangeAdapter.resetFetchState(cachedAd);
                NetworkAdapter pmnAdapter = adapterPool.get(pmnExchangeAd.pmnId);
                //check if pmn adapter exists
                if (pmnAdapter != null && pmnAdapter instanceof PMNNetworkAdapter) {
                    //process PMN exchange ad
                    boolean pmnReady = ((PMNNetworkAdapter) pmnAdapter).populatePMNResponse(creativeType, pmnExchangeAd);
                    //check if populating data succeeded
                    if (pmnReady) {
                        log.append("processPMNExchangeAd success for network: " + pmnExchangeAd.pmnId + " [" + creativeType + "]");
                        startPMNNetworkRequest(pmnExchangeAd.pmnId, creativeType);
                        return true;
                    } else {
                        log.append("fillPMNResponse failed for network: " + pmnExchangeAd.pmnId + " [" + creativeType + "]");
                    }
                } else {
                    log.append("processPMNExchangeAd cannot find PMN adapter for " + pmnExchangeAd.pmnId);
                }
            }
        }

        return false;
    }

    private void start(final NetworkFetchRequest networkFetchRequest) {
        start(networkFetchRequest, null);
    }

    /**
     * Runs one network fetch: adds its load, then, once the pause signal allows, applies segment
     * rules to the options, starts the adapter and waits up to the network's TTL. On completion
     * the optional listener is told first and the load is released; then a success on a request
     * made for showing now settles availableNowFuture, and any other outcome marks the network
     * unfilled and calls go() to try the next one.
     */
    private void start(final NetworkFetchRequest entry, final OnStartFinishedListener onStartFinishedListener) {
        // Load is counted before the runnable runs, so a paused fetch still holds its share of
        // MAX_LOAD.
        currentLoad += entry.networkConfig.getLoad();

        log.append("start called for adapter: " + entry.adapter.getCanonicalName() + "[" + entry.fetchOptions.getCreativeType() + "]");
        new PausableRunnable(pauseSignal, scheduledExecutorService) {
            @Override
            public void runWhenUnpaused() {
                final FetchOptions fo = segmentManager.get().transform(entry.fetchOptions);
                LastLookFetchAgent.this.log.append("start calling adapter start: " + entry.adapter.getCanonicalName() + "[" + entry.fetchOptions.getCreativeType() + "] fo = " + fo);
                entry.adapter.start(fo);
                final ListenableFuture<FetchResult> fetchFuture = FutureUtils.wrapTimeout(entry.adapter.awaitFetchResult(fo), scheduledExecutorService, entry.networkConfig.getTtl(), TimeUnit.MILLISECONDS);
                fetchFuture.addListener(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        String failureMessage = null;

                        FetchResult fetchResult = null;
                        try {
                            // get() does not wait here, since this listener runs after the future
                            // completes; a failed or timed-out future throws ExecutionException.
                            fetchResult = fetchFuture.get();
                            success = fetchResult.success;

                            if (!success) {
                                FetchFailure fetchFailure = fetchResult.getFetchFailure();
                                if (fetchFailure != null) {
                                    failureMessage = fetchFailure.toString();
                                }
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            // A wrapped TimeoutException leaves failureMessage null, so only other
                            // errors get a message; success stays false either way.
                            if (!(e.getCause() instanceof TimeoutException)) {
                                failureMessage = "fetch failed: " + e;
                            }
                        }

                        LastLookFetchAgent.this.log.append("start - " + entry.adapter.getCanonicalName() + " " + entry.networkConfig.creativeType + " " +
                                (success ? "success: " : "failure: ") + fetchResult);

                        if (onStartFinishedListener != null) {
                            onStartFinishedListener.onStartFinished(entry, success);
                        }

                        // Released before go() below, so this finished fetch no longer counts
                        // against MAX_LOAD when the next network is chosen.
                        currentLoad -= entry.networkConfig.getLoad();

                        // A success on a later-only request, where capableNow is false, also takes
                        // the else path and marks the network unfilled.
                        if (success && entry.capableNow) {
                            onFoundAvailableNow(entry.networkConfig);
                        } else {
                            fetch.markNetworkUnfilled(entry.networkConfig);
                            go();
                        }
                    }
                }, scheduledExecutorService);
            }
        }.run();
    }

    /**
     * Starts the fetch for a PMN network named by an exchange response, once for each waterfall
     * entry with that name and creative type. These requests count as capable now and on success
     * add the network to requiredNetworks. start is called directly, so this skips the MAX_LOAD
     * check in go().
     */
    private void startPMNNetworkRequest(final String pmnNetwork, CreativeType ct){
        // STATIC is requested as VIDEO, matching getCreativeTypeForExchange.
        if(ct == CreativeType.STATIC){//bit of a hack
            ct = CreativeType.VIDEO;
        }
        NetworkAdapter networkAdapter = adapterPool.get(pmnNetwork);

        for(int index=0;index < fetch.waterfall.networks.size();index++){
            DisplayConfig.Network network = fetch.waterfall.networks.get(index);
            if(pmnNetwork.equals(network.network)){
                if(ct.equals(network.creativeType) && networkAdapter != null){
                    FetchOptions fetchOptions = FetchOptions.builder(networkAdapter.getCanonicalName(), ct, network.getAuctionType()).build();
                    fetchOptions.setSingleShot(true);
                    NetworkFetchRequest networkFetchRequest = new NetworkFetchRequest(networkAdapter, network, fetchOptions, true);
                    OnStartFinishedListener onStartFinishedListener = new OnStartFinishedListener() {
                        @Override
                        public void onStartFinished(NetworkFetchRequest entry, boolean success) {
                            if(success) {
                                LastLookFetchAgent.this.addRequiredNetwork(entry.networkConfig);
                            }
                        }
                    };
                    this.start(networkFetchRequest, onStartFinishedListener);
                }
            }
        }
    }

    /**
     * Registers each PMN adapter in the waterfall whose entry's creative type is in the given
     * options and which has PMN info for the exchange creative type, and initializes those not yet
     * started. Registration keeps them out of findNextToStart and puts their info into the
     * exchange request.
     */
    private void startPMNNetworksIfNeeded(DisplayOptions displayOptions){
        for (int i = 0; i < fetch.waterfall.networks.size(); i++) {
            Network network = fetch.waterfall.networks.get(i);
            if(displayOptions.getCreativeTypes().contains(network.creativeType)){
                NetworkAdapter networkAdapter = adapterPool.get(network.network);
                if(networkAdapter != null && networkAdapter instanceof PMNNetworkAdapter) {
                    log.append("startPMNNetworksIfNeeded found a PMN network adapter: " + network.network+ "[" + network.creativeType+"]");
                    PMNNetworkAdapter pmnNetworkAdapter = (PMNNetworkAdapter)networkAdapter;
                    PMNNetworkInfo pmnInfo = pmnNetworkAdapter.getPMNinfoForCreativeType(getCreativeTypeForExchange(displayOptions));
                    if(pmnInfo != null){
                        log.append("startPMNNetworksIfNeeded found PMN info: " + pmnInfo.toString() + " for creative/network: " + network.network + "[" + network.creativeType+"]");
                        log.append("startPMNNetworksIfNeeded starting PMN adapter: " + network.network);
                        if(!pmnNetworkAdapters.contains(pmnNetworkAdapter)) {
                            pmnNetworkAdapters.add(pmnNetworkAdapter);
                        }
                        if(!networkAdapter.wasStarted()) {
                            pmnNetworkAdapter.initializeNetworkForPMN();
                        }
                    }else {
                        log.append("no PMN info for creative/network: " + network.network + "[" + getCreativeTypeForExchange(displayOptions) + "]");
                    }
                }
            }
        }
    }

    /**
     * Walks the waterfall from the top, counting networks already ready now or ready later, and
     * returns the first unvisited network worth fetching, or null. A network is worth fetching
     * when it can show now while fewer than showableCount networks counted so far are ready now,
     * or can cache while fewer than fetchCount are ready later. Counts cover only the entries
     * reached so far in this pass.
     */
    public NetworkFetchRequest findNextToStart(final DisplayOptions availableNowDisplayOptions, final DisplayOptions availableLaterDisplayOptions) {
        log.append("findNextToStart in: " + fetch.displayOptions + " now: " + availableNowDisplayOptions + " later: " + availableLaterDisplayOptions);
        int networksAvailableNow = 0;
        int network_available_later = 0;

        for (int i = 0; i < fetch.waterfall.networks.size(); i++) {
            Network network = fetch.waterfall.networks.get(i);

            // Example: a first call that returns at index 2 leaves the counter at 3, so the next
            // call treats indices 0 to 2 as visited and can start only index 3 or later.
            boolean wasVisited = previouslyVisitedWaterfallIndex > i;
            if (!wasVisited) {
                previouslyVisitedWaterfallIndex++;
            }

            final DisplayOptions availableNow = DisplayOptions.builder(availableNowDisplayOptions, network).build();
            final DisplayOptions availableLater = DisplayOptions.builder(availableLaterDisplayOptions, network).build();

            log.append("findNextToStart - testing availability: " + network.network + ", " + network.creativeType + " cts: " + availableNow.getCreativeTypes() + " -> " + availableLater.getCreativeTypes());
            NetworkAdapter networkAdapter = adapterPool.get(network.network);

            // Registered PMN adapters get their fill through the exchange request, not a direct
            // fetch here.
            if(pmnNetworkAdapters.contains(networkAdapter)){
                log.append("findNextToStart - skipped PMN network adapter: " + network.network);
                continue;//already requested PMN
            }

            if (networkAdapter == null || networkAdapter instanceof HeyzapExchangeAdapter) {
                continue;
            }

            boolean isCapableNow = networkAdapter.isCapable(availableNow);
            boolean isCapableLater = networkAdapter.isCapable(availableLater);
            boolean isReadyNow = networkAdapter.isReady(availableNow);
            boolean isReadySoon = networkAdapter.isReady(availableLater);

            // Adapters whose canonical name ends in cross_promo get the CROSS_PROMO auction type,
            // all others MONETIZATION.
            AuctionType auctionType = networkAdapter.getCanonicalName().endsWith("cross_promo") ? AuctionType.CROSS_PROMO : AuctionType.MONETIZATION;
            FetchOptions fetchOptions = FetchOptions.builder(networkAdapter.getCanonicalName(), network.creativeType, auctionType).build();

            // When isReadyForFetch is true the network is not started; it only adds to the counts,
            // a ready-now network settles availableNowFuture, and any ready network is made
            // required.
            if (networkAdapter.isReadyForFetch(fetchOptions)) {
                if (isReadySoon) {
                    network_available_later++;
                    log.append("findNextToStart - +1 available soon: " + network.network + ", " + network.creativeType);
                }

                if (isReadyNow) {
                    networksAvailableNow++;
                    log.append("findNextToStart - +1 available now: " + network.network + ", " + network.creativeType);
                    this.onFoundAvailableNow(network);
                }

                if (isReadySoon || isReadyNow) {
                    addRequiredNetwork(network);
                }
            } else {
                if (!wasVisited) {
                    // Example: with showableCount 1 and no network counted ready now, a network
                    // capable now is returned even when no caching fetch is needed.
                    boolean shouldFetchNowForShow = isCapableNow && networksAvailableNow < fetch.fetchLoadOptions.showableCount;
                    boolean shouldFetchNowForCaching = isCapableLater && network_available_later < fetch.fetchLoadOptions.fetchCount;
                    if (shouldFetchNowForShow || shouldFetchNowForCaching) {
                        return new NetworkFetchRequest(networkAdapter, network, fetchOptions, isCapableNow);
                    }
                }
            }

            // Example: with fetchCount 1 and showableCount 1, one entry ready both now and later
            // ends the walk with null, so go() starts nothing more.
            if (network_available_later >= fetch.fetchLoadOptions.fetchCount && networksAvailableNow >= fetch.fetchLoadOptions.showableCount) {
                log.append("findNextToStart - enough networks ready for fetch");
                return null;
            }
        }

        return null;
    }

    public SettableFuture<LastLookFetch> getFetchWithWaterfallFuture() {
        return fetchWithWaterfallFuture;
    }

    /**
     * Main step of the agent, run from outside and again by each callback. The exchange trigger is
     * prepared first, so the auction-close timeout runs even while the waterfall loads. With a
     * waterfall and spare load it registers PMN networks once, then starts the next network, or
     * settles availableNowFuture with null when nothing is left and nothing is in flight, so the
     * exchange request goes out at once.
     */
    public void go() {
        log.append("go");
        prepareExchangeFetchTrigger();
        if (fetch.waterfall == null) {
            log.append("go - fetching waterfall");
            fetchWaterfall();
        } else {
            log.append("go - waterfall available");
            if (isRetired()) {
                log.append("go - agent retired, returning");
                return;
            }

            if (currentLoad < MAX_LOAD) {
                DisplayOptions availableNowDisplayOptions = getAvailableNowDisplayOptions();
                DisplayOptions availableLaterDisplayOptions = getAvailableLaterDisplayOptions();

                if(!pmnNetworksStarted){
                    this.startPMNNetworksIfNeeded(availableLaterDisplayOptions);
                    pmnNetworksStarted = true;
                }

                log.append("go - finding next to start");
                NetworkFetchRequest nextToStart = findNextToStart(availableNowDisplayOptions, availableLaterDisplayOptions);

                if (nextToStart != null) {
                    log.append("go - starting next: " + nextToStart.networkConfig.network + ", " + nextToStart.networkConfig.creativeType);
                    start(nextToStart);
                } else if (currentLoad == 0) {
                    log.append("No more networks to start, and no more networks to wait for. Issue exchange request immediately");
                    availableNowFuture.set(null);
                } else {
                    log.append("go - already at max load of " + MAX_LOAD + " - wait");
                }
            } else {
                log.append("go - already at max load of " + MAX_LOAD + " - wait");
            }
        }
    }

    boolean isRetired() {
        return dead;
    }

    /**
     * True when requiredNetworks holds an entry with this creative type and network name; network
     * must be non-null.
     */
    boolean relyingOn(String network, Constants.CreativeType ct) {
        boolean relying = false;
        for (DisplayConfig.Network n : requiredNetworks) {
            relying = (ct == n.creativeType && network.equals(n.network));
            if (relying) {
                break;
            }
        }
        return relying;
    }

    /**
     * Marks the agent dead and runs its retirement listener; go() and the exchange trigger then
     * stop, though fetches in flight still complete.
     */
    void retire() {
        log.append("agent (" + this + ") retiring");
        dead = true;
        agentRetiredListener.run();
    }

    /**
     * Value settled into availableNowFuture. The success constructor fills type, network and
     * score, the error constructor gives an unknown type and network with zero score, and
     * success() is true only when there is no error.
     */
    private class FetchAgentResult {
        public final CreativeType creativeType;
        public final String network;
        public final double score;
        public final String error;

        private FetchAgentResult(CreativeType creativeType, String network, double score) {
            this.creativeType = creativeType;
            this.network = network;
            this.score = score;
            this.error = null;
        }

        private FetchAgentResult(String error) {
            this.creativeType = CreativeType.UNKNOWN;
            this.network = "unknown";
            this.score = 0.0;
            this.error = error;
        }

        public boolean success() {
            return error == null;
        }
    }

    /**
     * One network fetch for start(); capableNow records whether the network could serve the
     * available-now options, which decides whether its success settles availableNowFuture.
     */
    public static class NetworkFetchRequest {
        public final NetworkAdapter adapter;
        public final Network networkConfig;
        public final FetchOptions fetchOptions;
        public final boolean capableNow;

        public NetworkFetchRequest(NetworkAdapter adapter, Network networkConfig, FetchOptions fetchOptions, boolean capableNow) {
            this.adapter = adapter;
            this.networkConfig = networkConfig;
            this.fetchOptions = fetchOptions;
            this.capableNow = capableNow;
        }
    }

    /**
     * Called by start() once the fetch completes, before the load is released and before the
     * network is marked found or unfilled.
     */
    private interface OnStartFinishedListener {
        void onStartFinished(NetworkFetchRequest networkFetchRequest, boolean success);
    }
}
