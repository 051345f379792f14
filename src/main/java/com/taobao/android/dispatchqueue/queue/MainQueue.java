/*
 * Lazily built, process-wide LooperQueue on the Android main looper, created under a class lock;
 * tasks posted to it run on the main thread and it reports a fixed name.
 */
package com.taobao.android.dispatchqueue.queue;

import android.os.Looper;

import com.taobao.android.dispatchqueue.Queue;

public class MainQueue extends LooperQueue {
    private static Queue mainQueue;

    private MainQueue() {
        super(Looper.getMainLooper());
    }

    public static Queue getMainQueue() {
        synchronized (MainQueue.class) {
            if (null == mainQueue) {
                mainQueue = new MainQueue();
            }
            return mainQueue;
        }
    }

    @Override
    public int getPriority() {
        return Integer.MAX_VALUE;
    }

    @Override
    public String getName() {
        return "Main_Queue";
    }
}
