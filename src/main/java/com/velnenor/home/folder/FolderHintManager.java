package com.velnenor.home.folder;

import android.graphics.Bitmap;
import android.view.accessibility.AccessibilityEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.home.R;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;

import java.util.Collections;
import java.util.List;

/**
 * Handles showing and hiding the folder hint when dragging an item on top of another item.
 */
public abstract class FolderHintManager implements Runnable {

    /**
     * {@link ComponentAnimation} that keeps track of the {@link PageItemView} it belongs to.
     */
    private static class FolderHintAnimation extends ComponentAnimation {

        /**
         * Held so removeFolderHintAnimationIfNeeded can match this animation to an item. It is
         * cleared in onFinish, so a finished animation never matches again and toString then
         * prints null.
         */
        private PageItemView mPageItemView;

        public FolderHintAnimation(Component component, PageItemView pageItemView) {
            super(component, 200);
            mPageItemView = pageItemView;
        }

        @Override
        public void onFinish() {
            super.onFinish();
            mPageItemView = null;
        }

        @Override
        public String toString() {
            return "Folder hint animation for pageItemView = " + mPageItemView;
        }

    }

    /**
     * The size factor used by the folder hint that will appear when you dwell an item on top of a
     * folder.
     */
    public float mFolderHintScaleFactor;

    /**
     * Used for altering a recycled component in order to represent the hint specifically for the
     * current dragged item.
     */
    private final FolderHintCreator mFolderHintCreator;

    /**
     * The animation used for showing the folder hint.
     */
    protected FolderHintAnimation mShowHintAnimation;

    /**
     * The animation used for hiding the folder hint.
     */
    protected FolderHintAnimation mHideHintAnimation;

    /**
     * {@link PageItemView} used in the visual transformation of this class.
     */
    private PageItemView mPageItemView;

    /**
     * The {@link TransferView} of the dragged item.
     */
    private TransferView mTransferView;

    /**
     * The scene displayed inside the view.
     */
    private final Scene mScene;

    /**
     * Scales up the given view if it holds a folder and animates the transfer image.
     * @param pageItemView the associated {@link PageItemView}
     * @param transferView the associated {@link TransferView}
     */
    public final void animateFolder(PageItemView pageItemView, TransferView transferView) {
        if (pageItemView.mItem instanceof FolderItem) {
            // Only folder targets grow. For any other item nothing happens, and the stored view
            // and transfer view stay as they were.
            ComponentAnimation folderInitAnimation = new ComponentAnimation(pageItemView, 200);
            folderInitAnimation.setScaling(1f, mFolderHintScaleFactor);
            pageItemView.startAnimation(folderInitAnimation);
            // Both are stored so performReset can later stop the transfer image and scale the
            // folder back. With a factor of 1.2 the folder goes from 1 to 1.2 here, and from 1.2
            // back to 1 on reset.
            mTransferView = transferView;
            mTransferView.animateTransferImage(true);
            mPageItemView = pageItemView;
        }
    }

    /**
     * @param scene of the view that implements this hint manager
     * @param folderHintScaleFactor scale on the background hint image
     */
    public FolderHintManager(Scene scene, float folderHintScaleFactor) {
        mScene = scene;
        mFolderHintScaleFactor = folderHintScaleFactor;
        mFolderHintCreator = new FolderHintCreator(mScene);
        // One image is created once and reused for every hide animation. It is re-parented into
        // whichever container performReset gets, and it is excluded from the scene's leak detector
        // when there is one.
        mHideHintView = new Image(mScene);
        if (mScene.getRuntimeMemoryLeakDetector() != null) {
            mScene.getRuntimeMemoryLeakDetector().ignore(mHideHintView);
        }
    }

    /**
     * Resets the current hint and schedules a folder hint for the given view, unless it is
     * already the current view.
     * @param pageItemView the associated {@link PageItemView}
     * @param transferView the associated {@link TransferView}
     */
    public final void createHint(PageItemView pageItemView, TransferView transferView) {
        // A null view is ignored. The view that is already the target keeps its pending or shown
        // hint rather than restarting the delay.
        if (pageItemView == null || pageItemView == mPageItemView) return;
        // This runs while mPageItemView still names the previous target, so that target's state
        // can be undone before it is replaced.
        reset();
        mPageItemView = pageItemView;
        mTransferView = transferView;
        // The hint appears only when run() fires after the delay. performReset cancels it with
        // removeCallbacks(this).
        postDelayed(this);
    }

    /**
     * Returns the hidden item.
     * @return the hidden item
     */
    protected abstract long getHiddenItemId();

    /**
     * Moves to the current page.
     */
    protected abstract void moveToCurrentPage();

    /**
     * Posts the Runnable with a delay.
     * @param r The Runnable that will execute when delayed.
     * @return 'true' if the post was successful, 'false' otherwise
     */
    protected abstract boolean postDelayed(Runnable r);

    /**
     * Removes Runnable 'r' from the message queue.
     * @param r The Runnable already registered to the message queue.
     */
    protected abstract void removeCallbacks(Runnable r);

    /**
     * Resets visuals for a FolderHint display.
     */
    protected abstract void reset();

    /**
     * Restore the visual folder state.
     * @param hintImage Image used for the visualization of the drop hint
     * @param viewContainer the view that contains the focused item
     * @param pageItemView the PageItemView that receives a different state when an item is
     * dwelling on top of it
     * @param hiddenItemId the id of the hidden item
     * @param replaceIcon tells whether the View's icon needs to be replaced
     */
    public final void performReset(Image hintImage, PageView viewContainer,
            PageItemView pageItemView, long hiddenItemId, boolean replaceIcon) {
        // The pending run() is cancelled first so a hint cannot appear after the reset.
        removeCallbacks(this);
        if (mShowHintAnimation != null) {
            mScene.removeTask(mShowHintAnimation);
            mShowHintAnimation = null;
        }
        boolean isFolderAnimating = false;
        // mPageItemView is the previous target. The pageItemView argument is the caller's view,
        // and the two may differ.
        if (mPageItemView != null) {
            mPageItemView.cancelAnimation();
            if (mTransferView != null) {
                mTransferView.animateTransferImage(false);
            }
            if (mPageItemView.mItem instanceof FolderItem) {
                ComponentAnimation folderDescaleAnimation =
                        new ComponentAnimation(mPageItemView, 200);
                folderDescaleAnimation.setScaling(mFolderHintScaleFactor, 1f);
                mPageItemView.startAnimation(folderDescaleAnimation);
                // A folder that is scaling back suppresses the hide-hint animation below.
                isFolderAnimating = true;
            }
        }
        // -9223372036854775807L marks that no item is hidden
        if (hiddenItemId != -9223372036854775807L) {
            if (hintImage != null) {
                hintImage.setVisible(false);
            }
            if (pageItemView != null) {
                boolean animateIn = false;
                // The fade-out runs only when the icon is being restored on a non-folder target
                // that has a hint image.
                if (!isFolderAnimating && replaceIcon && hintImage != null) {
                    Bitmap tempBitmap = hintImage.getBitmap();
                    float positionX = hintImage.getX();
                    float positionY = hintImage.getY();

                    if (viewContainer != null && tempBitmap != null && mPageItemView != null) {
                        // Captured because mPageItemView is set to null at the end of this method,
                        // before the animation finishes.
                        final PageItemView currentPageItemView = mPageItemView;
                        removeFolderHintAnimationIfNeeded(mShowHintAnimation, currentPageItemView);
                        // Any earlier hide animation is dropped so two animations never drive the
                        // shared mHideHintView.
                        if (mHideHintAnimation != null) {
                            mScene.removeTask(mHideHintAnimation);
                        }
                        // The image is detached from its previous parent before being added to
                        // this container.
                        mHideHintView.removeFromScene();
                        viewContainer.addChild(mHideHintView);
                        // The hint's bitmap and position are copied because hintImage itself was
                        // just hidden above. This way the fade starts where the hint was.
                        mHideHintView.setBitmap(tempBitmap);
                        mHideHintView.setPosition(positionX, positionY);
                        mHideHintAnimation = new FolderHintAnimation(mHideHintView,
                                currentPageItemView) {
                            @Override
                            public void onFinish() {
                                super.onFinish();
                                // The real view is shown again only when the fade has ended.
                                currentPageItemView.setVisible(true);
                            }
                        };
                        final float iconScale = getIconScaleFactor();
                        // Shrinks from hint size to icon size. With a factor of 1.2 and icon
                        // scaling 0.9, it goes from 1.08 to 0.9 while alpha drops from 1.0 to 0.2.
                        mHideHintAnimation.setScaling(mFolderHintScaleFactor * iconScale, iconScale);
                        mHideHintAnimation.setAlpha(1.0f, 0.2f);
                        mHideHintAnimation.setVisibleOnStart();
                        mHideHintAnimation.setInvisibleOnEnd(true);
                        mHideHintAnimation.setRemoveOnEnd();
                        ComponentAnimation resetOpacityAnimation =
                                new ComponentAnimation(currentPageItemView);
                        resetOpacityAnimation.setVisibleOnStart();
                        // Fades the view's descendants in from 0 to 1 while the hint copy fades
                        // out.
                        resetOpacityAnimation.setDescendantAlpha(0.0f, 1.0f);
                        mHideHintAnimation.addAnimation(resetOpacityAnimation);
                        mScene.addTask(mHideHintAnimation);
                        animateIn = true;
                    }
                }
                if (!animateIn) {
                    // Without an animation, visibility is set directly. When replaceIcon is false
                    // the view stays hidden.
                    pageItemView.setVisible(replaceIcon);
                }
            }
        }
        // The target is forgotten on every path, including when no item is hidden.
        mPageItemView = null;
    }

    /**
     * Returns the icon scaling of the current view.
     * @return The icon scaling, or 1.0f if the current view has no icon scaling.
     */
    private float getIconScaleFactor() {
        // Reads mPageItemView rather than an argument. In performReset it is called before that
        // field is cleared, so it sees the previous target.
        float iconScale = 1.0f;
        if(mPageItemView instanceof IconLabelView) {
            iconScale = ((IconLabelView) mPageItemView).getIconScaling();
        }
        return iconScale;
    }

    /**
     * Remove the given folder hint animation if its related to the given view.
     * @param animation to possibly remove
     * @param pageItemView to compare against
     */
    private void removeFolderHintAnimationIfNeeded(FolderHintAnimation animation,
            PageItemView pageItemView) {
        if (animation != null && animation.mPageItemView != null) {
            // Matches by item equality, not view identity. pageItemView and its mItem must be
            // non-null.
            if (pageItemView.mItem.equals(animation.mPageItemView.mItem)) {
                mScene.removeTask(animation);
            }
        }
    }

    /**
     * Shows the folder hint for the current view: hides the view and animates the hint image
     * in its place.
     */
    @Override
    public void run() {
        // mPageItemView must be non-null here. createHint sets it before posting, and performReset
        // removes this callback before clearing it.
        final long id = mPageItemView.mItem.mUniqueId;
        // An item that is already hidden skips the hint, so a repeated run() does not build it
        // again.
        if (id != getHiddenItemId()) {
            Image hintImage;
            if (mPageItemView instanceof IconLabelView) {
                // The folder preview is built from the target's own icon bitmap alone.
                List<Bitmap> bitmaps = Collections.singletonList(
                        ((IconLabelView) mPageItemView).getImage().getBitmap());
                Bitmap folderIcon =
                        mFolderHintCreator.mFolderIconUtils.generateFolderIcon(bitmaps);
                if (folderIcon == null) {
                    // Falls back to a copy of the default folder background when no icon could be
                    // generated.
                    folderIcon = mFolderHintCreator.mFolderIconUtils
                            .getDefaultFolderBackgroundCopy();
                }
                mFolderHintCreator.mHintImage.setBitmap(folderIcon);
                Accessibility accessibility = mFolderHintCreator.mScene.getAccessibility();
                if (accessibility.isEnabled()) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            mFolderHintCreator.mContext.getString(
                                    R.string.home_accessibility_Drop_to_create_folder));
                }
                hintImage = mFolderHintCreator.mHintImage;
            } else {
                hintImage = null;
            }
            // These callbacks run even when hintImage is null. For views other than IconLabelView,
            // nothing is animated and nothing is hidden.
            setOverlappedFolderId();
            setHiddenView(mPageItemView);
            setFolderHintView(hintImage);

            if (hintImage != null) {
                // Stops a fade-out still running for the same item, so it does not overlap the new
                // hint.
                removeFolderHintAnimationIfNeeded(mHideHintAnimation, mPageItemView);
                if (mShowHintAnimation != null) {
                    mScene.removeTask(mShowHintAnimation);
                }

                mPageItemView.setVisible(false);
                // Recording the id makes later run() calls for this item a no-op.
                setHiddenItemId(id);

                moveToCurrentPage();
                // The icon's offset inside the view, or 0 when there is none. A view at (100, 200)
                // with its image at (10, 5) puts the hint at (110, 205).
                final float x = mPageItemView instanceof IconLabelView
                        && ((IconLabelView) mPageItemView).getImage() != null
                        ? ((IconLabelView) mPageItemView).getImage().getX() : 0.f;

                final float y = mPageItemView instanceof IconLabelView
                        && ((IconLabelView) mPageItemView).getImage() != null
                        ? ((IconLabelView) mPageItemView).getImage().getY() : 0.f;
                hintImage.setPosition(mPageItemView.getX() + x, mPageItemView.getY() + y);
                if (mTransferView != null) {
                    mTransferView.animateTransferImage(true);
                }
                mShowHintAnimation = new FolderHintAnimation(hintImage, mPageItemView);
                final float iconScale = getIconScaleFactor();
                // Grows from icon size to hint size. With icon scaling 0.9 and a factor of 1.2
                // this is 0.9 to 1.08. It is not removed on end, so the hint stays until
                // performReset hides it.
                mShowHintAnimation.setScaling(iconScale, mFolderHintScaleFactor * iconScale);
                mShowHintAnimation.setAlpha(0.2f, 1.0f);
                mShowHintAnimation.setVisibleOnStart();
                mScene.addTask(mShowHintAnimation);
            }
        }
    }

    /**
     * Sets the Id of the overlapping folder.
     */
    protected abstract void setOverlappedFolderId();

    /**
     * Let the view that implements the current class store the ItemId as a hidden view.
     * @param pageItemView The view that will be set as hidden.
     */
    protected abstract void setHiddenView(PageItemView pageItemView);

    /**
     * Add the FolderHint to the view-hierarchy for visual feedback.
     * @param hintImage The folder hint {@link Image}.
     */
    protected abstract void setFolderHintView(Image hintImage);

    /**
     * Updates the id of the hidden item.
     * @param id the id of the item to hide.
     */
    protected abstract void setHiddenItemId(long id);

    /**
     * Image used for animating the folder hint away.
     */
    final Image mHideHintView;

}
