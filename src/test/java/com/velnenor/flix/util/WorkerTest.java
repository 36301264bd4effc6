/*
 * Checks the Worker with LogTask, whose onExecute runs on the worker thread and can be held on a
 * latch, and whose onFinish must run on the thread that posted it. Tests hold the first task on
 * its latch so that the others queue behind it. They then release it and wait for the log to fill.
 */
package com.velnenor.flix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import com.velnenor.home.HomeStart;

/** The Worker runs tasks one at a time in posting order and finishes them on the poster's thread. */
@RunWith(RobolectricTestRunner.class)
public class WorkerTest {

    /**
     * Synchronized because onExecute adds to it on the worker thread while the test thread reads
     * it.
     */
    private final List<String> mLog = Collections.synchronizedList(new ArrayList<String>());

    private class LogTask extends Worker.Task {
        final String mName;
        final CountDownLatch mRelease;
        final CountDownLatch mStarted = new CountDownLatch(1);
        Thread mExecuteThread;
        Thread mFinishThread;

        LogTask(String name, CountDownLatch release) {
            mName = name;
            mRelease = release;
        }

        /**
         * Signals mStarted before blocking, so a test knows the task is running. A latch of 0 does
         * not block, and the 5-second wait bounds a latch that is never released.
         */
        @Override
        public void onExecute() {
            mExecuteThread = Thread.currentThread();
            mStarted.countDown();
            try {
                mRelease.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            mLog.add("execute " + mName);
        }

        @Override
        public void onFinish() {
            mFinishThread = Thread.currentThread();
            mLog.add("finish " + mName);
        }
    }

    /** Lets the main looper run the finish steps until the log holds the given number of lines. */
    private void waitForLog(int lines) throws InterruptedException {
        HomeStart.waitFor(() -> mLog.size() >= lines);
        // Runs any finish steps still queued on the main looper once the log has reached the
        // count.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tasksRunInPostingOrderAndFinishOnThePostingThread() throws InterruptedException {
        Worker worker = new Worker("test", 0);
        CountDownLatch release = new CountDownLatch(1);
        LogTask a = new LogTask("a", release);
        LogTask b = new LogTask("b", new CountDownLatch(0));
        LogTask c = new LogTask("c", new CountDownLatch(0));
        worker.post(a);
        worker.post(b);
        worker.post(c);
        // A task already in the queue is not queued twice.
        worker.post(b);
        release.countDown();
        waitForLog(6);
        assertEquals(Arrays.asList("execute a", "finish a", "execute b", "finish b",
                "execute c", "finish c"), mLog);
        assertNotSame(Thread.currentThread(), a.mExecuteThread);
        assertSame(Thread.currentThread(), a.mFinishThread);
        worker.close();
    }

    @Test
    public void cancelledTasksNeitherRunNorFinish() throws InterruptedException {
        Worker worker = new Worker();
        CountDownLatch release = new CountDownLatch(1);
        LogTask running = new LogTask("running", release);
        worker.post(running);
        worker.post(new LogTask("queued", new CountDownLatch(0)));
        // Waiting for the start makes sure cancelAll meets one task running and one still queued.
        running.mStarted.await(5, TimeUnit.SECONDS);
        // The running task is flagged too: it ends its work but gets no finish.
        worker.cancelAll();
        release.countDown();
        waitForLog(1);
        LogTask later = new LogTask("later", new CountDownLatch(0));
        worker.post(later);
        waitForLog(3);
        // Task queued never executes and running gets no finish, while later, posted after
        // cancelAll, runs normally.
        assertEquals(Arrays.asList("execute running", "execute later", "finish later"), mLog);
        worker.close();
    }
}
