// Stand-in for IronSource's build constants: the SDK version.
package com.ironsource.sdk.mediation;

public final class BuildConfig {
    public static final String VERSION_NAME = "7.1.0.2";
}
