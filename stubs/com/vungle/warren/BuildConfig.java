// Stand-in for the Vungle SDK 6.9.1, which no registry here serves: its version.
package com.vungle.warren;

public final class BuildConfig {
	public static final String VERSION_NAME = "6.9.1";
}
