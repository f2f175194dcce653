package stubs;

import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.exchange.PMNExchangeAd;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.internal.ContextReference;
import com.heyzap.mediation.pmn.PMNNetworkAdapter;
import com.heyzap.mediation.pmn.PMNNetworkInfo;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Stand-in for a third-party ad network whose SDK is not here. It has a placement id per creative
 * type, some of them programmatic; its fetch fills when it is set up to, or when it holds a PMN ad
 * for the type. Showing an ad reports a PMN ad's impression and makes the ad unavailable for the tag.
 */
public class StandInNetworkAdapter extends PMNNetworkAdapter {
    private final String name;
    private final Map<CreativeType, String> placementIds;
    private final boolean fills;
    private PMNExchangeAd shownPmnAd;

    public StandInNetworkAdapter(String name, Map<CreativeType, String> placementIds, Set<String> programmaticPlacementIds,
                                 boolean fills, ContextReference contextRef, ExecutorService uiThreadExecutorService) {
        init(contextRef, new Configuration(programmaticPlacementIds), uiThreadExecutorService);
        this.name = name;
        this.placementIds = placementIds;
        this.fills = fills;
    }

    @Override
    public String getCanonicalName() {
        return name;
    }

    @Override
    public boolean isCapable(DisplayOptions displayOptions) {
        return (displayOptions.getNetworks() == null || displayOptions.getNetworks().contains(name))
                && !Collections.disjoint(placementIds.keySet(), displayOptions.getCreativeTypes());
    }

    @Override
    public PMNNetworkInfo getPMNinfoForCreativeType(CreativeType creativeType) {
        String placementId = placementIds.get(creativeType);
        return placementId != null && getConfiguration().isProgrammatic(placementId) ? new PMNNetworkInfo(name, placementId) : null;
    }

    @Override
    public String getPlacementIdForCreative(CreativeType creativeType) {
        return placementIds.get(creativeType);
    }

    @Override
    public boolean hasPMNFill(DisplayOptions options) {
        return !Collections.disjoint(pmnExchangeAds.keySet(), options.getCreativeTypes());
    }

    @Override
    protected SettableFuture<CachedAd> fetch(FetchOptions fetchOptions) {
        SettableFuture<CachedAd> result = SettableFuture.create();
        CreativeType creativeType = fetchOptions.getCreativeType();
        result.set(fills || pmnExchangeAds.containsKey(creativeType) ? new CachedAd(creativeType) : null);
        return result;
    }

    /**
     * Shows the cached ad for the options, reporting the impression of its PMN ad, which it returns.
     */
    public PMNExchangeAd show(DisplayOptions options) {
        CachedAd cachedAd = getCachedAd(options);
        if (cachedAd == null) {
            return null;
        }
        shownPmnAd = pmnExchangeAds.remove(cachedAd.creativeType);
        if (shownPmnAd != null) {
            reportImpression(shownPmnAd);
        }
        resetFetchState(options.getTag(), cachedAd);
        return shownPmnAd;
    }

    public void click() {
        if (shownPmnAd != null) {
            reportClick(shownPmnAd);
        }
    }
}
