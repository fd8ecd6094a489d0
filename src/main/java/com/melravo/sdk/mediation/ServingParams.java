package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * Settings provided by the mediation instructions that limit the show rates of ads.
 */
public class ServingParams implements Proguard.Keep {
    /**
     * The maximum number of impressions to show per day.
     */
    private Integer maximumImpressionsPerDay;

    /**
     * The maximum number of impressions to show per hour.
     */
    private Integer maximumImpressionsPerHour;

    /**
     * The minimum number of minutes between ads.
     */
    private Integer minimumMinutesBetweenAds;

    /**
     * Leaves all three limits null. The boxed Integer lets an absent limit stay null instead of 0.
     */
    public ServingParams() {
    }

    /**
     * May return null, as may the other getters. Unboxing into int without a check throws
     * NullPointerException.
     */
    public Integer getMaximumImpressionsPerDay() {
        return maximumImpressionsPerDay;
    }

    public Integer getMaximumImpressionsPerHour() {
        return maximumImpressionsPerHour;
    }

    public Integer getMinimumMinutesBetweenAds() {
        return minimumMinutesBetweenAds;
    }

    public ServingParams(Integer maximumImpressionsPerDay, Integer maximumImpressionsPerHour, Integer minimumMinutesBetweenAds) {
        this.maximumImpressionsPerDay = maximumImpressionsPerDay;
        this.maximumImpressionsPerHour = maximumImpressionsPerHour;
        this.minimumMinutesBetweenAds = minimumMinutesBetweenAds;
    }
}
