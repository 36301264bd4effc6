package com.velnenor.home.desktop;

import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.HomeWallpaperManager;
import com.velnenor.home.R;
import com.velnenor.flix.components.util.CancelableComponentAnimation;
import com.velnenor.home.ui.pageview.PageItemView;

/**
 * This view holds a blurred wallpaper image and an optional overlay image.
 */
public final class BlurredWallpaperView extends Component {

    /**
     * Always the newest blurred image. Each setBlurredImage replaces it.
     */
    public Image mWallpaperImage;

    private Image mWallpaperOverlayImage;

    /**
     * Holds the previous image until the cross-fade ends or it is removed directly.
     */
    private Image mTempWallpaperImage;

    private Component mDim;

    /**
     * Point that specifies the x-offsets for the wallpaper. The exact meaning of the x-offsets
     * depend on the implementation of wallpapers.
     */
    private float mOffsetX;

    /**
     * Point that specifies the y-offsets for the wallpaper. The exact meaning of the y-offsets
     * depend on the implementation of wallpapers.
     */
    private float mOffsetY;

    /**
     * Posted only after a show that fades the whole view. cancelAnimations removes it so a later
     * hide is not undone by a late opaque call.
     */
    final Scheduler.Task mSetWindowOpaqueTask = new Scheduler.Task() {
        @Override
        public boolean onUpdate(long time) {
            mFragmentHandler.setWindowOpaque(true);
            return false;
        }
    };

    /**
     * The show anim.
     */
    final CancelableComponentAnimation mShowAnim;

    private final CancelableComponentAnimation mHideAnim;

    /**
     * The only animation cancelAnimations can stop. It is null when nothing is running.
     */
    private CancelableComponentAnimation mCurrentAnim;

    /**
     * The fragment handler.
     */
    final FragmentHandler mFragmentHandler;

    /**
     * Instantiate a new blurred wallpaper view
     *
     * @param scene the scene
     * @param fragmentHandler fragment handler
     */
    public BlurredWallpaperView(Scene scene, FragmentHandler fragmentHandler) {
        super(scene);
        setVisible(false);
        setId(R.id.blurred_wallpaper_view);
        setCameraProjection(2);
        setClippingEnabled(true);
        mFragmentHandler = fragmentHandler;

        // By default the wallpaper is centred horizontally and aligned to the top.
        mOffsetX = 0.5f;
        mOffsetY = 0.0f;

        mShowAnim = new CancelableComponentAnimation(this, 200L);
        mShowAnim.setDescendantAlpha(0.0f, 1.0f);
        mShowAnim.setVisibleOnStart(this);
        // Leaves full alpha after the fade, whether the view itself or only the overlay was
        // animated.
        mShowAnim.addListener(new ComponentAnimation.Listener.Adapter() {
            @Override
            public void onFinish(ComponentAnimation anim) {
                if (anim != null) {
                    anim.getComponent().setDescendantAlpha(1.0f);
                }
            }
        });

        mHideAnim = new CancelableComponentAnimation(this, 200L);
        mHideAnim.setDescendantAlpha(1.0f, 0.0f);
        mHideAnim.setVisibleOnStart();
        mHideAnim.setInvisibleOnEnd(true);
        // Resets alpha and empties the overlay. Until a new overlay bitmap is set, the next show
        // animates the whole view.
        mHideAnim.addListener(new ComponentAnimation.Listener.Adapter() {
            @Override
            public void onFinish(ComponentAnimation anim) {
                if (anim != null) {
                    anim.getComponent().setDescendantAlpha(1.0f);
                }
                if (mWallpaperOverlayImage != null) {
                    mWallpaperOverlayImage.setVisible(false);
                    mWallpaperOverlayImage.setBitmap(null);
                }
                mCurrentAnim = null;
            }
        });
    }


    /**
     * Keeps the overlay as the topmost child. Wallpaper and dim layers always go beneath it.
     */
    private void addChildBeforeOverlayImage(Component child) {
        if (mWallpaperOverlayImage != null) {
            addChildBefore(mWallpaperOverlayImage, child);
        } else {
            addChild(child);
        }
    }

    /**
     * Creates a blurred screenshot from the provided component, scaled down before blurring.
     *
     * @param wallPapManager wallpaper manager
     * @param comp the component to create screenshoot of
     * @param divider sets the size of the resulting bitmap, that is exactly (1/divider)x(1/divider)
     *        times the size of the component.
     * @return the blurred bitmap
     */
    public static Bitmap getBlurredScreenshot(
            HomeWallpaperManager wallPapManager, Component comp, float divider) {

        if (wallPapManager == null || comp == null) {
            return null;
        }

        // The divider sets the capture size. A divider of 4 gives a bitmap a quarter as wide and
        // high, 1/16 of the pixels.
        comp.setScaling(1.0f / divider);

        // Disable culling on items so all items are rendered
        setCullingOnItems(comp, false);

        Bitmap screenShot = comp.createBitmap();

        // Reset component after creating screenshot
        comp.setScaling(1.0f);
        // Re-enable culling on items so only items currently on screen are rendered
        setCullingOnItems(comp, true);

        if (screenShot == null) {
            return null;
        }

        Bitmap blurredScreenshot = wallPapManager.createBlurredBitmap(screenShot);
        return blurredScreenshot;
    }

    private boolean isOverlayImageBitmapSet() {
        return mWallpaperOverlayImage != null && mWallpaperOverlayImage.getBitmap() != null;
    }

    /**
     * Recurses only into visible children. Hidden subtrees keep their culling setting.
     */
    private static void setCullingOnItems(Component comp, boolean enabled) {
        if (comp instanceof PageItemView) {
            comp.setCullingEnabled(enabled);
        }

        int nbChildren = comp.getNbrChildren();
        for (int i = 0; i < nbChildren; i++) {
            Component tmpChild = comp.getChild(i);
            if (tmpChild.isVisible()) {
                setCullingOnItems(tmpChild, enabled);
            }
        }
    }

    /**
     * Cancels the current animation and the pending window opaque task
     */
    public void cancelAnimations() {
        if (mCurrentAnim != null) {
            mCurrentAnim.cancel();
            mCurrentAnim = null;
        }
        mScene.removeTask(mSetWindowOpaqueTask);
    }

    @Override
    public void clear() {
        // Stops animations and the opaque task, then drops the overlay and wallpaper references.
        super.clear();
        cancelAnimations();
        setVisible(false);
        if (mWallpaperOverlayImage != null) {
            removeChild(mWallpaperOverlayImage);
            mWallpaperOverlayImage = null;
        }
        mWallpaperImage = null;
    }

    /**
     * Hides the blurred wallpaper view
     *
     * @param animate specifying whether the hide should be animated or not
     */
    public void hide(boolean animate) {
        // An animated hide with no overlay image does nothing, and the view stays as it is.
        if (animate && mWallpaperOverlayImage == null) {
            return;
        }

        cancelAnimations();
        if (isSetToVisible()) {
            // The window turns non-opaque before the fade so what lies behind shows through.
            mFragmentHandler.setWindowOpaque(false);
            mHideAnim.reset();

            // With an overlay bitmap, an animated hide fades only the overlay. Otherwise the whole
            // view is animated.
            if (animate && isOverlayImageBitmapSet()) {
                mHideAnim.setComponentToAnimate(mWallpaperOverlayImage);
            } else {
                mHideAnim.setComponentToAnimate(this);
            }

            mCurrentAnim = mHideAnim;
            mScene.addTask(mHideAnim);
        }
    }

    /**
     * Sizes the view to its parent and scales the wallpaper image to cover it.
     */
    public void layout() {
        setSizeToParent();
        if (mWallpaperImage != null) {
            // Scales to fit only when smaller than the view in either dimension. A larger image
            // keeps scale 1 and is cut off by clipping.
            if (mWallpaperImage.getWidth() < getWidth()
                    || mWallpaperImage.getHeight() < getHeight()) {
                mWallpaperImage.setScalingToFit(getWidth(), getHeight());
            } else {
                mWallpaperImage.setScaling(1.0f);
            }
        }
        if (mDim != null) {
            mDim.setSizeToParent();
        }
    }

    /**
     * Set the blurred wallpaper bitmap.
     *
     * @param blurredWallpaperBitmap The blurred wallpaper bitmap to display
     * @param wallpaperScale The scale factor between screen wallpaper size.
     * @param animate False if bitmap should be hard set without animation
     */
    public void setBlurredImage(
            Bitmap blurredWallpaperBitmap, float wallpaperScale, boolean animate) {
        setDimVisibility(false);
        // The old image is kept so the new one can fade in above it. The new one sits just beneath
        // the overlay.
        if (mWallpaperImage != null) {
            mTempWallpaperImage = mWallpaperImage;
        }
        mWallpaperImage = new Image(mScene);
        addChildBeforeOverlayImage(mWallpaperImage);
        mWallpaperImage.setBitmap(blurredWallpaperBitmap);
        // A 270×480 bitmap with a scale of 4 gets a size of 1080×1920.
        mWallpaperImage.setSize(blurredWallpaperBitmap.getWidth() * wallpaperScale,
                blurredWallpaperBitmap.getHeight() * wallpaperScale);

        layout();
        // Reapplies the stored offsets to the new image.
        updateOffsets(mOffsetX, mOffsetY);

        cancelAnimations();
        if (animate) {
            CancelableComponentAnimation anim = new CancelableComponentAnimation(mWallpaperImage,
                    300L);
            anim.setAlpha(0.0f, 1.0f);
            anim.setVisibleOnStart(this);
            if (mTempWallpaperImage != null) {
                // The old image is removed when the fade-in ends. Without animation it is removed
                // at once.
                anim.setRemoveOnEnd(mTempWallpaperImage , true);
                mTempWallpaperImage = null;
            }
            anim.addListener(new ComponentAnimation.Listener.Adapter() {
                @Override
                public void onFinish(ComponentAnimation anim) {
                    if (anim != null) {
                        anim.getComponent().setAlpha(1.0f);
                    }
                }
            });
            mCurrentAnim = anim;
            mScene.addTask(anim);
        } else if (mTempWallpaperImage != null) {
            removeChild(mTempWallpaperImage);
            mTempWallpaperImage = null;
        }
    }

    /**
     * Sets the visibility of the dim layer
     *
     * @param visible if dim become visible or invisible
     */
    public void setDimVisibility(boolean visible) {
        // Creating the dim makes the window non-opaque. The dim sits beneath the overlay.
        // setBlurredImage always removes it first.
        if (visible && mDim == null) {
            mFragmentHandler.setWindowOpaque(false);
            mDim = new Component(mScene);
            mDim.setName("DimLayer");
            int dimColor = ContextCompat.getColor(mScene.getContext(),
                    R.color.background_dim_color);
            mDim.setBackgroundColor(dimColor);
            mDim.setVisible(true);

            addChildBeforeOverlayImage(mDim);
            mDim.setSizeToParent();
        } else if (!visible && mDim != null) {
            removeChild(mDim);
            mDim = null;
        }
    }

    /**
     * Sets the blurred wallpaper view overlay bitmap
     *
     * @param wallpaperBitmap The bitmap to set.
     */
    public void setOverlayImage(Bitmap wallpaperBitmap) {
        if (wallpaperBitmap == null) {
            return;
        }

        if (mWallpaperOverlayImage == null) {
            mWallpaperOverlayImage = new Image(mScene);
            addChild(mWallpaperOverlayImage);
        }

        // A running hide would clear this new bitmap when it finishes, so it is cancelled first.
        if (mHideAnim.isRunning()) {
            cancelAnimations();
        }
        mWallpaperOverlayImage.setVisible(true);
        mWallpaperOverlayImage.setBitmap(wallpaperBitmap);
        // Scaled to the view's current size. layout() does not rescale the overlay later.
        mWallpaperOverlayImage.setScalingToSize(getWidth(), getHeight());
    }

    /**
     * Shows the blurred wallpaper view
     *
     * @param animate specifying whether the show should be animated or not
     */
    public void show(boolean animate) {
        // Also drops any pending opaque task. Nothing starts if the view is already set visible.
        cancelAnimations();

        if (!isSetToVisible()) {
            mShowAnim.reset();
            // Clears the finish action left by an earlier show.
            mShowAnim.setRunnableOnFinish(null);

            if (animate && isOverlayImageBitmapSet()) {
                mWallpaperOverlayImage.setVisible(true);
                mShowAnim.setComponentToAnimate(mWallpaperOverlayImage);
            } else {
                if (isOverlayImageBitmapSet()) {
                    mWallpaperOverlayImage.setVisible(true);
                }
                mShowAnim.setComponentToAnimate(this);
                if (mWallpaperImage != null) {
                    // Queued only when the whole view fades in with a wallpaper. An overlay fade
                    // leaves the window non-opaque.
                    mShowAnim.setRunnableOnFinish(() -> {
                        if (mShowAnim.isRunning()) {
                            // Set opaque when background blur animation is finished
                            mScene.addDelayedTask(mSetWindowOpaqueTask);
                        }
                        mCurrentAnim = null;
                    });
                }
            }

            mCurrentAnim = mShowAnim;
            mScene.addTask(mShowAnim);
        }
    }

    /**
     * Update and apply offsets of wallpaper.
     *
     * @param xOffset The x motion.
     * @param yOffset The y motion.
     */
    public void updateOffsets(float xOffset, float yOffset) {
        mOffsetX = xOffset;
        mOffsetY = yOffset;
        if (mWallpaperImage != null) {
            float finalOffsetX = xOffset;
            float finalOffsetY = yOffset;
            // On an axis where the image is smaller than the view, the image is centred and the
            // offset ignored: an offset of 0.2 becomes 0.5.
            if (mWallpaperImage.getWidth() < getWidth()) {
                finalOffsetX = 0.5f;
            }
            if (mWallpaperImage.getHeight() < getHeight()) {
                finalOffsetY = 0.5f;
            }
            Layouter.place(mWallpaperImage, finalOffsetX, finalOffsetY,
                    this, finalOffsetX, finalOffsetY);
        }
    }
}
