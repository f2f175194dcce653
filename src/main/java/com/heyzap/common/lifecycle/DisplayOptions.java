/*
 * A value object for what a display request accepts: ad unit, tag, auction types, allowed networks
 * and creative types. equals and hashCode use all five fields, and null networks match only null,
 * so options built from equal arguments are equal. The Builder derives the narrower options for a
 * single waterfall entry.
 */
package com.heyzap.common.lifecycle;

import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.mediation.display.DisplayConfig;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * What a display may show. The sets are copied, so changing what a getter returns changes only
 * this instance. Null networks allow any network.
 */
public class DisplayOptions {
    private final AdUnit adUnit;
    private final String tag;
    private final Set<AuctionType> auctionTypes;
    private final Set<String> networks;
    private final Set<CreativeType> creativeTypes;

    public DisplayOptions(AdUnit adUnit, String tag, Set<AuctionType> auctionTypes, Set<String> networks, Set<CreativeType> creativeTypes) {
        this.adUnit = adUnit;
        this.tag = tag;
        // The HashSet copy constructor throws a NullPointerException for a null set, so only
        // networks may be null.
        this.auctionTypes = new HashSet<AuctionType>(auctionTypes);
        this.networks = networks == null ? null : new HashSet<String>(networks);
        this.creativeTypes = new HashSet<CreativeType>(creativeTypes);
    }

    public static Builder builder(DisplayOptions displayOptions, DisplayConfig.Network network) {
        return new Builder(displayOptions, network);
    }

    public AdUnit getAdUnit() {
        return adUnit;
    }

    public String getTag() {
        return tag;
    }

    public Set<AuctionType> getAuctionTypes() {
        return auctionTypes;
    }

    public Set<String> getNetworks() {
        return networks;
    }

    public Set<CreativeType> getCreativeTypes() {
        return creativeTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DisplayOptions)) {
            return false;
        }
        DisplayOptions other = (DisplayOptions) o;
        // The ad unit is an enum, so == is enough to compare it.
        return adUnit == other.adUnit && Objects.equals(tag, other.tag) && auctionTypes.equals(other.auctionTypes)
                && Objects.equals(networks, other.networks) && creativeTypes.equals(other.creativeTypes);
    }

    @Override
    public int hashCode() {
        // The hash uses the same fields as equals, keeping equal options in the same hash bucket.
        return Objects.hash(adUnit, tag, auctionTypes, networks, creativeTypes);
    }

    @Override
    public String toString() {
        return "DisplayOptions(" + adUnit + ", " + tag + ", " + auctionTypes + ", " + (networks == null ? "any network" : networks) + ", " + creativeTypes + ")";
    }

    /**
     * Narrows the options to one waterfall entry: its network, if the options allow it, and its
     * creative type, if the options hold it; otherwise the set is left empty.
     */
    public static class Builder {
        private final DisplayOptions displayOptions;
        private final DisplayConfig.Network network;

        private Builder(DisplayOptions displayOptions, DisplayConfig.Network network) {
            this.displayOptions = displayOptions;
            this.network = network;
        }

        /**
         * Take options with networks null and types {STATIC, VIDEO}, and an entry for
         * other_network that is static. The result is networks {other_network} and types {STATIC}.
         * An entry the options exclude gives an empty set, which is not the same as null.
         */
        public DisplayOptions build() {
            Set<String> networks = new HashSet<String>();
            if (displayOptions.networks == null || displayOptions.networks.contains(network.network)) {
                networks.add(network.network);
            }
            Set<CreativeType> creativeTypes = new HashSet<CreativeType>();
            if (displayOptions.creativeTypes.contains(network.creativeType)) {
                creativeTypes.add(network.creativeType);
            }
            // The ad unit, tag and auction types carry over unchanged.
            return new DisplayOptions(displayOptions.adUnit, displayOptions.tag, displayOptions.auctionTypes, networks, creativeTypes);
        }
    }
}
