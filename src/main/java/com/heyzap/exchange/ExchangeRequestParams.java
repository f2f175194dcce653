package com.heyzap.exchange;

import android.text.TextUtils;

import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.http.RequestParams;

/**
 * The exchange request for a fetch: creative type, top mediated score and network, mediation
 * winner, and the PMN networks as a JSON array.
 */
public class ExchangeRequestParams extends RequestParams {
    public ExchangeRequestParams(FetchOptions fetchOptions) {
        // Locale.US keeps the lower-casing fixed across device locales: VIDEO always becomes
        // "video".
        put("creative_type", fetchOptions.getCreativeType().name().toLowerCase(java.util.Locale.US));
        put("top_mediated_score", String.valueOf(fetchOptions.getTopMediatedScore()));
        // A null value is left out, so an unset top network or mediation winner sends no
        // parameter.
        put("top_mediated_network", fetchOptions.getTopMediatedNetwork());
        put("mediation_winner", fetchOptions.getMediationWinner());
        // The join uses each info's toString, and an empty list gives "[]".
        put("pmn_networks", "[" + TextUtils.join(",", fetchOptions.getPMNInfos()) + "]");
    }
}
