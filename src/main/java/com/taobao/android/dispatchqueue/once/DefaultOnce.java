/*
 * Runs a task at most once across threads: state moves from 0 (not started) to 1 (running) by
 * compare-and-set, then to 2 when done, and losing callers wait on the condition while state is 1,
 * so they return only after the winning run has finished, even if it threw.
 */
package com.taobao.android.dispatchqueue.once;

import com.taobao.android.dispatchqueue.Once;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DefaultOnce implements Once {
    private AtomicInteger state;
    private final Lock lock;
    private final Condition condition;

    public DefaultOnce() {
        this.lock = new ReentrantLock();
        this.condition = lock.newCondition();
        this.state = new AtomicInteger(0);
    }

    @Override
    public void once(Runnable runnable) {
        if (state.compareAndSet(0, 1)) {
            try {
                runnable.run();
            } finally {
                state.set(2);
                // wake callers waiting for the first run to finish
                lock.lock();
                try {
                    condition.signalAll();
                } finally {
                    lock.unlock();
                }
            }
        } else {
            try {
                lock.lock();
                // A caller arriving after state has reached 2 skips waiting and returns at once.
                while (state.get() == 1) {
                    condition.awaitUninterruptibly();
                }
            } finally {
                lock.unlock();
            }
        }
    }

}
