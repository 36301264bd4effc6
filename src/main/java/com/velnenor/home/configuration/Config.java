package com.velnenor.home.configuration;

import com.velnenor.home.data.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for a configuration section: an item list plus a done flag. Equality and hashing cover
 * both, so subclasses that call super.equals inherit that.
 */
public abstract class Config {

    protected final List<Item> mItems = new ArrayList<>();
    protected boolean mIsConfigDone;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Config)) return false;

        Config config = (Config)o;

        if (mIsConfigDone != config.mIsConfigDone) return false;
        return mItems.equals(config.mItems);
    }

    @Override
    public int hashCode() {
        int result = mItems.hashCode();
        result = 31 * result + (mIsConfigDone ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[IsConfigDone = " + mIsConfigDone + ", items = " + mItems + "]";
    }

    /**
     * Update the config with items
     * @param items Items to add to the configuration.
     */
    public final void addItems(List<Item> items) {
        // Appends in order with no duplicate check; a null list throws NullPointerException.
        mItems.addAll(items);
    }

    /**
     * @return List containing all items in the config.
     */
    public final List<Item> getItems() {
        // Returns the live list, so caller edits change this config, its equality and its hash.
        return mItems;
    }

    /**
     * @return true if the config is done and no more config is needed.
     */
    public final boolean isConfigDone() {
        return mIsConfigDone;
    }

    /**
     * Sets the config to be done, no more config is needed.
     */
    public final void setConfigDone() {
        // One-way: nothing here clears the flag again.
        mIsConfigDone = true;
    }
}
