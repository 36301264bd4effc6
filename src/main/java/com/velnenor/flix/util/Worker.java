/*
 * Runs queued tasks one at a time. Each task's onExecute runs on a dedicated HandlerThread, or on
 * the thread that built the Worker when the task asks for the main thread, and its onFinish then
 * runs on that creating thread. post queues a task, and executeNextTask starts the next one only
 * when nothing is executing. The finish step clears the running task and pulls the next one, so
 * tasks chain through the two handlers. The task queue also serves as the lock for the
 * running-task and closed state, and once quit has run no further task is started.
 */
package com.velnenor.flix.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Utility class used to run tasks in a background thread and post the results
 * to the calling thread.
 */
public final class Worker {

    private static final ArrayList<Worker> sPool;
    protected static ArrayList<Task> sDebugRunningTasks =
            new ArrayList<Task>();

    static {
        sPool = new ArrayList<Worker>();
    }

    /**
     * Set by quit; while true, executeNextTask starts nothing.
     */
    protected boolean mClosed;

    /**
     * Set by close so that executeNextTask quits once the queue has drained.
     */
    protected boolean mClosing;

    protected final Handler mBackgroundThreadHandler;

    protected HandlerThread mBackgroundThread;

    /**
     * Bound to the Looper of the constructing thread, so that thread must have one; main-thread
     * tasks and every onFinish run here.
     */
    protected final Handler mMainThreadHandler;

    /**
     * The single running task, or null when idle; executeNextTask starts nothing while it is set,
     * so at most one task runs at a time.
     */
    protected Task mExecutingTask;

    /**
     * When true, executeNextTask returns at once and queued tasks wait.
     */
    protected boolean mPaused;

    protected final PriorityQueue<Task> mTaskQueue;

    protected String mWorkerName;

    /**
     * Grows by one on each new post, so tasks of equal priority keep their posting order.
     */
    protected int mSequenceIndex;

    protected int mThreadPriority;

    public Worker() {
        this(null, 0);
    }

    public Worker(String name, int priority) {
        mThreadPriority = priority;
        mMainThreadHandler = new Handler();
        mTaskQueue = new PriorityQueue<Task>(11, new Comparator<Task>() {
            public int compare(Task op1, Task op2) {
                // Higher mQueuePriority sorts first, then lower mSequence: priorities 2 and 0 give
                // 0 - 2 = -2, so the priority-2 task goes ahead, and two priority-0 tasks with
                // sequences 3 and 5 run 3 first.
                return (op1.mQueuePriority != op2.mQueuePriority) ? (op2.mQueuePriority
                        - op1.mQueuePriority)
                        : (op1.mSequence - op2.mSequence);
            }
        });

        if (name != null) {
            mWorkerName = name + " [" + mThreadPriority + "]";
        }
        else {
            mWorkerName = "Worker [" + mThreadPriority + "]";
        }

        synchronized (mTaskQueue) {
            if (mBackgroundThread != null) {
                mBackgroundThread.setName(name);
            }
        }
        mBackgroundThread = new HandlerThread(mWorkerName, mThreadPriority);
        mBackgroundThread.start();
        // getLooper waits until the started thread has prepared its Looper and returns null only
        // if that thread is not alive, hence the check.
        Looper thisLooper = mBackgroundThread.getLooper();
        if (thisLooper == null) {
            throw new IllegalStateException("Thread looper is null.");
        }
        mBackgroundThreadHandler = new Handler(thisLooper);
        executeNextTask();
    }

    private void cancel(Task op) {
        // Set canceled flag. The operation can for instance check this in a
        // loop
        if (op == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }

        // Only sets a flag: a queued task is skipped when dequeued, while a running one sees it
        // only if it checks the flag; either way its onFinish is skipped.
        op.mCanceled = true;

        synchronized (mTaskQueue) {
            // If the task is currently executing we might need to interrupt
            // the worker thread to cancel.
            if (op == mExecutingTask) {
                if (op.mInterruptOnCancel) {
                    // The interrupt reaches whatever the background thread is running; the
                    // background runnable clears it before the next task.
                    mBackgroundThread.interrupt();
                }
            }
        }
    }

    private void quit() {
        synchronized (mTaskQueue) {
            if (!mClosed) {
                mClosed = true;
                final Looper looper = mBackgroundThread.getLooper();
                if (looper != null) {
                    looper.quit();
                }
            }
        }
    }

    public final void cancelAll() {
        synchronized (mTaskQueue) {
            if (mExecutingTask != null) {
                cancel(mExecutingTask);
            }
            for (Task op : mTaskQueue) {
                cancel(op);
            }
        }
    }

    public final void close() {
        // Locks are taken sPool first, then mTaskQueue.
        synchronized (sPool) {
            sPool.remove(this);

            synchronized (mTaskQueue) {
                if (!mClosed) {
                    mClosing = true;
                    quit();
                }
            }
        }
    }

    /**
     * Execute next task in the queue.
     */
    protected final void executeNextTask() {

        if (mPaused) {
            return;
        }

        synchronized (mTaskQueue) {
            if (mExecutingTask == null) {
                if (!mClosed) {
                    if (!mTaskQueue.isEmpty()) {
                        Task nextTask;
                        // Drops canceled tasks from the head; a queue holding only one canceled
                        // task ends empty with nothing started.
                        do {
                            nextTask = mTaskQueue.remove();
                        } while (nextTask.mCanceled && !mTaskQueue.isEmpty());

                        if (!nextTask.mCanceled) {
                            mExecutingTask = nextTask;
                            if (nextTask.mOnMainThread) {
                                synchronized (mMainThreadHandler) {
                                    mMainThreadHandler
                                            .post(mBackgroundThreadRunnable);
                                }
                            }
                            else {
                                mBackgroundThreadHandler
                                        .post(mBackgroundThreadRunnable);
                            }
                        }
                        // Lets close finish only after the queue has been emptied.
                        if (mClosing && mTaskQueue.isEmpty()) {
                            quit();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected final void finalize() {
        try {
            // Shuts down the background looper if the Worker was never closed; errors from
            // super.finalize are swallowed.
            close();
        } finally {
            try {
                super.finalize();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Posts execution task to the queue.
     * 
     * @param task
     *            The Task to execute.
     */
    public final void post(Task task) {

        // Reset flags in case we have repsosted a task
        task.mCanceled = false;
        // Re-posting clears an earlier cancel and turns interruption on cancel off for the new
        // run.
        task.mInterruptOnCancel = false;

        synchronized (mTaskQueue) {
            // A task that is already in the queue is not added again, and its ordering fields
            // stay as they are while it is inside the queue.
            if (!mTaskQueue.contains(task)) {
                task.mQueuePriority = 0;
                // For example, posting A, B and C gives sequences 0, 1 and 2, so they run in that
                // order.
                task.mSequence = mSequenceIndex++;
                mTaskQueue.add(task);
            }
        }

        executeNextTask();
    }

    protected final Runnable mBackgroundThreadRunnable = new Runnable() {
        public final void run() {
            // Clears an interrupt left over from canceling the previous task so it does not reach
            // this one.
            Thread.interrupted(); // Clear interrupted flag
            if (!mExecutingTask.mCanceled) {
                mExecutingTask.onExecute();
            }
            synchronized (mMainThreadHandler) {
                // Posted even for a canceled task, so the main-thread step always clears
                // mExecutingTask and the chain continues.
                mMainThreadHandler.post(mMainThreadRunnable);
            }
        }
    };

    protected final Runnable mMainThreadRunnable = new Runnable() {
        public final void run() {
            if (!mExecutingTask.mCanceled) {
                mExecutingTask.onFinish();
            }
            // Must come before executeNextTask, which starts nothing while a task is still marked
            // as executing.
            mExecutingTask = null;
            executeNextTask();
        }
    };

    public abstract static class Task {
        final String mName = null;

        boolean mCanceled;

        int mQueuePriority;

        int mSequence;

        Object mId = null;

        /**
         * When true, onExecute runs on the creating thread rather than the background thread.
         */
        boolean mOnMainThread;

        boolean mInterruptOnCancel;

        public Task() {
        }

        @Override
        public String toString() {
            if (mName != null) {
                return mName + " (" + super.toString() + ")";
            }
            else {
                return super.toString();
            }
        }

        public abstract void onExecute();

        public void onFinish() {
        }
    }

}
