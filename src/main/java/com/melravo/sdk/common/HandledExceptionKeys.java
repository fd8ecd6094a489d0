/*
 * Fixed set of keys that classify each reported exception by where it arose.
 */
package com.melravo.sdk.common;

/**
 * Kinds of handled exceptions; the name is sent as "exk" in "E" events.
 */
public enum HandledExceptionKeys {
    UNEXPECTED_EXCEPTION,
    REPORTED_EXCEPTION,
    ILLEGAL_STATE,
    FAILED_LOADING_ADD,
    FAILED_SHOWING_ADD,
    FAILED_DESTROYING_ADD,
}
