package com.velnenor.home.model;

/**
 * The resources loaded for an item, such as its label and icon.
 */
public interface ResourceItem {

    /** @return the label of the item. */
    String getLabel();

    /** @return the content description of the item. */
    String getContentDescription();

    /** @return true if this is the default resource, shown until the real one is loaded. */
    boolean isDefault();
}
