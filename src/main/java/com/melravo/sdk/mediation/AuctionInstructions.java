/*
 * Maps each AdType to a list of auction source strings. getAuctionSources returns null for any ad
 * type that has no entry.
 */
package com.melravo.sdk.mediation;

import androidx.annotation.Nullable;

import com.melravo.sdk.common.Proguard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuctionInstructions implements Proguard.Keep {

    private Map<AdType, List<String>> info = new HashMap<>();

    @Nullable
    List<String> getAuctionSources(AdType adType) {
        return info.get(adType);
    }


}
