/*
 * Fans each ad lifecycle callback out to every registered AdsListener, and is itself an
 * AdsListener so event sources need only one target. A single eagerly created instance holds the
 * listener list, which addAdsManagerListener and removeAdsManagerListener change. Each callback
 * first logs the event with its placement, network and tracking id, then calls the same method on
 * each listener in registration order. All callbacks except onClosed catch any Throwable and pass
 * it to ErrorReporter instead of letting it reach the caller.
 */
package com.melravo.sdk.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.melravo.sdk.common.DebugFlags;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class AdsListenerDispatcher implements AdsListener {

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private final static AdsListenerDispatcher instance = new AdsListenerDispatcher();
    private final List<AdsListener> listeners;

    private AdsListenerDispatcher() {
        // CopyOnWriteArrayList lets listeners be added or removed from another thread, or from
        // inside a callback, while a dispatch loop runs. Each loop walks a snapshot, so a change
        // made during dispatch takes effect from the next event and no
        // ConcurrentModificationException occurs.
        listeners = new CopyOnWriteArrayList<>();
    }

    public static AdsListenerDispatcher getInstance() {
        return instance;
    }

    /**
     * Duplicates are not filtered: adding the same listener twice makes it receive each event
     * twice, and one removeAdsManagerListener call removes only one of the copies.
     */
    void addAdsManagerListener(@NonNull AdsListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onClicked(String placement, AdType adType, String adNetwork, String trackingId) {
        try {
            Logger.logEnter(placement);
            Logger.logCallback("onClicked", "placement", placement, "provider", adNetwork, "trackingId", trackingId);

            // If a listener throws, the loop stops there, the listeners after it miss this event,
            // and the catch below reports the exception.
            for (AdsListener listener : listeners) {
                listener.onClicked(placement, adType, adNetwork, trackingId);
            }
        } catch (Throwable throwable) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
        }
    }

    @Override
    public void onClosed(String placement, AdType adType, String adNetwork, String trackingId, boolean withReward) {
        Logger.logEnter(placement);
        Logger.logCallback("onClosed", "placement", placement, "provider", adNetwork, "isComplete", String.valueOf(withReward), "trackingId", trackingId);

        for (AdsListener listener : listeners) {
            listener.onClosed(placement, adType, adNetwork, trackingId, withReward);
        }
    }

    @Override
    public void onFailedToShow(String placement, AdType adType, String adNetwork, String trackingId, AdError error) {
        try {
            Logger.logEnter(placement);
            // error.name() runs before any listener, so a null error throws here and no listener
            // is called; the catch reports it.
            Logger.logCallback("onFailedToShow", "placement", placement, "provider", adNetwork, "trackingId", trackingId, "error", error.name());

            for (AdsListener listener : listeners) {
                listener.onFailedToShow(placement, adType, adNetwork, trackingId, error);
            }
        } catch (Throwable throwable) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
        }
    }

    @Override
    public void onImpression(String placement, AdType adType, String adNetwork, String trackingId) {
        try {
            Logger.logEnter(placement);
            Logger.logCallback("onImpression", "placement", placement, "provider", adNetwork, "trackingId", trackingId);
            for (AdsListener listener : listeners) {
                listener.onImpression(placement, adType, adNetwork, trackingId);
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onOpened(String placement, AdType adType, String adNetwork, String trackingId) {
        try {
            Logger.logEnter(placement);
            Logger.logCallback("onOpened", "placement", placement, "provider", adNetwork, "trackingId", trackingId);
            for (AdsListener listener : listeners) {
                listener.onOpened(placement, adType, adNetwork, trackingId);
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onRewardedVideoCompleted(String placement, String adNetwork, String trackingId) {
        try {
            Logger.logEnter(placement);
            Logger.logCallback("onRewardedVideoCompleted", "placement", placement, "provider", adNetwork, "trackingId", trackingId);
            for (AdsListener listener : listeners) {
                listener.onRewardedVideoCompleted(placement, adNetwork, trackingId);
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onStateChanged(String placement, AdType adType, AdState state, String trackingId) {
        try {
            Logger.logEnter(placement);
            // state.name() runs before any listener, so a null state throws here, no listener
            // hears the change, and the catch reports it.
            Logger.logCallback("onStateChanged", "placement", placement, "state", state.name(), "trackingId", trackingId);
            for (AdsListener listener : listeners) {
                listener.onStateChanged(placement, adType, state, trackingId);
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    void removeAdsManagerListener(@NonNull AdsListener listener) {
        listeners.remove(listener);
    }

    /**
     * Clears every listener only when DebugFlags.enabled is set; otherwise the call does nothing.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public void removeAll() {
        if (DebugFlags.enabled) {
            listeners.clear();
        }
    }

}
