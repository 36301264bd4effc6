/*
 * Stand-in for the shared overlay service connection of the feed overlay client (see
 * LauncherClient): it only remembers the client that holds it.
 */
package com.google.android.libraries.gsa.launcherclient;

public class c {
    /** The shared instance. */
    public static c a;

    /** The client that holds the connection. */
    public LauncherClient c;

    static c get() {
        if (a == null) {
            a = new c();
        }
        return a;
    }

    public final LauncherClient e() {
        return c;
    }

    /** Unbinds the service. */
    public final void a() {
        c = null;
    }
}
