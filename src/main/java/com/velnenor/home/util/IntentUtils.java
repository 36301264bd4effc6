package com.velnenor.home.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Utilities for handling Intents.
 */
public final class IntentUtils {

    /**
     * Checks if the supplied intent, which can be null, has a certain action.
     * Mostly to avoid NPE checks.
     *
     * @param intent Intent to test.
     * @param action Action to match.
     * @return If intent is not null and has the specified action.
     */
    public static boolean hasAction(Intent intent, String action) {
        // action is the receiver of equals, so it must not be null. A null intent or a null intent
        // action gives false.
        return intent != null && action.equals(intent.getAction());
    }

    /**
     * Serialize a bundle into a string.
     *
     * @param bundle The bundle
     * @return The string with bundle contents
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // Output is always bracketed: a null bundle gives "[null]" and an empty one gives "[]".
        sb.append('[');
        if (bundle == null) {
            sb.append("null");
        } else {
            boolean firstPair = true;
            for (String key : bundle.keySet()) {
                // The separator goes before every pair except the first, so there is no trailing
                // comma.
                if (!firstPair) {
                    sb.append(", ");
                }
                firstPair = false;
                sb.append(key);
                sb.append('=');
                Object value = bundle.get(key);
                // Treat the arrays in a special manner
                if (value instanceof int[]) {
                    // Arrays.toString prints the elements; appending the array directly would
                    // print only its type and hash.
                    sb.append(Arrays.toString((int[]) value));
                } else if (value instanceof byte[]) {
                    sb.append(Arrays.toString((byte[]) value));
                } else if (value instanceof boolean[]) {
                    sb.append(Arrays.toString((boolean[]) value));
                } else if (value instanceof short[]) {
                    sb.append(Arrays.toString((short[]) value));
                } else if (value instanceof long[]) {
                    sb.append(Arrays.toString((long[]) value));
                } else if (value instanceof float[]) {
                    sb.append(Arrays.toString((float[]) value));
                } else if (value instanceof double[]) {
                    sb.append(Arrays.toString((double[]) value));
                } else if (value instanceof String[]) {
                    sb.append(Arrays.toString((String[]) value));
                } else if (value instanceof CharSequence[]) {
                    sb.append(Arrays.toString((CharSequence[]) value));
                } else if (value instanceof Parcelable[]) {
                    sb.append(Arrays.toString((Parcelable[]) value));
                } else if (value instanceof Bundle) {
                    // Nested bundles recurse, giving output like "[a=[b=1]]".
                    sb.append(bundleToString((Bundle) value));
                } else {
                    // A null value appends "null".
                    sb.append(value);
                }
            }
        }

        sb.append(']');
        return sb.toString();
    }
}
