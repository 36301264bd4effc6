package com.velnenor.home.desktop;

/**
 * The pages line the inside of a curve: the pages beside the current one turn their outer edge
 * towards the viewer.
 */
final class PageTransitionConcave extends DesktopPageTransition {

    /** The turn of a page one page away, in degrees. */
    private static final float MAX_ANGLE = 45.0f;

    PageTransitionConcave(DesktopView desktopView) {
        super(desktopView);
    }

    @Override
    protected void calculatePageProperties(float distance, float pageWidth, float pageDistance,
            PageProperties properties) {
        properties.setRotation(0.0f, MAX_ANGLE * clampToOnePage(distance), 0.0f);
    }
}
