/*
 * Checks the Scheduler with LogTask, which logs its name on each update, logs +name and -name when
 * added or removed, and ends after a set number of updates. Regular tasks are driven by explicit
 * update calls. Delayed tasks run off the main looper, whose Robolectric clock the tests advance.
 */
package com.velnenor.flix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Scheduler's order of regular tasks, changes made during an update, and delayed tasks. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    private final List<String> mLog = new ArrayList<>();

    /** Logs its name on each update and stays for the given number of updates. */
    private class LogTask implements Scheduler.ExtendedTask {
        final String mName;
        /**
         * Counts down in onUpdate, and the task ends on the update that brings it to 0, so a value
         * of 1 means a single update.
         */
        int mUpdatesLeft;
        /**
         * An optional hook run inside onUpdate, used to change the scheduler in the middle of an
         * update.
         */
        Runnable mOnUpdate;
        /**
         * Holds the time passed to the latest update, so a test can check what a delayed task was
         * given.
         */
        long mLastTime;

        LogTask(String name, int updates) {
            mName = name;
            mUpdatesLeft = updates;
        }

        @Override
        public boolean onUpdate(long time) {
            mLastTime = time;
            mLog.add(mName);
            if (mOnUpdate != null) {
                mOnUpdate.run();
            }
            return --mUpdatesLeft > 0;
        }

        @Override
        public void onAddedTo(Scheduler scheduler) {
            mLog.add("+" + mName);
        }

        @Override
        public void onRemovedFrom(Scheduler scheduler) {
            mLog.add("-" + mName);
        }
    }

    @Test
    public void tasksRunInAddingOrderUntilTheyAreDone() {
        Scheduler scheduler = new Scheduler();
        LogTask a = new LogTask("a", 1);
        LogTask b = new LogTask("b", 2);
        LogTask c = new LogTask("c", 3);
        // addTask returns false for a task not yet present and true for one already there; in that
        // case b is removed and added again.
        assertFalse(scheduler.addTask(a));
        scheduler.addTask(b);
        scheduler.addTask(c);
        // Adding a task again moves it to the end.
        assertTrue(scheduler.addTask(b));
        assertEquals(Arrays.asList("+a", "+b", "+c", "-b", "+b"), mLog);
        mLog.clear();
        scheduler.update(10);
        // The order is a, c, b because b was moved to the end. Task a ends after its one update
        // and is removed at once, before c runs.
        assertEquals(Arrays.asList("a", "-a", "c", "b"), mLog);
        mLog.clear();
        scheduler.update(20);
        assertEquals(Arrays.asList("c", "b", "-b"), mLog);
        mLog.clear();
        scheduler.update(30);
        assertEquals(Arrays.asList("c", "-c"), mLog);
        assertFalse(scheduler.hasRegularTasks());
        assertEquals(30, c.mLastTime);
    }

    @Test
    public void changesDuringAnUpdateTakeEffectInThatUpdate() {
        final Scheduler scheduler = new Scheduler();
        final LogTask added = new LogTask("added", 1);
        final LogTask removed = new LogTask("removed", 5);
        LogTask first = new LogTask("first", 5);
        first.mOnUpdate = new Runnable() {
            @Override
            public void run() {
                scheduler.removeTask(removed);
                scheduler.addTask(added);
            }
        };
        LogTask last = new LogTask("last", 5);
        scheduler.addTask(first);
        scheduler.addTask(removed);
        scheduler.addTask(last);
        mLog.clear();
        scheduler.update(1);
        // Task removed is taken out before its turn and never runs. Task added is appended, so it
        // runs after last in this same update and, having one update, is removed.
        assertEquals(Arrays.asList("first", "-removed", "+added", "last", "added", "-added"),
                mLog);
        assertFalse(scheduler.hasTask(removed));
        assertFalse(scheduler.hasTask(added));
        assertTrue(scheduler.hasTask(last));
        // A forced update that ends the task removes it.
        last.mUpdatesLeft = 1;
        // updateTask updates one task outside update() and returns its result; a false result
        // removes the task.
        assertFalse(scheduler.updateTask(last));
        assertFalse(scheduler.hasTask(last));
    }

    @Test
    public void delayedTaskRunsAtItsTimesUntilDoneOrRemoved() {
        Scheduler scheduler = new Scheduler();
        LogTask task = new LogTask("d", 3);
        long start = scheduler.getTime();
        // The first run comes 100 after adding, then one every 50; the task receives start + 100,
        // then start + 150.
        scheduler.addDelayedTask(task, 100, 50);
        assertTrue(scheduler.hasTask(task));
        mLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertTrue(mLog.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("d"), mLog);
        assertEquals(start + 100, task.mLastTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(start + 150, task.mLastTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The third update ends the task.
        assertEquals(Arrays.asList("d", "d", "d", "-d"), mLog);
        assertFalse(scheduler.hasTask(task));

        // A removed delayed task runs no more.
        LogTask removed = new LogTask("r", 10);
        // After runs at 10 and 20 and then removal, idling another 100 must log nothing.
        scheduler.addDelayedTask(removed, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        assertTrue(scheduler.removeTask(removed));
        mLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(mLog.isEmpty());
        assertTrue(scheduler.getAllTasks().isEmpty());
    }
}
