package com.velnenor.home.desktop;

/**
 * The pages lie side by side in one plane.
 */
final class PageTransitionFlat extends DesktopPageTransition {

    PageTransitionFlat(DesktopView desktopView) {
        super(desktopView);
    }

    @Override
    protected void calculatePageProperties(float distance, float pageWidth, float pageDistance,
            PageProperties properties) {
        // The base layout is already flat.
    }
}
