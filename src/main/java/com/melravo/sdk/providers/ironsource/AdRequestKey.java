/*
 * Describes one ad request by ad type and placement id. Equality and hashing use both fields, so
 * two keys built from the same pair match as map or set entries, and getKey flattens the pair into
 * one string.
 */
package com.melravo.sdk.providers.ironsource;

import com.melravo.sdk.mediation.AdType;

public class AdRequestKey {

    private AdType adType;
    private String placementId;

    public AdRequestKey(AdType adType, String placementId) {
        this.adType = adType;
        this.placementId = placementId;
    }

    public AdType getAdType() {
        return adType;
    }

    public String getPlacementId() {
        return placementId;
    }

    String getKey() {
        return buildKey(adType, placementId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || AdRequestKey.class != o.getClass()) return false;

        AdRequestKey that = (AdRequestKey) o;

        // Ad types compare by identity. The placement id is dereferenced here and in hashCode, so
        // a key needs a non-null placement id.
        return adType == that.adType && placementId.equals(that.placementId);
    }

    @Override
    public int hashCode() {
        int result = adType.hashCode();
        result = 31 * result + placementId.hashCode();
        return result;
    }

    static String buildKey(AdType adType, String placementId) {
        // The string is the type's short id, a colon, then the placement id; placement "7" gives
        // the short id followed by ":7".
        return adType.getShortId() + ":" + placementId;
    }
}
