/*
 * Binds a local search result row and forwards its click and long-click to the suggestion
 * listener, identified by the suggestion id stored during bind. A touch listener records the
 * latest touch point so that a long-click can report where the finger was. Until bind has run, mId
 * holds Integer.MIN_VALUE and both click handlers do nothing.
 */
package com.velnenor.home.search.binding;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.home.search.LocalSearchItemView;
import com.velnenor.home.search.SearchAdapter;
import com.velnenor.home.search.entry.LocalSearchEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.textview.TextViewUtilities;

/**
 * Class that is used to bind view to data.
 */
public class LocalSearchEntryViewDataBinder extends SearchViewDataBinder implements
        View.OnClickListener,
        View.OnLongClickListener,
        View.OnTouchListener {

    /**
     * Integer.MIN_VALUE marks an unbound row; it is replaced by the suggestion id at the end of
     * bind.
     */
    private int mId = Integer.MIN_VALUE;
    private final SearchAdapter.SearchSuggestionEventListener mListener;
    private float mLastTouchX;
    private float mLastTouchY;
    private final int mIconSize;
    private final int mTextSize;

    /**
     * Constructor for the LocalSearchEntryViewDataBinder
     *
     * @param itemView The view that will be bound to data
     * @param listener The event listener
     * @param iconSize The size of the icon
     * @param textSize The size of the text
     */
    public LocalSearchEntryViewDataBinder(View itemView, SearchAdapter.SearchSuggestionEventListener listener,
            int iconSize, int textSize) {
        super(itemView);
        mIconSize = iconSize;
        mTextSize = textSize;
        mListener = listener;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        itemView.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null && mId != Integer.MIN_VALUE) {
            mListener.onSuggestionActivate(mId, v, getLayoutPosition());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                break;
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the view still detects clicks and
        // long-clicks after the coordinates are recorded.
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true only when the listener got the event, so an unbound row or a missing
        // listener leaves the long-click unhandled.
        boolean handled = false;
        if (mListener != null && mId != Integer.MIN_VALUE) {
            mListener.onSuggestionLongClick(mId, v, mLastTouchX, mLastTouchY);
            handled = true;
        }
        return handled;
    }

    @Override
    public void bind(SearchEntry entry) throws IllegalArgumentException {
        checkSearchEntryTypeAndThrow(entry, LocalSearchEntry.class);
        LocalSearchEntry suggestionEntry = (LocalSearchEntry) entry;
        LocalSearchItemView suggestionView = (LocalSearchItemView) itemView;
        // Icon and text sizes are fixed per binder by the factory; the label, icon and badge come
        // from the entry on each bind.
        suggestionView.setup(
                entry.getLabel(), mTextSize, mIconSize, suggestionEntry.getIcon(), entry.getBadgeLabel());

        suggestionView.setMaxLines(TextViewUtilities.calculateNumberOfLinesFromLabel(
                entry.getLabel(), suggestionView.getMaxLines()));

        // The id is stored only after the view setup, so a failed type check at the top leaves the
        // previous id in place.
        mId = suggestionEntry.getSuggestionId();
    }

}
