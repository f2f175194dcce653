package com.heyzap.exchange;

import android.app.Activity;

import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.FetchResult;
import com.heyzap.internal.ContextReference;

import org.json.JSONObject;

/**
 * An ad that the exchange answered with. load() completes fetchListener once the ad can be shown.
 */
public abstract class ExchangeAd {
    public final SettableFuture<FetchResult> fetchListener = SettableFuture.create();
    // The exchange's score for the ad, from its answer.
    public double score;
    protected final String url;
    protected final String position;
    protected final String adUnit;
    protected final String ip;
    protected final boolean isVideo;
    protected final JSONObject extras;
    protected final ExchangeRequestParams requestParams;
    protected final ContextReference contextRef;

    public ExchangeAd(String url, String position, String adUnit, String ip, double score, boolean isVideo,
                      JSONObject extras, ExchangeRequestParams requestParams, ContextReference contextRef) {
        this.url = url;
        this.position = position;
        this.adUnit = adUnit;
        this.ip = ip;
        this.score = score;
        this.isVideo = isVideo;
        this.extras = extras;
        this.requestParams = requestParams;
        this.contextRef = contextRef;
    }

    public abstract void load();

    public abstract void show(Activity activity);

    public abstract boolean onBackPressed();
}
