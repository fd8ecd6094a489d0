// Stand-in for Unity Ads 3: initialize completes on the main looper, after which a placement
// caches an ad when asked (none while a test has set fill false: no-fill), again after each
// show; show plays start, click, finish(COMPLETED) to a copy of the listener list, each on
// the main looper.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityAds {
    /** Placements fill while true; a test sets it false to have caching find no ad (no fill). */
    public static volatile boolean fill = true;

    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum PlacementState { READY, NO_FILL }

    private static volatile boolean initialized;
    private static final List<IUnityAdsListener> listeners = new CopyOnWriteArrayList<>();
    /** Whether each placement holds a cached ad; one without tries to cache when asked. */
    private static final Map<String, Boolean> cached = new ConcurrentHashMap<>();

    public static void initialize(Activity activity, String gameId, boolean testMode) {
        post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Asking caches an ad on the spot. Unity Ads instead caches placements itself after initialize
     * and reports each one through onUnityAdsReady, which this stub never calls.
     */
    public static boolean isReady(String placementId) {
        if (!initialized) {
            return false;
        }
        if (!Boolean.TRUE.equals(cached.get(placementId))) {
            cached.put(placementId, fill);
        }
        return cached.get(placementId);
    }

    public static void addListener(IUnityAdsListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(IUnityAdsListener listener) {
        listeners.remove(listener);
    }

    /**
     * The activity is ignored and nothing is shown. A ready placement always reports a click and a
     * COMPLETED finish, whereas Unity Ads reports those only from what the viewer does.
     */
    public static void show(Activity activity, final String placementId) {
        final List<IUnityAdsListener> copy = new ArrayList<>(listeners);
        if (!isReady(placementId)) {
            final UnityAdsError error = initialized ? UnityAdsError.SHOW_ERROR : UnityAdsError.NOT_INITIALIZED;
            post(new Runnable() {
                @Override
                public void run() {
                    for (IUnityAdsListener l : copy) {
                        l.onUnityAdsError(error, placementId);
                    }
                }
            });
            return;
        }
        cached.remove(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                for (IUnityAdsListener l : copy) {
                    l.onUnityAdsStart(placementId);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                for (IUnityAdsListener l : copy) {
                    if (l instanceof IUnityAdsExtendedListener) {
                        ((IUnityAdsExtendedListener) l).onUnityAdsClick(placementId);
                    }
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                for (IUnityAdsListener l : copy) {
                    l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                }
            }
        });
    }

    public static String getVersion() {
        return "3.6.0";
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
