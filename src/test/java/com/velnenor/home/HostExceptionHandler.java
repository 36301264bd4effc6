package com.velnenor.home;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The host's default handler of uncaught exceptions, set before the app starts, as a device has
 * one for the app's own handlers to pass on to: it prints the exception, as a device logs it.
 */
public class HostExceptionHandler extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("FATAL EXCEPTION: " + thread.getName());
            e.printStackTrace();
        });
    }
}
