package com.velnenor.home.data;

import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.ui.widget.AdvWidgetProviderInfo;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.HomeDebug;

import java.util.HashMap;
import java.util.UUID;

/**
 * A general Advanced Widget item placed on a PageView.
 * <p>
 * An Advanced Widget item is identified by its Advanced Widget
 * ID which is of type {@link UUID}, together with its package and class name.
 */
public class AdvWidgetItem extends Item {

    /**
     * The advanced widget id.
     */
    public final UUID mAdvWidgetId;

    /**
     * Name of the service provider.
     */
    public final String mPackageName;

    /**
     * Name of the service provider class.
     */
    public final String mClassName;

    /**
     * The customization data, or null if there is none.
     */
    public final HashMap<String, String> mCustomizationMap;

    /** Application user. */
    private final UserHandle mUser;

    /**
     * Constructs a new item.
     *
     * @param packageName the package name of the widget.
     * @param className the class name of the content provider.
     * @param advWidgetId the advanced widget id.
     */
    public AdvWidgetItem(String packageName, String className, UUID advWidgetId) {
        // Without customization data the map field ends up null.
        this(packageName, className, advWidgetId, null);
    }

    /**
     * Constructs a new item.
     *
     * @param packageName the package name of the widget.
     * @param className the class name of the content provider.
     * @param advWidgetId the advanced widget id.
     * @param customizationData the customization data, an empty map is stored as null.
     */
    public AdvWidgetItem(String packageName, String className, UUID advWidgetId,
                         HashMap<String, String> customizationData) {
        mAdvWidgetId = advWidgetId;
        mPackageName = packageName;
        mClassName = className;
        // Always the user of the calling process; no constructor accepts another user.
        mUser = Process.myUserHandle();
        // An empty map is stored as null, so a null check alone tells whether customization data
        // exists. A non-empty map is kept by reference, so later changes by the caller show
        // through here.
        mCustomizationMap = (customizationData == null || customizationData.isEmpty()) ? null :
                customizationData;
    }

    /**
     * Constructs a new item by copying the given item.
     *
     * @param item the item to copy.
     */
    private AdvWidgetItem(AdvWidgetItem item) {
        super(item);
        mPackageName = item.mPackageName;
        mClassName = item.mClassName;
        mAdvWidgetId = item.mAdvWidgetId;
        // The copy shares the same map instance as the source.
        mCustomizationMap = item.mCustomizationMap;
        mUser = item.getUser();
    }

    @Override
    public final Item create() {
        return new AdvWidgetItem(this);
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
        AdvWidgetItem other = (AdvWidgetItem) o;
        // Identity is widget id, class name and package name. All three may be null, and null
        // matches only null. The user and the customization data are not compared.
        if (mAdvWidgetId == null) {
            if (other.mAdvWidgetId != null) {
                return false;
            }
        } else if (!mAdvWidgetId.equals(other.mAdvWidgetId)) {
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
        return true;
    }

    @Override
    public final String getClassName() {
        return mClassName;
    }

    @Override
    public final Intent getIntent() {
        // Widgets have no launch intent, so callers must handle null.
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
        int result = 1;
        // This hashes the same three fields that equals compares, so equal items hash alike.
        result = prime * result + ((mAdvWidgetId == null) ? 0 : mAdvWidgetId.hashCode());
        result = prime * result + ((mClassName == null) ? 0 : mClassName.hashCode());
        result = prime * result + ((mPackageName == null) ? 0 : mPackageName.hashCode());
        return result;
    }

    @Override
    public final boolean isResizable() {
        // Resizability is read from the registered widget's provider info. The item reports false
        // before the manager exists, when the widget is not registered, or when it has no info.
        // Any non-zero resizeMode counts as resizable.
        HomeAdvWidgetManager manager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (manager == null) {
            return false;
        }

        HomeAdvWidget widget = manager.mRegisteredWidgets.get(mAdvWidgetId);
        if (widget == null) {
            return false;
        }

        AdvWidgetProviderInfo info = widget.mAdvWidgetProviderInfo;
        return info != null && info.resizeMode != 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append(" [")
                .append(HomeDebug.getShortComponentString(getPackageName(), getClassName()))
                .append(", widgetId=").append(mAdvWidgetId)
                .append(", ")
                .append(getPageViewLocationString())
                .append(']');
        return builder.toString();
    }

}
