package com.velnenor.home.search.entry;

/**
 * A heading row above a section of the search results, with a title and an optional subtitle
 * that can each be hidden.
 */
public class HeadingEntry extends SearchEntry {

    public final String mSubtitle;
    public boolean mShowTitle;
    public boolean mShowSubtitle;

    /**
     * @param type One of the heading types.
     * @param title The title.
     * @param showTitle Whether the title is shown from the start.
     * @param subtitle The subtitle, or null for none; a subtitle is shown from the start.
     */
    public HeadingEntry(Type type, String title, boolean showTitle, String subtitle) {
        super(type, title);
        mShowTitle = showTitle;
        mSubtitle = subtitle;
        mShowSubtitle = subtitle != null;
    }

    public String getTitle() {
        return mLabel;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public boolean shouldShowTitle() {
        return mShowTitle;
    }

    public boolean shouldShowSubtitle() {
        return mShowSubtitle;
    }
}
