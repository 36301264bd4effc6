package com.velnenor.home.shortcut;

import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Gives a view an outline that can be changed while an animation runs, so the view can be
 * clipped to a shrinking rectangle.
 */
final class AppContextMenuOutlineProvider extends ViewOutlineProvider {

    private final Rect mOutlineRect = new Rect();

    /**
     * @param initialRect The outline to start with.
     */
    AppContextMenuOutlineProvider(Rect initialRect) {
        mOutlineRect.set(initialRect);
    }

    /**
     * Sets the outline. The view must be told to invalidate its outline afterwards.
     */
    void updateOutlineRect(Rect outlineRect) {
        mOutlineRect.set(outlineRect);
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setRect(mOutlineRect);
    }
}
