/*
 * Holds one rule: its id, its condition strings exposed through Conditional, optional
 * ServingParams, and a map from WaterfallSection to string lists.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single set of conditions with the waterfall sections and serving params that apply under them.
 */
public class WaterfallRule implements Conditional, Proguard.Keep {
    private Map<WaterfallSection, List<String>> waterfall;
    private List<String> conditions;
    private int ruleId;
    private ServingParams servingParams;

    public WaterfallRule() {
        // Only the waterfall map starts non-null. conditions and servingParams stay null unless
        // filled in, and ruleId stays 0.
        this.waterfall = new HashMap<>();
    }

    @Override
    public List<String> getConditions() {
        return conditions;
    }

    public int getRuleId() {
        return ruleId;
    }

    public ServingParams getServingParams() {
        return servingParams;
    }

    public Map<WaterfallSection, List<String>> getWaterfall() {
        return waterfall;
    }
}
