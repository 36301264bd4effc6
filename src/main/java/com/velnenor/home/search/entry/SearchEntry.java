package com.velnenor.home.search.entry;

import com.velnenor.home.badge.BadgeData;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of every row in the search results. The {@link Type} decides which binder shows the row,
 * and mUniqueId is the stable id the adapters hand to RecyclerView.
 */
public class SearchEntry {

    /**
     * The kinds of rows. The adapters use the ordinal as the view type.
     */
    public enum Type {
        LOCAL_HEADING,
        ONLINE_HEADING,
        CONTACTS_HEADING,
        SMS_HEADING,
        LOADING_INDICATOR,
        LOCAL_OUT_OF_BOX,
        ONLINE_OUT_OF_BOX,
        LOCAL_APP_SEARCH_RESULT,
        LOCAL_SEARCH_RESULT,
        ONLINE_SEARCH_RESULT,
        FACEBOOK_PROMOTED_RESULT,
        CONTACTS,
        SMS,
        SEARCH_ON_WEB_BUTTON,
        SEARCH_ON_GOOGLE_PLAY_BUTTON,
        RECOMMENDATIONS_CARD,
        PERSONALIZE_CARD_SMALL,
        PERSONALIZE_CARD_LARGE
    }

    /**
     * Shared by all entries, so no two entries of the process get the same id.
     */
    private static final AtomicLong sIdCounter = new AtomicLong(1);

    public final Type mType;
    public final long mUniqueId;
    public String mLabel;
    public BadgeData mBadgeData;

    public SearchEntry(Type type, String label) {
        mType = type;
        mLabel = label;
        mUniqueId = sIdCounter.getAndIncrement();
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * The badge as text: "dot" for a notification dot, the count for a count badge, and an empty
     * string when there is no badge.
     */
    public String getBadgeLabel() {
        if (mBadgeData == null) {
            return "";
        } else if (mBadgeData.mBadgeType == 1) {
            return "dot";
        }
        return String.valueOf(mBadgeData.mBadgeCount);
    }
}
