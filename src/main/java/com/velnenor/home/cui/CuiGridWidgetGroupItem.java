package com.velnenor.home.cui;

import com.velnenor.home.model.UserComponentName;

import java.util.ArrayList;

/**
 * A widget application group, holding the widget providers of one category that are
 * listed by CuiGridWidgetSecondLevelModel.
 */
public class CuiGridWidgetGroupItem extends CuiGridWidgetBaseItem {

    /**
     * The label of this group.
     */
    public String mLabel;

    /**
     * The resource id of this group.
     */
    int mIconResourceId;

    /**
     * The package name of this group.
     */
    String mIconPackageName;

    /** The name of this category */
    private final String mCategoryName;

    /** Collection of widget group components */
    final ArrayList<UserComponentName> mWidgetProviders;

    /**
     * @param categoryName the name of this category.
     */
    public CuiGridWidgetGroupItem(String categoryName) {
        // The package and class names are empty. The category name is what tells groups apart in
        // equals.
        super("", "");
        // A null category name is rejected because equals and hashCode dereference it.
        if (categoryName == null) {
            throw new IllegalArgumentException();
        }
        mCategoryName = categoryName;
        mWidgetProviders = new ArrayList<UserComponentName>();
    }

    @Override
    public final String getLabel() {
        return mLabel;
    }

    @Override
    public final String getIconPackageName() {
        return mIconPackageName;
    }

    @Override
    public final int getIconResourceId() {
        return mIconResourceId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        // Two groups are equal only if they have the same class, equal base fields and the same
        // category name. The label and icon are ignored.
        if (!super.equals(other)) return false;

        CuiGridWidgetGroupItem that = (CuiGridWidgetGroupItem)other;
        return mCategoryName.equals(that.mCategoryName);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the same fields as equals, so equal groups hash alike.
        result = 31 * result + mCategoryName.hashCode();
        return result;
    }
}
