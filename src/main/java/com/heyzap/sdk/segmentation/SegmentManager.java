package com.heyzap.sdk.segmentation;

import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.common.lifecycle.FetchOptions;

/**
 * Applies the user's segment to fetches. No segment rules are loaded here, so both methods hand
 * back fresh copies that callers may change.
 */
public class SegmentManager {

    public FetchOptions transform(FetchOptions fetchOptions) {
        // Copies network, creative type, auction type, the PMN winner and infos, the top mediated
        // score and network, and single-shot. Any other FetchOptions field takes the builder's
        // default.
        FetchOptions copy = FetchOptions.builder(fetchOptions.getNetwork(), fetchOptions.getCreativeType(), fetchOptions.getAuctionType())
                .setPMNInfo(fetchOptions.getMediationWinner(), fetchOptions.getPMNInfos())
                .build();
        copy.setTopMediatedScore(fetchOptions.getTopMediatedScore());
        copy.setTopMediatedNetwork(fetchOptions.getTopMediatedNetwork());
        copy.setSingleShot(fetchOptions.isSingleShot());
        return copy;
    }

    public DisplayOptions transformDisplayForFetch(DisplayOptions displayOptions, boolean availableNow) {
        // Returns a new DisplayOptions with the same ad unit, tag, auction types, networks and
        // creative types.
        return new DisplayOptions(displayOptions.getAdUnit(), displayOptions.getTag(), displayOptions.getAuctionTypes(), displayOptions.getNetworks(), displayOptions.getCreativeTypes());
    }
}
