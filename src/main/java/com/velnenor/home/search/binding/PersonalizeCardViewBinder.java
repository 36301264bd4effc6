/*
 * Binds the personalize card, which takes no data from its entry, so bind does nothing. A click on
 * the card tells the listener whether the recommendations screen should be shown, using a flag
 * fixed at construction.
 */
package com.velnenor.home.search.binding;

import android.view.View;

import com.velnenor.home.search.SearchEntryEventListener;
import com.velnenor.home.search.entry.SearchEntry;

/**
 * Binder for the personalize card
 */
public final class PersonalizeCardViewBinder extends SearchEntryBinder implements View.OnClickListener {

    private final SearchEntryEventListener mListener;
    private final boolean mShowRecommendationsScreen;

    public PersonalizeCardViewBinder(View parent, SearchEntryEventListener listener, boolean showRecommendationsScreen) {
        super(parent);
        mListener = listener;
        mShowRecommendationsScreen = showRecommendationsScreen;

        parent.setOnClickListener(this);
    }

    @Override
    public void bind(SearchEntry entry) throws IllegalArgumentException {
        //Do nothing
    }

    @Override
    public void onClick(View v) {
        // With no listener, a click does nothing.
        if (mListener == null) {
            return;
        }
        mListener.onPersonalizeCardClicked(mShowRecommendationsScreen);
    }
}
