package com.velnenor.home.storage;

import android.util.Log;

/**
 * Reads the badge counts that the badge table keeps as text.
 */
final class BadgeSerializer {

    private BadgeSerializer() {
    }

    /**
     * @param badgeString the stored count, for example "5".
     * @return the count, or 0 for a missing or unreadable value.
     */
    static int getBadgeCount(String badgeString) {
        if (badgeString == null) {
            return 0;
        }
        try {
            return Integer.parseInt(badgeString.trim());
        } catch (NumberFormatException e) {
            Log.w("BadgeSerializer", "Unreadable badge count: " + badgeString);
            return 0;
        }
    }
}
