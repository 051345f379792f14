/*
 * Queue backed by its own executor, whose threads are named after the queue. The int constructor
 * builds a fixed pool and treats counts of one or less as serial, while the type constructor picks
 * a single thread for SERIAL or a cached pool otherwise. asyncRun hands callables straight to that
 * executor, and destroy marks the queue DESTROYED before shutting the pool down.
 */
package com.taobao.android.dispatchqueue.queue;

import android.os.Process;

import com.taobao.android.dispatchqueue.AbstractQueue;
import com.taobao.android.dispatchqueue.QueueState;
import com.taobao.android.dispatchqueue.QueueType;
import com.taobao.android.dispatchqueue.util.QueueThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class CustomQueue extends AbstractQueue {
    private final ExecutorService threadPoolExecutor;
    private final String name;
    protected int priority = Process.THREAD_PRIORITY_BACKGROUND;

    public CustomQueue(String name, final int threadCount) {
        super(threadCount <= 1 ? QueueType.SERIAL : QueueType.CONCURRENT);
        // A count of zero or less still builds one thread, since a fixed pool needs at least one;
        // for example -3 gives a serial queue with 1 thread.
        int realThreadCount = threadCount < 1 ? 1 : threadCount;
        this.name = name;
        this.threadPoolExecutor = Executors.newFixedThreadPool(realThreadCount, new QueueThreadFactory(name));
    }


    public CustomQueue(String name, QueueType queueType) {
        super(queueType);
        this.name = name;
        if (QueueType.SERIAL.equals(queueType)) {
            this.threadPoolExecutor = Executors.newSingleThreadExecutor(new QueueThreadFactory(name));
        } else {
            this.threadPoolExecutor = Executors.newCachedThreadPool(new QueueThreadFactory(name));
        }
    }


    @Override
    protected <T> Future<T> asyncRun(Callable<T> callable) {
        return threadPoolExecutor.submit(callable);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void destroy(long timeout, TimeUnit unit) {
        queueState.set(QueueState.DESTROYED);
        threadPoolExecutor.shutdown();
        // A non-positive timeout returns without waiting, while tasks already submitted still run
        // after shutdown.
        if (timeout <= 0) {
            return;
        }
        try {
            threadPoolExecutor.awaitTermination(timeout, unit);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }


}
