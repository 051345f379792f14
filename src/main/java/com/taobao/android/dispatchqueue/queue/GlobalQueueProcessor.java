/*
 * Process-wide dispatcher that feeds four priority queues into one thread pool. execute drops a
 * task into the queue for its level and signals the daemon schedule thread, whose loop takes from
 * HIGH, then DEFAULT, then LOW and passes the task to the pool. BACK_GROUND tasks run one at a
 * time, gated by backgroundRunning, which the finishing task clears before waking the loop. With
 * nothing to do the loop waits on the condition, and after destroy it exits once every queue is
 * empty, shutting the pool down and waiting for it.
 */
package com.taobao.android.dispatchqueue.queue;

import com.taobao.android.dispatchqueue.util.QueueThreadFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GlobalQueueProcessor implements Runnable {
    private final ExecutorService threadPoolExecutor;
    private final BlockingQueue<Runnable> highPriority;
    private final BlockingQueue<Runnable> defaultPriority;
    private final BlockingQueue<Runnable> lowPriority;
    private final BlockingQueue<Runnable> backgroundPriority;
    private final Thread scheduleThread;
    /**
     * True while a BACK_GROUND task is in the pool; run sets it and that task clears it when it
     * ends, so background tasks do not overlap.
     */
    private final AtomicBoolean backgroundRunning;
    private static GlobalQueueProcessor ourInstance;
    private AtomicBoolean shutdown;
    private final Lock queueLock;
    private final Condition condition;
    /**
     * Records a wakeup from execute so one that arrives while the loop is busy is not lost:
     * blockingOrShutdown consumes it and skips waiting.
     */
    private final AtomicBoolean signaled;


    public static GlobalQueueProcessor getInstance() {
        synchronized (GlobalQueueProcessor.class) {
            if (ourInstance == null) {
                ourInstance = new GlobalQueueProcessor();
            }
            return ourInstance;
        }
    }

    private GlobalQueueProcessor() {
        // Grows from 1 to 40 threads; the SynchronousQueue holds no tasks, so each execute either
        // reaches an idle or new thread or goes to the rejection handler.
        this.threadPoolExecutor = new ThreadPoolExecutor(1,
                40, 10000L, TimeUnit.MICROSECONDS,
                new SynchronousQueue<Runnable>(true),
                new QueueThreadFactory("Global"), new GlobalQueueRejectedExecutionHandler());
        this.highPriority = new LinkedBlockingQueue<Runnable>();
        this.defaultPriority = new LinkedBlockingQueue<Runnable>();
        this.lowPriority = new LinkedBlockingQueue<Runnable>();
        this.backgroundPriority = new LinkedBlockingQueue<Runnable>();
        this.scheduleThread = new Thread(this, "Dispatch_Queue_Global_Schedule_Thread");
        this.backgroundRunning = new AtomicBoolean(false);
        this.queueLock = new ReentrantLock();
        this.signaled = new AtomicBoolean(false);
        this.shutdown = new AtomicBoolean(false);
        this.condition = queueLock.newCondition();
        this.scheduleThread.setDaemon(true);
        this.scheduleThread.start();
    }


    private void runBackgroundThread(final Runnable runnable) {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (runnable != null) {
                        runnable.run();
                    }
                } finally {
                    // Cleared before signaling, so the loop, once woken, can start the next
                    // background task.
                    backgroundRunning.set(false);
                    try {
                        queueLock.lock();
                        condition.signal();
                    } finally {
                        queueLock.unlock();
                    }
                }
            }
        });
    }

    public void destroy() {
        synchronized (GlobalQueueProcessor.class) {
            // Only stops new execute calls; tasks already queued are still dispatched before the
            // loop exits.
            shutdown.set(true);
            try {
                queueLock.lock();
                condition.signal();
                // Clearing the instance lets getInstance build a new processor while the old loop
                // drains.
                ourInstance = null;
            } finally {
                queueLock.unlock();
            }
        }
    }

    public boolean execute(Runnable runnable, GlobalQueuePriority globalQueuePriority) {
        if (runnable != null && !shutdown.get()) {
            boolean result = false;
            switch (globalQueuePriority) {
                case HIGH:
                    result = highPriority.offer(runnable);
                    break;
                case DEFAULT:
                    result = defaultPriority.offer(runnable);
                    break;
                case LOW:
                    result = lowPriority.offer(runnable);
                    break;
                case BACK_GROUND:
                    result = backgroundPriority.offer(runnable);
                    break;
            }
            try {
                queueLock.lock();
                // Set under the lock so the loop cannot miss it between checking the flag and
                // starting to wait.
                signaled.set(true);
                condition.signal();
            } finally {
                queueLock.unlock();
            }
            return result;
        } else {
            return false;
        }
    }

    @Override
    public void run() {
        while (true) {
            GlobalQueuePriority globalQueuePriority = null;
            // Strict order: a LOW task is taken only when HIGH and DEFAULT are empty at that
            // moment, so a steady stream of HIGH submissions keeps DEFAULT waiting.
            Runnable runnable = highPriority.poll();
            if (runnable != null) {
                globalQueuePriority = GlobalQueuePriority.HIGH;
            } else {
                runnable = defaultPriority.poll();
                if (runnable != null) {
                    globalQueuePriority = GlobalQueuePriority.DEFAULT;
                } else {
                    runnable = lowPriority.poll();
                    if (runnable != null) {
                        globalQueuePriority = GlobalQueuePriority.LOW;
                    }
                }
            }
            if (runnable != null) {
                try {
                    threadPoolExecutor.execute(runnable);
                    continue;
                } catch (Exception e) {
                    // If the pool throws, the task goes to the tail of its own level's queue and
                    // is tried again on a later pass.
                    execute(runnable, globalQueuePriority);
                    continue;
                }
            }
            
            if (backgroundPriority.peek() != null) {
                // Only one background task at a time; if one is running, the loop falls through to
                // wait until that task signals.
                if (backgroundRunning.compareAndSet(false, true)) {
                    Runnable backgroundRunnable = backgroundPriority.poll();
                    runBackgroundThread(backgroundRunnable);
                    continue;
                }
            }
            
            try {
                queueLock.lock();
                // On shutdown with empty queues the lock is released here and the loop ends;
                // otherwise it is released after the try.
                if (blockingOrShutdown()) {
                    queueLock.unlock();
                    break;
                }
            } catch (InterruptedException e) {
                condition.signal();
            }
            queueLock.unlock();
        }
    }

    private boolean blockingOrShutdown() throws InterruptedException {
        // Block until a signal is received or timeout
        if (!signaled.compareAndSet(true, false)) {
            // Shutdown completes only once all four queues are empty, so work queued before
            // destroy is dispatched first.
            if (shutdown.get() && highPriority.isEmpty() && defaultPriority.isEmpty() && lowPriority.isEmpty() && backgroundPriority.isEmpty()) {
                threadPoolExecutor.shutdown();
                // Waits without queueLock, which a finishing background task takes to signal.
                queueLock.unlock();
                try {
                    threadPoolExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } finally {
                    queueLock.lock();
                }
                return true;
            }
            // Bounded wait: after five seconds the loop polls every queue again even if no signal
            // came.
            condition.await(5, TimeUnit.SECONDS);
        }
        return false;
    }


    /**
     * Called when no pool thread can take a task: put blocks the schedule thread until a worker
     * takes the task from the SynchronousQueue, which throttles dispatch instead of dropping work.
     */
    private static class GlobalQueueRejectedExecutionHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
            if (!threadPoolExecutor.isShutdown()) {
                try {
                    threadPoolExecutor.getQueue().put(runnable);
                } catch (InterruptedException e) {
                    // An interrupted put becomes a rejection, which run catches and requeues.
                    throw new RejectedExecutionException();
                }
            }
        }
    }


}
