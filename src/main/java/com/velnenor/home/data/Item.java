package com.velnenor.home.data;

import android.content.Intent;
import android.os.UserHandle;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base class for all items that can be placed on the home screen.
 */
public abstract class Item {

    /**
     * An atomic counter used to get unique ids.
     */
    private static final AtomicLong sIdCounter = new AtomicLong(1);

    /**
     * The unique id of the item.<br>
     * Multiple Item instances may have the same id, see {@link #copy()}.
     */
    public long mUniqueId = -1;

    /**
     * The current stored state of an item. The value is not used before an item has actually been
     * persisted.
     */
    public long mStorageId = -1;

    /** The location of the item. A value of null means the item has no current location. */
    public ItemLocation mLocation = null;

    /**
     * The name of the page view the item is placed on.
     */
    protected String mPageViewName;

    /**
     * Used by subclasses to make a new item. Assigns a new unique id to the item.
     */
    public Item() {
        // getAndIncrement is atomic, so items built on different threads never receive the same
        // id. Ids start at 1.
        mUniqueId = sIdCounter.getAndIncrement();
    }

    /**
     * Constructs a new item by copying the given item. Unique ID will be reassigned.
     *
     * @param item the item to copy.
     */
    protected Item(Item item) {
        // Every copy gets its own new id here; copy() overwrites it to keep the source's id.
        mUniqueId = sIdCounter.getAndIncrement();
        // setLocation copies the values into a new ItemLocation, so moving the copy never moves
        // the original.
        setLocation(item.mLocation);
        mPageViewName = item.mPageViewName;
    }

    /**
     * Checks if the item can be moved.
     *
     * @return True if the item can be moved.
     */
    public static boolean isMovable() {
        // This is static and always returns true; no subclass can override it.
        return true;
    }

    /**
     * Copies the item and keeps its unique id.
     *
     * @return the item copy.
     */
    public final Item copy() {
        // create() may return null or throw for some types. Then this throws before the id is set.
        Item copy = this.create();
        copy.mUniqueId = mUniqueId;
        return copy;
    }

    /**
     * Creates an instance of Item of the same type for copying.
     *
     * @return the copy of the item.
     */
    public abstract Item create();

    /**
     * Get the class name that is used when identifying the item. May return an empty string or null
     * in case the item is not identified by a class name.
     *
     * @return the class name of the activity that this item refers to.
     */
    public abstract String getClassName();

    /**
     * Gets the intent to be used when launching the item.
     *
     * @return the intent used to launch the item.
     */
    public abstract Intent getIntent();

    /**
     * Get the package name that is used when identifying the item. May return an empty string or
     * null in case the item is not identified by a package name.
     *
     * @return the package name of the activity that this item refers to.
     */
    public abstract String getPackageName();

    /**
     * Gets the string describing the page view and location of this item. Mainly used for debugging.
     *
     * @return the string describing this item.
     */
    final String getPageViewLocationString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mPageViewName).append('@');
        // A missing location is printed as " null ".
        sb.append(mLocation != null ? mLocation.toString() : " null ");
        return sb.toString();
    }

    /**
     * Gets the name of the page view currently displaying this item.
     *
     * @return the name of the page view drawing this item.
     */
    public final String getPageViewName() {
        return mPageViewName;
    }

    /**
     * Get the user that this item refers to.
     *
     * @return the user this item refers to.
     */
    public abstract UserHandle getUser();

    /**
     * Checks if the item can be removed.
     *
     * @return True if the item can be removed.
     */
    public boolean isRemovable() {
        return true;
    }

    /**
     * Checks if the item can be resized.
     *
     * @return True if the item can be resized.
     */
    public boolean isResizable() {
        return false;
    }

    /**
     * Checks if the item is currently stored.
     *
     * @return True if the item is currently stored.
     */
    public final boolean isStored() {
        // mStorageId stays -1 until the item is persisted. Any non-negative id, including 0,
        // counts as stored.
        return mStorageId >= 0;
    }

    /**
     * Sets the item location.
     *
     * @param location the location of the item.
     */
    public final void setLocation(ItemLocation location) {
        // Null clears the location. Any other value is copied into this item's own instance, which
        // is allocated on first use, and the caller's object is never kept. Holders of mLocation
        // therefore see later updates in place.
        if (location == null) {
            mLocation = null;
        } else {
            if (mLocation == null) {
                mLocation = new ItemLocation(0, 0);
            }
            mLocation.set(location);
        }
    }

    /**
     * Sets the page view name that will display this item.
     *
     * @param name the name of a page view that will display this item.
     */
    public final void setPageViewName(String name) {
        mPageViewName = name;
    }

    /**
     * Checks if the item supports simple create.
     *
     * @return True if item supports simple create.
     */
    public boolean supportsSimpleCreate() {
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append(" [").append("id=").append(mUniqueId).append(" ");
        builder.append(getPageViewLocationString()).append(']');
        return builder.toString();
    }

}
