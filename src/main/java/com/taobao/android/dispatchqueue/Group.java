package com.taobao.android.dispatchqueue;

/**
 * Tracks a set of tasks so a caller can wait for all of them, or run something once they are done.
 */
public interface Group {
    Group async(Runnable runnable, Queue queue);

    void await();

    Group enter();

    Group leave();

    void notify(Runnable runnable, Queue queue);
}
