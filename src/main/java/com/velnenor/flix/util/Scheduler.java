package com.velnenor.flix.util;

import android.os.Handler;
import android.os.SystemClock;

import com.velnenor.flix.debug.FlixConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A scheduler that can schedule tasks for immediate or delayed execution.
 */
public class Scheduler {

    //~ Inner Interfaces ---------------------------------------------------------------------------

    /**
     * An update task.
     */
    public interface Task {
        /**
         * Perform a time update.
         *
         * @param time The current time in milliseconds.
         * @return <code>true</code> to keep the task scheduled, <code>false</code> to remove it
         *         (in the latter case the task will not be called again before it is added again).
         */
        boolean onUpdate(long time);
    }

    /**
     * An extended task, that can be notified when added or removed.
     */
    public interface ExtendedTask extends Task {

        /**
         * Invoked when the task is added to a scheduler.
         *
         * @param scheduler The scheduler that the task was added to.
         */
        void onAddedTo(Scheduler scheduler);

        /**
         * Invoked after the task has been removed from a scheduler.
         *
         * @param scheduler The scheduler that the task was removed from.
         */
        void onRemovedFrom(Scheduler scheduler);
    }

    /**
     * Posts and cancels HandlerTask runs at an absolute time on the SystemClock.uptimeMillis()
     * base, which is the base HandlerTask uses for mHandlerNext.
     */
    public interface DelayHandler {
        void postRunnable(Runnable runnable, long time);

        void removeRunnable(Runnable runnable);
    }

    //~ Instance Fields ----------------------------------------------------------------------------

    protected final Object mTaskLock = new Object();
    protected final Object mDelayHandlerLock = new Object();
    protected DelayHandler mDelayHandler = new DefaultPostHandler();
    protected final List<Task> mRegularTasks = new ArrayList<Task>();
    /**
     * Synchronized because addTask() can append to it while update() is walking it.
     */
    protected final List<Task> mUpdatingTasks = Collections.synchronizedList(new ArrayList<Task>());
    protected long mLastUpdateTime;
    protected boolean mUpdating;
    protected boolean mBlocked;
    protected boolean mDebugTaskOrigins;
    protected Map<Task, Throwable> mTaskOriginsDebugList;
    protected boolean mUpdatesPaused;
    protected long mTotalPauseDuration;

    /**
     * Keeps track of delayed tasks.
     */
    protected final HashMap<Task, HandlerTask> mDelayedTasks = new HashMap<Task, HandlerTask>();

    /**
     * Pools that reuse HandlerTask and RunnableContainer objects. Each pool is guarded by its own
     * monitor, not by mTaskLock.
     */
    protected final ArrayList<HandlerTask> mHandlerTaskPool
                                               = new ArrayList<HandlerTask>();
    protected final ArrayList<RunnableContainer> mRunnableContainerPool
                                                 = new ArrayList<Scheduler.RunnableContainer>();
    protected final Map<Task, Object> mTaskToName = new HashMap<Task, Object>();
    protected final Map<Object, List<Task>> mNamedTasks =
            new HashMap<Object, List<Task>>();

    /**
     * True while no regular task has been removed since the current update began, which lets
     * update() skip the presence check.
     */
    protected boolean mCleanUpdate;
    /**
     * -1 means not paused; any other value is the uptime at which the pause began.
     */
    protected long mPauseTime = -1;

    /**
     * Runs a Runnable once. Returning false removes the container, and taskRemoved() then clears
     * it and puts it back in the pool.
     */
    private static final class RunnableContainer implements Task {
        Runnable mRunnable;

        @Override
        public boolean onUpdate(long time) {
            // Read once, the runnable may be cleared when the container is recycled
            Runnable runnable = mRunnable;
            if (runnable != null) {
                runnable.run();
            }
            return false;
        }
    }

    private static void assertTaskNotNull(Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Task must not be null.");
        }
    }

    //~ Methods ------------------------------------------------------------------------------------

    private HandlerTask obtainHandlerTask() {
        synchronized (mHandlerTaskPool) {
            if (mHandlerTaskPool.isEmpty()) {
                return new HandlerTask();
            } else {
                // Takes from the end so the ArrayList never shifts its elements.
                return mHandlerTaskPool.remove(mHandlerTaskPool.size() - 1);
            }
        }
    }

    private boolean removeRegularTask(Task task) {
        boolean removed;
        synchronized (mTaskLock) {
            // Callbacks run only when the task was really present, so removing an unknown task has
            // no side effects.
            removed = mRegularTasks.remove(task);
        }
        if (removed) {
            taskRemoved(task);
            removeTaskFromNamed(task);

            if (task instanceof ExtendedTask) {
                ((ExtendedTask) task).onRemovedFrom(this);
            }
            return true;
        }
        return false;
    }

    private void removeTaskFromNamed(Task task) {
        synchronized (mTaskLock) {
            // When no task has a name, this skips the hash lookup.
            if (!mTaskToName.isEmpty()) {
                Object name = mTaskToName.remove(task);
                if (name != null) {
                    List<Task> list = mNamedTasks.get(name);
                    list.remove(task);
                    if (list.isEmpty()) {
                        mNamedTasks.remove(name);
                    }
                }
            }
        }
    }

    private void taskRemoved(Task task) {
        if (task instanceof RunnableContainer) {
            RunnableContainer runnableContainer = (RunnableContainer) task;
            // Cleared before pooling so a pooled container holds no Runnable and cannot run a
            // stale one.
            runnableContainer.mRunnable = null;

            synchronized (mRunnableContainerPool) {
                if (FlixConfiguration.isDebugEnabled()
                        && mRunnableContainerPool.contains(runnableContainer)) {
                    throw new RuntimeException("Tried to recycle a RunnableContainer twice.");
                }
                mRunnableContainerPool.add(runnableContainer);
            }
        }

        if (FlixConfiguration.isDebugEnabled() && mDebugTaskOrigins) {
            synchronized (mTaskLock) {
                mTaskOriginsDebugList.remove(task);
            }
        }
    }

    /**
     * pos is the task's index in the update snapshot. Removals only shift tasks toward lower
     * indices, so pos and pos-1 are checked as cheap guesses before a full scan. For example, with
     * snapshot [A,B,C], if A is removed then B sits at index 0 of mRegularTasks while pos is 1. An
     * empty list means the task is gone.
     */
    private boolean wasTaskRemoved(Task task, int pos) {
        synchronized (mTaskLock) {
            int lastPos = mRegularTasks.size() - 1;
            if (lastPos < 0) {
                return true;
            }

            if (pos > lastPos) {
                pos = lastPos;
            }

            int fewBackPos = pos - (pos > 0 ? 1 : 0);
            if (mRegularTasks.get(pos) == task || mRegularTasks.get(fewBackPos) == task
                    || mRegularTasks.contains(task)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Adds a task with an initial delay before execution. If a task with the same reference already
     * exists in the scheduler, that task will be removed and the return value will be true.
     * Scheduling cannot be done while blocked.
     *
     * @param task The task to add.
     * @param initialDelay the initial time delay to pass.
     * @param delay the time frequency in between each {@link Task#onUpdate(long)} call.
     * @return True if an existing task was replaced, false otherwise.
     */
    public final boolean addDelayedTask(Task task, long initialDelay, long delay) {
        assertTaskNotNull(task);

        boolean hadTask;
        boolean blocked;
        //This need to fetched from the scheduler because the blocked variable might be updated
        //from another thread (i.e. the tasks might not be run after block)
        synchronized (mTaskLock) {
            // While blocked nothing is added, and the return is false, the same as "nothing
            // replaced".
            blocked = mBlocked;
            if(blocked) {
                return false;
            }
            hadTask = mDelayedTasks.containsKey(task);
            if (hadTask) {
                // The old HandlerTask is removed first, so each task has at most one HandlerTask
                // in mDelayedTasks.
                removeDelayedTask(task);
            }

            HandlerTask handlerTask = obtainHandlerTask();
            handlerTask.start(task, initialDelay, delay);
        }

        if (task instanceof ExtendedTask) {
            ((ExtendedTask) task).onAddedTo(this);
        }
        return hadTask;
    }

    /**
     * Adds a task to the scheduler. If a task with the same reference already exists in the
     * scheduler, that task will be removed and the return value will be true. Adding tasks cannot
     * be done while blocked.
     * <p/>
     * If the task is added during an update, it is also updated in that update.
     *
     * @param task the task added.
     * @return true if already added, false otherwise.
     */
    public final boolean addTask(Task task) {
        assertTaskNotNull(task);

        boolean hadTask;
        boolean blocked;
        //This need to fetched from the scheduler because the blocked variable might be updated
        //from another thread (i.e. the tasks might not be run after block)
        synchronized (mTaskLock) {
            blocked = mBlocked;
            if(blocked) {
                return false;
            }
            hadTask = mRegularTasks.contains(task);

            if (hadTask) {
                if (removeRegularTask(task)) {
                    // Marks the running update dirty, so tasks in its snapshot are checked before
                    // they run.
                    mCleanUpdate = false;
                }
            }
        }

        synchronized (mTaskLock) {
            // Appended, so a new task runs after every task already scheduled.
            mRegularTasks.add(task);
            if (FlixConfiguration.isDebugEnabled() && mDebugTaskOrigins) {
                mTaskOriginsDebugList.put(task, new Throwable());
            }
        }
        if (mUpdating && !mUpdatingTasks.contains(task)) {
            // update() re-reads the snapshot size on each pass, so this task also runs in the
            // current update.
            mUpdatingTasks.add(task);
        }

        onTaskAdded();

        if (task instanceof ExtendedTask) {
            ((ExtendedTask) task).onAddedTo(this);
        }
        return hadTask;
    }

    protected void onTaskAdded() {
    }

    /**
     * Gets all currently queued tasks. This includes both delayed tasks and regular tasks.
     *
     * @return the tasks waiting for execution.
     */
    public final List<Task> getAllTasks() {
        int size;
        synchronized (mTaskLock) {
            // Only a capacity hint; the lists may change between the two locked sections.
            size = mDelayedTasks.size() + mRegularTasks.size();
        }

        List<Task> allTasks = new ArrayList<Task>(size);
        synchronized (mTaskLock) {
            for (Task task : mDelayedTasks.keySet()) {
                allTasks.add(task);
            }
            for (Task task : mRegularTasks) {
                allTasks.add(task);
            }
        }

        return allTasks;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public final long getTime() {
        // Scheduler time excludes paused periods. For example, uptime 10000 with 2000 ms paused in
        // total gives 8000. While paused, the time stays frozen at mPauseTime minus the pause
        // total.
        if (mPauseTime == -1) {
            return SystemClock.uptimeMillis() - mTotalPauseDuration;
        } else {
            return mPauseTime - mTotalPauseDuration;
        }
    }

    public final boolean hasRegularTasks() {
        synchronized (mTaskLock) {
            return !mRegularTasks.isEmpty();
        }
    }

    /**
     * Verifies if a task is currently added or not.
     *
     * @param task the task to verify.
     * @return true if the task is in the scheduler, false otherwise.
     */
    public final boolean hasTask(Task task) {
        synchronized (mTaskLock) {
            if (mDelayedTasks.containsKey(task)) {
                return true;
            }
            if (mRegularTasks.contains(task)) {
                return true;
            }
        }
        return false;
    }

    final RunnableContainer obtainRunnableContainer(Runnable runnable) {
        synchronized (mRunnableContainerPool) {
            RunnableContainer runnableContainer;
            if (mRunnableContainerPool.isEmpty()) {
                runnableContainer = new RunnableContainer();
                runnableContainer.mRunnable = runnable;
            } else {
                runnableContainer = mRunnableContainerPool.remove(mRunnableContainerPool.size() - 1);
                runnableContainer.mRunnable = runnable;
            }
            return runnableContainer;
        }
    }

    protected final boolean removeDelayedTask(Task task) {
        HandlerTask handlerTask;
        synchronized (mTaskLock) {
            // Only the map entry is removed under mTaskLock; cancelling the handler and the
            // callbacks happen outside that lock.
            handlerTask = mDelayedTasks.remove(task);
        }
        if (handlerTask != null) {
            handlerTask.remove();

            taskRemoved(task);

            removeTaskFromNamed(task);

            if (task instanceof ExtendedTask) {
                ((ExtendedTask) task).onRemovedFrom(this);
            }
            return true;
        }
        return false;
    }

    /**
     * Removes a specified task. If present in the scheduler, the return value will be true.
     *
     * @param task the task to remove.
     * @return true if the task was present in the scheduler, false otherwise.
     */
    public final boolean removeTask(Task task) {
        // Delayed tasks are checked first; the method returns on the first successful removal.
        if (removeDelayedTask(task)) {
            return true;
        }
        if (removeRegularTask(task)) {
            mCleanUpdate = false;
            return true;
        }
        return false;
    }

    /**
     * Recycles a handler task. Remember to remove the task before recycling it.
     */
    protected final void recycleHandlerTask(HandlerTask handlerTask) {
        synchronized (mHandlerTaskPool) {
            // In debug builds, pooling the same object twice fails fast instead of letting two
            // callers share it later.
            if (FlixConfiguration.isDebugEnabled() && mHandlerTaskPool.contains(handlerTask)) {
                throw new RuntimeException("Tried to recycle a HandlerTask twice.");
            }
            mHandlerTaskPool.add(handlerTask);
        }
    }

    public final void update(final long time) {
        // Tasks are copied into a snapshot under the lock, so tasks can add or remove tasks from
        // onUpdate without breaking the walk.
        synchronized (mTaskLock) {
            if (mUpdatesPaused) {
                return;
            }

            for (int i = 0, n = mRegularTasks.size(); i < n; i++) {
                mUpdatingTasks.add(mRegularTasks.get(i));
            }
        }
        mLastUpdateTime = time;
        mUpdating = true;
        mCleanUpdate = true;

        // The size is re-read on each pass so tasks appended during the update are run as well.
        for (int i = 0; i < mUpdatingTasks.size(); i++) {
            Task task = mUpdatingTasks.get(i);
            //If tasks have been removed during this update, check that the task is still present
            //before updating it.
            boolean doCheck = mCleanUpdate || !wasTaskRemoved(task, i);
            if (doCheck) {
                boolean requestUpdate = task.onUpdate(time);

                if (!requestUpdate) {
                    // mCleanUpdate is left unchanged here, because only the current task went away
                    // and the rest of the snapshot is still present.
                    removeRegularTask(task);
                }
            }
        }

        mCleanUpdate = false;
        mUpdating = false;
        mUpdatingTasks.clear();
    }

    /**
     * Performs a direct call to the update code being invoked from the {@link Task#onUpdate(long)}
     * function. The call will be done using the time returned from the {@link #getTime()} call.
     * <p/>
     * If {@link Task#onUpdate(long)} returned false to indicate that the task should be stopped
     * then it will be removed from the local task queue, otherwise the task will still be active.
     *
     * @param task the specified task to call the {@link Task#onUpdate(long)} function for.
     * @return the return value from the {@link Task#onUpdate(long)} function.
     */
    public final boolean updateTask(Task task) {
        // Uses getTime(), not the last update time, so the call sees pause-adjusted current time.
        final long time = getTime();
        final boolean updateRequest = task.onUpdate(time);

        if (!updateRequest) {
            removeRegularTask(task);
            // The current task list could now have been changed,
            // but do not want to skip possible following tasks,
            // always run cleanup update after a forced task update
            mCleanUpdate = false;
            return false;
        }
        return true;
    }

    /**
     * Runs a delayed task on the DelayHandler. It keeps two clocks: mSchedulerNext in scheduler
     * time, which is passed to onUpdate, and mHandlerNext in uptime, which is used for posting.
     */
    private final class HandlerTask implements Runnable {
        /*
         * Synchronized as implemented:
         * >mTaskLock (always first)
         * >HandlerTask {
         *   >mHandlerTaskPool
         *   >mDelayHandlerLock
         * }
         */

        private Task mTask;
        private boolean mRemoved;
        private boolean mPaused;
        private boolean mExecuting;

        private long mDelay;
        private long mSchedulerNext;
        private long mHandlerNext;

        public HandlerTask() {
        }

        /**
         * Registers the task as delayed and posts its first execution.
         *
         * @param task the task to execute.
         * @param initialDelay the delay before the first execution.
         * @param delay the delay between executions.
         * @return this handler task.
         */
        public HandlerTask start(Task task, long initialDelay, long delay) {
            // Read before the locks below are taken, so waiting on them does not push the first
            // run later.
            long startTime = SystemClock.uptimeMillis();

            synchronized (mTaskLock) {
                mDelayedTasks.put(task, this);

                if (FlixConfiguration.isDebugEnabled() && mDebugTaskOrigins) {
                    mTaskOriginsDebugList.put(task, new Throwable());
                }
            }

            mSchedulerNext = getTime() + initialDelay;
            mDelay = delay;

            synchronized (this) {
                mTask = task;
                // An absolute uptime. For example, a start of 5000 with initialDelay 300 posts at
                // 5300.
                mHandlerNext = startTime + initialDelay;

                synchronized (mDelayHandlerLock) {
                    mDelayHandler.postRunnable(this, mHandlerNext);
                }
            }
            return this;
        }

        /**
         * Flags are reset before the object goes back to the pool, so a reused HandlerTask starts
         * clean.
         */
        private void recycle() {
            synchronized (this) {
                mExecuting = false;
                mTask = null;
                mPaused = false;
                mRemoved = false;
            }
            recycleHandlerTask(this);
        }

        public void remove() {
            /*
            * If the task is executing when removed, it is recycled when the execution is done,
            * the next run will not execute the task due to the mRemoved flag.
            */
            synchronized (this) {
                // mRemoved makes repeat calls no-ops, so the object is never recycled twice
                // through this path.
                if (!mRemoved) {
                    mRemoved = true;

                    synchronized (this) {
                        if (!mPaused) {
                            mPaused = true;
                            synchronized (mDelayHandlerLock) {
                                mDelayHandler.removeRunnable(this);
                            }
                        }
                    }
                    // If run() is inside onUpdate, it recycles the object when it finishes.
                    if (!mExecuting) {
                        recycle();
                    }
                }
            }
        }

        @Override
        public void run() {
            Task localTask;
            synchronized (this) {
                // A run dispatched before remove() recycled this object, or one that overlaps a
                // run in progress, finds mExecuting set, no task or a task that is not due yet,
                // and leaves the object untouched.
                if (mExecuting) {
                    return;
                }

                if (mPaused) {
                    if (mRemoved) {
                        recycle();
                    }
                    return;
                }
                localTask = mTask;
                if (localTask == null || SystemClock.uptimeMillis() < mHandlerNext) {
                    return;
                }
                // Set before onUpdate, so a remove() during onUpdate leaves recycling to this run.
                mExecuting = true;
            }

            // Called outside the lock, so remove() from another thread does not wait on the task.
            boolean stillExecuting = localTask.onUpdate(mSchedulerNext);
            if (stillExecuting) {
                // Fixed rate: each run time is the previous scheduled time plus mDelay, not now
                // plus mDelay. With a delay of 100, the next time goes from 5300 to 5400 even if
                // this run was late.
                mSchedulerNext += mDelay;
                synchronized (this) {
                    mHandlerNext += mDelay;

                    if (mPaused) {
                        if (mRemoved) {
                            recycle();
                        }
                    } else {
                        synchronized (mDelayHandlerLock) {
                            mDelayHandler.removeRunnable(this);
                            mDelayHandler.postRunnable(this, mHandlerNext);
                        }
                    }
                }
                synchronized (this) {
                    if (!mRemoved) {
                        mExecuting = false;
                    } else {
                        // remove() was called during onUpdate and skipped recycling because
                        // mExecuting was set, so recycling happens here.
                        recycle();
                    }
                }
            } else {
                // mTaskLock is taken before this, as the documented order requires. Because
                // mExecuting is still set, removeDelayedTask() does not recycle, and recycle()
                // runs exactly once here.
                synchronized (mTaskLock) {
                    synchronized (this) {
                        if (!mRemoved) {
                            removeDelayedTask(localTask);
                            recycle();
                        }
                    }
                }
            }
        }
    }

    public static final class DefaultPostHandler implements DelayHandler {
        private Handler mHandler;

        public DefaultPostHandler() {
            // A no-argument Handler binds to the Looper of the thread that creates the Scheduler.
            mHandler = new Handler();
        }

        @Override
        public void postRunnable(Runnable runnable, long time) {
            // postAtTime expects SystemClock.uptimeMillis() time, which matches mHandlerNext.
            mHandler.postAtTime(runnable, time);
        }

        @Override
        public void removeRunnable(Runnable runnable) {
            mHandler.removeCallbacks(runnable);
        }
    }
}
