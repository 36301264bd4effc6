package com.velnenor.home.presenter.resource;

import com.velnenor.home.model.ResourceItem;

/**
 * The texts of a tip: a title and an explaining text.
 */
public final class TipResource implements ResourceItem {

    public final String mTitle;
    public final String mInfo;

    public TipResource(String title, String info) {
        mTitle = title;
        mInfo = info;
    }

    @Override
    public String getLabel() {
        return mTitle;
    }

    /**
     * The title and the text, read out together.
     */
    @Override
    public String getContentDescription() {
        return mTitle + "\n" + mInfo;
    }

    /**
     * A tip is built from fixed strings, so it is never a placeholder.
     */
    @Override
    public boolean isDefault() {
        return false;
    }
}
