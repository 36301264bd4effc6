package com.velnenor.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.util.HomeDebug;

/**
 * General application items placed on a home screen.
 * <p>
 * An application item is uniquely identified by its {@link #getPackageName() package name},
 * {@link #getClassName() class name} and {@link #getUser() user}.
 */
public class ActivityItem extends Item {

    /**
     * The package name of the application.
     */
    public final String mPackageName;

    /**
     * The class name of the application.
     */
    public final String mClassName;

    /** Application user. */
    public final UserHandle mUser;

    /**
     * Constructs a new item.
     *
     * @param componentName the component name for the application.
     */
    public ActivityItem(ComponentName componentName) {
        // Items built without an explicit user belong to the user of the calling process.
        this(componentName, Process.myUserHandle());
    }

    /**
     * Constructs a new item.
     *
     * @param componentName the component name for the application.
     * @param user the user handle the application is a part of.
     */
    public ActivityItem(ComponentName componentName, UserHandle user) {
        this(componentName.getPackageName(), componentName.getClassName(), user);
    }

    /**
     * Constructs a new item by copying the given item.
     *
     * @param item the item to copy.
     */
    public ActivityItem(ActivityItem item) {
        super(item);
        mPackageName = item.getPackageName();
        mClassName = item.getClassName();
        mUser = item.getUser();
    }

    /**
     * Constructs a new item.
     *
     * @param packageName the package name for the application.
     * @param className the class name for the application.
     */
    public ActivityItem(String packageName, String className) {
        this(packageName, className, Process.myUserHandle());
    }

    /**
     * Constructs a new item.
     *
     * @param packageName the package name for the application.
     * @param className the class name for the application.
     * @param user the user handle the application is a part of.
     */
    public ActivityItem(String packageName, String className, UserHandle user) {
        // Both names are dereferenced in equals and hashCode without null checks, so null is
        // rejected here. The user is not checked and may be null; equals and hashCode accept a
        // null user.
        if (packageName == null || className == null) {
            throw new IllegalArgumentException();
        }
        mPackageName = packageName;
        mClassName = className;
        mUser = user;
    }

    @Override
    public final Item create() {
        // The copy constructor gets a fresh unique id from Item; copy() puts the original id back
        // afterwards.
        return new ActivityItem(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // The classes must match exactly, so a subclass instance never equals an ActivityItem for
        // the same component.
        if (getClass() != o.getClass()) {
            return false;
        }
        ActivityItem other = (ActivityItem) o;
        // Identity is component plus user only. Location and page view are not compared, so the
        // same app placed on two pages compares equal.
        if (!mClassName.equals(other.mClassName)) {
            return false;
        }
        if (!mPackageName.equals(other.mPackageName)) {
            return false;
        }
        // Two items whose users are both null are equal.
        if (mUser != null) {
            if (!mUser.equals(other.mUser)) {
                return false;
            }
        } else {
            if (other.mUser != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final String getClassName() {
        return mClassName;
    }

    @Override
    public final Intent getIntent() {
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        // RESET_TASK_IF_NEEDED applies when an existing task for the app is brought to the front.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(mPackageName, mClassName));
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    @Override
    public final String getPackageName() {
        return mPackageName;
    }

    @Override
    public final UserHandle getUser() {
        return mUser;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // This hashes exactly the fields that equals compares, with a null user counted as 0.
        int result = mPackageName.hashCode();
        result = prime * result + mClassName.hashCode();
        result = prime * result + ((mUser != null) ? mUser.hashCode() : 0);
        return result;
    }

    @Override
    public final boolean supportsSimpleCreate() {
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append(" [")
                .append(HomeDebug.getShortComponentString(getPackageName(), getClassName()))
                .append(", ")
                .append(mUser)
                .append(", ")
                .append(getPageViewLocationString())
                .append(']');
        return builder.toString();
    }

}
