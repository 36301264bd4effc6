/*
 * Creates an executor that runs tasks one at a time from an unbounded queue on a named thread.
 */
package com.velnenor.home.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadUtils {

    private ThreadUtils() {

    }

    public static Executor createTimeOutSingleThreadExecutor(String name) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamingThreadFactory(name));
        // Lets the single thread exit after 30 idle seconds; the next task then starts a new
        // thread.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

}
