package com.velnenor.home.search.binding;

import android.view.View;
import android.widget.Button;

import com.velnenor.home.search.SearchAdapter;
import com.velnenor.home.search.entry.SearchEntry;

/**
 * Class that is used to bind view to data.
 *
 * The view will mostly be the same at all times, but it will have a click listener for the two
 * buttons shown.
 */
public class OnlineOutOfBoxViewBinder extends SearchViewDataBinder {

    private final SearchAdapter.SearchSuggestionEventListener mListener;

    /**
     * Constructor for the OnlineOutOfBoxViewBinder
     *
     * @param itemView The view that will be bound to data
     * @param noThanksButton The no thanks-button that goes with the view
     * @param enableButton The enable-button that goes with the view
     * @param listener The event listener that will be called when a button is pressed
     */
    public OnlineOutOfBoxViewBinder(View itemView, Button noThanksButton, Button enableButton,
            SearchAdapter.SearchSuggestionEventListener listener) {
        super(itemView);
        mListener = listener;
        // The buttons are taken from the item layout by the factory. Listener nulls are checked at
        // click time, so a null listener makes both buttons do nothing.
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onOnlineSuggestionsNoThanksButtonClick();
                }
            }
        });

        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onOnlineSuggestionsEnableButtonClick();
                }
            }
        });
    }

    /**
     * Only the buttons' click handlers make this row interactive. The content never depends on the
     * entry.
     */
    @Override
    public void bind(SearchEntry entry) throws IllegalArgumentException {
        // Nothing to bind.
    }
}
