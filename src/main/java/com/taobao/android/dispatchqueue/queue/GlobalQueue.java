/*
 * Queue view onto the shared GlobalQueueProcessor for one priority level: asyncRun wraps each
 * callable in a FutureTask, hands it to the processor under this queue's priority and returns the
 * task itself as the Future. BACK_GROUND queues report SERIAL type and the rest CONCURRENT, and
 * equality and hash depend only on the priority, so two instances for the same level compare
 * equal.
 */
package com.taobao.android.dispatchqueue.queue;

import android.os.Process;

import com.taobao.android.dispatchqueue.AbstractQueue;
import com.taobao.android.dispatchqueue.QueueType;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class GlobalQueue extends AbstractQueue {
    private final GlobalQueuePriority globalQueuePriority;


    public GlobalQueue(GlobalQueuePriority globalQueuePriority) {
        super(globalQueuePriority == GlobalQueuePriority.BACK_GROUND ? QueueType.SERIAL : QueueType.CONCURRENT);
        this.globalQueuePriority = globalQueuePriority;
    }

    @Override
    protected <T> Future<T> asyncRun(Callable<T> callable) {
        FutureTask<T> futureTask = new FutureTask<T>(callable);
        // The FutureTask is both the work the processor runs and the handle the caller waits on,
        // so its result or exception reaches the caller through get.
        GlobalQueueProcessor.getInstance().execute(futureTask, globalQueuePriority);
        return futureTask;
    }

    @Override
    public int getPriority() {
        // The final return is reached only for a constant with no case here.
        switch (globalQueuePriority) {
            // Maps each level to an Android thread priority value; for example LOW gives
            // THREAD_PRIORITY_BACKGROUND.
            case HIGH:
                return Process.THREAD_PRIORITY_FOREGROUND;
            case DEFAULT:
                return Process.THREAD_PRIORITY_DEFAULT;
            case LOW:
                return Process.THREAD_PRIORITY_BACKGROUND;
            case BACK_GROUND:
                return Process.THREAD_PRIORITY_LOWEST;
        }
        return Integer.MAX_VALUE;
    }

    @Override
    public String getName() {
        return globalQueuePriority.name();
    }

    @Override
    public void destroy(long timeout, TimeUnit unit) {
        throw new RuntimeException("GlobalQueue not support destroy");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GlobalQueue that = (GlobalQueue) o;

        return globalQueuePriority == that.globalQueuePriority;
    }

    @Override
    public int hashCode() {
        return globalQueuePriority != null ? globalQueuePriority.hashCode() : 0;
    }

}
