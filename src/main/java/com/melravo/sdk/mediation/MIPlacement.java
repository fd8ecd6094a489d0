/*
 * Holds one placement from the mediation instructions: its name, ad type, load policy and preload
 * flag. equals and hashCode cover all four fields, so two placements with equal fields compare
 * equal and hash alike.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

public class MIPlacement implements Proguard.Keep {

    String placementName;
    AdType adType;

    LoadPolicy loadPolicy;
    /**
     * Defaults to true, but the constructor always overwrites it with its argument.
     */
    boolean isPreload = true;

    MIPlacement(String placementName, AdType adType, LoadPolicy loadPolicy, boolean isPreload) {
        this.placementName = placementName;
        this.adType = adType;
        this.loadPolicy = loadPolicy;
        this.isPreload = isPreload;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || MIPlacement.class != o.getClass()) return false;
        MIPlacement that = (MIPlacement) o;
        // placementName must be non-null here, while adType and loadPolicy are compared by
        // reference.
        return isPreload == that.isPreload &&
                placementName.equals(that.placementName) &&
                adType == that.adType &&
                loadPolicy == that.loadPolicy;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination; placementName, adType and loadPolicy must all
        // be non-null or this throws.
        int result = placementName.hashCode();
        result = 31 * result + adType.hashCode();
        result = 31 * result + loadPolicy.hashCode();
        result = 31 * result + (isPreload ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MIPlacement{" +
                "placementName='" + placementName + '\'' +
                ", adType=" + adType +
                ", loadPolicy=" + loadPolicy +
                ", isPreload=" + isPreload +
                '}';
    }
}
