/*
 * Renaming a constant breaks its match with the instruction keys, and reordering the constants
 * changes the serving order.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * Sections of a waterfall in serving order. The names are the keys of a rule's waterfall in the
 * mediation instructions. Only BIDDING is re-sorted by auction price.
 */
public enum WaterfallSection implements Proguard.Keep {
    TOP,
    BIDDING,
    BOTTOM,
}
