package com.velnenor.home.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnenor.home.R;
import com.velnenor.home.search.binding.LocalOutOfBoxBinder;
import com.velnenor.home.search.suggest.SuggestionEntryViewDataBinder;

/**
 * {@link android.support.v7.widget.RecyclerView.ItemDecoration} to add a margin divider
 * to an item.
 */
final class MarginDividerDecoration extends RecyclerView.ItemDecoration {
    private final int mHeight;
    private final Paint mPaint;
    private final int mMargin;

    public MarginDividerDecoration(Context context) {
        Resources res = context.getResources();
        mHeight = res.getDimensionPixelSize(R.dimen.search_suggestion_online_item_divider_height);
        mMargin = res.getDimensionPixelSize(R.dimen.search_suggestion_online_item_divider_margin);
        mPaint = new Paint();
        mPaint.setColor(ContextCompat.getColor(context,
                R.color.search_activity_online_suggestion_item_divider_color));
    }

    /** @return whether the provided view is the last item in the list */
    private static boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        // The last adapter item gets no divider. This compares adapter positions, not child
        // indices.
        return parent.getChildAdapterPosition(view) == state.getItemCount() - 1;
    }

    /** @return whether this view should be decorated with a margin */
    private static boolean shouldBeDecorated(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        // Only these two holder types get dividers. Every other item is left undecorated.
        return viewHolder instanceof SuggestionEntryViewDataBinder
                || viewHolder instanceof LocalOutOfBoxBinder;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        if (shouldBeDecorated(view, parent) && !isLast(view, parent, state)) {
            // Reserves mHeight of space below the item.
            outRect.set(0, 0, 0, mHeight);
        }
    }

    @Override
    public final void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (shouldBeDecorated(child, parent) && !isLast(child, parent, state)) {
                // The divider fills the mHeight gap reserved below the child and follows
                // translationY, so it moves with item animations. It is inset by mMargin on both
                // sides.
                int top = child.getBottom() + Math.round(child.getTranslationY());
                int bottom = top + mHeight;
                canvas.drawRect(child.getLeft() + mMargin, top, child.getRight() - mMargin, bottom,
                        mPaint);
            }
        }
    }
}
