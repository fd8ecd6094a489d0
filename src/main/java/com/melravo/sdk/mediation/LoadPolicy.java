/*
 * Kept whole, so the names in the instructions map onto these constants.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * How many ad units of a placement may be in flight at once: ONE allows one, TWO allows two.
 */
public enum LoadPolicy implements Proguard.Keep {
    ONE,
    TWO,
}
