/*
 * A tip entry identified only by an integer id: it has no intent, class name or user, and its
 * package name is empty, so copying, equality and hashing all depend on mTipId alone.
 */
package com.velnenor.home.data;

import android.content.Intent;
import android.os.UserHandle;

/**
 * Tip entity.
 */
public class TipItem extends Item {

    /**
     * ID of the tip.
     */
    public final int mTipId;

    /**
     * Creates a tip entity.
     * @param id Tips unique identifier
     */
    public TipItem(int id) {
        mTipId = id;
    }

    /**
     * Copy constructor used by create(); it copies the base fields through super and then the tip
     * id.
     */
    private TipItem(TipItem item) {
        super(item);
        mTipId = item.mTipId;
    }

    @Override
    public final Item create() {
        return new TipItem(this);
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
        TipItem other = (TipItem)o;
        return mTipId == other.mTipId;
    }

    @Override
    public final String getClassName() {
        return null;
    }

    @Override
    public final Intent getIntent() {
        return null;
    }

    @Override
    public final String getPackageName() {
        // Returns an empty string rather than null, so callers reading the package name get a
        // non-null value for tips.
        return "";
    }

    @Override
    public final UserHandle getUser() {
        return null;
    }

    @Override
    public int hashCode() {
        // Uses only the id, matching equals; for example, id 4 hashes to 31 + 4 = 35.
        return 31 + mTipId;
    }

    @Override
    public final boolean supportsSimpleCreate() {
        return true;
    }

    @Override
    public String toString() {
        // Prints the placeholder text when the tip has no location yet.
        return "TipItem " + mTipId + " @"
                + (mLocation != null ? mLocation.toString() : " no position");
    }
}
