/*
 * Debug hook that takes an ad unit id and its state as text.
 */
package com.melravo.sdk.mediation;

/**
 * Receives every ad unit state change, on the ad units worker thread.
 */
public interface AdsStateDebugger {
    void recordState(String adUnitId, String state);
}
