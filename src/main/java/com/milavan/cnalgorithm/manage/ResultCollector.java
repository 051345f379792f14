/*
 * Counts down task reports and calls the caller's callback once, after the last report, with
 * whether all succeeded and the reported resources.
 */
package com.milavan.cnalgorithm.manage;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ResultCollector {
    private final AtomicInteger pending;
    private final List<AlgorithmResource> results;
    private final Callback<Pair<Boolean, List<AlgorithmResource>>> callback;
    private final AtomicBoolean allSucceeded;

    public ResultCollector(int tasks, Callback<Pair<Boolean, List<AlgorithmResource>>> callback) {
        this.pending = new AtomicInteger(tasks);
        this.callback = callback;
        allSucceeded = new AtomicBoolean(true);
        results = new ArrayList<>(tasks);
    }

    /**
     * Synchronized so the flag update and the list add stay paired across reporting threads. A
     * count of zero goes straight to -1 here, so no callback ever fires for it.
     */
    public synchronized void onTaskDone(boolean success, AlgorithmResource resource) {
        // Once any report is false, the flag stays false.
        allSucceeded.set(allSucceeded.get() && success);
        results.add(resource);
        if (pending.decrementAndGet() == 0) {
            if (callback != null) {
                callback.callback(new Pair<>(allSucceeded.get(), results));
            }
        }
    }
}
