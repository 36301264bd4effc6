/*
 * Puts one DeleteDropZoneView into a given container, starts it hidden, and sets a
 * DeleteAreaDropTarget as the drop target property of its inner drop zone. show and hide flip a
 * visibility flag, so repeated calls do nothing. Each stops the single shared animation and places
 * the view at the container's top center, then hands the animation to the view. Showing also hides
 * the status bar.
 */
package com.velnenor.home.deletearea.screenwrapper;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.deletearea.DeleteAreaDropTarget;
import com.velnenor.home.deletearea.DeleteDropZoneView;

/**
 * Delete drop zone wrapper placing a delete drop zone view at the top of a container.
 */
public final class DeleteDropZoneWrapper implements DeleteDropZoneScreenWrapper {

    private final DeleteDropZoneView mDeleteDropZoneView;

    private final ComponentAnimation mDeleteAreaAnimation;

    private final Component mContainer;

    private final FragmentHandler mFragmentHandler;

    private boolean mIsDeleteAreaVisible = false;

    private final Scene mScene;

    public DeleteDropZoneWrapper(Scene scene, Component container, DialogHandler dialogHandler,
            FragmentHandler fragmentHandler) {
        mScene = scene;
        mDeleteDropZoneView = new DeleteDropZoneView(scene);
        mDeleteDropZoneView.setCameraProjection(2);
        container.addChild(mDeleteDropZoneView);
        mContainer = container;
        mFragmentHandler = fragmentHandler;
        // Init as invisible
        mDeleteDropZoneView.setVisible(false);
        mDeleteAreaAnimation = new ComponentAnimation(mDeleteDropZoneView);
        // The drop target is attached to the inner drop zone layer, not to the wrapper view, so
        // drops are matched against that layer.
        mDeleteDropZoneView.getDropZone().setProperty("DropTarget.DropTarget",
                new DeleteAreaDropTarget(mDeleteDropZoneView,
                        dialogHandler));
    }

    @Override
    public void hide() {
        if (mIsDeleteAreaVisible) {
            mIsDeleteAreaVisible = false;
            // Stops a show still running before the same animation object is reset for hiding.
            mScene.removeTask(mDeleteAreaAnimation);
            // Resets the resting position, since the view's slide is computed from its current y.
            layout();
            mDeleteDropZoneView.hide(mDeleteAreaAnimation);
        }
    }

    @Override
    public boolean isVisible() {
        return mIsDeleteAreaVisible;
    }

    @Override
    public void layout() {
        // Anchors the view's top center to the container's top center.
        Layouter.place(mDeleteDropZoneView, 0.5f, 0, mContainer, 0.5f, 0);
    }

    @Override
    public void show(boolean showCancel) {
        if (!mIsDeleteAreaVisible) {
            mIsDeleteAreaVisible = true;
            // Stops a hide still running before the animation object is reused for showing.
            mScene.removeTask(mDeleteAreaAnimation);
            layout();
            mDeleteDropZoneView.show(mDeleteAreaAnimation, showCancel);
            mFragmentHandler.showStatusBar(false);
        }
    }

    @Override
    public void updateConfiguration() {
        mDeleteDropZoneView.updateConfiguration();
    }
}
