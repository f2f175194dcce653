/*
 * Describes one fetch: the network, creative type and auction type set when the builder is
 * created, plus the mediation winner and PMN infos set only through setPMNInfo. The top mediated
 * score, top mediated network and single-shot flag stay mutable after build().
 * FetchBackedNetworkAdapter reads the creative type to key its state and the single-shot flag to
 * decide on retries.
 */
package com.heyzap.common.lifecycle;

import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.mediation.pmn.PMNNetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class FetchOptions {
    private final String network;
    private final CreativeType creativeType;
    private final AuctionType auctionType;
    private final String mediationWinner;
    /**
     * This is the builder's list reference itself. It is a new empty list unless setPMNInfo passed
     * another one.
     */
    private final List<PMNNetworkInfo> pmnInfos;
    /**
     * The score is 0 and the network null until a setter runs.
     */
    private double topMediatedScore = 0;
    private String topMediatedNetwork;
    /**
     * This defaults to false. When true, FetchBackedNetworkAdapter calls fetch once with no
     * retries.
     */
    private boolean singleShot = false;

    private FetchOptions(Builder builder) {
        this.network = builder.network;
        this.creativeType = builder.creativeType;
        this.auctionType = builder.auctionType;
        this.mediationWinner = builder.mediationWinner;
        this.pmnInfos = builder.pmnInfos;
    }

    public static Builder builder(String network, CreativeType creativeType, AuctionType auctionType) {
        return new Builder(network, creativeType, auctionType);
    }

    public String getNetwork() {
        return network;
    }

    public CreativeType getCreativeType() {
        return creativeType;
    }

    public AuctionType getAuctionType() {
        return auctionType;
    }

    public String getMediationWinner() {
        return mediationWinner;
    }

    public List<PMNNetworkInfo> getPMNInfos() {
        return pmnInfos;
    }

    public double getTopMediatedScore() {
        return topMediatedScore;
    }

    public void setTopMediatedScore(double topMediatedScore) {
        this.topMediatedScore = topMediatedScore;
    }

    public String getTopMediatedNetwork() {
        return topMediatedNetwork;
    }

    public void setTopMediatedNetwork(String topMediatedNetwork) {
        this.topMediatedNetwork = topMediatedNetwork;
    }

    public boolean isSingleShot() {
        return singleShot;
    }

    public void setSingleShot(boolean singleShot) {
        this.singleShot = singleShot;
    }

    @Override
    public String toString() {
        // The mediation and PMN fields are left out. ", single shot" is added only when the flag
        // is set.
        return "FetchOptions(" + network + ", " + creativeType + ", " + auctionType + (singleShot ? ", single shot" : "") + ")";
    }

    public static class Builder {
        private final String network;
        private final CreativeType creativeType;
        private final AuctionType auctionType;
        private String mediationWinner;
        /**
         * An empty default keeps getPMNInfos non-null unless null is passed to setPMNInfo.
         */
        private List<PMNNetworkInfo> pmnInfos = new ArrayList<PMNNetworkInfo>();

        private Builder(String network, CreativeType creativeType, AuctionType auctionType) {
            this.network = network;
            this.creativeType = creativeType;
            this.auctionType = auctionType;
        }

        public Builder setPMNInfo(String mediationWinner, List<PMNNetworkInfo> pmnInfos) {
            this.mediationWinner = mediationWinner;
            this.pmnInfos = pmnInfos;
            return this;
        }

        public FetchOptions build() {
            return new FetchOptions(this);
        }
    }
}
