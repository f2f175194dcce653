/*
 * Treats the ad exchange as a fetch-backed network. fetch sends one GET to exchangeUrl with params
 * built from the fetch options, and completes its future with a cached ad, with null for no fill,
 * or with an exception. An answer carrying pmnId becomes a PMNExchangeAd that is filled from the
 * JSON and then loaded. The future completes only after that ad's fetch listener reports on the UI
 * thread executor.
 */
package com.heyzap.sdk.mediation.adapter;

import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchResult;
import com.heyzap.common.net.APIClient;
import com.heyzap.exchange.ExchangeAd;
import com.heyzap.exchange.ExchangeRequestParams;
import com.heyzap.exchange.PMNExchangeAd;
import com.heyzap.http.SyncJsonHttpResponseHandler;
import com.heyzap.internal.Constants;
import com.heyzap.internal.ContextReference;
import com.heyzap.mediation.abstr.FetchBackedNetworkAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;

/**
 * Asks the exchange at exchangeUrl for an ad. An answer with a pmnId is a PMN ad for that network;
 * an answer without one is no fill.
 */
public class HeyzapExchangeAdapter extends FetchBackedNetworkAdapter {
    private final String exchangeUrl;

    public HeyzapExchangeAdapter(ContextReference contextRef, ExecutorService uiThreadExecutorService, String exchangeUrl) {
        init(contextRef, new Configuration(Collections.<String>emptySet()), uiThreadExecutorService);
        this.exchangeUrl = exchangeUrl;
    }

    @Override
    public String getCanonicalName() {
        return "heyzap_exchange";
    }

    @Override
    public boolean isCapable(DisplayOptions displayOptions) {
        // A null network list means any network may serve; otherwise the list must name
        // heyzap_exchange. At least one of STATIC or VIDEO must also be requested: for example
        // {STATIC} passes and an empty set fails.
        return (displayOptions.getNetworks() == null || displayOptions.getNetworks().contains(getCanonicalName()))
                && !Collections.disjoint(displayOptions.getCreativeTypes(), EnumSet.of(Constants.CreativeType.STATIC, Constants.CreativeType.VIDEO));
    }

    @Override
    protected SettableFuture<CachedAd> fetch(final FetchOptions fetchOptions) {
        final SettableFuture<CachedAd> result = SettableFuture.create();
        // The same params object goes into the HTTP request and into the PMN ad.
        final ExchangeRequestParams requestParams = new ExchangeRequestParams(fetchOptions);
        APIClient.simpleGet(getContextRef().getActivity(), exchangeUrl, requestParams, new SyncJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // A missing pmnId is no fill, so the future completes with null instead of an
                // exception.
                if (!response.has("pmnId")) {
                    result.set(null);
                    return;
                }
                final PMNExchangeAd ad = new PMNExchangeAd(exchangeUrl, null, null, null, getContextRef(), requestParams);
                try {
                    // score is set before the PMN data is parsed because, as PMNExchangeAdTest
                    // checks, a missing or zero price falls back to the ad's score. An answer with
                    // no score counts as 0.
                    ad.score = response.optDouble("score", 0);
                    ad.loadPmnDataFromJsonResponse(response.toString());
                } catch (JSONException e) {
                    result.setException(e);
                    return;
                }
                // The listener runs on uiThreadExecutorService. The cached ad takes its creative
                // type from the fetch options, not from the exchange answer.
                ad.fetchListener.addListener(new SettableFuture.Listener<FetchResult>() {
                    @Override
                    public void onComplete(FetchResult fetchResult, Throwable throwable) {
                        if (fetchResult != null && fetchResult.success) {
                            result.set(new CachedExchangeAd(fetchOptions.getCreativeType(), ad));
                        } else {
                            // A failed load with no throwable still fails the future, using an
                            // IllegalStateException that names the fetch result, which may itself
                            // be null.
                            result.setException(throwable != null ? throwable : new IllegalStateException("exchange ad did not load: " + fetchResult));
                        }
                    }
                }, uiThreadExecutorService);
                ad.load();
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Transport or HTTP failures become the result's exception; nothing is retried
                // here.
                result.setException(throwable);
            }
        });
        // Returned at once; the response handler completes it later.
        return result;
    }

    public static class CachedExchangeAd extends CachedAd {
        private final ExchangeAd ad;

        public CachedExchangeAd(Constants.CreativeType creativeType, ExchangeAd ad) {
            super(creativeType);
            this.ad = ad;
        }

        public ExchangeAd getAd() {
            return ad;
        }
    }
}
