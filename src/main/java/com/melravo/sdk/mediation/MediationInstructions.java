/*
 * Holds the mediation instructions and exposes them through getters: server URLs, placements,
 * per-ad-type waterfalls, rewards, segments, app settings and auction settings. Identity comes
 * from a hash assigned from outside, not from the contents: setHashCode stores it, and both equals
 * and hashCode use only that value.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

import java.util.ArrayList;
import java.util.List;

public class MediationInstructions implements Proguard.Keep {
    /**
     * Marked transient, so it is left out of serialization and changes only through setHashCode.
     * Until it is set it is 0, which makes every unset instance equal to every other.
     */
    private transient int hashCode;
    private String miVersion;
    private String auctionUrl;
    private String eventsUrl;
    /**
     * This is the only field with a default. The rest stay null unless filled in, since
     * setHashCode is the class's only setter.
     */
    private List<MIPlacement> placements = new ArrayList<>();
    private RewardsInstructions rewards;
    private WaterfallInstructions interstitial;
    private WaterfallInstructions rewarded;
    private List<String> crossSegments;
    private List<String> externalMediationSegments;
    private AppMediationSettings mediationSettings;
    private AuctionInstructions auction;
    private boolean isRewardServerCallbackEnabled;

    @Override
    public boolean equals(Object o) {
        // instructions are equal when their stored hash codes match
        if (this == o) return true;
        if (o == null || MediationInstructions.class != o.getClass()) return false;
        MediationInstructions that = (MediationInstructions) o;
        return hashCode == that.hashCode;
    }

    public AuctionInstructions getAuctionInstructions() {
        return auction;
    }

    public String getAuctionUrl() {
        return auctionUrl;
    }

    public List<String> getCrossSegments() {
        return crossSegments;
    }

    public String getEventsUrl() {
        return eventsUrl;
    }

    public List<String> getExternalMediationSegments() {
        return externalMediationSegments;
    }

    public int getHashCode() {
        return hashCode;
    }

    public void setHashCode(int hashCode) {
        this.hashCode = hashCode;
    }

    public WaterfallInstructions getInterstitial() {
        return interstitial;
    }

    public AppMediationSettings getMediationSettings() {
        return mediationSettings;
    }

    public String getMiVersion() {
        return miVersion;
    }

    public List<MIPlacement> getPlacements() {
        // Returns the live list, so changes made by callers show up in this object.
        return placements;
    }

    public WaterfallInstructions getRewarded() {
        return rewarded;
    }

    public RewardsInstructions getRewards() {
        return rewards;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    public boolean isRewardServerCallbackEnabled() {
        return isRewardServerCallbackEnabled;
    }
}
