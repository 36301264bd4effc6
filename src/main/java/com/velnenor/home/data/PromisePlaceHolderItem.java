package com.velnenor.home.data;

import android.content.Intent;
import android.os.UserHandle;

/**
 * An item which acts only as a state holder for a promise.
 * It cannot be created as a copy; {@link #create()} returns null.
 */
public class PromisePlaceHolderItem extends Item {

    /**
     * The package name of the application.
     */
    String mPackageName;

    /** The class name of the application. */
    String mClassName;

    /** Installation session id of this promise, -1 if none. */
    int mSessionId;

    /**
     * Constructs a new item.
     *
     * @param packageName the package name for the application.
     * @param className the class name for the application.
     */
    public PromisePlaceHolderItem(String packageName, String className) {
        // A session id of -1 means there is no installation session.
        this(packageName, className, -1);
    }

    /**
     * Constructs a new item.
     *
     * @param packageName the package name for the application.
     * @param className the class name for the application.
     * @param sessionId the session id for the application.
     */
    public PromisePlaceHolderItem(String packageName, String className, int sessionId) {
        mPackageName = packageName;
        mClassName = className;
        mSessionId = sessionId;
    }

    @Override
    public final Item create() {
        // Because this returns null, copy() on a placeholder throws when it sets the id.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        PromisePlaceHolderItem other = (PromisePlaceHolderItem) o;
        // Both names must be non-null. The session id is not compared, so placeholders for the
        // same component with different sessions are equal.
        if (!mPackageName.equals(other.mPackageName)) {
            return false;
        }
        if (!mClassName.equals(other.mClassName)) {
            return false;
        }
        return true;
    }

    @Override
    public final String getClassName() {
        return mClassName;
    }

    @Override
    public final Intent getIntent() {
        return null;
    }

    @Override
    public final String getPackageName() {
        return mPackageName;
    }

    @Override
    public final UserHandle getUser() {
        // Placeholders have no user.
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = mPackageName.hashCode();
        result = prime * result + mClassName.hashCode();
        return result;
    }

}
