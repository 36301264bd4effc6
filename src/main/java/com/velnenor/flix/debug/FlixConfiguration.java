package com.velnenor.flix.debug;

/**
 * Use this class to disable or tweak debug features. Debug features are features that are enabled by default during development and
 * provide a better understanding of how the components in a scene work. They could also slow down the performance or increase memory
 * usage.
 */
public final class FlixConfiguration {

    private static boolean sDebugComponentOriginTrace = true;
    private static boolean sDebugComponentUniqueId = false;
    /**
     * When false, warn() returns at once: no log, no toast and no death penalty.
     */
    private static boolean sDebugEnabled = true;

    /**
     * Checks whether tracing where a component was created is enabled.
     */
    public static boolean isComponentOriginTraceEnabled() {
        return sDebugComponentOriginTrace;
    }

    /**
     * Checks whether unique ids are provided for all components.
     */
    public static boolean isComponentUniqueIdEnabled() {
        return sDebugComponentUniqueId;
    }

    /**
     * Checks whether debugging is enabled or not. Common debugging features are:
     * <ul>
     *     <li>Performance warnings. Get a warning if we detect a component that is doing something in a bad way, that could impact
     *     performance or stop rendering.</li>
     *     <li>Developer warnings. Get a warning if we detect that the developer is doing something wrong. Even though this perhaps is not
     *     causing any harm the developer should be able to understand why this is wrong and how to fix it.</li>
     * </ul>
     *
     */
    public static boolean isDebugEnabled() {
        return sDebugEnabled;
    }

    /**
     * @hide
     * By default this feature is enabled. Calling this disables it.
     */
    public static void setComponentOriginTraceEnabled() {
        // Always sets the flag to false. Nothing in this class sets it back to true, so once
        // disabled, origin tracing stays off for the rest of the process.
        sDebugComponentOriginTrace = false;
    }

    /**
     * By default debugging is enabled. Call this method to enable or disable it.
     *
     * @param debugEnabled true to enable debugging.
     */
    public static void setDebugEnabled(boolean debugEnabled) {
        // Read at every warning and by setPenaltyToast(), so a change applies from the next call.
        // Warnings issued while disabled are dropped, not queued.
        sDebugEnabled = debugEnabled;
    }

}
