package com.velnenor.home.desktop;

/**
 * The pages are the sides of a turning cube: a page one page away has turned 90 degrees and its
 * inner edge stays joined to the current page.
 */
final class PageTransitionConvex extends DesktopPageTransition {

    PageTransitionConvex(DesktopView desktopView) {
        super(desktopView);
    }

    @Override
    protected void calculatePageProperties(float distance, float pageWidth, float pageDistance,
            PageProperties properties) {
        float clamped = clampToOnePage(distance);
        double angle = Math.toRadians(90.0f * clamped);
        float halfWidth = pageWidth / 2.0f;
        // A side of the cube whose front side is pageWidth wide: half a turn of 45 degrees on a
        // 1080 px page puts its centre 382 px aside and 158 px back.
        properties.mX = (float) (halfWidth * Math.sin(angle));
        properties.mZ = (float) (halfWidth * (1.0 - Math.cos(angle)));
        properties.setRotation(0.0f, -90.0f * clamped, 0.0f);
        // Past one page a side would face away, so it fades out instead.
        if (Math.abs(distance) > 1.0f) {
            properties.mAlpha = Math.max(0.0f, 2.0f - Math.abs(distance));
        }
    }
}
