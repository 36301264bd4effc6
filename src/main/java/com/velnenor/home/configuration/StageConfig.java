/*
 * Stage configuration that adds a maximum item count and a page view name to the base Config;
 * equals and hashCode combine both with the base class result.
 */
package com.velnenor.home.configuration;

/**
 * Holds a stage configuration
 */
public final class StageConfig extends Config {
    public final int mMaxNumberOfItems;
    public final String mPageViewName;

    public StageConfig(final int nbrOfItems, final String pageViewName) {
        super();
        mMaxNumberOfItems = nbrOfItems;
        mPageViewName = pageViewName;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof StageConfig)) {
            return false;
        }
        if (!super.equals(other)) {
            return false;
        }
        StageConfig stage = (StageConfig) other;
        // The page view name is compared null-safely: two null names are equal, and a null name
        // never equals a non-null one.
        return  mMaxNumberOfItems == stage.mMaxNumberOfItems
                && (mPageViewName == null ? stage.mPageViewName == null
                        : mPageViewName.equals(stage.mPageViewName));
    }

    @Override
    public int hashCode() {
        // Starts from the base hash and folds in each field with multiplier 31; a null name adds
        // 0.
        int code = super.hashCode();
        code = 31 * code + mMaxNumberOfItems;
        code = 31 * code + (mPageViewName == null ? 0 : mPageViewName.hashCode());
        return code;
    }

    @Override
    public String toString(){
        // Prints mItems from the base class and leaves out mPageViewName.
        return  "StageConfig [NumberOfItems = "
                + mMaxNumberOfItems + ", items = " + mItems + "]";
    }
}
