/*
 * Reads a class's public static VERSION_NAME field by reflection, giving "unknown" if it cannot be
 * read or is null.
 */
package com.melravo.sdk.providers.common;

public class VersionUtils {

    public static String getVersionName(Class clazz) {
        String version = "unknown";
        try {
            version = clazz.getField("VERSION_NAME").get(null).toString();
        } catch (Throwable inner) {
        }
        return version;
    }
}
