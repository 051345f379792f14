package com.taobao.android.dispatchqueue.queue.handler;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A task posted on a Handler; cancelling it also takes it off the handler.
 */
public class FutureHandlerTask<T> extends FutureTask<T> {
    private final Handler handler;

    public FutureHandlerTask(Callable<T> callable, Handler handler) {
        super(callable);
        this.handler = handler;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        handler.removeCallbacks(this);
        return super.cancel(mayInterruptIfRunning);
    }
}
