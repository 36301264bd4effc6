package com.velnenor.home.stage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.grid.Grid;
import com.velnenor.home.R;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.util.LayoutUtils;

/**
 * The base stage view. Handles calculation of grid positions for items on the stage.
 */
public abstract class StageView extends PageViewGroup {
    protected PageView mPageView;
    protected final Image mBackground;
    protected boolean mIsVertical;
    private final UserSettings.UserSettingsListener mUserSettingsListener;
    private final UserSettings mUserSettings;

    /**
     * Create a new StageView
     *
     * @param scene The scene that the stage is placed in.
     * @param grid The {@link Grid} to use.
     * @param userSettings The user settings.
     */
    public StageView(Scene scene, Grid grid, UserSettings userSettings) {
        super(scene, grid);
        setId(R.id.stage);
        setName(getClass().getSimpleName());
        setSortingEnabled(true);

        mBackground = new Image(mScene);
        mBackground.setName("Background");
        addChild(mBackground);
        // Keep the background behind all other children
        mBackground.setOrder(-1f);

        mUserSettings = userSettings;
        mUserSettingsListener = new UserSettings.UserSettingsListener() {

            // Label visibility and icon scaling change how items are laid out, so the content is
            // rebuilt. Every other setting is ignored by the stage.
            @Override
            public void onShowLabelsInStageChanged() {
                onContentChanged();
            }

            @Override
            public void onIconScalingChanged() {
                onContentChanged();
            }

            @Override
            public void onIconSizeChanged() {
            }

            @Override
            public void onIconBackPlateChanged() {
            }

            @Override
            public void onOnlineSuggestionsStatusChanged(boolean enabled) {
            }

            @Override
            public void onIconPackChanged() {
            }

            @Override
            public void onHideAppTrayIconChanged(boolean hideAppTrayIcon) {
            }

            @Override
            public void onGoogleNowPageOnDesktopChanged(boolean oldValue,
                    boolean newValue) {
            }

            @Override
            public void onPageTransitionChanged(UserSettings.PageTransition transition) {
            }

            @Override
            public void onAllowRotateChanged() {
            }

            @Override
            public void onUserSettingsLoaded() {
            }

            @Override
            public void onGridSizeChanged() {
            }

            @Override
            public void onAutoArrangeItemsChanged() {
            }

            @Override
            public void onResourcesChanged() {
            }
        };
        // Registered for the whole life of the view and removed again in onDestroy. Skipping the
        // removal would keep the settings object pointing at a destroyed stage.
        userSettings.addUserSettingsListener(mUserSettingsListener);

        mIsVertical = LayoutUtils.useLandscapeLayout(scene);
    }

    public abstract float getHintPivotX();

    public abstract float getHintPivotY();

    @Override
    public PageView createPage(Scene scene, int pageIndex, float x, float y, float width,
            float height) {
        // Only one page is ever created and kept, which is why getCurrentPagePosition always
        // answers 0.
        mPageView = new PageView(scene, pageIndex);
        pageViewResized();
        return mPageView;
    }

    @Override
    protected final PageView updatePage(PageView pageView, float x, float y, float width, float height) {
        // The passed page view and bounds are ignored. The stored page is resized from the current
        // stage state and returned.
        pageViewResized();
        return mPageView;
    }

    /**
     * Called whenever the page view has resized.
     */
    public abstract void pageViewResized();

    @Override
    protected final void onContentChangedUpdateFinished() {
        updateContentSize();
    }

    @Override
    protected final void updateFromTouch(boolean enabled) {
    }

    @Override
    public final int getCurrentPagePosition() {
        return 0;
    }

    /**
     * Get the converted column based on the grid.
     *
     * @param worldX World x value
     * @return the actual column
     */
    public final int getCol(float worldX) {
        // In horizontal layout the page's world x plus its left point is subtracted. In vertical
        // layout world x is used as it is. Example: worldX 250, offset 50, cell width 100 gives
        // column 2. The int cast truncates toward zero, so a point up to one cell left of the
        // origin still maps to column 0.
        float diff = 0;
        if (!mIsVertical) {
            diff = mPageView.getWorldX() + mPageView.getPointX(0);
        }
        return (int) ((worldX - diff) / mGrid.mCellWidth);
    }

    /**
     * Get the converted row based on the grid.
     *
     * @param worldY World y value
     * @return the actual row
     */
    public final int getRow(float worldY) {
        // Only vertical layout subtracts the page offset. getDrawnTop() is added in both layouts.
        // Example: worldY 120, drawn top 30, offset -50, cell height 100 gives row (120 + 30 + 50)
        // / 100 = 2.
        float diff = 0;
        if (mIsVertical) {
            float pageViewY = mPageView.getWorldY();
            diff = pageViewY - mPageView.getPointY(1f);
        }
        return (int) ((worldY + getDrawnTop() - diff) / mGrid.mCellHeight);
    }

    /**
     * @return the page view that contains the page items.
     */
    public final PageView getPageView() {
        return mPageView;
    }

    /**
     * Update the stage size based on the current scene size and the item size
     */
    public abstract void updateSize();

    @Override
    public final void updateConfiguration(Grid grid) {
        // Order matters. The grid is updated first and the orientation flag is refreshed before
        // updateSize and updateContentSize, because both read mIsVertical.
        super.updateConfiguration(grid);
        mIsVertical = LayoutUtils.useLandscapeLayout(mScene);
        updateSize();
        updateContentSize();
        Context context = getScene().getContext();
        Resources res = context.getResources();
        // A landscape scene without the landscape layout places the stage along the bottom, and
        // that case gets its own background.
        boolean atBottomInLandscape =
                (!LayoutUtils.useLandscapeLayout(mScene) && LayoutUtils.isLandscapeScene(mScene));
        final int id;
        if (atBottomInLandscape) {
            id = R.drawable.home_stage_at_bottom_in_landscape_bg;
        } else {
            id = R.drawable.home_stage_bg_v4;
        }
        // When the chosen drawable is a null resource, the bitmap is cleared and the background
        // hidden, so no stale image stays on screen.
        if (!ResourceUtils.isNullResource(res, id)) {
            Bitmap bmp = BitmapFactory.decodeResource(res, id);
            mBackground.setBitmap(bmp);
            mBackground.setVisible(true);
            // The bitmap is stretched only along the stage's long axis. A vertical stage scales
            // its height to the stage height around the center. Otherwise the width is scaled to
            // the stage width, pivoting on the bottom edge.
            if (mIsVertical && !atBottomInLandscape) {
                mBackground.setPivotPoint(0.5f, 0.5f);
                mBackground.setScaling(1f, getHeight() / bmp.getHeight());
            } else {
                mBackground.setPivotPoint(0.5f, 1f);
                mBackground.setScaling(getWidth() / bmp.getWidth(), 1f);
            }
        } else {
            mBackground.setBitmap(null);
            mBackground.setVisible(false);
        }

        // Anchor the background to the right-middle edge when vertical and to the bottom-center
        // when horizontal, then snap to whole pixels.
        if (mIsVertical) {
            Layouter.place(mBackground, 1f, 0.5f, this, 1f, 0.5f);
            Layouter.snapToPixel(this);
        } else {
            Layouter.place(mBackground, 0.5f, 1f, this, 0.5f, 1f);
            Layouter.snapToPixel(this);
        }
    }

    @Override
    public final void onAddedTo() {
        // Joining the scene runs the full configuration once, so the size, content and background
        // match the scene from the start.
        updateConfiguration(mGrid);
    }

    /**
     * Update the content (page and items) size based on number of children, the scene size
     * and item size.
     */
    public abstract void updateContentSize();

    @Override
    public final void onDestroy() {
        super.onDestroy();
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    /**
     * Cancels touch for all touched items in this stage.
     * This can be used to clean up after a item has been tapped, but the animation to
     * open the item has been aborted not to leave items in a touched state.
     */
    public final void cancelTouchOnTouchedItems() {
        // Only the scrollable content is cancelled, which covers every item the stage holds.
        mScene.cancelTouch(mScrollableContent);
    }

    /**
     * This method is called when new items from another application window are about to be dragged
     *  over the stage.
     * Implementing StageViews should adjust their drawing so that the user gets an
     * indication of this item being present.
     */
    public abstract void prepareForIncomingTransfer();

    /**
     * This method is called when a drag dropping operation has occurred that moved the dragged
     * item from another application window.
     * Implementing StageViews should adjust their drawing so that the item is
     * painted correctly after the drop operation.
     *
     * When this is called however it is not guaranteed that a data change notification to the
     * underlying data model has been made. Thus updates of the data in this StageView must happen
     * on {@link #cleanupAfterTransfer}.
     */
    public abstract void prepareForDrop();

    /**
     * This method is called after a transfer has been completed or aborted.
     * Implementing StageViews should cleanup any state and make sure it reflects the current data.
     */
    public abstract void cleanupAfterTransfer();
}
