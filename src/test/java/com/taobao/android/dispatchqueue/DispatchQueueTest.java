/*
 * Robolectric tests of the dispatch queue library: global priority queues, serial and concurrent
 * named queues, looper and main queues, delays, cancellation, destroy, exceptions from sync,
 * groups and once. The global queues, GlobalQueueProcessor and the DelayQueueProcessor singleton
 * are shared by the whole process. The test that swaps the singleton puts the old one back in
 * finally, and the priority test frees its blocked workers before it ends. Work posted to the main
 * queue runs only when the test idles the shadow main looper, which is why those tests step it by
 * hand.
 */
package com.taobao.android.dispatchqueue;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.taobao.android.dispatchqueue.queue.DelayQueueProcessor;
import com.taobao.android.dispatchqueue.queue.GlobalQueuePriority;
import com.taobao.android.dispatchqueue.queue.GlobalQueueProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DispatchQueueTest {

    @Test
    public void highGlobalWorkQueuedAfterLowRunsFirst() throws Exception {
        Queue high = DispatchUtil.getGlobalQueue(GlobalQueuePriority.HIGH);
        // With no permits, each of the 40 tasks below blocks until the gate is released.
        Semaphore gate = new Semaphore(0);
        // 40 tasks fill the global pool; the 41st blocks the scheduler until a worker is free.
        for (int i = 0; i < 40; i++) high.async(() -> gate.acquireUninterruptibly());
        // This extra task is the one held by the scheduler, so the low and high tasks after it
        // must wait in their queues.
        high.async(() -> null);
        List<String> order = new Vector<>();
        CountDownLatch done = new CountDownLatch(2);
        // The low task is queued before the high one.
        DispatchUtil.getGlobalQueue(GlobalQueuePriority.LOW).async(() -> { order.add("low"); done.countDown(); });
        high.async(() -> { order.add("high"); done.countDown(); });
        gate.release(); // one worker free: it takes the queued tasks one by one
        assertTrue(done.await(5, SECONDS));
        // Frees the remaining blocked workers so later tests do not find the global pool full.
        gate.release(40);
        // The high task ran first even though it was queued after the low one.
        assertEquals(List.of("high", "low"), order);
    }

    @Test
    public void serialQueueKeepsOrderOnOneThread() throws Exception {
        // The queue created with type 0 is held to the same serial checks as the SERIAL one.
        for (Queue queue : new Queue[]{DispatchUtil.createQueue("s", QueueType.SERIAL), DispatchUtil.createQueue("n", 0)}) {
            List<Integer> order = new Vector<>();
            HashSet<Thread> threads = new HashSet<>();
            for (int i = 0; i < 20; i++) {
                int n = i;
                queue.async(() -> {
                    // The 1 ms sleep lets the tasks overlap in time if the queue ever ran two at
                    // once.
                    sleep(1);
                    threads.add(Thread.currentThread());
                    order.add(n);
                });
            }
            // sync is queued after the 20 async tasks, so seeing 20 shows it ran after all of
            // them; the loop below then checks first-in, first-out order.
            assertEquals(20, (int) queue.sync(order::size));
            for (int i = 0; i < 20; i++) assertEquals(i, (int) order.get(i));
            assertEquals(1, threads.size());
            queue.destroy(1, SECONDS);
        }
    }

    @Test
    public void looperAndMainQueuesRunOnTheirLooper() throws Exception {
        HandlerThread thread = new HandlerThread("q");
        thread.start();
        Queue looper = DispatchUtil.createQueue(thread.getLooper());
        // A sync task on a looper queue runs on that looper's thread, and inside it the current
        // queue is that queue and not the main one.
        assertSame(thread, looper.sync(Thread::currentThread));
        assertSame(looper, looper.sync(DispatchUtil::getCurrentQueue));
        assertFalse(looper.sync(DispatchUtil::isMainQueue));
        thread.quitSafely();

        // Under Robolectric the test itself runs on the main looper thread.
        assertTrue(DispatchUtil.isMainQueue());
        Queue main = DispatchUtil.getMainQueue();
        Future<Boolean> inside = main.async(() -> Looper.myLooper() == Looper.getMainLooper()
                && DispatchUtil.getCurrentQueue() == main && DispatchUtil.isMainQueue());
        // async on the main queue posts the task and does not run it inline, so it is not done
        // until the looper is idled.
        assertFalse(inside.isDone());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(inside.get());
    }

    @Test
    public void delayedAsyncWaitsForItsDelay() throws Exception {
        Queue queue = DispatchUtil.createQueue("d", QueueType.CONCURRENT);
        long start = System.nanoTime();
        Future<Long> ran = queue.async(System::nanoTime, 300, MILLISECONDS);
        // This uses real time: at least 300 ms must pass before the task runs.
        assertTrue(ran.get() - start >= MILLISECONDS.toNanos(300));

        Future<String> main = DispatchUtil.getMainQueue().async(() -> "ran", 1, SECONDS);
        // Main queue delays follow the shadow looper clock: 999 ms is not enough, and the extra 1
        // ms reaches the full second.
        shadowOf(Looper.getMainLooper()).idleFor(999, MILLISECONDS);
        assertFalse(main.isDone());
        shadowOf(Looper.getMainLooper()).idleFor(1, MILLISECONDS);
        assertEquals("ran", main.get());
    }

    /**
     * The timeout guards against a hang, since the task sleeps for 10 seconds.
     */
    @Test(timeout = 20000)
    public void cancelledTaskStopsAndIsNotRerun() throws Exception {
        // The timer of a zero delay fires before schedule returns.
        Field instance = DelayQueueProcessor.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        // ourInstance is the private static singleton; the old one is saved so it can be restored.
        Object old = instance.get(null);
        DelayQueueProcessor firesFirst = new DelayQueueProcessor() {
            @Override
            public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
                // timer.get() blocks until the timer's callable has run and ignores its failure,
                // so schedule still returns the future.
                ScheduledFuture<V> timer = super.schedule(callable, delay, unit);
                try {
                    timer.get();
                } catch (Exception ignored) {
                }
                return timer;
            }
        };
        // The delayed async below goes through this substitute.
        instance.set(null, firesFirst);
        try {
            Queue queue = DispatchUtil.createQueue("c", QueueType.CONCURRENT);
            AtomicInteger runs = new AtomicInteger();
            CountDownLatch started = new CountDownLatch(1);
            Future<Object> task = queue.async(() -> {
                runs.incrementAndGet();
                started.countDown();
                Thread.sleep(10000);
                return null;
            }, 0, MILLISECONDS);
            assertTrue(started.await(5, SECONDS));
            assertFalse(task.isDone());
            // cancel(true) is expected to succeed while the task is still sleeping.
            assertTrue(task.cancel(true));
            queue.destroy(5, SECONDS);
            // After cancel and destroy the body has still run only once.
            assertEquals(1, runs.get());
        } finally {
            // The substitute's own timer is shut down and the original singleton put back, even if
            // an assertion failed.
            firesFirst.destroy();
            instance.set(null, old);
        }
    }

    @Test(timeout = 20000)
    public void globalDestroyWhileBackgroundTaskRuns() throws Exception {
        GlobalQueueProcessor processor = GlobalQueueProcessor.getInstance();
        CountDownLatch release = new CountDownLatch(1);
        // The background task blocks on the latch and returns its worker thread so the test can
        // check afterwards that the thread ended.
        Future<Thread> worker = DispatchUtil.getGlobalQueue(GlobalQueuePriority.BACK_GROUND).async(() -> {
            release.await();
            return Thread.currentThread();
        });
        // Gives the task time to start before the processor is destroyed under it.
        sleep(200);
        processor.destroy();
        sleep(200); // the scheduler now waits for the pool to end
        release.countDown();
        // The result must arrive within 5 s after the release, and the worker thread must then end
        // within another 5 s.
        worker.get(5, SECONDS).join(5000);
        assertFalse(worker.get().isAlive());
    }

    @Test
    public void syncOfThrowingTask() throws Exception {
        Queue queue = DispatchUtil.createQueue("t", QueueType.SERIAL);
        IllegalStateException thrown = new IllegalStateException();
        try {
            // The Callable form wraps what the task threw in an ExecutionException.
            queue.sync(() -> { throw thrown; });
            fail();
        } catch (ExecutionException e) {
            assertSame(thrown, e.getCause());
        }
        try {
            // The cast picks the Runnable overload, which throws the same exception object
            // unwrapped.
            queue.sync((Runnable) () -> { throw thrown; });
            fail();
        } catch (IllegalStateException e) {
            assertSame(thrown, e);
        }
        // The queue still works after two tasks that threw.
        assertEquals("ok", queue.sync(() -> "ok"));
    }

    @Test
    public void groupAwaitAndNotify() throws Exception {
        Group group = DispatchUtil.createGroup();
        Queue queue = DispatchUtil.createQueue("g", QueueType.CONCURRENT);
        AtomicInteger count = new AtomicInteger();
        for (int i = 0; i < 3; i++) group.async(() -> { sleep(100); count.incrementAndGet(); }, queue);
        // A task that throws is counted as leaving the group too, or the await below would not
        // return.
        group.async(() -> { throw new IllegalStateException(); }, queue);
        // This manual enter is balanced by the leave in the thread started next.
        group.enter();
        new Thread(() -> { sleep(100); count.incrementAndGet(); group.leave(); }).start();
        queue.async(() -> { group.await(); return null; }).get(5, SECONDS);
        // 4 is the three async tasks plus the manual thread; the throwing task adds nothing.
        assertEquals(4, count.get());

        group.async(() -> { sleep(100); count.incrementAndGet(); }, queue);
        AtomicInteger seen = new AtomicInteger();
        CountDownLatch notified = new CountDownLatch(1);
        group.notify(() -> { seen.set(count.get()); notified.countDown(); }, queue);
        assertTrue(notified.await(5, SECONDS));
        // notify ran only after the task added later, so it saw the count at 5.
        assertEquals(5, seen.get());
    }

    @Test(timeout = 20000)
    public void groupLeaveWakesEveryWaiter() throws Exception {
        // enter returns the group, so it is already entered once here.
        Group group = DispatchUtil.createGroup().enter();
        Queue queue = DispatchUtil.createQueue("w", QueueType.CONCURRENT);
        CountDownLatch notified = new CountDownLatch(1);
        Future<Object> waiter = queue.async(() -> { group.await(); return null; });
        new Thread(() -> group.notify(notified::countDown, queue)).start();
        // Gives the waiter and the notify call time to register before the single leave.
        sleep(300);
        group.leave();
        waiter.get(5, SECONDS);
        assertTrue(notified.await(5, SECONDS));
    }

    @Test
    public void onceRunsOneTime() throws Exception {
        Once once = DispatchUtil.createOnce();
        AtomicInteger runs = new AtomicInteger();
        AtomicInteger sawDone = new AtomicInteger();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            Thread t = new Thread(() -> {
                once.once(() -> { sleep(100); runs.incrementAndGet(); });
                // All 8 threads see runs at 1, so every caller returned only after the 100 ms body
                // finished.
                if (runs.get() == 1) sawDone.incrementAndGet();
            });
            threads.add(t);
            t.start();
        }
        for (Thread t : threads) t.join(5000);
        // A call after the first run does not run its body.
        once.once(runs::incrementAndGet);
        assertEquals(1, runs.get());
        assertEquals(8, sawDone.get());

        Once throwing = DispatchUtil.createOnce();
        try {
            throwing.once(() -> { throw new IllegalStateException(); });
        } catch (IllegalStateException expected) {
        }
        // A body that threw still counts as done, so this body does not run and runs stays at 1.
        throwing.once(runs::incrementAndGet);
        assertEquals(1, runs.get());
    }

    /**
     * Swallows interruption so the lambdas above need not declare InterruptedException.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
