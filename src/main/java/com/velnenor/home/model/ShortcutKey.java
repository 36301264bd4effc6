/*
 * Identifies a shortcut by its id, package name and user so that it can serve as a key in maps and
 * sets. Either constructor fills the same three fields, one from a platform ShortcutInfo and one
 * from a ShortcutItem. equals and hashCode compare and hash all three fields, so each must be
 * non-null.
 */
package com.velnenor.home.model;

import android.annotation.TargetApi;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.os.UserHandle;

import com.velnenor.home.data.ShortcutItem;

/**
 * Class that keeps track of the relevant items from a {@link android.content.pm.ShortcutInfo} || {@link ShortcutItem}.
 *
 * The ShortcutKey can be used as a key in data structures.
 */
@TargetApi(Build.VERSION_CODES.O)
public final class ShortcutKey {

    public final String id;
    public final String packageName;
    public final UserHandle user;

    public ShortcutKey(ShortcutInfo shortcutInfo) {
        this.id = shortcutInfo.getId();
        this.packageName = shortcutInfo.getPackage();
        this.user = shortcutInfo.getUserHandle();
    }

    public ShortcutKey(ShortcutItem shortcutItem) {
        this.id = shortcutItem.mId;
        this.packageName = shortcutItem.mPackageName;
        this.user = shortcutItem.mUser;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Comparing getClass() matches instanceof here, because the class is final.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final ShortcutKey that = (ShortcutKey) object;

        if (!id.equals(that.id)) {
            return false;
        }
        if (!packageName.equals(that.packageName)) {
            return false;
        }
        return user.equals(that.user);
    }

    @Override
    public int hashCode() {
        // The hash is folded as ((id * 31) + packageName) * 31 + user, using each field's
        // hashCode. Keys that are equal in all three fields therefore hash alike, as equals
        // requires.
        int result = id.hashCode();
        result = 31 * result + packageName.hashCode();
        result = 31 * result + user.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ShortcutKey{" +
                "id='" + id + '\'' +
                ", packageName='" + packageName + '\'' +
                ", user=" + user +
                '}';
    }
}
