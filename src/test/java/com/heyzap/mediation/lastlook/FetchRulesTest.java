/*
 * Checks how LastLookFetchDispatch picks a fetch rule for a display from a JSON list. Rules are
 * tried in order and the first whose filter matches the ad unit, tag and display ordinal wins;
 * rules with an ad unit or ordinal that cannot be read are dropped; with no match, defaults apply.
 * The test shares its ordinal tracker with the dispatch, so counting a display changes which rule
 * matches.
 */
package com.heyzap.mediation.lastlook;

import static org.junit.Assert.assertEquals;

import com.heyzap.common.concurrency.PausableRunnable;
import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.SwappableProvider;
import com.heyzap.mediation.AdUnitOrdinalTracker;
import com.heyzap.mediation.adapter.AdapterPool;
import com.heyzap.mediation.display.DisplayConfigLoader;
import com.heyzap.mediation.filters.InterstitialVideoTracker;
import com.heyzap.sdk.segmentation.SegmentManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FetchRulesTest {
    private final AdUnitOrdinalTracker ordinalTracker = new AdUnitOrdinalTracker();
    private LastLookFetchDispatch dispatch;

    /**
     * Waits up to five seconds for the fetch and checks that it carries the loaded waterfall, then
     * returns only the rule-derived load options.
     */
    private FetchLoadOptions rulesOfFetch(AdUnit adUnit, String tag) throws Exception {
        DisplayOptions options = new DisplayOptions(adUnit, tag, EnumSet.of(Constants.AuctionType.MONETIZATION), null, adUnit.creativeTypes());
        LastLookFetch fetch = dispatch.consumeFetch(options).get(5, TimeUnit.SECONDS);
        assertEquals("waterfall-1", fetch.waterfall.id);
        return fetch.fetchLoadOptions;
    }

    @Test
    public void fetchCarriesTheFirstRuleMatchingAdUnitTagAndOrdinal() throws Exception {
        DisplayConfigLoader loader = new DisplayConfigLoader();
        // Loaded before the dispatch exists, so the loader's future already holds waterfall-1 with
        // no networks.
        loader.load(new JSONObject("{\"id\":\"waterfall-1\",\"networks\":[]}"));
        dispatch = new LastLookFetchDispatch(new AdapterPool(), new SwappableProvider<SegmentManager>(new SegmentManager()), loader,
                Executors.newSingleThreadScheduledExecutor(), new PausableRunnable.PauseSignal(), new InterstitialVideoTracker(), ordinalTracker);
        // Rule 1 is interstitial at ordinal 0. Rule 2 has the non-integer ordinal first. Rule 3
        // names the ad unit native, which the fallback check shows is skipped. Rule 4 matches the
        // tag level_end. Rule 5 is interstitial at ordinal 1.
        dispatch.configureFromJson(new JSONArray("["
                + "{\"tta\":5,\"fetch_count\":3,\"filter\":{\"ad_units\":[\"interstitial\"],\"ordinals\":[0]}},"
                + "{\"tta\":7,\"filter\":{\"ordinals\":[\"first\"]}},"
                + "{\"tta\":8,\"filter\":{\"ad_units\":[\"native\"]}},"
                + "{\"tta\":9,\"showable_fetch_count\":2,\"filter\":{\"tags\":[\"level_end\"]}},"
                + "{\"tta\":11,\"filter\":{\"ad_units\":[\"interstitial\"],\"ordinals\":[1]}}]"));

        // Interstitial at ordinal 0 matches rule 1, giving tta 5 and fetch count 3. Rule 1 sets no
        // showable count, so it takes the default of 1.
        FetchLoadOptions first = rulesOfFetch(AdUnit.INTERSTITIAL, Constants.DEFAULT_TAG);
        assertEquals(5, first.ttaSeconds);
        assertEquals(3, first.fetchCount);
        assertEquals(1, first.showableCount);
        // Video tagged level_end fails rule 1 on ad unit and reaches rule 4, which gives tta 9 and
        // showable count 2.
        FetchLoadOptions tagged = rulesOfFetch(AdUnit.VIDEO, "level_end");
        assertEquals(9, tagged.ttaSeconds);
        assertEquals(2, tagged.showableCount);

        // One interstitial display moves interstitials to ordinal 1, so rule 1 stops matching and
        // rule 5 gives tta 11.
        ordinalTracker.trackDisplay(AdUnit.INTERSTITIAL);
        assertEquals(11, rulesOfFetch(AdUnit.INTERSTITIAL, "next_level").ttaSeconds);

        // The rules with a non-integer ordinal or an unknown ad unit were skipped; loaded, the first
        // would match this display.
        FetchLoadOptions fallback = rulesOfFetch(AdUnit.VIDEO, "menu");
        // Nothing matches video tagged menu, so the defaults show through: tta 60 seconds, fetch
        // count 2, showable count 1.
        assertEquals(60, fallback.ttaSeconds);
        assertEquals(2, fallback.fetchCount);
        assertEquals(1, fallback.showableCount);
    }
}
