package com.taobao.android.dispatchqueue;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A queue that runs tasks: async hands a task over and returns at once, sync waits for it.
 */
public interface Queue {
    Queue async(Runnable runnable);

    <T> Future<T> async(Callable<T> callable);

    <T> Future<T> async(Callable<T> callable, long delay, TimeUnit timeUnit);

    Queue sync(Runnable runnable);

    <T> T sync(Callable<T> callable) throws ExecutionException, InterruptedException;

    QueueState getState();

    QueueType getType();

    int getPriority();

    String getName();

    void destroy(long timeout, TimeUnit unit);
}
