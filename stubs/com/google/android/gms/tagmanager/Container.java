/*
 * Stand-in for Google Tag Manager's container (com.google.android.gms.tagmanager.Container). It
 * holds values in memory only and fetches nothing.
 */
package com.google.android.gms.tagmanager;

import java.util.Map;

public class Container {

    private final Map<String, Object> mValues;

    Container(Map<String, Object> values) {
        mValues = values;
    }

    /**
     * @return the boolean value of the key, or false when the key is missing.
     */
    public boolean getBoolean(String key) {
        Object value = mValues.get(key);
        return value instanceof Boolean ? (Boolean) value : false;
    }

    /**
     * @return the long value of the key, or 0 when the key is missing.
     */
    public long getLong(String key) {
        Object value = mValues.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
