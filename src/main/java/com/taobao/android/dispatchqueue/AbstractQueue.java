/*
 * Holds the submission logic that dispatch queues share. Every async and sync call wraps the task
 * so that the worker thread records this queue in a thread-local while the task runs, and may take
 * the queue's priority. The wrapped task then goes to the subclass's asyncRun. Delayed work first
 * goes to the shared DelayQueueProcessor timer. When the timer fires, the task is submitted to the
 * queue, and the returned FutureDelegate switches from tracking the timer to tracking the task.
 * The sync variants block on the Future from async. Subclasses supply asyncRun(Callable) and
 * getPriority().
 */
package com.taobao.android.dispatchqueue;

import android.os.Process;

import com.taobao.android.dispatchqueue.queue.DelayQueueProcessor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractQueue implements Queue {
    /**
     * Shared by all queues: getRunBlock sets it while a task runs, and
     * DispatchUtil.getCurrentQueue reads it to find the queue serving the current thread.
     */
    protected static final ThreadLocal<Queue> THREAD_QUEUE = new ThreadLocal<Queue>();
    /**
     * Starts as NORMAL; getState reads it without locking.
     */
    protected AtomicReference<QueueState> queueState = new AtomicReference<>(QueueState.NORMAL);
    private final QueueType queueType;

    @Override
    public Queue async(final Runnable runnable) {
        async(new Callable<Object>() {
                  @Override
                  public Object call() throws Exception {
                      runnable.run();
                      return null;
                  }
              }
        );
        return this;
    }

    @Override
    public <T> Future<T> async(final Callable<T> callable) {
        return asyncRun(getRunBlock(callable, this));
    }

    @Override
    public <T> Future<T> async(final Callable<T> callable, long delay, TimeUnit timeUnit) {
        return asyncRun(getRunBlock(callable, this), delay, timeUnit);
    }

    /**
     * The callable here is already wrapped by getRunBlock. When the delay elapses, the timer
     * thread submits it through the one-argument asyncRun and points the delegate at that task's
     * Future.
     */
    protected <T> Future<T> asyncRun(Callable<T> callable, long delay, TimeUnit timeUnit) {
        final FutureDelegate<T> futureDelegate = new FutureDelegate<>();
        ScheduledFuture<Future<T>> scheduledFuture = DelayQueueProcessor.getInstance().schedule(new Callable<Future<T>>() {
            @Override
            public Future<T> call() throws Exception {
                Future<T> future = asyncRun(callable);
                futureDelegate.setDelegate(future);
                return future;
            }
        }, delay, timeUnit);
        // Set only after schedule returns, so the timer may already have fired and set the task
        // Future first.
        futureDelegate.setScheduleDelegate(scheduledFuture);
        return futureDelegate;
    }

    protected AbstractQueue(QueueType queueType) {
        this.queueType = queueType;
    }

    protected abstract <T> Future<T> asyncRun(Callable<T> callable);

    @Override
    public QueueState getState() {
        return queueState.get();
    }

    @Override
    public QueueType getType() {
        return queueType;
    }

    @Override
    public Queue sync(final Runnable runnable) {
        try {
            // An interruption is passed on in the thread's interrupt status, and a failure of the
            // runnable is rethrown to the caller.
            sync(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    runnable.run();
                    return null;
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // Unchecked failures pass through unchanged; a checked exception or an Error becomes
            // the cause of a new RuntimeException.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        }
        // Returns this even after an interruption, when the task may still be pending or running.
        return this;
    }

    @Override
    public <T> T sync(Callable<T> callable) throws ExecutionException, InterruptedException {
        // Blocks the calling thread until the task finishes; a failure in the task surfaces as
        // ExecutionException.
        return async(callable).get();
    }

    private <T> Callable<T> getRunBlock(final Callable<T> callable, final Queue queue) {
        return new Callable<T>() {
            @Override
            public T call() throws Exception {
                THREAD_QUEUE.set(queue);
                // On Android, lower numbers mean higher priority, and THREAD_PRIORITY_LOWEST is
                // 19.
                int priority = getPriority();
                // Values above THREAD_PRIORITY_LOWEST skip the call and leave the thread's current
                // priority.
                if (priority <= Process.THREAD_PRIORITY_LOWEST) {
                    Process.setThreadPriority(priority);
                }

                try {
                    return callable.call();
                } finally {
                    // Cleared in finally, even when the task throws, so a reused worker thread
                    // does not go on reporting this queue.
                    THREAD_QUEUE.remove();
                }
            }
        };
    }

    @Override
    public abstract int getPriority();

    /**
     * Returned for delayed tasks. It follows the timer's future until the task is submitted, then
     * follows the task's own future; all access to the two fields goes through the monitor.
     */
    private static class FutureDelegate<T> implements Future<T> {
        private Future<T> delegate;
        private ScheduledFuture<Future<T>> scheduleDelegate;
        /**
         * Prefers the task Future; returns null only before setScheduleDelegate has run.
         */
        private Future getCurrentFuture() {
            synchronized (FutureDelegate.this) {
                if (delegate != null) {
                    return delegate;
                } else if (scheduleDelegate != null) {
                    return scheduleDelegate;
                } else {
                    return null;
                }
            }
        }

        /**
         * Takes a snapshot under the lock so get() sees one consistent choice while it blocks
         * outside the lock.
         */
        private FutureContainer<T> getCurrentFutureContainer() {
            synchronized (FutureDelegate.this) {
                FutureContainer<T> container = new FutureContainer<>();
                if (delegate != null) {
                    container.delegate = delegate;
                } else if (scheduleDelegate != null) {
                    container.scheduleDelegate = scheduleDelegate;
                }
                return container;
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            Future currentFuture = getCurrentFuture();
            // With nothing tracked yet this reports true without cancelling anything. Before the
            // timer fires it cancels the timer; afterwards it cancels the task.
            return currentFuture == null || currentFuture.cancel(mayInterruptIfRunning);
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            FutureContainer<T> container = getCurrentFutureContainer();
            Future<T> future = container.delegate;
            ScheduledFuture<Future<T>> scheduledFuture = container.scheduleDelegate;
            if (future != null) {
                return future.get();
            } else if (scheduledFuture != null) {
                // Waits first for the timer to fire and submit the task, then for the task itself.
                return scheduledFuture.get().get();
            } else {
                return null;
            }
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            FutureContainer<T> container = getCurrentFutureContainer();
            Future<T> future = container.delegate;
            ScheduledFuture<Future<T>> scheduledFuture = container.scheduleDelegate;
            if (future != null) {
                return future.get(timeout, unit);
            } else if (scheduledFuture != null) {
                long start = System.currentTimeMillis();
                Future<T> queuedFuture = scheduledFuture.get(timeout, unit);
                // The timeout is one budget for both waits: with 100 ms allowed and 30 ms spent
                // waiting for the timer, the task gets 70 ms.
                long waitTimeInMillis = unit.toMillis(timeout) - (System.currentTimeMillis() - start);
                if (waitTimeInMillis > 0) {
                    return queuedFuture.get(waitTimeInMillis, TimeUnit.MILLISECONDS);
                } else {
                    // With the budget used up, a zero wait returns only an already finished
                    // result; otherwise the task's Future throws TimeoutException.
                    return queuedFuture.get(0, TimeUnit.NANOSECONDS);
                }
            } else {
                return null;
            }
        }

        @Override
        public boolean isCancelled() {
            Future currentFuture = getCurrentFuture();
            // Treated as cancelled while nothing is tracked yet.
            return currentFuture == null || currentFuture.isCancelled();
        }

        @Override
        public boolean isDone() {
            Future currentFuture = getCurrentFuture();
            // Never done while nothing is tracked yet.
            return currentFuture != null && currentFuture.isDone();
        }

        public void setDelegate(Future<T> delegate) {
            synchronized (FutureDelegate.this) {
                // Clearing scheduleDelegate makes every later call go to the task Future instead
                // of the timer.
                this.delegate = delegate;
                scheduleDelegate = null;
            }
        }

        public void setScheduleDelegate(ScheduledFuture<Future<T>> delegate) {
            synchronized (FutureDelegate.this) {
                // A timer that already fired has set the task's Future; that one stays.
                if (this.delegate == null) {
                    this.scheduleDelegate = delegate;
                }
            }
        }

        /**
         * Snapshot holder in which at most one of the two fields is set.
         */
        private static class FutureContainer<T> {
            private Future<T> delegate;
            private ScheduledFuture<Future<T>> scheduleDelegate;
        }
    }
}
