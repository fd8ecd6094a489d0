package com.melravo.sdk.common;

/**
 * Build-type constants of the SDK library. This is a debug build: Pam.reset stops the ad units
 * worker and the debug state of AdUnitsManager is available.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
