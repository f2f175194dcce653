/*
 * Holds the default tag and the enums shared across mediation, with each ad unit's creative types.
 */
package com.heyzap.internal;

import java.util.EnumSet;

public class Constants {
    public static final String DEFAULT_TAG = "default";

    public enum AdUnit {
        INTERSTITIAL, VIDEO, INCENTIVIZED, BANNER;

        /**
         * Returns a new set on each call, so callers may change it.
         */
        public EnumSet<CreativeType> creativeTypes() {
            // INTERSTITIAL gives STATIC and VIDEO, BANNER gives BANNER, and VIDEO and INCENTIVIZED
            // fall through to VIDEO.
            switch (this) {
                case INTERSTITIAL:
                    return EnumSet.of(CreativeType.STATIC, CreativeType.VIDEO);
                case BANNER:
                    return EnumSet.of(CreativeType.BANNER);
                default:
                    return EnumSet.of(CreativeType.VIDEO);
            }
        }
    }

    public enum CreativeType {
        STATIC, VIDEO, BANNER, UNKNOWN
    }

    public enum AuctionType {
        MONETIZATION, CROSS_PROMO
    }

    public enum FetchFailureReason {
        SKIPPED, NO_FILL, NETWORK_ERROR
    }
}
