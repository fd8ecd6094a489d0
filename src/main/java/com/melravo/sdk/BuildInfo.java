/*
 * Returns fixed build metadata as string constants: a build timestamp, a version name and a
 * numeric build number.
 */
package com.melravo.sdk;

public class BuildInfo {
    public static String getBuildDate() {
        return "Thu Mar 18 18:08:02 EET 2021";
    }

    public static String getVersion() {
        return "2.1.8";
    }

    public static String getBuildNumber() {
        return "2001008";
    }

}
