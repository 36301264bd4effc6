package com.velnenor.flix.debug;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A logger that prefixes the log message with a prefix, the current thread name and the
 * calling method name. Logging an empty string is valid too.
 * <br>
 * Levels: 0 = error, 1 = warn, 2 = info, 3 = debug, 4 = verbose.
 * <br>
 * Messages can be filtered with an inclusion list or, if none is set, an exclusion list.
 *
 * @see #setPrefix(String)
 */
public class Logx {

    /**
     * All configuration is static and is shared by every caller in the process.
     */
    static String sLogTag = "Logx";
    static String sPrefix;

    static List<Thread.UncaughtExceptionHandler> sExceptionHandlers;

    /** When set, only the prefix is added to the message, without using a builder. */
    static boolean sFastLogging;

    // logging configuration for debug-flavour
    static boolean sLoggingEnabled = true;

    /**
     * The level is an upper bound: 4 allows every priority from 0 (error) to 4 (verbose).
     */
    static int sLoggingLevel = 4;

    /** Clickable helps jump to line/file in the IDE. */
    static boolean sClickable;

    static boolean sShowThreadName = true;
    static boolean sShowMethodName = true;

    /** Volatile reference for lock-free thread safety. */
    static volatile List<String> sExcludedLogs;

    /** Volatile reference for lock-free thread safety. */
    static volatile List<String> sIncludedLogs;

    static {
        // A copy-on-write list can be iterated while other threads add or remove handlers.
        sExceptionHandlers = new CopyOnWriteArrayList<>();
        // The stored prefix gets a trailing space, e.g. "####" becomes "#### ".
        setPrefix("####");
    }

    /**
     * @see android.util.Log#d(String, String)
     */
    public static void d(final String msg) {
        if (!isLogAllowed(3)) {
            return;
        }
        log(3, formatMessage(msg, true), null);
    }

    /**
     * @see android.util.Log#e(String, String)
     */
    public static void e(final String msg) {
        if (!isLogAllowed(0)) {
            return;
        }
        log(0, formatMessage(msg, true), null);
    }

    /**
     * Formats messages for improved logs and methods tracking.<br>
     * prefix + thread name + method sign + message
     */
    public static String formatMessage(final String msg, final boolean relaxed) {
        String message = msg;
        // The fast path adds only the prefix and skips the thread and method lookups.
        if (sFastLogging) {
            return sPrefix == null || sPrefix.length() == 0 ? message : sPrefix + message;
        }

        StringBuilder strBuilder = new StringBuilder();
        if (sPrefix.length() != 0) {
            strBuilder.append(sPrefix);
            // Repeats the prefix after each newline so every logcat line carries it, e.g. "a\nb"
            // becomes "#### a\n#### b".
            message = message.replace("\n", "\n" + sPrefix);
        }

        if (relaxed) {
            boolean collectTrace = sShowMethodName || sClickable;
            // Index 0 is this method and 1 is the Logx method that called it, so index 2 is the
            // user's caller. This holds only when formatMessage is reached through exactly one
            // Logx method.
            StackTraceElement stackTrace = collectTrace ? new Throwable().getStackTrace()[2] : null;

            if (collectTrace || sShowThreadName) {

                if (sShowThreadName) {
                    strBuilder.append("[")
                            .append(Thread.currentThread().getName())
                            .append("] ");
                }

                if (sShowMethodName) {
                    String fullClassName = stackTrace.getClassName();
                    strBuilder.append(fullClassName.substring(fullClassName.lastIndexOf(".") + 1))
                            .append(".")
                            .append(stackTrace.getMethodName())
                            .append("()");
                }

                // remove trailing space
                if (strBuilder.charAt(strBuilder.length() - 1) == ' ') {
                    strBuilder.setLength(strBuilder.length() - 1);
                }

                strBuilder.append(": ").append(message);

                if (sClickable) {
                    final int cancellableFillerLength = 160 - 2;
                    final String cancellableFiller = "                                                                                                                                                              ";
                    // Pads the text to column 158 with at least 4 spaces, e.g. 100 characters get
                    // 58 spaces. The trailing " at Class.method(File:line)" has stack-frame form.
                    final int workspaceFillerLength = Math.max(4, cancellableFillerLength - strBuilder.length());
                    strBuilder.append(cancellableFiller, 0, workspaceFillerLength)
                            .append(" at ")
                            .append(stackTrace.getClassName() + "." + stackTrace.getMethodName() + "(" +
                                    stackTrace.getFileName() + ":" + stackTrace.getLineNumber())
                            .append(")");
                }
                return strBuilder.toString();
            }
        }
        return strBuilder.append(message).toString();
    }

    /**
     * Checks if log can be displayed.
     * @param logPriority level, 0 (error) to 4 (verbose)
     * @return true or false
     */
    public static boolean isLogAllowed(final int logPriority) {
        // All three conditions must hold: the debug flag, the global switch and a priority no
        // higher than the configured level.
        return FlixConfiguration.isDebugEnabled() &&
                sLoggingEnabled && sLoggingLevel >= logPriority;
    }

    /**
     * Forward logging to the {@link android.util.Log}.
     * @see android.util.Log
     */
    public static void log(final int logType, final String msg, final Throwable thr) {

        boolean isLoggingValid = false;
        // An inclusion list takes precedence and the exclusion list is then ignored. An empty
        // inclusion list blocks every message.
        if (sIncludedLogs != null) {
            for (int i = 0, size = sIncludedLogs.size(); i < size; i++) {
                final String includedLog = sIncludedLogs.get(i);
                // Matching runs on the formatted message, so entries can also match the prefix,
                // thread name or method name.
                if (msg.contains(includedLog)) {
                    isLoggingValid = true;
                    break;
                }
            }
        } else if (sExcludedLogs != null) {
            isLoggingValid = true;
            for (int i = 0, size = sExcludedLogs.size(); i < size; i++) {
                final String excludedLog = sExcludedLogs.get(i);
                if (msg.contains(excludedLog)) {
                    isLoggingValid = false;
                    break;
                }
            }
        } else {
            isLoggingValid = true;
        }

        if (isLoggingValid) {
            // This method does no level check of its own. Unknown log types are dropped silently.
            switch (logType) {
                case 4:
                    if (thr != null) {
                        android.util.Log.v(sLogTag, msg, thr);
                    } else {
                        android.util.Log.v(sLogTag, msg);
                    }
                    break;
                case 2:
                    if (thr != null) {
                        android.util.Log.i(sLogTag, msg, thr);
                    } else {
                        android.util.Log.i(sLogTag, msg);
                    }
                    break;
                case 3:
                    if (thr != null) {
                        android.util.Log.d(sLogTag, msg, thr);
                    } else {
                        android.util.Log.d(sLogTag, msg);
                    }
                    break;
                case 1:
                    if (thr != null) {
                        android.util.Log.w(sLogTag, msg, thr);
                    } else {
                        android.util.Log.w(sLogTag, msg);
                    }
                    break;
                case 0:
                    if (thr != null) {
                        android.util.Log.e(sLogTag, msg, thr);
                    } else {
                        android.util.Log.e(sLogTag, msg);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Lets user set logger tag to be displayed in Android's ADB logcat. <br>
     * This is not displayed in the message body.
     */
    public static void setLogTag(final String logTag) {
        // The tag applies to all later log calls from any thread.
        Logx.sLogTag = logTag;
    }

    /**
     * Set the prefix that will be shown at the begin of each log message.
     * @param prefix A pattern that you would like to identify easier in a sea of flying logs.
     */
    public static void setPrefix(final String prefix) {
        Logx.sPrefix = prefix.length() != 0 ? prefix + " " : "";
    }

    /**
     * @see android.util.Log#w(String, String)
     */
    public static void w(final String msg) {
        if (!isLogAllowed(1)) {
            return;
        }
        log(1, formatMessage(msg, true), null);
    }

    /**
     * @see android.util.Log#w(String, String)
     * @param fmt two values, logged separated by a comma
     */
    public static void w(final Object... fmt) {
        if (!isLogAllowed(1)) {
            return;
        }
        final StringBuilder strBuilder = new StringBuilder();

        // Only the first two arguments are logged; any extra arguments are ignored.
        if (fmt.length > 0) {
            strBuilder.append(fmt[0]);
        }
        if (fmt.length > 1) {
            strBuilder.append(", ").append(fmt[1]);
        }

        log(1, formatMessage(strBuilder.toString(), true), null);
    }

    /** Just like {@link Logx} but strips thread name and method signature to save space. */
    public static final class Short {
        /**
         * @see Log#d(String, String)
         */
        public static void d(final String msg) {
            if (!isLogAllowed(3)) {
                return;
            }
            log(3, formatMessage(msg, false), null);
        }

        /**
         * @see Log#i(String, String)
         */
        public static void i(final String msg) {
            if (!isLogAllowed(2)) {
                return;
            }
            log(2, formatMessage(msg, false), null);
        }

        /**
         * @see Log#w(String, String)
         */
        public static void w() {
            if (!isLogAllowed(1)) {
                return;
            }
            // An empty message still logs the prefix, which makes a bare marker line.
            log(1, formatMessage("", false), null);
        }

        /**
         * @see Log#w(String, String)
         * @param msg format: String
         */
        public static void w(final String msg) {
            if (!isLogAllowed(1)) {
                return;
            }
            log(1, formatMessage(msg, false), null);
        }
    }
}
