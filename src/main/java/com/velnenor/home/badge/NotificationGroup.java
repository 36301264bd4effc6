/*
 * Holds a group summary key and a set of child keys; isEmpty looks only at the child keys.
 */
package com.velnenor.home.badge;

import java.util.HashSet;
import java.util.Set;

public final class NotificationGroup {

    String mGroupSummaryKey;

    Set<String> mChildKeys = new HashSet<>();

    public final boolean isEmpty() {
        return mChildKeys.isEmpty();
    }

    public final void removeChildKey(String key) {
        mChildKeys.remove(key);
    }

}
