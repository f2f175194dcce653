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
    /**
     * Public and settable by anyone who holds the ad. The first completion wins.
     */
    public final SettableFuture<FetchResult> fetchListener = SettableFuture.create();
    // The exchange's score for the ad, from its answer.
    public double score;

    /**
     * Only the score is kept here; a subclass must store any other argument it needs.
     */
    public ExchangeAd(String url, String position, String adUnit, String ip, double score, boolean isVideo,
                      JSONObject extras, ExchangeRequestParams requestParams, ContextReference contextRef) {
        this.score = score;
    }

    public abstract void load();

    public abstract void show(Activity activity);

    public abstract boolean onBackPressed();
}
