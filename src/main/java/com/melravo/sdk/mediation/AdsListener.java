/*
 * Host-facing counterpart of AdListener. Every call names the placement, ad network and tracking
 * id, so one listener instance can serve all placements.
 */
package com.melravo.sdk.mediation;

/**
 * Placement callbacks for the host app, delivered on the main thread.
 */
public interface AdsListener {
    void onClicked(String placement, AdType adType, String adNetwork, String trackingId);

    void onImpression(String placement, AdType adType, String adNetwork, String trackingId);

    void onOpened(String placement, AdType adType, String adNetwork, String trackingId);

    void onClosed(String placement, AdType adType, String adNetwork, String trackingId, boolean withReward);

    void onFailedToShow(String placement, AdType adType, String adNetwork, String trackingId, AdError error);

    /**
     * Takes no AdType, since only rewarded video completes with a reward.
     */
    void onRewardedVideoCompleted(String placement, String adNetwork, String trackingId);

    void onStateChanged(String placement, AdType adType, AdState state, String trackingId);
}
