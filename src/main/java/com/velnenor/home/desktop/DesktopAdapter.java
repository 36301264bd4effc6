/*
 * Supplies the desktop page view with item counts, ids, grid locations, page data and item views,
 * all read from the DesktopModel. New views come from PageItemViewFactory and reused views are
 * refreshed through it. Both then go through the same finishing steps: the shared
 * PageItemViewUpdater applies icon and label values, label visibility is set from the grid setting
 * and orientation, the view is hidden while its item's drop is animated, and the touch-consumed
 * handler is attached to embedded widgets. Model change callbacks are forwarded to observers only
 * while this adapter's scene is the active one.
 */
package com.velnenor.home.desktop;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.presenter.view.AdvWidgetItemView;
import com.velnenor.home.presenter.view.AppWidgetItemView;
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
 * A {@link com.velnenor.home.ui.pageview.PageViewAdapter} implementation
 * for managing item views on the desktop and different states of those
 * views.
 * <p/>
 * Specializing the {@link com.velnenor.home.presenter.PageViewBaseAdapter}
 * class, this adapter creates page item views using a
 * {@link com.velnenor.home.ui.pageview.PageItemViewFactory}
 * and uses a {@link com.velnenor.home.ui.pageview.PageItemViewUpdater}
 * to update page item views with internal state data of a page item.
 * <p/>
 * This class also provides support for keeping track of the picked up
 * item, additional content and state data for
 * {@link com.velnenor.home.presenter.view.IconLabelView} instances.
 */
public final class DesktopAdapter extends PageViewBaseAdapter {

    /**
     * Null means no item is picked up; isItemPickedUp matches against it by unique id, not by
     * reference.
     */
    Item mPickedUpItem = null;
    private final Context mContext;
    private final Scene mScene;
    DesktopModel mModel;
    private final PageItemViewListener mPageItemViewListener;
    private final DesktopTouchConsumedHandler mTouchConsumedHandler;
    private final UserSettings mUserSettings;
    /**
     * Holds the icon and label values computed by updateIconLabelViewValues and applies them to
     * every view this adapter creates or updates.
     */
    public final PageItemViewUpdater mPageItemViewUpdater;

    /**
     * Creates a new DesktopAdapter.
     *
     * @param scene                    The scene this adapter belongs to.
     * @param model                    The desktop model to get items from.
     * @param pageItemViewListener     A listener for events on the created page item views.
     * @param desktopTouchConsumedHandler Handler for touch event consumed callbacks.
     * @param userSettings             The UserSettings.
     */
    public DesktopAdapter(Scene scene, DesktopModel model, PageItemViewListener pageItemViewListener,
                          DesktopTouchConsumedHandler desktopTouchConsumedHandler, UserSettings userSettings) {
        mContext = scene.getContext();
        mScene = scene;
        mModel = model;
        mPageItemViewListener = pageItemViewListener;
        mTouchConsumedHandler = desktopTouchConsumedHandler;

        mUserSettings = userSettings;
        // The updater must exist before the next call, which writes into it; that call also reads
        // mModel, mUserSettings, mContext and mScene, so those are assigned first.
        mPageItemViewUpdater = new PageItemViewUpdater();
        updateIconLabelViewValues();
    }

    /**
     * Only app widget and advanced widget views get mTouchConsumedHandler as the listener of their
     * inner component; any other view type, or a view whose inner component is null, is left
     * unchanged.
     */
    private void addTouchOnScrollableConsumedListener(PageItemView view) {
        if (view instanceof AppWidgetItemView) {
            AppWidgetItemView appWidgetItemView = (AppWidgetItemView) view;
            if (appWidgetItemView.mAppWidgetView != null) {
                appWidgetItemView.mAppWidgetView.mListener = mTouchConsumedHandler;
            }
        } else if (view instanceof AdvWidgetItemView) {
            AdvWidgetItemView advWidgetItemView = (AdvWidgetItemView) view;
            if (advWidgetItemView.mAdvWidgetComponent != null) {
                advWidgetItemView.mAdvWidgetComponent.mListener = mTouchConsumedHandler;
            }
        }
    }

    /**
     * Only IconLabelView instances are touched, and only when a grid size setting exists;
     * otherwise the view keeps whatever label visibility it had.
     */
    private void updateLabelVisibility(PageItemView pageItemView) {
        if (pageItemView instanceof IconLabelView) {
            // Starts from 3 and drops to 2 only in a landscape scene whose grid setting disallows
            // desktop text labels.
            int visibility = 3;
            GridSizeSetting gridSetting = mUserSettings.getGridSize();
            if (gridSetting != null) {
                if (LayoutUtils.isLandscapeScene(mScene) && !gridSetting.allowDesktopTextLabelsInLandscape()) {
                    visibility = 2;
                }

                ((IconLabelView) pageItemView).setLabelVisibility(visibility);
            }
        }
    }

    @Override
    public boolean containsNonRemovableItems(int pageIndex) {
        // Returns at the first non-removable item; an empty page yields false.
        for (Item item : mModel.getItemsOnPage(pageIndex)) {
            if (!item.isRemovable()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getDefaultPagePosition() {
        // Until the model is loaded this returns Integer.MAX_VALUE instead of a model position,
        // while getHomePagePosition below always asks the model.
        if (mModel.isLoaded()) {
            return mModel.getHomePagePosition();
        }

        return Integer.MAX_VALUE;
    }

    @Override
    public int getHomePagePosition() {
        return mModel.getHomePagePosition();
    }

    @Override
    public int getIndex(long itemId) {
        // Linear scan through getItemId, so each lookup costs O(n); -1 means no item has that id.
        for (int i = 0; i < mModel.getCount(); i++) {
            if (getItemId(i) == itemId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return mModel.getCount();
    }

    @Override
    public long getItemId(int index) {
        return mModel.getItem(index).mUniqueId;
    }

    /**
     * Get the view for a certain index in the model.
     *
     * @param index The index to get the view for.
     * @return A view representing the item.
     */
    @Override
    public PageItemView getItemView(int index) {
        // Null is returned for a missing model, an out-of-range index, or an item with no
        // resource, so callers must handle a null view.
        if (mModel == null || index < 0 || index >= mModel.getCount()) {
            return null;
        }

        final ResourceItem item = mModel.getResource(index);
        final Item modelItem = mModel.getItem(index);

        if (item == null) {
            return null;
        }

        PageItemViewFactory viewFactory = PageItemViewFactory.getFactory();
        // The factory builds a view matching the item type; the steps below are repeated
        // identically in updateItemView so new and reused views end up in the same state.
        PageItemView pageItemView = viewFactory.createPageItemView(modelItem, item, mScene, mPageItemViewListener);

        mPageItemViewUpdater.updateIconLabelView(pageItemView, item);
        updateLabelVisibility(pageItemView);
        // A view whose item is still in its drop animation starts hidden.
        pageItemView.setVisible(!isItemDropAnimated(modelItem));
        addTouchOnScrollableConsumedListener(pageItemView);

        return pageItemView;
    }

    @Override
    public void getLocation(int index, PageLocation outLocation) {
        // Fills the caller-supplied object field by field rather than returning a new one; page
        // comes from the location and the rest from its grid rectangle.
        ItemLocation loc = mModel.getItem(index).mLocation;
        outLocation.page = loc.page;
        outLocation.col = loc.grid.col;
        outLocation.row = loc.grid.row;
        outLocation.colSpan = loc.grid.colSpan;
        outLocation.rowSpan = loc.grid.rowSpan;
    }

    @Override
    public int getMaximumNumberOfPages() {
        // Fixed cap of 20 pages, independent of the model.
        return 20;
    }

    @Override
    public int getPageCount() {
        return mModel.getPageCount();
    }

    @Override
    public int[] getPagePositions() {
        return mModel.getPagePositions();
    }

    @Override
    public boolean isItemPickedUp(Item item) {
        return mPickedUpItem != null && mPickedUpItem.mUniqueId == item.mUniqueId;
    }

    @Override
    public boolean isPageEmpty(int iPosition) {
        return mModel.isPageEmpty(iPosition);
    }

    @Override
    public void onModelChanged() {
        // When this scene is not the active one, the change is not forwarded here at all.
        if (HomeFragment.holdsActiveScene(mScene)) {
            mObservable.notifyContentChanged();
        }
    }

    @Override
    public void onModelItemChanged(Item item) {
        if (HomeFragment.holdsActiveScene(mScene)) {
            for (Item desktopItem : mModel.getItems()) {
                // Matching uses equals, so every model item equal to the changed one is notified,
                // each by its own unique id.
                if (desktopItem.equals(item)) {
                    notifyPageItemChanged(desktopItem.mUniqueId);
                }
            }
        }
    }

    @Override
    public void onModelOrderChanged() {
    }

    @Override
    public void releaseView(PageItemView view) {
        // Null views are ignored; others are released so their resources are freed.
        if (view != null) {
            view.release();
        }
    }

    /**
     * Re-calculates icon label view values and applies these.
     */
    void updateIconLabelViewValues() {
        // Recomputes all values from resources, the model's grid data and setting, and
        // orientation, then pushes them into the updater; views pick them up the next time they
        // are created or updated.
        Resources res = mContext.getResources();
        int desktopIconSize = res.getDimensionPixelSize(R.dimen.desktop_icon_image_size);
        int desktopLabelTextSize = res.getDimensionPixelSize(R.dimen.desktop_icon_label_text_size);
        TypedValue margin = new TypedValue();

        int textColor = ContextCompat.getColor(mContext, R.color.desktop_text_color);
        int textOutlineColor = ContextCompat.getColor(mContext, R.color.desktop_text_shadow_color);

        GridData gridData = mModel.getGridData();
        GridSizeSetting gridSize = mModel.getGridSizeSetting();
        boolean landscapeScene = LayoutUtils.isLandscapeScene(mScene);
        // The calculator's icon size is multiplied by the user's icon scaling and rounded, e.g.
        // 100 px with scaling 1.2 becomes 120 px.
        final int iconSize = Math.round(DesktopIconLabelViewValueCalculator.getIconSize(
                gridData, gridSize, desktopIconSize, false, landscapeScene) * mUserSettings.mIconScaling);
        boolean enableMultiLineLabels = res.getBoolean(R.bool.enable_desktop_multi_line_labels);
        int lines;

        // The line count and both text sizes depend on whether multi-line labels are enabled in
        // resources.
        if (enableMultiLineLabels) {
            lines = res.getInteger(R.integer.desktop_multi_line_mode_item_text_lines);
        } else {
            lines = res.getInteger(R.integer.desktop_item_text_lines);
        }

        int maxTextSize = DesktopIconLabelViewValueCalculator.getMaxTextSize(
                gridData, gridSize, enableMultiLineLabels, res, landscapeScene);
        int textSize = DesktopIconLabelViewValueCalculator.getTextSize(
                gridData, gridSize, desktopLabelTextSize, enableMultiLineLabels, res, landscapeScene);
        res.getValue(R.dimen.desktop_icon_label_margin, margin, true);
        float labelMargin = margin.getFloat();

        mPageItemViewUpdater.setIconLabelViewValues(lines,
                textSize, maxTextSize, textColor, textOutlineColor, iconSize, labelMargin);
    }

    /**
     * Update the view for a certain child item on this page.
     *
     * @param view  The view to update.
     * @param index The index of the item to change view for.
     */
    @Override
    public void updateItemView(PageItemView view, int index) {
        // Unlike getItemView there is no bounds or null-model check here; an item without a
        // resource leaves the view untouched.
        ResourceItem item = mModel.getResource(index);
        Item modelItem = mModel.getItem(index);

        if (item == null) {
            return;
        }
        PageItemViewFactory viewFactory = PageItemViewFactory.getFactory();
        viewFactory.updatePageItemView(view, modelItem, item);
        mPageItemViewUpdater.updateIconLabelView(view, item);
        updateLabelVisibility(view);
        view.setVisible(!isItemDropAnimated(modelItem));
        addTouchOnScrollableConsumedListener(view);
    }
}
