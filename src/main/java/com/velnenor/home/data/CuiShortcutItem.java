package com.velnenor.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.os.UserHandle;

import com.velnenor.home.model.PackageHandler;

/**
 * Shortcut item for a CUI application.
 * <p>
 * A {@link CuiShortcutItem} is described by its {@link #getPackageName() package name},
 * {@link #getClassName() class name} and {@link #getUser() user}.
 */
public class CuiShortcutItem extends Item {

    /**
     * The package name of the application.
     */
    public final String mPackageName;

    /**
     * The class name of the application.
     */
    public final String mClassName;

    /** Application user. */
    private UserHandle mUser;

    /**
     * The application info for the CUI package that was the source for this shortcut.
     */
    public PackageHandler.AppInfo mConfigurationAppInfo;

    /**
     * An intent that contains the data needed to start the cui application.
     */
    private Intent mIntent;

    /**
     * Constructs a new item.
     *
     * @param componentName the component name for the application that should be started when the
     *            shortcut is clicked.
     * @param user the user for which the shortcut will start the application.
     * @param configurationAppInfo the application info for the CUI package that is the source for
     *            this shortcut.
     */
    public CuiShortcutItem(ComponentName componentName,
            UserHandle user,
            PackageHandler.AppInfo configurationAppInfo) {
        // This constructor leaves the intent null, so getIntent() returns null for such items. The
        // other constructor leaves the user and the configuration info null.
        mPackageName = componentName.getPackageName();
        mClassName = componentName.getClassName();
        mUser = user;
        mConfigurationAppInfo = configurationAppInfo;
    }

    /**
     * Constructs a new item.
     *
     * @param packageName the package name of the application.
     * @param className the class name used to identify the shortcut.
     * @param intent the intent of the shortcut.
     */
    public CuiShortcutItem(String packageName, String className, Intent intent) {
        mPackageName = packageName;
        mClassName = className;
        mIntent = intent;
    }

    /**
     * Constructs a new item by copying the given item.
     *
     * @param other the item to copy.
     */
    public CuiShortcutItem(CuiShortcutItem other) {
        // The implicit Item() constructor runs here, so the copy gets a new unique id and no
        // location or page view name. The intent and the app info are shared with the source, not
        // cloned.
        mPackageName = other.getPackageName();
        mClassName = other.getClassName();
        mUser = other.getUser();
        mConfigurationAppInfo = other.mConfigurationAppInfo;
        mIntent = other.getIntent();
    }

    @Override
    public final Item create() {
        // create(), and so copy(), always throws for this type; use the copy constructor instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public final String getClassName() {
        return mClassName;
    }

    @Override
    public final Intent getIntent() {
        return mIntent;
    }

    @Override
    public final String getPackageName() {
        return mPackageName;
    }

    @Override
    public final UserHandle getUser() {
        return mUser;
    }

}
