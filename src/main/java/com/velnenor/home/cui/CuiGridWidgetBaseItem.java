package com.velnenor.home.cui;

import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.data.WidgetItem;

/**
 * A widget template in the widget grids: a single widget or a group of widgets. It is not yet
 * bound, so its widget id is 0.
 */
public abstract class CuiGridWidgetBaseItem extends WidgetItem {

    /**
     * @param packageName The package name of the widget provider.
     * @param className The class name of the widget provider.
     */
    protected CuiGridWidgetBaseItem(String packageName, String className) {
        this(packageName, className, Process.myUserHandle());
    }

    /**
     * @param packageName The package name of the widget provider.
     * @param className The class name of the widget provider.
     * @param user The user to which the widget belongs.
     */
    protected CuiGridWidgetBaseItem(String packageName, String className, UserHandle user) {
        super(0, packageName, className, user);
    }

    /**
     * @return the label shown under the item, or null to leave the item out of the grid.
     */
    public abstract String getLabel();

    /**
     * @return the package holding the icon resource.
     */
    public abstract String getIconPackageName();

    /**
     * @return the icon resource id in {@link #getIconPackageName()}, or 0 for none.
     */
    public abstract int getIconResourceId();
}
