// Stand-in for Facebook Audience Network's build constants: the SDK version.
package com.facebook.ads;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.2.0";
}
