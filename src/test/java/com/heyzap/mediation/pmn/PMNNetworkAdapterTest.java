package com.heyzap.mediation.pmn;

import static example.LastLookExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchResult;
import com.heyzap.exchange.PMNExchangeAd;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.internal.LargeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import example.LastLookExample;
import stubs.StandInExchangeServer;
import stubs.StandInNetworkAdapter;

@RunWith(RobolectricTestRunner.class)
public class PMNNetworkAdapterTest {
    private static final FetchOptions VIDEO_FETCH = FetchOptions.builder("pmn_network", CreativeType.VIDEO, Constants.AuctionType.MONETIZATION).build();
    private static final DisplayOptions VIDEO_DISPLAY = new DisplayOptions(Constants.AdUnit.VIDEO, Constants.DEFAULT_TAG,
            EnumSet.of(Constants.AuctionType.MONETIZATION), null, LargeSet.of(new CreativeType[]{CreativeType.VIDEO}));

    private final LastLookExample app = new LastLookExample();
    private final StandInNetworkAdapter network = app.network("pmn_network", "static-1", "pmn-video-1", true);

    /**
     * Only the impression and click URLs are set, because they are what showing and clicking the
     * ad sends.
     */
    private PMNExchangeAd ad(String impressionUrl, String clickUrl) {
        PMNExchangeAd ad = new PMNExchangeAd("http://127.0.0.1/exchange", null, null, null, app.contextRef, null);
        ad.impressionUrl = impressionUrl;
        ad.clickUrl = clickUrl;
        return ad;
    }

    /**
     * Fails the test unless the fetch succeeds within five seconds. The show takes the held PMN ad
     * for the video type and resets the fetch state, so a later start fetches again. The click
     * goes to that same ad, and the helper returns null when no ad was held.
     */
    private PMNExchangeAd fetchAndShow() throws Exception {
        network.start(VIDEO_FETCH);
        assertTrue(network.awaitFetchResult(VIDEO_FETCH).get(5, TimeUnit.SECONDS).success);
        PMNExchangeAd shown = network.show(VIDEO_DISPLAY);
        network.click();
        return shown;
    }

    @Test
    public void aProgrammaticPlacementWithoutAPmnAdIsSkippedAfterTheFetchFailedEvent() throws Exception {
        network.start(VIDEO_FETCH);
        FetchResult result = network.awaitFetchResult(VIDEO_FETCH).get(5, TimeUnit.SECONDS);
        assertFalse(result.success);
        assertTrue(result.getFetchFailure().toString(), result.getFetchFailure().toString().contains("SKIPPED"));

        // Minus one marks a message not yet seen, and the loop keeps the last index of each
        // message. For example, event 3 and failure 5 pass, while a missing failure leaves -1 and
        // fails.
        int event = -1;
        int failure = -1;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = 0; i < logs.size(); i++) {
            event = logs.get(i).msg.equals("pmn_network - callback event: fetch_failed") ? i : event;
            failure = logs.get(i).msg.startsWith("pmn_network - fetch failed") ? i : failure;
        }
        assertTrue(event >= 0 && event < failure);
    }

    @Test
    public void populatePMNResponseKeepsOnlyTheFirstAdOfAProgrammaticPlacement() throws Exception {
        PMNExchangeAd first = ad("", "");
        // The static type is refused and the first video ad is taken. A second video ad is refused
        // while the first is still held.
        assertFalse(network.populatePMNResponse(CreativeType.STATIC, first));
        assertTrue(network.populatePMNResponse(CreativeType.VIDEO, first));
        assertFalse(network.populatePMNResponse(CreativeType.VIDEO, ad("", "")));
        assertSame(first, fetchAndShow());
    }

    @Test
    public void showingAPmnAdReportsItsImpressionAndClick() throws Exception {
        StandInExchangeServer server = new StandInExchangeServer();
        // Empty URLs send nothing; were they sent, they would reach the server first.
        network.populatePMNResponse(CreativeType.VIDEO, ad("", ""));
        fetchAndShow();
        // Both paths carry bid=1, so the expected set below names exactly this ad's two reports.
        network.populatePMNResponse(CreativeType.VIDEO, ad(server.url("/impression?bid=1"), server.url("/click?bid=1")));
        fetchAndShow();

        waitFor("the reports", () -> server.requests.size() >= 2);
        // The pause lets any extra report arrive, so the size check catches it. The sets are
        // compared because the impression and the click may come in either order.
        Thread.sleep(100);
        assertEquals(new HashSet<>(Arrays.asList("/impression?bid=1", "/click?bid=1")), new HashSet<>(server.requests));
        assertEquals(2, server.requests.size());
    }
}
