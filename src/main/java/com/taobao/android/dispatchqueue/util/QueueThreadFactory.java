/*
 * Builds threads for an executor and names each one after the given prefix and a running count.
 */
package com.taobao.android.dispatchqueue.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread after its queue, e.g. "Global-1", "Global-2".
 */
public class QueueThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger(0);

    public QueueThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The atomic count is bumped before the name is built, so numbering starts at 1 and stays
        // unique across concurrent calls.
        return new Thread(runnable, name + "-" + count.incrementAndGet());
    }
}
