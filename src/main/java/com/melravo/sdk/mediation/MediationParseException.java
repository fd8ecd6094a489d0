package com.melravo.sdk.mediation;

/**
 * Indicates failure to parse mediation instructions, also sets a cause.
 */
class MediationParseException extends Exception {

    final String body;
    /** Whether the disk cache was cleared. */
    final boolean isForced;

    MediationParseException(String mediationInstructions, String body, Throwable throwable, boolean isForced) {
        super(mediationInstructions, throwable);
        this.body = body;
        this.isForced = isForced;
    }
}
