/*
 * Two availability states, each carrying a fixed one-letter id for events.
 */
package com.melravo.sdk.mediation;

/**
 * Availability of a placement; the short id is sent in "OSC" events.
 */
public enum AdState {
    AVAILABLE("A"),
    UNAVAILABLE("U");

    private final String shortId;

    AdState(String shortId) {
        this.shortId = shortId;
    }

    public String getShortId() {
        return shortId;
    }
}
