/*
 * A provider starts its network SDK only at the step whose mode equals the configured policy.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * When the providers initialise their network SDKs: as the adapter is built, or on its first load.
 */
public enum AdNetworkInitializationMode implements Proguard.Keep {
    INIT_AD_NETWORKS_ON_CONSTRUCTION,
    INIT_AD_NETWORKS_ON_FIRST_LOAD,
}
