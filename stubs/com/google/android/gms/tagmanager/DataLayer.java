/*
 * Stand-in for Google Tag Manager's data layer (com.google.android.gms.tagmanager.DataLayer): only
 * the map builder the project calls.
 */
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {

    /**
     * Builds a map from alternating keys and values, e.g. mapOf("event", "appView").
     *
     * @throws IllegalArgumentException for an odd number of arguments or a key that is no String.
     */
    public static Map<String, Object> mapOf(Object... objects) {
        if (objects.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of arguments");
        }
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < objects.length; i += 2) {
            if (!(objects[i] instanceof String)) {
                throw new IllegalArgumentException("key is not a string: " + objects[i]);
            }
            map.put((String) objects[i], objects[i + 1]);
        }
        return map;
    }
}
