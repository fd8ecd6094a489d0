/*
 * Describes one ad unit: its network, app id, unit id and ad type, plus whether it is priced or
 * bids in an auction, and its rpm. Identity in equals and hashCode uses only network, appId,
 * unitId and adType. Two units that differ only in adUnitType or rpm therefore count as equal and
 * occupy a single slot in a set or map key.
 */
package com.melravo.sdk.mediation;

import androidx.annotation.VisibleForTesting;

import com.melravo.sdk.common.Proguard;

class AdUnitInfo implements Proguard.Keep  {
    AdNetworkType network;
    String appId;
    String unitId;
    AdType adType;
    AdUnitType adUnitType = AdUnitType.PRICE;
    /**
     * Boxed, so it can be null; toString prints 0 in that case.
     */
    Double rpm = 0.0;

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || AdUnitInfo.class != o.getClass()) { return false; }

        AdUnitInfo adUnitInfo = (AdUnitInfo) o;

        // appId and unitId must be non-null here, because equals is called on them directly.
        return network == adUnitInfo.network &&
                appId.equals(adUnitInfo.appId) &&
                unitId.equals(adUnitInfo.unitId) &&
                adType == adUnitInfo.adType;
    }

    @Override
    public int hashCode() {
        // All four identity fields must be non-null, or hashing throws.
        int result = network.hashCode();
        result = 31 * result + appId.hashCode();
        result = 31 * result + unitId.hashCode();
        result = 31 * result + adType.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AdUnitInfo{" +
                "network=" + network +
                ", appId='" + appId + '\'' +
                ", unitId='" + unitId + '\'' +
                ", adType=" + adType +
                ", adUnitType=" + adUnitType +
                ", rpm=" + (rpm == null ? 0 : rpm) +
                '}';
    }

    public AdUnitInfo(AdNetworkType network, String appId, String unitId, AdType adType) {
        this.network = network;
        this.appId = appId;
        this.unitId = unitId;
        this.adType = adType;
    }

    /**
     * Sets every field, including the unit type and rpm that the other constructor leaves at their
     * defaults.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE) public AdUnitInfo(AdNetworkType network, String appId, String unitId, AdType adType, AdUnitType adUnitType, double rpm) {
        this.network = network;
        this.appId = appId;
        this.unitId = unitId;
        this.adType = adType;
        this.adUnitType = adUnitType;
        this.rpm = rpm;
    }

    public enum AdUnitType implements Proguard.Keep  {
        AUCTION,
        PRICE
    }
}
