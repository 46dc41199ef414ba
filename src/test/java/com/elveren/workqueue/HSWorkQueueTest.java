/*
 * Tests HSWorkQueue through five scenarios, each on a queue from getInstance under its own name
 * and stopped with ForceStopAll: command order on one worker, order and minimum wait of delayed
 * works, abandonment of works that outlive their timeout, pool growth to its maximum with reuse,
 * and thread shutdown. Works run on worker threads, so they report back through latches,
 * semaphores and concurrent collections. assertNoThreadLeft then finds a queue's threads by name.
 */
package com.elveren.workqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class HSWorkQueueTest {

    @Test
    public void commandWorksRunInPostingOrderOnTheQueuesWorkers() throws Exception {
        HSWorkQueue queue = HSWorkQueue.getInstance(1, "Command");
        List<String> posted = Arrays.asList("A", "B", "C", "D", "E", "F");
        CountDownLatch done = new CountDownLatch(posted.size());
        List<String> order = new CopyOnWriteArrayList<>();
        Set<String> names = ConcurrentHashMap.newKeySet();
        // One worker, posted in a burst: the later works wait in its queue while A runs.
        for (String name : posted) {
            queue.PostCommandWork(name, () -> {
                // Only A sleeps, so B to F are all waiting behind it, and order checks that they
                // are released in posting order.
                sleep(name.equals("A") ? 200 : 0);
                order.add(name);
                names.add(Thread.currentThread().getName());
                done.countDown();
            });
        }
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertEquals(posted, order);
            // One thread name means every work ran on the single worker, whose name ends with the
            // queue name "Command".
            assertEquals(Collections.singleton("HSWorkQueue_Worker_Command"), names);
        } finally {
            queue.ForceStopAll();
        }
    }

    @Test
    public void delayWorksRunInStartTimeOrderAndNotBeforeTheirDelay() throws Exception {
        HSWorkQueue queue = HSWorkQueue.getInstance(1, "Delay");
        CountDownLatch done = new CountDownLatch(4);
        List<String> order = new CopyOnWriteArrayList<>();
        try {
            for (String name : new String[]{"300", "100", "200 first", "200 second"}) {
                // The first three characters give the delay, so "300" gives 300 and "200 first"
                // gives 200; the two 200 ms works tie on delay and check that posting order breaks
                // the tie.
                long delay = Long.parseLong(name.substring(0, 3));
                long posted = System.currentTimeMillis();
                queue.PostDelayWork(name, () -> {
                    // A work that runs before its delay has passed records itself with an " early"
                    // suffix, which makes the order assertion fail.
                    order.add(System.currentTimeMillis() - posted >= delay ? name : name + " early");
                    done.countDown();
                }, delay);
            }
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertEquals(Arrays.asList("100", "200 first", "200 second", "300"), order);
        } finally {
            queue.ForceStopAll();
        }
    }

    @Test
    public void overrunningWorkIsAbandonedAndTheWorkBehindItRuns() throws Exception {
        HSWorkQueue queue = HSWorkQueue.getInstance(1, "Timeout");
        try {
            // Timeout 0 lets a work run past the monitor's one-second check.
            CountDownLatch longDone = new CountDownLatch(1);
            queue.PostCommandWork("long", () -> {
                sleep(1200);
                longDone.countDown();
            }, 0);
            // Waiting here ensures the long work finished, and was not abandoned, before the spin
            // rounds begin.
            assertTrue(longDone.await(5, TimeUnit.SECONDS));
            // Twice on the same worker: the replacement thread is watched like the first.
            for (int i = 0; i < 2; i++) {
                CountDownLatch started = new CountDownLatch(1);
                CountDownLatch after = new CountDownLatch(1);
                queue.PostCommandWork("spin", () -> {
                    started.countDown();
                    spinWithSlowCleanup();
                }, 500);
                assertTrue(started.await(5, TimeUnit.SECONDS));
                // Posted after spin has started, so it waits behind spin on the one worker and
                // finishes only if the worker carries on.
                queue.PostCommandWork("after", after::countDown);
                assertTrue(after.await(5, TimeUnit.SECONDS));
            }
        } finally {
            queue.ForceStopAll();
        }
        // The check comes after the finally, so it sees the queue after ForceStopAll; every thread
        // of "Timeout", including the spin threads, must be gone.
        assertNoThreadLeft("Timeout");
    }

    @Test
    public void poolGrowsToMaxThenQueuesAndReusesItsWorkers() throws Exception {
        HSWorkQueue queue = HSWorkQueue.getInstance(2, "Pool");
        Set<Thread> workers = ConcurrentHashMap.newKeySet();
        Semaphore done = new Semaphore(0);
        Runnable work = () -> {
            workers.add(Thread.currentThread());
            done.release();
        };
        // A and B go on only when both run at once, so B needs a second worker; C to E come
        // while both are busy.
        Semaphore started = new Semaphore(0);
        CyclicBarrier both = new CyclicBarrier(2);
        Runnable together = () -> {
            started.release();
            try {
                both.await(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                return;
            }
            sleep(100);
            work.run();
        };
        try {
            queue.PostCommandWork("A", together);
            // Waiting for A to start before posting B means A already holds a worker, so B can
            // only start on a second one.
            assertTrue(started.tryAcquire(5, TimeUnit.SECONDS));
            queue.PostCommandWork("B", together);
            assertTrue(started.tryAcquire(5, TimeUnit.SECONDS));
            for (String name : new String[]{"C", "D", "E"}) {
                queue.PostCommandWork(name, work);
            }
            // Five permits are expected: C, D and E, plus A and B, which call work after the
            // barrier opens.
            assertTrue(done.tryAcquire(5, 5, TimeUnit.SECONDS));
            // Posted after all ended, F runs on one of the same two workers.
            queue.PostCommandWork("F", work);
            assertTrue(done.tryAcquire(1, 5, TimeUnit.SECONDS));
            // Six works ran on exactly two threads, so the pool stopped at its maximum of two and
            // F reused one of them.
            assertEquals(2, workers.size());
        } finally {
            queue.ForceStopAll();
        }
    }

    @Test
    public void forceStopAllEndsEveryThreadOfTheQueue() throws Exception {
        HSWorkQueue queue = HSWorkQueue.getInstance(2, "Stop");
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch idle = new CountDownLatch(1);
        queue.PostCommandWork("busy", () -> {
            started.countDown();
            // The 60 s sleep keeps this work running past the test, so ForceStopAll has to end a
            // busy worker's thread.
            sleep(60000);
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Posted while busy holds the first worker, so idle counting down shows a second worker
        // exists before the stop.
        queue.PostCommandWork("quick", idle::countDown);
        // This leaves a delayed work still pending when ForceStopAll runs.
        queue.PostDelayWork("later", () -> { }, 60000);
        assertTrue(idle.await(5, TimeUnit.SECONDS));
        queue.ForceStopAll();
        assertNoThreadLeft("Stop");
    }

    private static void assertNoThreadLeft(String queueName) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches names that start with "HSWorkQueue_" and end with "_" plus the queue name,
            // as in HSWorkQueue_Worker_Command; each match gets up to five seconds to die.
            if (thread.getName().startsWith("HSWorkQueue_") && thread.getName().endsWith("_" + queueName)) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    /**
     * The sleep helper swallows interrupts, so the loop ends only when an exception escapes it.
     * The finally then busy-waits 300 ms with yield instead of sleeping.
     */
    private static void spinWithSlowCleanup() {
        try {
            while (true) {
                sleep(50);
            }
        } finally {
            // Cleanup that outlasts the replacement's start, as a finally block may.
            long end = System.currentTimeMillis() + 300;
            while (System.currentTimeMillis() < end) {
                Thread.yield();
            }
        }
    }

    /**
     * Swallows InterruptedException without restoring the interrupt flag, so an interrupt only
     * cuts the current sleep short.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
