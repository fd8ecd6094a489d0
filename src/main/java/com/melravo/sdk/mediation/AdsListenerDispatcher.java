package com.melravo.sdk.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.melravo.sdk.common.DebugFlags;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single process-wide fan-out of ad callbacks: each event is logged once, then forwarded to every
 * registered listener in registration order.
 */
class AdsListenerDispatcher implements AdsListener {

    private final static AdsListenerDispatcher instance = new AdsListenerDispatcher();
    private final List<AdsListener> listeners;

    private AdsListenerDispatcher() {
        // A copy-on-write list lets listeners add or remove themselves while an event is being
        // dispatched; each loop iterates over a snapshot taken when it starts.
        listeners = new CopyOnWriteArrayList<>();
    }

    public static AdsListenerDispatcher getInstance() {
        return instance;
    }

    /**
     * Adding the same listener twice makes it receive every event twice.
     */
    void addAdsManagerListener(@NonNull AdsListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onClicked(String adUnitKey, AdType adType, String adNetwork, String cycle) {
        // The catch wraps the whole loop, so a listener that throws stops delivery to the
        // listeners after it for this event, and the error is reported rather than rethrown.
        try {
            Logger.logEnter(adUnitKey);
            Logger.logCallback("onClicked", "placement", adUnitKey, "provider", adNetwork, "trackingId", cycle);

            for (AdsListener listener : listeners) {
                listener.onClicked(adUnitKey, adType, adNetwork, cycle);
            }
        } catch (Throwable throwable) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
        }
    }

    @Override
    public void onClosed(String adUnitKey, AdType adType, String adNetwork, String cycle, boolean withReward) {
        // This callback has no try/catch, so an exception from logging or from a listener reaches
        // the caller.
        Logger.logEnter(adUnitKey);
        Logger.logCallback("onClosed", "placement", adUnitKey, "provider", adNetwork, "isComplete", String.valueOf(withReward), "trackingId", cycle);

        for (AdsListener listener : listeners) {
            listener.onClosed(adUnitKey, adType, adNetwork, cycle, withReward);
        }
    }

    @Override
    public void onFailedToShow(String adUnitKey, AdType adType, String adNetwork, String cycle, AdError error) {
        try {
            Logger.logEnter(adUnitKey);
            // A null error makes name() throw, which is caught below, and no listener receives the
            // event.
            Logger.logCallback("onFailedToShow", "placement", adUnitKey, "provider", adNetwork, "trackingId", cycle, "error", error.name());

            for (AdsListener listener : listeners) {
                listener.onFailedToShow(adUnitKey, adType, adNetwork, cycle, error);
            }
        } catch (Throwable throwable) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
        }
    }

    @Override
    public void onImpression(String adUnitKey, AdType adType, String adNetwork, String cycle) {
        try {
            Logger.logEnter(adUnitKey);
            Logger.logCallback("onImpression", "placement", adUnitKey, "provider", adNetwork, "trackingId", cycle);
            for (AdsListener listener : listeners) {
                listener.onImpression(adUnitKey, adType, adNetwork, cycle);
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onOpened(String adUnitKey, AdType adType, String adNetwork, String cycle) {
        try {
            Logger.logEnter(adUnitKey);
            Logger.logCallback("onOpened", "placement", adUnitKey, "provider", adNetwork, "trackingId", cycle);
            for (AdsListener listener : listeners) {
                listener.onOpened(adUnitKey, adType, adNetwork, cycle);
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onRewardedVideoCompleted(String adUnitKey, String adNetwork, String cycle) {
        try {
            Logger.logEnter(adUnitKey);
            Logger.logCallback("onRewardedVideoCompleted", "placement", adUnitKey, "provider", adNetwork, "trackingId", cycle);
            for (AdsListener listener : listeners) {
                listener.onRewardedVideoCompleted(adUnitKey, adNetwork, cycle);
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onStateChanged(String adUnitKey, AdType adType, AdState state, String cycle) {
        try {
            Logger.logEnter(adUnitKey);
            // A null state throws here in the same way before any listener is called.
            Logger.logCallback("onStateChanged", "placement", adUnitKey, "state", state.name(), "trackingId", cycle);
            for (AdsListener listener : listeners) {
                listener.onStateChanged(adUnitKey, adType, state, cycle);
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    void removeAdsManagerListener(@NonNull AdsListener listener) {
        listeners.remove(listener);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public void removeAll() {
        // Only clears when debug flags are on; otherwise the call does nothing.
        if (DebugFlags.enabled) {
            listeners.clear();
        }
    }

}
