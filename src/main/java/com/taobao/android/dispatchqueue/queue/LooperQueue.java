/*
 * Serial queue that runs work on a given Android Looper through a Handler bound to it. Each
 * callable is wrapped in a FutureHandlerTask built with the same handler, posted at once or after
 * a delay, and returned as its Future. Equality and hash follow the looper, so two queues on one
 * looper compare equal.
 */
package com.taobao.android.dispatchqueue.queue;

import android.os.Handler;
import android.os.Looper;

import com.taobao.android.dispatchqueue.AbstractQueue;
import com.taobao.android.dispatchqueue.QueueType;
import com.taobao.android.dispatchqueue.queue.handler.FutureHandlerTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LooperQueue extends AbstractQueue {

    private final Handler handler;

    public LooperQueue(Looper looper) {
        super(QueueType.SERIAL);
        this.handler = new Handler(looper);
    }


    @Override
    protected <T> Future<T> asyncRun(Callable<T> callable) {
        FutureHandlerTask<T> handlerTask = new FutureHandlerTask<T>(callable, handler);
        handler.post(handlerTask);
        return handlerTask;
    }

    @Override
    protected <T> Future<T> asyncRun(Callable<T> callable, long delay, TimeUnit unit) {
        FutureHandlerTask<T> handlerTask = new FutureHandlerTask<T>(callable, handler);
        // The delay is converted to milliseconds and sub-millisecond parts are truncated; for
        // example 1500 microseconds posts after 1 ms.
        handler.postDelayed(handlerTask, unit.toMillis(delay));
        return handlerTask;
    }


    @Override
    public int getPriority() {
        return Integer.MAX_VALUE;
    }

    @Override
    public String getName() {
        // Includes the looper's toString, so queues on different loopers get different names.
        return String.format("LooperQueue:%s", handler.getLooper());
    }

    @Override
    public void destroy(long timeout, TimeUnit unit) {
        throw new RuntimeException(getClass().getSimpleName() + " not support destroy");
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof lets a subclass such as MainQueue equal a plain LooperQueue on the same
        // looper.
        if (o == null || !(o instanceof LooperQueue)) {
            return false;
        }

        LooperQueue that = (LooperQueue) o;
        if (handler.getLooper() != null) {
            return handler.getLooper().equals(that.handler.getLooper());
        }
        return handler.getLooper() == that.handler.getLooper();
    }

    @Override
    public int hashCode() {
        return handler.getLooper() != null ? handler.getLooper().hashCode() : super.hashCode();
    }


}
