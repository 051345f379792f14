/*
 * Measures wall-clock milliseconds since start(); before start() it returns milliseconds since the
 * epoch.
 */
package com.milavan.cnalgorithm.util;

public class Stopwatch {
    private long startTime;

    public long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }
}
