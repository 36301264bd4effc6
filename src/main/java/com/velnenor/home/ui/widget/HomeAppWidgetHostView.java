package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RemoteViews;

import java.util.ArrayDeque;

/**
 * An implementation of the AppWidgetHostView that remembers the orientation of the last
 * update and detects if the widget should be scrollable.
 */
public final class HomeAppWidgetHostView extends AppWidgetHostView {

    /** The orientation when the UI was updated last. */
    private int mUpdateOrientation;
    private final Context mContext;
    public boolean mIsScrollable;

    public HomeAppWidgetHostView(final Context context) {
        super(context);
        // Stays ORIENTATION_UNDEFINED until the first update.
        mUpdateOrientation = Configuration.ORIENTATION_UNDEFINED;
        // Treated as scrollable until the first update decides otherwise.
        mIsScrollable = true;
        mContext = context;
    }

    /**
     * Return the orientation in which this view was updated
     * @return the orientation in which this view was updated
     */
    public final int getUpdateOrientation() {
        return mUpdateOrientation;
    }

    @Override
    public final void updateAppWidget(RemoteViews views) {
        // The orientation is recorded before the new views are applied, so it matches the
        // configuration that produced them.
        mUpdateOrientation = mContext.getResources().getConfiguration().orientation;
        super.updateAppWidget(views);

        // Breadth-first search of the view hierarchy for an AdapterView
        ArrayDeque<ViewGroup> queue = new ArrayDeque<>();
        // Only ViewGroups are queued, since an AdapterView is itself a ViewGroup and leaf views
        // cannot contain one. The search stops at the first match.
        queue.add((ViewGroup)this);
        ViewGroup cur;
        boolean containsAdaptorView = false;

        while (!queue.isEmpty()) {
            cur = queue.removeFirst();
            if (cur instanceof AdapterView<?>) {
                containsAdaptorView = true;
                break;
            }
            int count = cur.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = cur.getChildAt(i);
                if (child instanceof ViewGroup) {
                    queue.addLast((ViewGroup)child);
                }
            }
        }
        /* Only app widgets containing an AdapterView are treated as scrollable. */
        mIsScrollable = containsAdaptorView;
    }
}
