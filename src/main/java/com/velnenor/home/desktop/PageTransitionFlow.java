package com.velnenor.home.desktop;

/**
 * The pages beside the current one are turned, pushed back and faded, like a row of covers.
 */
final class PageTransitionFlow extends DesktopPageTransition {

    /** The turn of a page one page away, in degrees. */
    private static final float MAX_ANGLE = 30.0f;

    /** How far back a page one page away is pushed, as a part of the page width. */
    private static final float DEPTH = 0.5f;

    /** How much a page one page away fades. */
    private static final float FADE = 0.5f;

    PageTransitionFlow(DesktopView desktopView) {
        super(desktopView);
    }

    @Override
    protected void calculatePageProperties(float distance, float pageWidth, float pageDistance,
            PageProperties properties) {
        float clamped = clampToOnePage(distance);
        float amount = Math.abs(clamped);
        // The pushed back pages come closer together so the next one still shows at the side.
        properties.mX = distance * pageDistance * (1.0f - 0.25f * amount);
        properties.mZ = amount * DEPTH * pageWidth;
        properties.mAlpha = 1.0f - FADE * amount;
        properties.setRotation(0.0f, -MAX_ANGLE * clamped, 0.0f);
    }
}
