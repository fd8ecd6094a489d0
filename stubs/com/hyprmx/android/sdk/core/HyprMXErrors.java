// Stand-in for HyprMX's display errors.
package com.hyprmx.android.sdk.core;

/**
 * Has only one value here, unlike HyprMX, which defines more display errors.
 */
public enum HyprMXErrors { NO_AD_AVAILABLE }
