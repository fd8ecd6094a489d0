/*
 * Carries one ad unit's activity, type, network, ids and mediation settings into a provider
 * constructor, which reads whichever field name it expects.
 */
package com.melravo.sdk.config;

import android.app.Activity;

import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;

/**
 * What an ad provider is built from. The same values appear under the names each network uses
 * for them.
 */
public class ProviderConfig {
    public Activity context;
    public AdType adType;
    public AdNetworkType adNetworkType;
    public AdNetworkType network;
    public String appId;
    public String appKey;
    public String adInstanceId;
    public String adUnitId;
    public String placementId;
    public String instanceId;
    /**
     * Nothing fills it; the no-fill provider reports it as "au".
     */
    public String extras;
    public AppMediationSettings settings;
    public AppMediationSettings mediationSettings;

    /**
     * appId fills appId, appKey and adInstanceId. unitId fills adUnitId, placementId and
     * instanceId. network and settings each fill two fields. The fields are public and mutable, so
     * a later write to one alias leaves its twins unchanged.
     */
    public ProviderConfig(Activity activity, AdType adType, AdNetworkType network, String appId, String unitId,
                          AppMediationSettings settings) {
        this.context = activity;
        this.adType = adType;
        this.adNetworkType = network;
        this.network = network;
        this.appId = appId;
        this.appKey = appId;
        this.adInstanceId = appId;
        this.adUnitId = unitId;
        this.placementId = unitId;
        this.instanceId = unitId;
        this.settings = settings;
        this.mediationSettings = settings;
    }
}
