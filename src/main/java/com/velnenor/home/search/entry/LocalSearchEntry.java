package com.velnenor.home.search.entry;

import android.graphics.drawable.Drawable;

import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;

import java.text.Collator;
import java.util.Comparator;

/**
 * The object holding data about a local search result. This is holding information about the found
 * item.
 */
public class LocalSearchEntry extends SearchEntry {

    private final Item mItem;
    private final FolderItem mFolderInWhichItemIsLocated;
    private Drawable mIconDrawable;
    /**
     * Entries never given a priority sort after every entry that was, and among themselves fall
     * back to label order.
     */
    int mSearchPriority = Integer.MAX_VALUE;
    /**
     * -1 means no suggestion id has been set.
     */
    private int mSuggestionsId = -1;

    /**
     * Creates a new local search entry.
     * @param item The item of the search result
     * @param folderInWhichItemIsLocated The folder the item is located in, null if the item
     *        is not located in a folder
     */
    public LocalSearchEntry(Item item, FolderItem folderInWhichItemIsLocated) {
        // Label and icon start as null; setIcon can supply the icon later.
        this(item, null, null, folderInWhichItemIsLocated);
    }

    /**
     * Creates a new local search entry.
     * @param item The item of the search result
     * @param label The label of the item being found
     * @param icon The icon representing the item
     * @param folderInWhichItemIsLocated The folder the item is located in, null if the item
     *        is not located in a folder
     */
    public LocalSearchEntry(Item item, String label, Drawable icon,
            FolderItem folderInWhichItemIsLocated) {
        super(Type.LOCAL_SEARCH_RESULT, label);
        mFolderInWhichItemIsLocated = folderInWhichItemIsLocated;
        mItem = item;
        mIconDrawable = icon;
    }

    /**
     * Gets the item.
     * @return The actual item
     */
    public Item getModelItem() {
        return mItem;
    }

    /**
     * Sets the priority to use for sorting this item when performing a local search.
     * @param priority the search priority
     */
    public void setSearchPriority(int priority) {
        mSearchPriority = priority;
    }

    /**
     * Sets the icon representing the item.
     * @param icon The icon
     */
    public void setIcon(Drawable icon) {
        mIconDrawable = icon;
    }

    /**
     * Gets the icon representing the item.
     * @return The icon
     */
    public Drawable getIcon() {
        return mIconDrawable;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the item, not on folder, label, icon or priority. Two entries
        // for the same item found in different folders are equal and hash alike. An entry with a
        // null item equals only itself.
        if (o == this) {
            return true;
        } else if (o instanceof LocalSearchEntry && mItem != null) {
            return mItem.equals(((LocalSearchEntry)o).mItem);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mItem.hashCode();
    }

    /**
     * Sets the identifier for the item meant to be shown as suggestion.
     * If already set the value will be overwritten by the latest one set.
     * @param id The identifier of the suggestion item
     */
    public void setSuggestionId(int id) {
        mSuggestionsId = id;
    }

    /**
     * Gets the identifier for the item meant to be shown as suggestion.
     * @return The identifier of the suggestion item, -1 if not set
     */
    public int getSuggestionId() {
        return mSuggestionsId;
    }

    /**
     * A comparator to sort LocalSearchEntries. First priority is set by
     * setSearchPriority, if not set the items will be sorted by label.
     */
    public static class PriorityComparator implements Comparator<LocalSearchEntry> {

        private final Collator mCollator;

        /**
         * Creates a new instance with a collator using tertiary strength.
         */
        public PriorityComparator() {
            mCollator = java.text.Collator.getInstance();
            // Tertiary strength counts case and accent differences, so labels differing only in
            // case still get a fixed order.
            mCollator.setStrength(Collator.TERTIARY);
        }

        @Override
        public final int compare(LocalSearchEntry o1, LocalSearchEntry o2) {
            // Lower priority values come first; equal priorities are ordered by collated label.
            // For example, priority 1 sorts before 5, and two entries left at MAX_VALUE compare by
            // label. Plain comparisons are used instead of subtraction, so extreme values cannot
            // overflow.
            return o1.mSearchPriority > o2.mSearchPriority ? 1 :
                    o2.mSearchPriority > o1.mSearchPriority ? -1
                            : mCollator.compare(o1.getLabel(), o2.getLabel());
        }
    }
}
