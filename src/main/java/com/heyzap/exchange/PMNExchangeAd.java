/*
 * Exchange ad with no view of its own that holds fields parsed from a JSON response and completes
 * its fetch as soon as it is loaded.
 */
package com.heyzap.exchange;

import android.app.Activity;

import com.heyzap.common.lifecycle.FetchResult;
import com.heyzap.internal.ContextReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PMNExchangeAd extends ExchangeAd {
	public String pmnId;
	public double price = 0;
	public String clickUrl;
	public String impressionUrl;
	public String bidId;
		
	public PMNExchangeAd(String url, String position, String adunit, String ip,
			ContextReference contextRef, ExchangeRequestParams creative) {
		super(url, position, adunit, ip, 0, false, null, creative, contextRef);
	}
	
	@Override
	public void load() {
		// Reports a fetch result straight away, because nothing is downloaded for this ad.
		this.fetchListener.set(new FetchResult());
	}
	
	// These methods must be overridden but there is no actual view to render.
	@Override
	public void show(Activity a) {}
	
	@Override
	public boolean onBackPressed() {
		return true;
	}
	
	/**
	 * pmnId, impressionUrl and clickUrl are required and throw JSONException if absent, while
	 * bidId and price are optional.
	 */
	public void loadPmnDataFromJsonResponse(String rawJson) throws JSONException{
		JSONObject json = new JSONObject(rawJson);
		this.pmnId = json.getString("pmnId");
		this.impressionUrl = json.getString("impressionUrl");
		this.clickUrl = json.getString("clickUrl");
		this.bidId = json.optString("bidId");
		this.price = json.optDouble("price", 0);
		// A missing or zero price falls back to the inherited score, so no price key with a score
		// of 2.5 gives a price of 2.5.
		if(this.price == 0){
			this.price = this.score;
		}
	}
}
