/*
 * Creates threads through the JDK default factory and renames each one by putting a fixed label in
 * front of the name that factory assigned.
 */
package com.velnenor.home.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class NamingThreadFactory implements ThreadFactory {

    private final ThreadFactory mDefaultFactory;

    private final String mName;

    public NamingThreadFactory(String name) {
        mDefaultFactory = Executors.defaultThreadFactory();
        mName = name;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread newThread = mDefaultFactory.newThread(runnable);
        String defaultName = newThread.getName();
        // For example, label "io" and default name "pool-1-thread-1" give "io [pool-1-thread-1]".
        String customName = mName + " "  + "[" + defaultName + "]";
        newThread.setName(customName);
        return newThread;
    }
}
