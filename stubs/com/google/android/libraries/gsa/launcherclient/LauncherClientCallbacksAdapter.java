/*
 * Stand-in for the callbacks of the feed overlay client (see LauncherClient).
 */
package com.google.android.libraries.gsa.launcherclient;

public class LauncherClientCallbacksAdapter {
    public void onOverlayScrollChanged(float progress) {
    }

    public void onServiceStateChanged(boolean overlayAttached, boolean hotwordActive) {
    }
}
