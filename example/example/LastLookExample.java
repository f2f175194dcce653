/*
 * Runs one interstitial through the last-look mediation flow under Robolectric and prints what
 * each step yields. start() builds the adapter array from the given networks plus a
 * HeyzapExchangeAdapter aimed at a local exchange server, loads the waterfall JSON, and wires a
 * LastLookFetchDispatch over them. run() first configures the dispatch and consumes a fetch. It
 * then waits for "stand_in_network" to hold a PMN fill, shows it, waits for a second request to
 * reach the exchange server, retires the fetch's agent and consumes again. Every adapter and the
 * dispatch share one single-thread scheduled executor and one ContextReference.
 */
package example;

import android.app.Activity;

import com.heyzap.common.concurrency.PausableRunnable;
import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.exchange.PMNExchangeAd;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.internal.ContextReference;
import com.heyzap.internal.SwappableProvider;
import com.heyzap.mediation.AdUnitOrdinalTracker;
import com.heyzap.mediation.abstr.NetworkAdapter;
import com.heyzap.mediation.adapter.AdapterPool;
import com.heyzap.mediation.display.DisplayConfigLoader;
import com.heyzap.mediation.filters.InterstitialVideoTracker;
import com.heyzap.mediation.lastlook.LastLookFetch;
import com.heyzap.mediation.lastlook.LastLookFetchDispatch;
import com.heyzap.sdk.mediation.adapter.HeyzapExchangeAdapter;
import com.heyzap.sdk.segmentation.SegmentManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.StandInExchangeServer;
import stubs.StandInNetworkAdapter;

/**
 * Plays the app: the stand-in exchange and two stand-in networks, a waterfall, the dispatch and a
 * last-look fetch. Run it with: mvn -B test -Dtest=LastLookExample
 */
@RunWith(RobolectricTestRunner.class)
public class LastLookExample {
    /**
     * The waterfall lists three entries in order: other_network as static with score 1.5,
     * stand_in_network as video with score 1.0, and heyzap_exchange as video with no score. Each
     * has ttl 2000, and the whole has an interstitial_video_interval of 60.
     */
    public static final String WATERFALL = "{\"id\":\"example\",\"interstitial_video_interval\":60,\"networks\":["
            + "{\"network\":\"other_network\",\"creative_type\":\"static\",\"score\":1.5,\"ttl\":2000},"
            + "{\"network\":\"stand_in_network\",\"creative_type\":\"video\",\"score\":1.0,\"ttl\":2000},"
            + "{\"network\":\"heyzap_exchange\",\"creative_type\":\"video\",\"ttl\":2000}]}";

    /**
     * A single scheduler thread is shared by the adapters, the exchange adapter and the dispatch,
     * so the tasks they hand it run one at a time.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Robolectric builds and sets up an Activity once per instance, and the ContextReference hands
     * that same Activity to every adapter.
     */
    public final ContextReference contextRef = new ContextReference(Robolectric.buildActivity(Activity.class).setup().get());
    public final InterstitialVideoTracker interstitialVideoTracker = new InterstitialVideoTracker();
    /**
     * This is null until start() runs, so run() must call start() before it reads the server's
     * requests.
     */
    public StandInExchangeServer exchangeServer;
    /**
     * This is set by start(); consumeFetch and configureFromJson fail with a NullPointerException
     * if they are called before it.
     */
    public LastLookFetchDispatch dispatch;

    /**
     * A stand-in network with the given placements; a placement id that starts with "pmn" is
     * programmatic.
     */
    public StandInNetworkAdapter network(String name, String staticPlacement, String videoPlacement, boolean fills) {
        // A null placement leaves its creative type out of the map. For example,
        // network("stand_in_network", null, "pmn-video-1", false) gives {VIDEO=pmn-video-1} and
        // marks pmn-video-1 as programmatic.
        Map<CreativeType, String> placements = new EnumMap<CreativeType, String>(CreativeType.class);
        if (staticPlacement != null) {
            placements.put(CreativeType.STATIC, staticPlacement);
        }
        if (videoPlacement != null) {
            placements.put(CreativeType.VIDEO, videoPlacement);
        }
        HashSet<String> programmatic = new HashSet<String>();
        for (String placement : placements.values()) {
            if (placement.startsWith("pmn")) {
                programmatic.add(placement);
            }
        }
        return new StandInNetworkAdapter(name, placements, programmatic, fills, contextRef, executor);
    }

    /**
     * Starts the stand-in exchange, loads the waterfall and builds the dispatch over the networks
     * and the exchange adapter.
     */
    public void start(String waterfall, NetworkAdapter... networks) throws Exception {
        exchangeServer = new StandInExchangeServer();
        // The copy is one slot longer, so the exchange adapter always sits last. With two
        // networks, adapters has length 3 and index 2 holds the exchange.
        NetworkAdapter[] adapters = Arrays.copyOf(networks, networks.length + 1);
        adapters[networks.length] = new HeyzapExchangeAdapter(contextRef, executor, exchangeServer.url("/exchange"));
        DisplayConfigLoader displayConfigLoader = new DisplayConfigLoader();
        // The waterfall must be loaded before the dispatch is built, since the loader is passed to
        // its constructor.
        displayConfigLoader.load(new JSONObject(waterfall));
        // The PauseSignal is new and starts unpaused.
        dispatch = new LastLookFetchDispatch(new AdapterPool(adapters), new SwappableProvider<SegmentManager>(new SegmentManager()),
                displayConfigLoader, executor, new PausableRunnable.PauseSignal(), interstitialVideoTracker, new AdUnitOrdinalTracker());
    }

    /**
     * Only the monetization auction is allowed, and null networks allow any network. For
     * INTERSTITIAL, the creative types are STATIC and VIDEO.
     */
    public static DisplayOptions display(AdUnit adUnit, String tag) {
        return new DisplayOptions(adUnit, tag, EnumSet.of(Constants.AuctionType.MONETIZATION), null, adUnit.creativeTypes());
    }

    /**
     * The condition is checked before each 20 ms sleep, so one that is already true returns at
     * once. After about 5000 ms it throws an AssertionError that names what was awaited.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    @Test
    public void run() throws Exception {
        // Only this network's video placement starts with "pmn", so it is the only programmatic
        // one; false is passed for fills. other_network gets a static placement and passes true.
        StandInNetworkAdapter standIn = network("stand_in_network", null, "pmn-video-1", false);
        start(WATERFALL, network("other_network", "static-1", null, true), standIn);
        // The dispatch is configured with one entry filtered to the interstitial ad unit, before
        // any fetch is consumed.
        dispatch.configureFromJson(new JSONArray("[{\"tta\":10,\"filter\":{\"ad_units\":[\"interstitial\"]}}]"));

        DisplayOptions interstitial = display(AdUnit.INTERSTITIAL, Constants.DEFAULT_TAG);
        // This waits at most 5 seconds for the fetch; the timed get throws a TimeoutException if
        // the fetch is not ready by then.
        LastLookFetch fetch = dispatch.consumeFetch(interstitial).get(5, TimeUnit.SECONDS);
        System.out.println("waterfall: " + fetch.getEnabledWaterfall().networks);

        // Both checks must hold, a PMN fill and a ready ad, before show is called on the same
        // display options.
        waitFor("the PMN ad", () -> standIn.hasPMNFill(interstitial) && standIn.isReady(interstitial));
        // Index 0 is the first request the server recorded. It is URL-decoded as UTF-8 so the
        // query reads plainly.
        System.out.println("exchange request: " + URLDecoder.decode(exchangeServer.requests.get(0), StandardCharsets.UTF_8));
        PMNExchangeAd ad = standIn.show(interstitial);
        System.out.println("PMN ad: network " + ad.pmnId + ", price " + ad.price + ", bid " + ad.bidId);
        // Showing the ad is followed by a second request to the server, printed from index 1 once
        // the request count passes 1.
        waitFor("the impression", () -> exchangeServer.requests.size() > 1);
        System.out.println("impression report: " + exchangeServer.requests.get(1));

        // The agent is retired before the next consumeFetch, so the logs that follow should show a
        // second "new agent created" line.
        fetch.retireAgent();
        dispatch.consumeFetch(interstitial).get(5, TimeUnit.SECONDS);
        System.out.println("agents, the second made after retireAgent():");
        // ShadowLog collects the android Log calls made under Robolectric, including those from
        // Logger, and only messages that contain the phrase are printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("new agent created")) {
                System.out.println(item.msg);
            }
        }
    }
}
