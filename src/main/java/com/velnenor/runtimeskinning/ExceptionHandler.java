package com.velnenor.runtimeskinning;

import android.os.RemoteException;

/**
 * Thread.UncaughtExceptionHandler that records the last uncaught exception
 * of a thread.
 */
final class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Recorded throwable.
     */
    Throwable mCause;

    /**
     * Rethrows the given exception, wrapped into a RemoteException if it is
     * not already a RemoteException.
     * @param e exception to wrap.
     * @throws RemoteException if the given exception is non-null.
     */
    static void reThrow(Throwable e) throws RemoteException {
        // A null throwable means nothing was recorded, and the method returns normally.
        if (e != null) {
            RemoteException r;
            if (e instanceof RemoteException) {
                r = (RemoteException)e;
            } else {
                r = new RemoteException();
                // The original exception is kept as the cause so its stack trace survives the
                // wrap.
                r.initCause(e);
            }
            throw r;
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Each call overwrites the previous value, so only the last uncaught exception is kept.
        this.mCause = e;
    }
}
