package com.velnenor.home.stage;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewUpdater;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.util.LayoutUtils;

/**
 * Common adapter class for stage data.
 */
public abstract class StageAdapter extends PageViewBaseAdapter {

    /**
     * The stage model which is used.
     */
    protected final StageModel mModel;

    /**
     * The page item view listener for stage item views.
     */
    protected final PageItemViewListener mPageItemViewListener;

    /**
     * The scene that is used.
     */
    protected final Scene mScene;

    /**
     * Data object for storing internal values for updating views.
     */
    final PageItemViewUpdater mPageItemViewUpdater;

    /**
     * The current stage grid. Will correspond to the grid for the stage
     * {@link #mModel}.
     */
    protected Grid mGrid;

    /**
     * Indicates whether the adapter is dealing with a landscape grid or not.
     */
    protected boolean mLandscape = false;

    /**
     * The item which is currently picked up.
     */
    Item mPickedUpItem = null;

    /**
     * The user settings which are used.
     */
    final UserSettings mUserSettings;

    /**
     * Android context.
     */
    private final Context mContext;

    /**
     * Listener for user settings changes.
     */
    UserSettings.UserSettingsListener mUserSettingsListener;

    /**
     * Field assignments must come before updateConfiguration(), which reads mGrid's inputs plus
     * mScene, mContext, mUserSettings and mPageItemViewUpdater. The listener is registered only
     * after the first icon/label values are computed.
     */
    public StageAdapter(UserSettings userSettings, StageModel model, Scene scene,
            PageItemViewListener pageItemViewListener, Grid grid) {
        mModel = model;
        mUserSettings = userSettings;
        mScene = scene;
        mContext = mScene.getContext();
        mPageItemViewListener = pageItemViewListener;
        mPageItemViewUpdater = new PageItemViewUpdater();
        updateConfiguration(grid);
        mUserSettingsListener = new UserSettings.UserSettingsListener() {

            // Icon scaling changes the icon size computed in updateIconLabelViewValues(), so the
            // values are recomputed. The other callbacks need no work in this adapter.
            @Override
            public void onIconScalingChanged() {
                updateIconLabelViewValues();
            }

            @Override
            public void onAutoArrangeItemsChanged() {
            }

            @Override
            public void onUserSettingsLoaded() {
            }

            @Override
            public void onHideAppTrayIconChanged(boolean hidden) {
            }

            @Override
            public void onIconBackPlateChanged() {
            }

            @Override
            public void onIconSizeChanged() {
            }

            @Override
            public void onIconPackChanged() {
            }

            @Override
            public void onOnlineSuggestionsStatusChanged(boolean newStatus) {
            }

            @Override
            public void onAllowRotateChanged() {
            }

            @Override
            public void onPageTransitionChanged(UserSettings.PageTransition pageTransition) {
            }

            @Override
            public void onGoogleNowPageOnDesktopChanged(boolean configChanged,
                    boolean previousValue) {
            }

            @Override
            public void onResourcesChanged() {
            }

            @Override
            public void onGridSizeChanged() {
            }

            @Override
            public void onShowLabelsInStageChanged() {
            }
        };
        mUserSettings.addUserSettingsListener(mUserSettingsListener);
    }

    /**
     * Sets if the icon should be visible.
     *
     * @param view The view to change visibility for.
     * @param item The item that the view represents.
     */
    private void updateIconVisibility(PageItemView view, Item item) {
        if (view instanceof IconLabelView) {
            IconLabelView iconLabelView = (IconLabelView) view;

            // The icon is hidden while its item's drop is animated and shown otherwise.
            iconLabelView.getImage().setVisible(!isItemDropAnimated(item));
        }
    }

    /**
     * Sets if the label should be visible.
     *
     * @param view The view to change visibility for.
     * @param item The item that the view represents.
     */
    private void updateLabelVisibility(PageItemView view, Item item) {
        if (view instanceof IconLabelView) {
            IconLabelView iconLabelView = (IconLabelView) view;
            // The label stays at 0 when stage labels are turned off or the item's drop is
            // animated. Otherwise the value depends on whether the tablet layout is used.
            int visibility = 0;
            boolean showLabels = UserSettings.shouldShowLabelsInStage();
            if (showLabels) {
                if (!isItemDropAnimated(item)) {
                    visibility = HomeApplication.useTabletLayout() ? 3 : 2;
                }
            }

            iconLabelView.setLabelVisibility(visibility);
        }
    }

    /**
     * Callback for when a new location in the grid representation needs to be calculated.
     *
     * @param col The target column.
     * @param row The target row.
     * @return The location for the current grid representation.
     */
    public abstract ItemLocation getLocationForColRow(int col, int row);

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getDefaultPagePosition() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getHomePagePosition() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getIndex(long itemId) {
        // Linear scan over the model. Returns -1 when no item has this unique id.
        for (int i = 0; i < mModel.getCount(); i++) {
            if (getItemId(i) == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getItemCount() {
        return mModel.getCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final long getItemId(int position) {
        Item item = mModel.getItem(position);
        return item.mUniqueId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final PageItemView getItemView(int position) {
        // Returns null for a null model or an out-of-range position rather than throwing.
        if (mModel != null && position >= 0 && position < mModel.getCount()) {
            ResourceItem resourceItem = mModel.getResource(position);
            Item item = mModel.getItem(position);
            PageItemView view = PageItemViewFactory.getFactory().createPageItemView(
                    item, resourceItem, mScene, mPageItemViewListener);

            // Same three steps as updateItemView(), so created and reused views end up configured
            // alike.
            mPageItemViewUpdater.updateIconLabelView(view, resourceItem);
            updateLabelVisibility(view, item);
            updateIconVisibility(view, item);

            return view;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getMaximumNumberOfPages() {
        return 1;
    }

    /**
     * Get the highest row position available in the current view.
     *
     * @return The highest row position available in the current view
     */
    public int getMaxRowPosition() {
        return mGrid.mRows - 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void getLocation(int position, PageLocation location) {
        Item item = mModel.getItem(position);
        ItemLocation itemLocation = item.mLocation;
        location.page = itemLocation.page;
        // Positions are row-major. For example, with 4 columns, position 6 gives col 2, row 1.
        location.col = itemLocation.position % mGrid.mCols;
        int row = itemLocation.position / mGrid.mCols;
        if (mLandscape) {
            // In landscape mode the rows are inverted for correct display.
            // Calculate row (inverted) + rowOffset.
            row = Math.abs(row - getMaxRowPosition() - getRowOffset());
        }
        location.row = row;
        location.colSpan = 1;
        location.rowSpan = 1;
    }

    /**
     * Get the current number of pages available in the view.
     *
     * @return Current number of pages in view
     */
    @Override
    public final int getPageCount() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int[] getPagePositions() {
        return new int[] {0};
    }

    /**
     * Get the row offset number to apply when calculating the location.
     */
    public int getRowOffset() {
        // Default row offset
        return 0;
    }

    /**
     * Checks if the stage is full.
     *
     * @return True if the stage is full, false otherwise.
     */
    public final boolean isFull() {
        // Uses >= so a model holding more than the maximum also counts as full.
        return mModel.getCount() >= mModel.getMaxNumberOfItems();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isItemPickedUp(Item item) {
        // Matches by unique id, not by reference. Returns false when nothing is picked up.
        return mPickedUpItem != null && mPickedUpItem.mUniqueId == item.mUniqueId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isPageEmpty(int pageIndex) {
        return mModel.isPageEmpty(pageIndex);
    }

    /**
     * The model changed notification.
     */
    @Override
    public final void onModelChanged() {
        mObservable.notifyContentChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onModelItemChanged(Item item) {
        // Every item equal to the changed one is notified by its own unique id, so several
        // notifications can result.
        for (Item potentialChangedItem : mModel.getItems()) {
            if (potentialChangedItem.equals(item)) {
                notifyPageItemChanged(potentialChangedItem.mUniqueId);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onModelOrderChanged() {
        mObservable.notifyContentChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void releaseView(PageItemView view) {
        if (view != null) {
            view.release();
        }
    }

    /**
     * Callback for when the configuration changes. It calls updateIconLabelViewValues()
     * function to reset the icon label view values, as a scale factor of the cell size.
     *
     * @param grid The updated grid.
     */
    public final void updateConfiguration(Grid grid) {
        // mGrid and mLandscape must be set before the values are recomputed. getLocation() reads
        // mLandscape, and updateIconLabelViewValues() reads mGrid.
        mGrid = grid;
        mLandscape = LayoutUtils.useLandscapeLayout(mScene);

        updateIconLabelViewValues();
    }

    /**
     * Updates attributes relevant for icon labels in the stage, such as the font size of the
     * labels. The values to set depend on the current stage grid, the desktop grid data and
     * the grid size setting. If any of these is missing, or the scene is in landscape,
     * default stage values will be used.
     */
    final void updateIconLabelViewValues() {
        // Dimension defaults apply when the grid, grid size setting or desktop grid data is null,
        // or the scene is landscape. Both sizes are still scaled or capped below.
        Resources resources = mContext.getResources();
        int iconSize = resources.getDimensionPixelSize(R.dimen.stage_icon_image_size);
        int textSize = resources.getDimensionPixelSize(R.dimen.stage_icon_label_text_size);

        GridSizeSetting gridSize = mUserSettings.getGridSize();
        Grid gridInPortrait = mGrid;
        GridData gridData = mUserSettings.mDesktopGridData;
        Scene scene = mScene;
        if (gridInPortrait != null && gridSize != null && gridData != null) {
            if (!LayoutUtils.isLandscapeScene(scene)) {
                float maxIconToCellHeightRatio = gridSize
                        .mStageIconToCellHeightPortraitDefaultRatio;

                float maxIconToCellWidthFactor = gridSize.getDesktopMaxIconWidthFactorInPortrait(
                        gridData.cellWidthPort, gridData.cellHeightPort);
                // calculate icon size according to grid data
                float iconToCellHeightSizeBasedOnRatio = maxIconToCellHeightRatio
                        * gridInPortrait.mCellHeight * maxIconToCellWidthFactor;

                // Leave some room around the icon
                float averageRelaxedIconCellWidth = gridInPortrait.mCellWidth * 0.85f;

                // Icon size is the smaller of the ratio-based height and 85% of cell width. For
                // example, ratio 0.5, cell height 300, width factor 1.0 gives 150; cell width 200
                // gives 170; the result is 150.
                iconSize = Math.round(Math.min(iconToCellHeightSizeBasedOnRatio,
                        averageRelaxedIconCellWidth));
            }
        }

        // User icon scaling applies in every case. For example, 150 at scaling 1.2 gives 180.
        iconSize = Math.round(iconSize * mUserSettings.mIconScaling);

        int maxLabelTextSize = resources.getDimensionPixelSize(
                R.dimen.stage_icon_label_max_text_size);

        gridInPortrait = mGrid;
        gridData = mUserSettings.mDesktopGridData;
        scene = mScene;
        if (gridInPortrait != null && gridSize != null && gridData != null) {
            if (!LayoutUtils.isLandscapeScene(scene)) {
                float maxIconToCellWidthFactor = gridSize.getDesktopMaxIconWidthFactorInPortrait(
                        gridData.cellWidthPort, gridData.cellHeightPort);

                float desktopTextSizeScaleFactor = GridSizeSetting.getTextSizeScaleFactor(
                        resources);
                // Same height ratio scheme as the icon, further scaled by the desktop text size
                // factor.
                float textLineToCellHeightSizeBasedOnRatio =
                        gridSize.mStageTextLineToCellHeightPortraitDefaultRatio
                                * gridInPortrait.mCellHeight * maxIconToCellWidthFactor *
                                desktopTextSizeScaleFactor;

                textSize = Math.round(textLineToCellHeightSizeBasedOnRatio);
            }
        }
        // The label text size never exceeds the max text size dimension, even when the default is
        // used.
        textSize = Math.min(textSize, maxLabelTextSize);

        int textLines = resources.getInteger(R.integer.stage_item_text_lines);
        int labelTextColor = ContextCompat.getColor(mContext, R.color.stage_text_color);
        int labelShadowColor = ContextCompat.getColor(mContext, R.color.stage_text_shadow_color);
        TypedValue typedValue = new TypedValue();
        resources.getValue(R.dimen.stage_icon_label_margin, typedValue, true);
        // The margin is read as a raw float value, not as a pixel dimension.
        float labelMargin = typedValue.getFloat();

        mPageItemViewUpdater.setIconLabelViewValues(textLines, textSize, maxLabelTextSize,
                labelTextColor, labelShadowColor, iconSize, labelMargin);
    }

    /**
     * Updates the view at position provided.
     *
     * @param view The view to be updated.
     * @param position The position in the stage model.
     */
    @Override
    public final void updateItemView(PageItemView view, int position) {
        ResourceItem resourceItem = mModel.getResource(position);
        // Without a resource item the view is left unchanged.
        if (resourceItem == null) {
            return;
        }
        Item item = mModel.getItem(position);

        PageItemViewFactory pageItemViewFactory = PageItemViewFactory.getFactory();
        pageItemViewFactory.updatePageItemView(view, item, resourceItem);

        mPageItemViewUpdater.updateIconLabelView(view, resourceItem);
        updateLabelVisibility(view, item);
        updateIconVisibility(view, item);
    }
}
