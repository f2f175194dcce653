package com.heyzap.mediation.filters;

public class InterstitialVideoTracker {
    /**
     * Starting at 0 makes the cooldown read as expired until the first video is tracked.
     */
    private long lastInterstitialVideoAt = 0;

    public synchronized void trackInterstitialVideo() {
        lastInterstitialVideoAt = System.currentTimeMillis();
    }

    /**
     * True when no interstitial video was recorded within the last seconds.
     */
    public synchronized boolean interstitialCooldownExpired(int seconds) {
        // The 1000L keeps the product in long arithmetic.
        return System.currentTimeMillis() - lastInterstitialVideoAt >= seconds * 1000L;
    }
}
