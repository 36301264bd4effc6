package com.velnenor.home.configuration;

import android.util.Log;

/**
 * Handle logs and exceptions in one single class just to reduce boiler plate code.
 */
public final class ConfigExceptionHandler {
    /**
     * Context is joined with a trailing comma. For example, objects 5 and "id" give
     * "json_config,5,id,". Null elements print as "null".
     */
    private static String buildExceptionDescription(String module, Object... objects) {
        StringBuilder sb = new StringBuilder();
        sb.append(module);
        sb.append(",");
        int length = objects.length;
        for (int i = 0; i < length; i++) {
            sb.append(objects[i]);
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Log for severe errors that might break configuration, hence both log and throw a {@link ConfigException}.
     *
     * @param message
     *            Message describing why we throw an exception.
     * @param tag
     *            Log tag of the module triggering the error.
     * @param objects
     *            Objects that might give extra context such as device and database ids.
     * @throws ConfigException
     *            always
     */
    public static void logAndThrowException(String message, String tag, Object... objects) throws ConfigException {
        // The thrown message is the caller message plus the context. The log line carries only the
        // context, with the message in the attached exception.
        String logMsg = buildExceptionDescription("json_config", objects);
        ConfigException configException = new ConfigException(message + " : " + logMsg);
        Log.w(tag, logMsg, configException);
        throw configException;
    }

    /**
     * Log for severe errors that might break configuration, hence both log and throw a {@link ConfigException}.
     *
     * @param exception
     *            Exception to be wrapped and rethrown
     * @param tag
     *            Log tag of the module triggering the error.
     * @param objects
     *            Objects that might give extra context such as device and database ids.
     * @throws ConfigException
     *            always
     */
    public static void logAndThrowException(Throwable exception, String tag, Object... objects) throws ConfigException {
        // The original is kept as the cause, so its stack trace survives. The new message is the
        // context string only.
        String logMsg = buildExceptionDescription("json_config", objects);
        Log.w(tag, logMsg, exception);
        throw new ConfigException(logMsg, exception);
    }

    /**
     * Log for minor/normal error where configuration will be affected but where it is ok to continue
     * configuration.
     *
     * @param exception
     *            Exception to be logged
     * @param tag
     *            Log tag of the module triggering the error.
     * @param objects
     *            Objects that might give extra context such as device and database ids.
     */
    public static void logException(Throwable exception, String tag, Object... objects) {
        // Logs without throwing, so the caller carries on with configuration.
        String logMsg = buildExceptionDescription("json_config", objects);
        Log.w(tag, logMsg, exception);
    }
}
