/*
 * One adapter reports to its single owner. The Vungle adapter posts each call to the main thread
 * and reports anything it throws.
 */
package com.melravo.sdk.mediation;

/**
 * Callbacks from one ad adapter to its owner.
 */
public interface AdListener {
    void onLoaded(String name);

    void onImpression();

    void onOpened();

    void onClicked();

    void onClosed();

    void onNoLongerAvailable();

    void onFailedToLoad(AdError error);

    void onFailedToShow(AdError error);

    void onRewardedVideoCompleted(Reward reward);
}
