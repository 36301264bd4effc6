package com.velnenor.home.desktop;

/**
 * The pages turn like the sails of a windmill around a point far below the screen.
 */
final class PageTransitionWindmill extends DesktopPageTransition {

    /** The turn between two neighbouring pages, in degrees. */
    private static final float ANGLE_PER_PAGE = 30.0f;

    /** The distance from the page centre to the turning point, in page widths. */
    private static final float RADIUS = 2.0f;

    PageTransitionWindmill(DesktopView desktopView) {
        super(desktopView);
    }

    @Override
    protected void calculatePageProperties(float distance, float pageWidth, float pageDistance,
            PageProperties properties) {
        float degrees = ANGLE_PER_PAGE * distance;
        double angle = Math.toRadians(degrees);
        float radius = RADIUS * pageWidth;
        // Half a page away the page has turned 15 degrees: on a 1080 px page it sits 559 px aside
        // and 74 px lower.
        properties.mX = (float) (radius * Math.sin(angle));
        properties.mY = (float) (radius * (1.0 - Math.cos(angle)));
        properties.setRotation(0.0f, 0.0f, degrees);
    }
}
