/*
 * Shared scheduler for delayed work: getInstance lazily builds one single-thread
 * ScheduledThreadPoolExecutor under a class lock, and both schedule overloads forward to it.
 * destroy shuts that executor down and clears the instance, so the next getInstance builds a fresh
 * one.
 */
package com.taobao.android.dispatchqueue.queue;

import com.taobao.android.dispatchqueue.util.QueueThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DelayQueueProcessor {
    private static DelayQueueProcessor ourInstance;
    private final ScheduledThreadPoolExecutor threadPoolExecutor;

    public static DelayQueueProcessor getInstance() {
        synchronized (DelayQueueProcessor.class) {
            if (ourInstance == null) {
                ourInstance = new DelayQueueProcessor();
            }
            return ourInstance;
        }
    }

    public DelayQueueProcessor() {
        // One core thread runs every delayed task, so a long-running task holds back the ones due
        // after it.
        this.threadPoolExecutor = new ScheduledThreadPoolExecutor(1, new QueueThreadFactory("Global-Delay"));
    }

    public void destroy() {
        synchronized (DelayQueueProcessor.class) {
            threadPoolExecutor.shutdown();
            ourInstance = null;
        }
    }


    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return threadPoolExecutor.schedule(command, delay, unit);
    }

    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return threadPoolExecutor.schedule(callable, delay, unit);
    }
}
