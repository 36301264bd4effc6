package com.velnenor.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.os.UserHandle;

import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.HomeDebug;

/**
 * Widget entity.
 */
public class WidgetItem extends Item {

    public final String mPackageName;
    public final UserHandle mUser;
    public final String mClassName;
    public final int mAppWidgetId;

    /**
     * Creates a widget entry from the given widget fields.
     * <p>
     * Use {@link #WidgetItem(UserComponentName)} instead of this constructor if creating a
     * template widget item.
     * </p>
     * @param widgetId The widgets unique identifier
     * @param name Widget package and classname
     * @param user The user that this widget is placed in
     */
    public WidgetItem(int widgetId, ComponentName name, UserHandle user) {
        // name must be non-null; its package and class are read immediately.
        this(widgetId, name.getPackageName(), name.getClassName(), user);
    }

    /**
     * Creates a widget entry from a widget id, package name and class name.
     * @param appWidgetId The widgets unique identifier
     * @param pkg Widget provider package
     * @param clazz Widget provider class name
     * @param user The user that this widget is placed in
     */
    public WidgetItem(int appWidgetId, String pkg, String clazz, UserHandle user) {
        mAppWidgetId = appWidgetId;
        mPackageName = pkg;
        mClassName = clazz;
        mUser = user;
    }

    /**
     * Creates a template widget entry from the specified widget template. Template widget items
     * does not represent data in the database.
     * @param pkg Widget package and class name
     */
    public WidgetItem(UserComponentName pkg) {
        // Widget id 0 marks a template that has no database row.
        this(0, pkg.getPackageName(), pkg.getClassName(), pkg.user);
    }

    /**
     * Creates a template widget entry.
     * <p>
     * Uses the given package and class name with a dummy widget id.
     * The template widget item represents a potential widget item that can be created and added.
     * </p>
     * @param pkg Widget provider package
     * @param clazz The widget provider class
     */
    private WidgetItem(String pkg, String clazz) {
        // Templates built this way always belong to the calling process's user.
        this(0, pkg, clazz, android.os.Process.myUserHandle());
    }

    /**
     * Creates a template widget entry; the byte parameter is unused.
     * @param pkg Widget provider package
     * @param clazz The widget provider class
     * @param unused Not used
     */
    public WidgetItem(String pkg, String clazz, byte unused) {
        // The byte parameter only separates this public signature from the private two-string
        // constructor.
        this(pkg, clazz);
    }

    private WidgetItem(WidgetItem item) {
        super(item);
        mAppWidgetId = item.mAppWidgetId;
        mPackageName = item.mPackageName;
        mClassName = item.mClassName;
        mUser = item.mUser;
    }

    @Override
    public final Item create() {
        return new WidgetItem(this);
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
        WidgetItem other = (WidgetItem)o;
        // The widget id is part of identity, so two templates of the same provider (id 0) are
        // equal, but placed instances are not.
        if (mAppWidgetId != other.mAppWidgetId) {
            return false;
        }
        if (mClassName == null) {
            if (other.mClassName != null) {
                return false;
            }
        } else if (!mClassName.equals(other.mClassName)) {
            return false;
        }
        if (mPackageName == null) {
            if (other.mPackageName != null) {
                return false;
            }
        } else if (!mPackageName.equals(other.mPackageName)) {
            return false;
        }
        if (mUser != null) {
            return mUser.equals(other.mUser);
        } else {
            return other.mUser == null;
        }
    }

    @Override
    public final String getClassName() {
        return mClassName;
    }

    @Override
    public final Intent getIntent() {
        // Widgets are never launched through an intent.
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
        int result = 31 + mAppWidgetId;
        result = 31 * result + (mClassName == null ? 0 : mClassName.hashCode());
        result = 31 * result + (mPackageName == null ? 0 : mPackageName.hashCode());
        result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
        return result;
    }

    /**
     * Determines if the widget can be resized or not.
     * @return True if this widget can be resized, false otherwise.
     */
    @Override
    public final boolean isResizable() {
        // If the manager has not been set yet, the widget is reported as not resizable.
        HomeAppWidgetManager manager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        if (manager != null) {
            // Any nonzero resize mode counts as resizable, whatever its direction.
            return manager.getResizeMode(mAppWidgetId) != 0;
        }
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + " [" + HomeDebug.getShortComponentString(mPackageName, mClassName)
                + ", widgetId=" + mAppWidgetId + ", user=" + mUser
                + ", " + getPageViewLocationString() + "]";
    }
}
