/*
 * Tests HSWorkLock in two steps. Lock(300) with nobody notifying must return after about its
 * timeout, between 250 and 2000 ms. A thread that calls Lock(0) must then be released by NotifyAll
 * within two seconds.
 */
package com.elveren.workqueue;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class HSWorkLockTest {

    @Test
    public void lockTimesOutWithoutNotifyAndNotifyAllWakesAWaiter() throws Exception {
        HSWorkLock lock = new HSWorkLock();
        long start = System.currentTimeMillis();
        lock.Lock(300);
        long waited = System.currentTimeMillis() - start;
        assertTrue(waited >= 250 && waited < 2000);

        CountDownLatch woke = new CountDownLatch(1);
        Thread waiter = new Thread(() -> {
            lock.Lock(0);
            woke.countDown();
        });
        // As a daemon, a waiter that is never woken does not keep the JVM running after the test.
        waiter.setDaemon(true);
        waiter.start();
        lock.NotifyAll();
        assertTrue(woke.await(2, TimeUnit.SECONDS));
    }
}
