/*
 * Empty nested interfaces with no behaviour. A type opts in only by naming one in its implements
 * list.
 */
package com.melravo.sdk.common;

/**
 * Marker interfaces for shrinker rules: types implementing Keep are kept whole (Gson reads their
 * fields and enum names by reflection), types implementing KeepMethods keep their methods
 * (IntegrationChecker calls getSdkVersion by reflection).
 */
public interface Proguard {

    interface Keep {
    }

    interface KeepMethods {
    }
}
