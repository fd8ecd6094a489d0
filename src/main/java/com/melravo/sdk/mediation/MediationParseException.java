package com.melravo.sdk.mediation;

/**
 * Indicates failure to parse mediation instructions, also sets a cause.
 */
class MediationParseException extends Exception {

    /**
     * Only the message and cause are passed on to Exception.
     */
    MediationParseException(String mediationInstructions, String body, Throwable throwable, boolean isForced) {
        super(mediationInstructions, throwable);
    }
}
