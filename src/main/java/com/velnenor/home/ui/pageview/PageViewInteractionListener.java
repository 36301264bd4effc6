package com.velnenor.home.ui.pageview;

/**
 * Told when a scroll interaction with a {@link PageViewGroup} starts and ends.
 */
public interface PageViewInteractionListener {

    /**
     * Called when a scroll interaction starts.
     */
    void onInteractionStart();

    /**
     * Called when a scroll interaction has ended.
     */
    void onInteractionEnd();
}
