/*
 * Static entry point for making dispatch queues, groups and once helpers, and for finding the
 * current thread's queue. getCurrentQueue checks, in order, the thread-local set by a running
 * AbstractQueue task, then the thread's Looper. A thread without a Looper gets null, the main
 * looper gets the main queue, and any other Looper gets a new LooperQueue. getDefaultQueue and
 * isMainQueue build on that lookup.
 */
package com.taobao.android.dispatchqueue;

import android.os.Looper;

import com.taobao.android.dispatchqueue.group.DefaultGroup;
import com.taobao.android.dispatchqueue.once.DefaultOnce;
import com.taobao.android.dispatchqueue.queue.CustomQueue;
import com.taobao.android.dispatchqueue.queue.GlobalQueue;
import com.taobao.android.dispatchqueue.queue.GlobalQueuePriority;
import com.taobao.android.dispatchqueue.queue.LooperQueue;
import com.taobao.android.dispatchqueue.queue.MainQueue;

public final class DispatchUtil {

    public static Group createGroup() {
        return new DefaultGroup();
    }

    public static Once createOnce() {
        return new DefaultOnce();
    }

    public static Queue createQueue(Looper looper) {
        return new LooperQueue(looper);
    }

    public static Queue createQueue(String label, int threadCount) {
        return new CustomQueue(label, threadCount);
    }

    public static Queue createQueue(String label, QueueType type) {
        return new CustomQueue(label, type);
    }

    public static Queue getCurrentQueue() {
        Queue queue = AbstractQueue.THREAD_QUEUE.get();
        if (queue != null) {
            return queue;
        }
        try {
            if (Looper.myLooper() == null) {
                // A thread without a Looper has no queue, so null is returned.
                return queue;
            }
            if (Looper.myLooper().equals(Looper.getMainLooper())) {
                return getMainQueue();
            }
            // Builds a new LooperQueue object on every call for a non-main Looper thread.
            queue = createQueue(Looper.myLooper());
        } catch (Exception e) {
        }
        // Also null when an exception was swallowed above.
        return queue;
    }

    public static Queue getDefaultQueue() {
        Queue queue = getCurrentQueue();
        return queue == null ? getMainQueue() : queue;
    }

    public static Queue getGlobalQueue(GlobalQueuePriority priority) {
        // Builds a new GlobalQueue object on every call.
        return new GlobalQueue(priority);
    }

    public static Queue getMainQueue() {
        return MainQueue.getMainQueue();
    }

    public static boolean isMainQueue() {
        Queue queue = getCurrentQueue();
        // True for the main queue itself or for any LooperQueue whose handler runs on the main
        // looper.
        return queue != null && (getMainQueue().equals(queue) || (queue instanceof LooperQueue && Looper.getMainLooper().equals(((LooperQueue)queue).getHandler().getLooper())));
    }
}
