package com.velnenor.home.util;

import android.net.TrafficStats;

/**
 * Helpers for tagging the network traffic of this application.
 */
public final class HomeTrafficStats {

    private HomeTrafficStats() {
    }

    /**
     * Tags the traffic of the calling thread.
     *
     * @param tag The new tag.
     * @return The tag the thread had before, to restore with
     *         {@link TrafficStats#setThreadStatsTag(int)}.
     */
    public static int getAndSetThreadStatsTag(int tag) {
        int oldTag = TrafficStats.getThreadStatsTag();
        TrafficStats.setThreadStatsTag(tag);
        return oldTag;
    }
}
