/*
 * Counts displays per ad unit; an unseen unit reads as ordinal 0, each trackDisplay adds one, and
 * both methods are synchronized.
 */
package com.heyzap.mediation;

import com.heyzap.internal.Constants;

import java.util.HashMap;

public class AdUnitOrdinalTracker {

	private final HashMap<Constants.AdUnit, Integer> ordinalMap = new HashMap<>();

	public synchronized int getDisplayOrdinal(Constants.AdUnit adUnit){
		Integer ordinal = ordinalMap.get(adUnit);
		return ordinal == null ? 0 : ordinal;
	}

	public synchronized void trackDisplay(Constants.AdUnit adUnit){
		Integer ordinal = ordinalMap.get(adUnit);
		ordinal = ordinal == null ? 0 : ordinal;
		ordinalMap.put(adUnit, ordinal+1);
	}
}
