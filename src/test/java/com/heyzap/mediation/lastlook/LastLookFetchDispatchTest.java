package com.heyzap.mediation.lastlook;

import static example.LastLookExample.display;
import static example.LastLookExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.CreativeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import example.LastLookExample;
import stubs.StandInNetworkAdapter;

/**
 * Runs LastLookFetchDispatch end to end through LastLookExample. Each test loads a waterfall that
 * lists the exchange first, registers StandInNetworkAdapter networks, consumes a fetch for a
 * display, and then reads the query strings the exchange server recorded. Together the tests cover
 * walking the waterfall before the exchange is asked, the top mediated score and network sent to
 * it, a PMN fill handed to its network, the interstitial video cooldown, and how fetch agents are
 * reused, retired and replaced.
 */
@RunWith(RobolectricTestRunner.class)
public class LastLookFetchDispatchTest {
    /**
     * The exchange entry has score 0 and a ttl of 2000 ms, and each waterfall below puts it first.
     */
    private static final String EXCHANGE = entry("heyzap_exchange", "video", 0, 2000);

    private final LastLookExample app = new LastLookExample();

    /**
     * Produces an entry in the JSON shape DisplayConfigLoader reads. load and auction_type are
     * left out, so they default to 1 and monetization.
     */
    private static String entry(String network, String creativeType, double score, int ttl) {
        return "{\"network\":\"" + network + "\",\"creative_type\":\"" + creativeType + "\",\"score\":" + score + ",\"ttl\":" + ttl + "}";
    }

    private static String waterfall(String... entries) {
        // Every waterfall has the id test and an interstitial_video_interval of 60, and its
        // entries keep the order they are passed in.
        return "{\"id\":\"test\",\"interstitial_video_interval\":60,\"networks\":[" + String.join(",", entries) + "]}";
    }

    private Map<String, String> exchangeRequest(int index) throws InterruptedException {
        // Waits until the server has recorded more than index requests, then splits that request's
        // query on & and = and URL-decodes each value. For example, pmn_networks comes back as
        // plain JSON array text.
        waitFor("exchange request " + index, () -> app.exchangeServer.requests.size() > index);
        Map<String, String> params = new HashMap<>();
        for (String pair : app.exchangeServer.requests.get(index).split("\\?", 2)[1].split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    private LastLookFetch fetch(DisplayOptions options) throws Exception {
        // consumeFetch returns its future at once; this waits up to five seconds for it to
        // complete.
        return app.dispatch.consumeFetch(options).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void theWalkStartsOneNetworkAtATimeAndGoesOnPastFailuresAndTimeouts() throws Exception {
        // Its SDK never finishes starting, so its fetch does not answer within the ttl.
        StandInNetworkAdapter silent = new StandInNetworkAdapter("silent", Collections.singletonMap(CreativeType.STATIC, "static-s"),
                Collections.<String>emptySet(), true, app.contextRef, app.executor) {
            // With start reported as async and never finishing, silent's fetch cannot answer
            // within its 1000 ms ttl.
            @Override
            protected boolean isAdapterStartAsync() {
                return true;
            }
        };
        StandInNetworkAdapter empty = app.network("empty", "static-e", null, false);
        // After the exchange the order is silent (score 3, ttl 1000), pmn_network video (2.5),
        // empty (2) and filler (1).
        app.start(waterfall(EXCHANGE, entry("silent", "static", 3, 1000), entry("pmn_network", "video", 2.5, 2000),
                entry("empty", "static", 2, 2000), entry("filler", "static", 1, 2000)),
                silent, app.network("pmn_network", null, "pmn-v", false), empty, app.network("filler", "static-f", null, true));

        assertEquals("test", fetch(display(AdUnit.INTERSTITIAL, Constants.DEFAULT_TAG)).waterfall.id);
        // Once silent has started, empty has not, so networks are started one at a time in
        // waterfall order.
        waitFor("the first network", silent::wasStarted);
        assertFalse(empty.wasStarted());

        Map<String, String> request = exchangeRequest(0);
        // When the exchange is finally asked, the walk has passed silent, pmn_network and empty,
        // and it reports filler as top mediated. Scores arrive as decimal text, so 1 reads as 1.0.
        assertEquals("filler", request.get("top_mediated_network"));
        assertEquals("1.0", request.get("top_mediated_score"));
        // A single fetch makes exactly one exchange request.
        assertEquals(1, app.exchangeServer.requests.size());
        // No log line may start with the pmn_network callback prefix, so that network raised no
        // callback event during the walk.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.startsWith("pmn_network - callback event"));
        }
    }

    @Test
    public void theExchangeLastLookHandsItsPmnAdToTheNetwork() throws Exception {
        StandInNetworkAdapter pmn = app.network("pmn_network", null, "pmn-v", false);
        // Order after the exchange: empty (2), filler (1.5), pmn_network video (1).
        app.start(waterfall(EXCHANGE, entry("empty", "static", 2, 2000), entry("filler", "static", 1.5, 2000), entry("pmn_network", "video", 1, 2000)),
                app.network("empty", "static-e", null, false), app.network("filler", "static-f", null, true), pmn);
        DisplayOptions first = display(AdUnit.INTERSTITIAL, "first");
        LastLookFetch firstFetch = fetch(first);

        Map<String, String> request = exchangeRequest(0);
        // The request asks for video and names filler at 1.5 as top mediated. It lists the one
        // network with a video placement in PMNNetworkInfo's JSON form.
        assertEquals("video", request.get("creative_type"));
        assertEquals("1.5", request.get("top_mediated_score"));
        assertEquals("filler", request.get("top_mediated_network"));
        assertEquals("[{\"network\":\"pmn_network\",\"placement_id\":\"pmn-v\"}]", request.get("pmn_networks"));
        // Polls until pmn_network is ready for a video fetch; only then is the first display
        // expected to see a PMN fill.
        waitFor("the PMN fetch", () -> pmn.isReadyForFetch(FetchOptions.builder("pmn_network", CreativeType.VIDEO, Constants.AuctionType.MONETIZATION).build()));
        assertTrue(pmn.hasPMNFill(first));
        // The enabled waterfall of the first fetch still has all four entries, the exchange
        // included.
        assertEquals(4, firstFetch.getEnabledWaterfall().networks.size());

        // Under the video cooldown the next display does not see the PMN ad the network holds, so it
        // asks the exchange again, and the network cannot keep a second ad.
        app.interstitialVideoTracker.trackInterstitialVideo();
        LastLookFetch secondFetch = fetch(display(AdUnit.INTERSTITIAL, "second"));
        // A second recorded request shows the second display asked the exchange again.
        exchangeRequest(1);
        // The enabled waterfall is polled until it drops from four entries to three, and the check
        // below shows empty is the one removed.
        waitFor("unfilled networks left out", () -> secondFetch.getEnabledWaterfall().networks.size() == 3);
        for (com.heyzap.mediation.display.DisplayConfig.Network network : secondFetch.getEnabledWaterfall().networks) {
            assertFalse(network.network.equals("empty"));
        }
    }

    @Test
    public void withNothingToStartTheExchangeIsAskedAtOnce() throws Exception {
        // Only pmn_network follows the exchange, and the walk asks the exchange straight away.
        app.start(waterfall(EXCHANGE, entry("pmn_network", "video", 1, 2000)), app.network("pmn_network", null, "pmn-v", false));
        fetch(display(AdUnit.VIDEO, Constants.DEFAULT_TAG));

        Map<String, String> request = exchangeRequest(0);
        // With no top mediated network, the score goes out as 0.0 and the network parameter is
        // left out completely.
        assertEquals("0.0", request.get("top_mediated_score"));
        assertNull(request.get("top_mediated_network"));
    }

    @Test
    public void aBannerGetsNoAgent() throws Exception {
        app.start(waterfall(EXCHANGE));
        SettableFuture<LastLookFetch> future = app.dispatch.consumeFetch(display(AdUnit.BANNER, Constants.DEFAULT_TAG));
        // Each consumeFetch for a banner hands back a new future, and the first one is still
        // incomplete.
        assertNotSame(future, app.dispatch.consumeFetch(display(AdUnit.BANNER, Constants.DEFAULT_TAG)));
        assertFalse(future.isDone());
    }

    @Test
    public void rightAfterAnInterstitialVideoAVideoNetworkIsFetchedOnlyForLater() throws Exception {
        StandInNetworkAdapter videoOnly = app.network("video_only", null, "video-1", true);
        app.start(waterfall(EXCHANGE, entry("video_only", "video", 2, 2000)), videoOnly);
        // Recording an interstitial video just before the fetch starts the cooldown for this
        // display.
        app.interstitialVideoTracker.trackInterstitialVideo();
        fetch(display(AdUnit.INTERSTITIAL, Constants.DEFAULT_TAG));

        Map<String, String> request = exchangeRequest(0);
        // video_only is still fetched and becomes ready for a video fetch, yet the exchange
        // request names no top mediated network.
        assertTrue(videoOnly.isReadyForFetch(FetchOptions.builder("video_only", CreativeType.VIDEO, Constants.AuctionType.MONETIZATION).build()));
        assertNull(request.get("top_mediated_network"));
    }

    @Test
    public void anAdGoneRetiresTheAgentsRelyingOnItAndReplacesThem() throws Exception {
        StandInNetworkAdapter filler = app.network("filler", "static-f", null, true);
        app.start(waterfall(EXCHANGE, entry("filler", "static", 1, 2000)), filler);
        DisplayOptions first = display(AdUnit.INTERSTITIAL, "first");
        DisplayOptions shown = display(AdUnit.INTERSTITIAL, "shown");
        DisplayOptions other = display(AdUnit.INTERSTITIAL, "other");
        fetch(first);
        // Waiting for filler's ad first makes the two consumeFetch calls below find it ready.
        waitFor("the filler's ad", () -> filler.isReady(first));
        // These two find the filler's ad ready and rely on it.
        SettableFuture<LastLookFetch> shownFuture = app.dispatch.consumeFetch(shown);
        SettableFuture<LastLookFetch> otherFuture = app.dispatch.consumeFetch(other);
        // Waiting on an empty task submitted to app.executor lets work already queued there get
        // through before the show.
        app.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);

        // Showing filler's ad for shown leaves shown's future in place, while other's future is
        // replaced.
        filler.show(shown);
        assertSame(shownFuture, app.dispatch.consumeFetch(shown));
        assertNotSame(otherFuture, app.dispatch.consumeFetch(other));

        // After the show, filler fetches again, and the test waits for that next ad before
        // resetting it.
        waitFor("the filler's next ad", () -> filler.isReady(shown));
        // Resetting the fetch state of the ad that shown relies on replaces shown's future too.
        filler.resetFetchState(filler.getCachedAd(shown));
        assertNotSame(shownFuture, app.dispatch.consumeFetch(shown));
    }

    @Test
    public void retireAgentHandsTheDisplayToANewAgent() throws Exception {
        app.start(waterfall(EXCHANGE));
        DisplayOptions options = display(AdUnit.VIDEO, Constants.DEFAULT_TAG);
        SettableFuture<LastLookFetch> future = app.dispatch.consumeFetch(options);
        // Calling retireAgent on a completed fetch makes the next consumeFetch for the same
        // display return a new future.
        future.get(5, TimeUnit.SECONDS).retireAgent();
        assertNotSame(future, app.dispatch.consumeFetch(options));
    }
}
