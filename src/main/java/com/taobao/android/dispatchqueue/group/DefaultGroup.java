/*
 * Counts outstanding tasks so callers can block until all of them finish: async and enter raise a
 * shared counter, each wrapped task or matching leave lowers it and wakes every waiter, and await
 * sleeps on the condition until the counter reaches zero.
 */
package com.taobao.android.dispatchqueue.group;

import com.taobao.android.dispatchqueue.Group;
import com.taobao.android.dispatchqueue.Queue;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DefaultGroup implements Group {
    private final Lock groupLock;
    private final AtomicLong refCount;
    private final Condition condition;

    public DefaultGroup() {
        this.refCount = new AtomicLong(0);
        this.groupLock = new ReentrantLock(true);
        this.condition = groupLock.newCondition();
    }

    @Override
    public Group async(final Runnable runnable, Queue queue) {
        // Counting happens before posting, so an await called right after async cannot see zero
        // before the task has run.
        enter();
        queue.async(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // Runs even when the task throws, so a failing task still lowers the count.
                    leave();
                }
            }
        });
        return this;
    }

    @Override
    public void await() {
        groupLock.lock();
        while (refCount.get() > 0) {
            try {
                condition.await();
            } catch (InterruptedException e) {
                condition.signal();
            }
        }
        groupLock.unlock();
    }


    @Override
    public Group enter() {
        try {
            groupLock.lock();
            refCount.getAndIncrement();
            return this;
        } finally {
            groupLock.unlock();
        }
    }

    @Override
    public Group leave() {
        try {
            groupLock.lock();
            refCount.getAndDecrement();
            condition.signalAll();
        } finally {
            groupLock.unlock();
        }
        return this;
    }

    @Override
    public void notify(final Runnable runnable, final Queue queue) {
        // Blocks the calling thread until the group drains and only then posts the runnable, so
        // nothing is deferred here.
        await();
        queue.async(runnable);
    }
}
