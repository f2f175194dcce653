/*
 * Holds one parsed waterfall: its id, the interstitial video settings, the display ttl, whether to
 * sort networks by score, and the network entries in order. Network describes one entry with final
 * fields. Its equality and hash cover all six of those fields, so two entries parsed from
 * identical JSON compare equal.
 */
package com.heyzap.mediation.display;

import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.CreativeType;

import java.util.List;
import java.util.Objects;

/**
 * A waterfall: its networks in the order they are tried, and the display settings it comes with.
 */
public class DisplayConfig {
    public final String id;
    public final boolean interstitialVideoEnabled;
    public final int interstitialVideoInterval;
    public final int displayTtl;
    public final boolean sortNetworksOnScore;
    /**
     * Stored as passed in. DisplayConfigLoader fills it in the order the server's networks array
     * gives.
     */
    public final List<Network> networks;

    public DisplayConfig(String id, boolean interstitialVideoEnabled, int interstitialVideoInterval, int displayTtl, boolean sortNetworksOnScore, List<Network> networks) {
        this.id = id;
        this.interstitialVideoEnabled = interstitialVideoEnabled;
        this.interstitialVideoInterval = interstitialVideoInterval;
        this.displayTtl = displayTtl;
        this.sortNetworksOnScore = sortNetworksOnScore;
        this.networks = networks;
    }

    public static class Network {
        public final String network;
        public final CreativeType creativeType;
        public final double score;
        /**
         * ttl, load and auctionType are reached only through getters, while network, creativeType
         * and score are public fields.
         */
        private final long ttl;
        private final int load;
        private final AuctionType auctionType;

        public Network(String network, CreativeType creativeType, double score, long ttl, int load, AuctionType auctionType) {
            this.network = network;
            this.creativeType = creativeType;
            this.score = score;
            this.ttl = ttl;
            this.load = load;
            this.auctionType = auctionType;
        }

        /**
         * How long a fetch of this entry may take, in milliseconds.
         */
        public long getTtl() {
            return ttl;
        }

        public int getLoad() {
            return load;
        }

        public AuctionType getAuctionType() {
            return auctionType;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Network)) {
                return false;
            }
            Network other = (Network) o;
            // The enums compare by identity and score by primitive ==. Objects.equals lets the
            // network name be null on either side.
            return Objects.equals(network, other.network) && creativeType == other.creativeType && score == other.score
                    && ttl == other.ttl && load == other.load && auctionType == other.auctionType;
        }

        @Override
        public int hashCode() {
            // Hashes the same six fields that equals compares.
            return Objects.hash(network, creativeType, score, ttl, load, auctionType);
        }

        @Override
        public String toString() {
            // Shows only the name, creative type and score, so entries that differ only in ttl,
            // load or auction type print alike.
            return network + "[" + creativeType + ", score " + score + "]";
        }
    }
}
