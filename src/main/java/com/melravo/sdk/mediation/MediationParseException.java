package com.melravo.sdk.mediation;

/**
 * Indicates failure to parse mediation instructions, also sets a cause.
 */
class MediationParseException extends Exception {

    final String body;
    /** Whether the disk cache was cleared. */
    final boolean cacheCleared;

    MediationParseException(String message, String body, Throwable throwable, boolean cacheCleared) {
        super(message, throwable);
        this.body = body;
        this.cacheCleared = cacheCleared;
    }
}
