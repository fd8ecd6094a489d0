package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * The "rewards" object of the mediation instructions. None of its contents are read.
 */
public class RewardsInstructions implements Proguard.Keep {
}
