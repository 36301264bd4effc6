/*
 * Wraps one int in a public field that callers can change in place.
 */
package com.velnenor.home.util;

public final class MutableInt {

    public int value;

    public MutableInt(int value) {
        this.value = value;
    }
}
