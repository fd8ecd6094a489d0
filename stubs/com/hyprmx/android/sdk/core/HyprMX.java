// Stand-in for HyprMX's SDK object: initialize completes on the main looper (failing for an empty
// distributor id); placements by name; the switch a test uses to have every load answer no-fill.
package com.hyprmx.android.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.placement.Placement;

import java.util.HashMap;
import java.util.Map;

public final class HyprMX {
    public static final HyprMX INSTANCE = new HyprMX();

    /** Ads are served while true; a test sets it false to have every load answer onAdNotAvailable. */
    public static volatile boolean fill = true;

    private volatile HyprMXState state = HyprMXState.NOT_INITIALIZED;
    private final Map<String, Placement> placements = new HashMap<>();

    private HyprMX() {
    }

    /**
     * The context, user id and consent status go unused in this stub, unlike HyprMX, which uses
     * them when it starts.
     */
    public void initialize(Context context, final String distributorId, String userId, ConsentStatus consentStatus,
                           final HyprMXIf.HyprMXInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean ok = distributorId != null && !distributorId.isEmpty();
                state = ok ? HyprMXState.INITIALIZATION_COMPLETE : HyprMXState.INITIALIZATION_FAILED;
                if (ok) {
                    listener.initializationComplete();
                } else {
                    listener.initializationFailed();
                }
            }
        });
    }

    public HyprMXState getInitializationState() {
        return state;
    }

    public synchronized Placement getPlacement(String name) {
        Placement placement = placements.get(name);
        if (placement == null) {
            placement = new Placement(name);
            placements.put(name, placement);
        }
        return placement;
    }
}
