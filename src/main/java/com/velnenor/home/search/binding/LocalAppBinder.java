/*
 * Binds a local app suggestion row and routes its taps to the search listener. bind sets up the
 * IconLabelSearchItemView with the label, text and icon sizes, icon and badge, and stores the
 * entry's suggestion id. Click and long click forward that id only after a bind has set it and
 * only when a listener exists. A touch listener records the last touch position and does not
 * consume the event.
 */
package com.velnenor.home.search.binding;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.home.search.IconLabelSearchItemView;
import com.velnenor.home.search.SearchEntryEventListener;
import com.velnenor.home.search.entry.LocalAppEntry;
import com.velnenor.home.search.entry.SearchEntry;

/**
 * Binder for application suggestions
 */
public final class LocalAppBinder extends SearchEntryBinder implements View.OnClickListener,
                               View.OnLongClickListener, View.OnTouchListener {

    private final int mIconSize;
    private final int mTextSize;
    /**
     * Integer.MIN_VALUE marks a binder that has not been bound yet; both click handlers ignore
     * events while it holds.
     */
    private int mId = Integer.MIN_VALUE;
    private final SearchEntryEventListener mListener;
    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * The binder registers itself as the click, long-click and touch listener of the row view, so
     * these callbacks always report this binder's current id.
     */
    public LocalAppBinder(View parent, SearchEntryEventListener listener, int iconSize, int textSize) {
        super(parent);
        mIconSize = iconSize;
        mTextSize = textSize;
        mListener = listener;

        parent.setOnClickListener(this);
        parent.setOnLongClickListener(this);
        parent.setOnTouchListener(this);
    }

    @Override
    public void bind(SearchEntry entry) throws IllegalArgumentException {
        checkSearchEntryTypeAndThrow(entry, LocalAppEntry.class);
        LocalAppEntry localAppEntry = (LocalAppEntry) entry;
        ((IconLabelSearchItemView) itemView).setup(entry.mLabel, mTextSize, mIconSize, localAppEntry.icon,
                entry.mBadgeData);
        mId = localAppEntry.suggestionId;
    }

    @Override
    public void onClick(View v) {
        if (mListener == null || mId == Integer.MIN_VALUE) {
            return;
        }
        ((IconLabelSearchItemView) itemView).setStayPressed(true);
        mListener.onLocalAppClick(mId, getLayoutPosition());
    }

    @Override
    public boolean onLongClick(View v) {
        if (mListener == null || mId == Integer.MIN_VALUE) {
            // Returning false leaves the long press unconsumed when there is nothing to report.
            return false;
        }
        mListener.onLocalAppLongClick(mId, v);
        return true;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // CANCEL and every other action leave the stored coordinates as they were; getX and getY
        // are relative to the row view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // fall through
            case MotionEvent.ACTION_UP: // fall through
            case MotionEvent.ACTION_MOVE:
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                break;
        }
        // the touch is not consumed so click handling still takes place
        return false;
    }
}
