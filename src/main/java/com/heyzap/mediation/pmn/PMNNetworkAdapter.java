/*
 * Extends a fetch-backed network adapter with programmatic (PMN) exchange ads. populatePMNResponse
 * stores one exchange ad per creative type when that type's placement is programmatic.
 * fetchWithRetries then lets a programmatic placement fetch only after such an ad is stored.
 * Subclasses supply placement ids, PMN info and fill checks. The report methods fire an ad's click
 * or impression URL with a simple GET.
 */
package com.heyzap.mediation.pmn;

import android.text.TextUtils;

import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchResult;
import com.heyzap.common.net.APIClient;
import com.heyzap.exchange.PMNExchangeAd;
import com.heyzap.http.RequestParams;
import com.heyzap.http.SyncJsonHttpResponseHandler;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.mediation.abstr.FetchBackedNetworkAdapter;

import java.util.HashMap;
import java.util.Map;

public abstract class PMNNetworkAdapter extends FetchBackedNetworkAdapter {

    /**
     * One exchange ad per creative type. populatePMNResponse adds entries and never replaces one.
     */
    protected Map<Constants.CreativeType, PMNExchangeAd> pmnExchangeAds = new HashMap<Constants.CreativeType, PMNExchangeAd>();

    public abstract PMNNetworkInfo getPMNinfoForCreativeType(Constants.CreativeType creativeType);

    public abstract String getPlacementIdForCreative(Constants.CreativeType creativeType);

    public void initializeNetworkForPMN() {
        // Only the caller that flips adapterStarting from false to true submits the start. onStart
        // runs on the UI executor, and adapters that do not start asynchronously are marked
        // successful right after it.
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
    }

    public abstract boolean hasPMNFill(DisplayOptions options);

    /**
     * Stores the PMN ad for the creative type if the placement for it is programmatic.
     *
     * @return true if the ad was kept
     */
    public boolean populatePMNResponse(Constants.CreativeType creativeType, PMNExchangeAd pmnExchangeAd) {
        boolean didKeep = false;
        // A second response for the same creative type is logged and dropped, so the first stored
        // ad stays and false is returned.
        if (pmnExchangeAds.containsKey(creativeType)) {
            Logger.debug("PMNNetworkAdapter: populatePMNResponse called with existing creativeType! network: " + getCanonicalName() + "[" + creativeType + "]");
        } else {
            String placementIdForCreative = getPlacementIdForCreative(creativeType);
            // A null or empty placement id, or one the configuration does not mark as
            // programmatic, leaves the ad unstored and returns false.
            if (!TextUtils.isEmpty(placementIdForCreative) && getConfiguration().isProgrammatic(placementIdForCreative)) {
                pmnExchangeAds.put(creativeType, pmnExchangeAd);
                didKeep = true;
            }
        }
        return didKeep;
    }

    @Override
    protected void fetchWithRetries(FetchStateMachine fetchStateMachine, FetchOptions fetchOptions) {
        Constants.CreativeType creativeType = fetchOptions.getCreativeType();
        String pid = getPlacementIdForCreative(creativeType);

        // There are three cases. With a stored PMN ad the fetch runs normally. A programmatic
        // placement without one fails at once with reason SKIPPED, after a fetch_failed callback
        // event. Any other placement fetches normally.
        if (pmnExchangeAds.containsKey(creativeType)) {
            super.fetchWithRetries(fetchStateMachine, fetchOptions);
        } else {
            if (getConfiguration().isProgrammatic(pid)) {
                // programmatic placement without a PMN ad for this creative type: fail the fetch
                Logger.debug("PMNNetworkAdapter: Skipping PMN placement for network: " + getCanonicalName() + "[" + creativeType + "]");
                onCallbackEvent("fetch_failed");
                fetchStateMachine.setFailed(new FetchFailure(Constants.FetchFailureReason.SKIPPED, "Skipped due to PMN creative"));
            } else {
                super.fetchWithRetries(fetchStateMachine, fetchOptions);
            }
        }
    }

    protected void reportClick(PMNExchangeAd pmnExchangeAd) {
        Logger.debug("AdColonyAdapter: reporting click for PMN");

        // No request is sent when the URL is null or empty, and the anonymous handler overrides
        // nothing.
        if (!TextUtils.isEmpty(pmnExchangeAd.clickUrl)) {
            APIClient.simpleGet(getContextRef().getActivity(), pmnExchangeAd.clickUrl, new RequestParams(), new SyncJsonHttpResponseHandler() {});
        }
    }

    protected void reportImpression(PMNExchangeAd pmnExchangeAd) {
        Logger.debug("AdColonyAdapter: reporting impression for PMN");

        if (!TextUtils.isEmpty(pmnExchangeAd.impressionUrl)) {
            APIClient.simpleGet(getContextRef().getActivity(), pmnExchangeAd.impressionUrl, new RequestParams(), new SyncJsonHttpResponseHandler() {});
        }
    }

}
