package com.velnenor.home.desktop;

import com.velnenor.home.ui.pageview.PageView;

import java.util.List;

/**
 * Lays out the desktop pages around the scroll position for one of the page transitions that the
 * user can pick. The base places the pages side by side, as the flat transition does; each kind
 * then turns, lifts or fades them.
 */
abstract class DesktopPageTransition {

    protected final DesktopView mDesktopView;

    /**
     * Reused when the pages are set at once, so scrolling does not allocate.
     */
    private final PageProperties mProperties = new PageProperties();

    DesktopPageTransition(DesktopView desktopView) {
        mDesktopView = desktopView;
    }

    /**
     * Lays out every page for the current scroll position. With a null list the pages are set at
     * once. Otherwise one {@link PageProperties} per page, in page order, is added to the list and
     * the pages are left as they are, e.g. to animate towards them.
     *
     * @param outValues The list to fill, or null.
     */
    final void setPageProperties(List<PageProperties> outValues) {
        DesktopView view = mDesktopView;
        float visibleDistance;
        float fraction;
        if (view.isZoomed()) {
            visibleDistance = view.mZoomedVisibleDistancePerPageModifier;
            fraction = view.mZoomedScreenFractionPerPageModifier;
        } else {
            visibleDistance = view.mVisibleDistancePerPageModifier;
            fraction = view.mScreenFractionPerPageModifier;
        }
        float pageWidth = view.getWidth();
        // Pages are spaced by the view width times the fraction; 1080 and 1.1 give 1188.
        float pageDistance = pageWidth * fraction;
        float scrollPosition = view.getScrollPosition();
        int numberOfPages = view.mPages.getNbrChildren();
        for (int i = 0; i < numberOfPages; i++) {
            PageView page = view.mPages.getChild(i);
            float distance = page.getOffsetPagePosition() - scrollPosition;
            PageProperties properties = outValues == null ? mProperties : new PageProperties();
            properties.reset();
            properties.mOnScreen = Math.abs(distance) < visibleDistance;
            properties.mX = distance * pageDistance;
            calculatePageProperties(distance, pageWidth, pageDistance, properties);
            if (outValues == null) {
                page.setTransitionProperties(properties);
                DesktopView.updateEditButtonsTransparency(page, properties.mAlpha);
            } else {
                outValues.add(properties);
            }
        }
    }

    /**
     * Turns the flat layout already in {@code properties} into this transition's.
     *
     * @param distance The page's distance from the scroll position in pages, negative to the left.
     * @param pageWidth The width of a page.
     * @param pageDistance The distance between two pages side by side.
     * @param properties Holds the flat layout on entry and the result on return.
     */
    protected abstract void calculatePageProperties(float distance, float pageWidth,
            float pageDistance, PageProperties properties);

    /**
     * @return The distance limited to one page either way.
     */
    protected static float clampToOnePage(float distance) {
        return Math.max(-1.0f, Math.min(1.0f, distance));
    }
}
