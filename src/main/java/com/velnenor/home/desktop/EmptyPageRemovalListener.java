/*
 * Deletes a page once its delete animation finishes, but only if the position is set and that page
 * is still empty, taking the view from the drop target and posting the deletion to the main
 * thread.
 */
package com.velnenor.home.desktop;

import com.velnenor.home.ui.pageview.PageView;

final class EmptyPageRemovalListener implements DesktopView.DeletePageAnimationFinishedListener {
    private final DesktopDropTarget target;

    private final int position;

    EmptyPageRemovalListener(DesktopDropTarget target, int position) {
        this.position = position;
        this.target = target;
    }

    @Override
    public void onAnimationFinished() {
        final PageView emptyPageView = target.getEmptyPageViewAddedOnPageSwitch(position);
        if (emptyPageView != null) {
            // The deletion is posted rather than run inside the animation callback.
            target.mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    target.mDesktopPresenter.deletePage(emptyPageView);
                }
            });
        }
    }
}
