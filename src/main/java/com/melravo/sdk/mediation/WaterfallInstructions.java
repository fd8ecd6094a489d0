/*
 * Holds one ad type's waterfall rules and a string-keyed map of AdUnitInfo. Both start empty, and
 * the getters return the live collections.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WaterfallInstructions implements Proguard.Keep {
    private List<WaterfallRule> rules;
    private Map<String, AdUnitInfo> sources;

    public WaterfallInstructions() {
        this.sources = new HashMap<>();
        this.rules = new ArrayList<>();
    }

    public List<WaterfallRule> getRules() {
        return rules;
    }

    public Map<String, AdUnitInfo> getSources() {
        return sources;
    }
}
