package com.velnenor.home.badge;

import android.os.UserHandle;

/**
 * A data class representing a badge.
 */
public final class BadgeData {

    /**
     * Creates an empty badge data object.
     */
    public BadgeData() {
        // Type 1 with count 0 and no names. No Sony badge has type 1, so an empty badge never
        // equals a Sony badge with count 0.
        this(1, 0, null, null, null, null);
    }

    /**
     * Creates a badge data object that represents the count specified.
     *
     * @param count The count of the notifications.
     */
    public BadgeData(int count) {
        // Type 0 is the Sony type, so this equals createSonyBadge(count, null, null, null, null).
        this(0, count, null, null, null, null);
    }

    /**
     * The type of badge.
     */
    public final int mBadgeType;

    /**
     * The count of the notifications.
     */
    public final int mBadgeCount;

    /**
     * The drawable that should be used in the notification letterings
     * content provider with authority
     * {@link com.velnenor.home.resourceprovider.BadgeProviderContract}
     */
    public final String mBadgeDrawableResName;

    /**
     * The package name of the package that the notification is for.
     */
    public final String mPackageName;

    /**
     * The activity name of the application that the notification belongs to.
     */
    public final String mActivityName;

    /**
     * The UserHandle of the user that the notification belongs to.
     */
    public final UserHandle mUser;

    /**
     * Creates an instance with the given badge type and other information.
     *
     * @param type The type of the notification data, different types mean different things.
     * @param count The count of the notifications for this data.
     * @param drawableName The drawable for this badge if something else than the default
     *                     Sony badge should be used.
     * @param packageName The package name of the application that the notification belongs to.
     * @param name The activity name that the notification belongs to.
     * @param user The User handle that the notification belongs to.
     */
    public BadgeData(int type, int count, String drawableName, String packageName,
                     String name, UserHandle user) {
        mBadgeType = type;
        mBadgeCount = count;
        mBadgeDrawableResName = drawableName;
        mPackageName = packageName;
        mActivityName = name;
        mUser = user;
    }

    /**
     * Creates a badge data object that represents number specified.
     *
     * @param badgeCount The number to show.
     * @return A BadgeData object that will show the count specified.
     */
    public static BadgeData createSonyBadge(int badgeCount,
                                            String badgeDrawableResName,
                                            String packageName,
                                            String activityName,
                                            UserHandle user) {
        // Always type 0. The drawable name, package, activity and user may each be null.
        return new BadgeData(0, badgeCount, badgeDrawableResName, packageName,
                activityName, user);
    }

    @SuppressWarnings("checkstyle:needbraces")
    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BadgeData that = (BadgeData) o;

        // All six fields are compared, so badges that differ only in drawable name or user are
        // unequal. A null field matches only null.
        if (mBadgeType != that.mBadgeType)
            return false;
        if (mBadgeCount != that.mBadgeCount)
            return false;
        if (!(mPackageName != null ? mPackageName.equals(that.mPackageName)
                : that.mPackageName == null)) {
            return false;
        }
        if (!(mActivityName != null ? mActivityName.equals(that.mActivityName)
                : that.mActivityName == null)) {
            return false;
        }
        if (!(mUser != null ? mUser.equals(that.mUser) : that.mUser == null)) {
            return false;
        }
        return mBadgeDrawableResName != null ? mBadgeDrawableResName.equals(
                that.mBadgeDrawableResName)
                : that.mBadgeDrawableResName == null;
    }

    @Override
    public final int hashCode() {
        // Null fields contribute 0, matching the null handling in equals. Example: type 0, count 5
        // and all fields null give 5, then 155, 4805, 148955 and finally 4617605. Large values
        // wrap silently in int arithmetic.
        int result = mBadgeType * 31 + mBadgeCount;
        result = 31 * result + (mPackageName != null ? mPackageName.hashCode() : 0);
        result = 31 * result + (mActivityName != null ? mActivityName.hashCode() : 0);
        result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
        result = 31 * result + (mBadgeDrawableResName != null ? mBadgeDrawableResName.hashCode()
                : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "BadgeData{"
                + "mBadgeType=" + mBadgeType
                + ", mBadgeCount=" + mBadgeCount
                + ", mPackageName='" + mPackageName + '\''
                + ", mActivityName='" + mActivityName + '\''
                + ", mUser=" + mUser
                + ", mBadgeDrawableResName='" + mBadgeDrawableResName + '\''
                + '}';
    }
}
