package com.velnenor.home.data;

import android.content.ComponentName;
import android.content.Intent;

import com.velnenor.home.model.PackageInstallerHandler;

/**
 * A promise item for an application that is being installed.
 */
public class PromiseItem extends PromiseBase {

    /**
     * Constructs a new item.
     *
     * @param installSession the installation session to be tracked by the promise.
     */
    public PromiseItem(PackageInstallerHandler.InstallSession installSession) {
        super(installSession);
    }

    /**
     * Constructs a new item.
     *
     * @param promiseItem the item to copy.
     */
    private PromiseItem(PromiseItem promiseItem) {
        super(promiseItem);
    }

    /**
     * Constructs a new item.
     *
     * @param packageName the package name of the item to install.
     * @param sessionId the session id of the installation session to track.
     */
    private PromiseItem(String packageName, int sessionId) {
        super(packageName, sessionId);
    }

    /**
     * Constructs a new item.
     *
     * @param promiseItem the place holder to create the item from.
     */
    public PromiseItem(PromisePlaceHolderItem promiseItem) {
        // Package, class name and session id are carried over. Location and page view name are
        // not, and the new item gets a fresh unique id.
        this(promiseItem.mPackageName, promiseItem.mClassName, promiseItem.mSessionId);
    }

    /**
     * Constructs a new item.
     *
     * @param packageName the package name of the item to install.
     * @param className the class name of the item to install.
     * @param sessionId the session id of the installation session to track.
     */
    public PromiseItem(String packageName, String className, int sessionId) {
        super(packageName, className, sessionId);
    }

    @Override
    public final Item create() {
        return new PromiseItem(this);
    }

    @Override
    public final Item createReplacement(int sessionId) {
        // The replacement keeps the package name and location only. The class name becomes empty,
        // the page view name is not set, and a new unique id is assigned.
        PromiseItem promiseItem = new PromiseItem(mPackageName, sessionId);
        promiseItem.setLocation(mLocation);
        return promiseItem;
    }

    @Override
    public final Intent getIntent() {
        // mClassName is empty for promises built from a session or as a replacement.
        String className = mClassName;
        if (className == null || className.isEmpty()) {
            // Use a placeholder class name when none is known.
            className = "UNKNOWN";
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(mPackageName,
                className));
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append(" [").append(mPackageName);
        builder.append(", ").append(getPageViewLocationString()).append(']');
        return builder.toString();
    }

}
