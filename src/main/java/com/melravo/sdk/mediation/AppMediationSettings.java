/*
 * Holds the mediation timing and policy settings with built-in defaults, and code reads them
 * through getters. Per-network values are keyed by AdNetworkType short id and fall back
 * differently: a missing expiration gives -1, while a missing load timeout gives the general
 * loadAdTimeoutSeconds. The two setters change state only when DebugFlags.enabled is true.
 */
package com.melravo.sdk.mediation;

import androidx.annotation.VisibleForTesting;

import com.melravo.sdk.common.DebugFlags;
import com.melravo.sdk.common.Proguard;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;


public class AppMediationSettings implements Proguard.Keep {

    private boolean isInTestMode = false;
    private AdNetworkInitializationMode adNetworksInitializationPolicy = AdNetworkInitializationMode.INIT_AD_NETWORKS_ON_FIRST_LOAD;


    private int loadAdTimeoutSeconds = 15;
    private int vungleMaxSecondsToWaitForInit = 30;
    private int unityExactSecondsToWaitForInit = 2;
    /**
     * Five minutes, stored as 300 seconds.
     */
    private int minimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds = (int) TimeUnit.MINUTES.toSeconds(5);
    /**
     * One hour, stored as 3,600,000 milliseconds.
     */
    private long minimumTimeBetweenInstructionsRefreshMills = TimeUnit.HOURS.toMillis(1);
    /**
     * Maps short id to lifetime in milliseconds; networks without an entry get -1 from the getter.
     */
    private Map<String, Long> adExpirationTimeByNetwork = new HashMap<>();
    /**
     * Empty by default, so every network uses the 15-second general timeout until this map is
     * replaced.
     */
    private Map<String,Integer> loadAdTimeoutSecondsByNetwork = new HashMap<>();

    private int retryHangedLoadAfterSeconds = 60;

    private int ironSourceShowTimeoutMillis = 5000;
    private boolean featureAlwaysReportAdmobPrivacy = true;
    private long auctionTimeoutMs = 10_000;

    {
        // Ids "F", "A" and "U" get 59 minutes (3,540,000 ms), and "I" gets 29 minutes (1,740,000
        // ms).
        adExpirationTimeByNetwork.put(AdNetworkType.FAN.getShortId(), TimeUnit.MINUTES.toMillis(59));
        adExpirationTimeByNetwork.put(AdNetworkType.ADMOB.getShortId(), TimeUnit.MINUTES.toMillis(59));
        adExpirationTimeByNetwork.put(AdNetworkType.IRONSOURCE.getShortId(), TimeUnit.MINUTES.toMillis(29));
        adExpirationTimeByNetwork.put(AdNetworkType.UNITY.getShortId(), TimeUnit.MINUTES.toMillis(59));
    }

    public long getAdExpirationTimeByNetwork(AdNetworkType adNetwork) {
        Long expirationTime = adExpirationTimeByNetwork.get(adNetwork.getShortId());
        // For example, "V" has no entry, so the result is -1.
        if (expirationTime == null) return -1L;
        return expirationTime;
    }

    public AdNetworkInitializationMode getAdNetworksInitializationPolicy() {
        return adNetworksInitializationPolicy;
    }


    public long getAuctionTimeoutMs() {
        return auctionTimeoutMs;
    }

    public boolean getFeatureAlwaysReportAdmobPrivacy() {
        return featureAlwaysReportAdmobPrivacy;
    }


    public int getIronSourceShowTimeoutMillis() {
        return ironSourceShowTimeoutMillis;
    }

    public int getLoadAdTimeoutSecondsByNetwork(AdNetworkType network) {
        Integer loadAdTimeout = loadAdTimeoutSecondsByNetwork.get(network.getShortId());
        // With the map {"A": 20}, ADMOB gets 20 seconds and every other network gets 15.
        if (loadAdTimeout == null) return loadAdTimeoutSeconds;
        return loadAdTimeout;
    }

    public int getMinimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds() {
        return minimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds;
    }

    public int getRetryHangedLoadAfterSeconds() {
        return retryHangedLoadAfterSeconds;
    }

    public int getUnityExactSecondsToWaitForInit() {
        return unityExactSecondsToWaitForInit;
    }

    public int getVungleMaxSecondsToWaitForInit() {
        return vungleMaxSecondsToWaitForInit;
    }

    public boolean isInTestMode() {
        return isInTestMode;
    }

    /**
     * Outside DebugFlags.enabled this does nothing and the default policy stays.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public void setAdNetworksInitializationPolicy(AdNetworkInitializationMode adNetworksInitializationPolicy) {
        if (DebugFlags.enabled) {
            this.adNetworksInitializationPolicy = adNetworksInitializationPolicy;
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public void setLoadAdTimeoutSecondsByNetwork(Map<String, Integer> loadAdTimeoutSecondsByNetwork) {
        if (DebugFlags.enabled) {
            // The caller's map object itself is stored, so later changes to it are seen here.
            this.loadAdTimeoutSecondsByNetwork = loadAdTimeoutSecondsByNetwork;
        }
    }
}
