package com.velnenor.home.search.entry;

/**
 * An app recommended by the online suggestions service, shown as a row with title, genre,
 * rating and icon.
 */
public class SuggestionEntry extends SearchEntry {

    public final String mPackageName;
    public final String mGenre;
    public final float mRating;
    public final String mIconUrl;

    public SuggestionEntry(String packageName, String title, String genre, float rating,
            String iconUrl) {
        this(Type.ONLINE_SEARCH_RESULT, packageName, title, genre, rating, iconUrl);
    }

    protected SuggestionEntry(Type type, String packageName, String title, String genre,
            float rating, String iconUrl) {
        super(type, title);
        mPackageName = packageName;
        mGenre = genre;
        mRating = rating;
        mIconUrl = iconUrl;
    }
}
