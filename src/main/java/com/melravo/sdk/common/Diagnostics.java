/*
 * A stateless singleton that builds one line of thread and memory figures on demand.
 */
package com.melravo.sdk.common;

/**
 * Process figures appended to the debug log of each ad units cycle.
 */
public class Diagnostics {
    private static final Diagnostics instance = new Diagnostics();

    private Diagnostics() {
    }

    public static Diagnostics getInstance() {
        return instance;
    }

    /**
     * For example "Diagnostics{threads=23, usedMemKb=10240, maxMemKb=262144}".
     */
    public String snapshot() {
        Runtime runtime = Runtime.getRuntime();
        // Heap taken from the runtime minus its free part, in KiB by integer division.
        long usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        // Thread.activeCount only estimates the threads in the caller's thread group.
        return "Diagnostics{threads=" + Thread.activeCount()
                + ", usedMemKb=" + usedKb
                + ", maxMemKb=" + runtime.maxMemory() / 1024 + "}";
    }
}
