package com.velnenor.home.data;

import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.model.PackageInstallerHandler;

/**
 * Base class for "promise" items tracking an application installation session.
 */
public abstract class PromiseBase extends Item {

    /**
     * The package name of the application to be installed.
     */
    public final String mPackageName;

    /**
     * The class name of the application; an empty string when it is not known.
     */
    public final String mClassName;

    /** Installation session id. */
    public final int mSessionId;

    /** Application user. */
    private final UserHandle mUser;

    /**
     * Constructs a new item.
     *
     * @param installSession the installation session to be tracked by the promise.
     */
    public PromiseBase(PackageInstallerHandler.InstallSession installSession) {
        // The class name is not known from a session, so it is stored as empty.
        this(installSession.mSessionInfo.getAppPackageName(), "", installSession.mSessionInfo
                .getSessionId());
    }

    /**
     * Constructs a new item.
     *
     * @param packageName the package name of the item to install.
     * @param sessionId the session id of the installation session to track.
     */
    public PromiseBase(String packageName, int sessionId) {
        this(packageName, "", sessionId);
    }

    /**
     * Constructs a new item.
     *
     * @param packageName the package name of the item to install.
     * @param className the class name of the item to install.
     * @param sessionId the session id of the installation session to track.
     */
    public PromiseBase(String packageName, String className, int sessionId) {
        mPackageName = packageName;
        mClassName = className;
        mSessionId = sessionId;
        // Always the user of the calling process.
        mUser = Process.myUserHandle();

    }

    /**
     * Constructs a new item by copying the given item.
     *
     * @param promiseBase the item to copy.
     */
    public PromiseBase(PromiseBase promiseBase) {
        // Item's copy constructor assigns a new unique id and copies the location by value.
        super(promiseBase);
        mPackageName = promiseBase.getPackageName();
        mClassName = promiseBase.getClassName();
        mSessionId = promiseBase.mSessionId;
        mUser = promiseBase.getUser();
    }

    /**
     * Creates a replacement item.
     *
     * @param sessionId the session id to be used for the replacement item.
     * @return the new replacement item.
     */
    public abstract Item createReplacement(int sessionId);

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
        PromiseBase other = (PromiseBase) o;
        // Identity is session id plus package name. The class name, user and location are not
        // compared, and the package name must be non-null.
        if (mSessionId != other.mSessionId) {
            return false;
        }
        if (!mPackageName.equals(other.mPackageName)) {
            return false;
        }
        return true;
    }

    @Override
    public final String getClassName() {
        return mClassName;
    }

    @Override
    public Intent getIntent() {
        // Subclasses may override this to provide a launch intent.
        return null;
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
        // This hashes the same two fields that equals compares.
        int result = mPackageName.hashCode();
        result = prime * result + mSessionId;
        return result;
    }

    @Override
    public final boolean supportsSimpleCreate() {
        return true;
    }

}
