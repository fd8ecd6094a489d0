/*
 * Failure reasons handed to the load and show callbacks of ad listeners.
 */
package com.melravo.sdk.mediation;

public enum AdError {
    NO_FILL,
    INVALID_REQUEST,
    SHOW_FAILED,
    NOT_CONFIGURED,
    INTERNAL_ERROR,
    NETWORK_ERROR,
    SERVER_ERROR,
    TIMEOUT,
    UNKNOWN,
    DISABLED,
    LOAD_TOO_FREQUENTLY,
}
