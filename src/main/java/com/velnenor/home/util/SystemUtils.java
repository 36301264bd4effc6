package com.velnenor.home.util;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Access to system settings that have no public API.
 */
public final class SystemUtils {

    private static final String TAG = "SystemUtils";

    private SystemUtils() {
    }

    /**
     * Reads a system property.
     *
     * @param key The name of the property.
     * @param defaultValue The value to return if the property is not set or cannot be read.
     * @return The value of the property, or the default value.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, defaultValue);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "Failed to read system property " + key, e);
            return defaultValue;
        }
    }
}
