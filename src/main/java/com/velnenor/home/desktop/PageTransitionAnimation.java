/*
 * Animates every page from one set of PageProperties to another, linearly, for
 * removePageTransitionPreview. Both lists are indexed by child index and need at least one entry
 * per page.
 */
package com.velnenor.home.desktop;

import com.velnenor.flix.util.Animation;
import com.velnenor.home.ui.pageview.PageView;

import java.util.List;

/**
 * Animates a page transition effect.
 */
final class PageTransitionAnimation extends Animation {

    final DesktopView desktopView;

    /**
     * Lists of PageProperties; the start list is read in onUpdate and the end list in all three
     * callbacks.
     */
    final List startValues;

    final List endValues;

    PageTransitionAnimation(DesktopView desktopView, List startValues, List endValues) {
        super(250);
        this.desktopView = desktopView;
        this.startValues = startValues;
        this.endValues = endValues;
    }

    @Override
    public final void onFinish() {
        // Applies each page's final on-screen state, which can hide pages that were shown at the
        // start.
        int size = desktopView.mPages.getNbrChildren();
        for (int i = 0; i < size; i++) {
            PageProperties endVal = (PageProperties) endValues.get(i);
            PageView child = desktopView.mPages.getChild(i);
            child.setOnScreen(endVal.mOnScreen);
        }
        desktopView.getScene().invalidate();
    }

    @Override
    public final void onStart() {
        // Pages that end on screen are shown from the first frame, so they are not hidden while
        // moving in.
        int size = desktopView.mPages.getNbrChildren();
        for (int i = 0; i < size; i++) {
            PageProperties endVal = (PageProperties) endValues.get(i);
            if (endVal.mOnScreen) {
                PageView child = desktopView.mPages.getChild(i);
                child.setOnScreen(true);
            }
        }
    }

    @Override
    public final void onUpdate(float value, float velocity) {
        int size = desktopView.mPages.getNbrChildren();
        for (int i = 0; i < size; i++) {
            PageView child = desktopView.mPages.getChild(i);
            PageProperties startVal = (PageProperties) startValues.get(i);
            PageProperties endVal = (PageProperties) endValues.get(i);
            // Each value is start plus value times the change: x going from 0 to 100 is 50 at
            // value 0.5.
            child.setX(startVal.mX + ((endVal.mX - startVal.mX) * value));
            child.setY(startVal.mY + ((endVal.mY - startVal.mY) * value));
            child.setZ(startVal.mZ + ((endVal.mZ - startVal.mZ) * value));
            child.setDescendantAlpha(startVal.mAlpha + ((endVal.mAlpha - startVal.mAlpha) * value));
            float rotX = startVal.mRotationX + ((endVal.mRotationX - startVal.mRotationX) * value);
            float rotY = startVal.mRotationY + ((endVal.mRotationY - startVal.mRotationY) * value);
            float rotZ = startVal.mRotationZ + ((endVal.mRotationZ - startVal.mRotationZ) * value);
            child.setRotation(rotX, rotY, rotZ);
        }
        desktopView.getScene().invalidate();
    }
}
