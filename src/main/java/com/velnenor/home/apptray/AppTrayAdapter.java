package com.velnenor.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewUpdater;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.MathUtil;
import com.velnenor.home.util.PagedList;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code PageViewAdapter} for the App Tray. A {@code PagedList} is used to hold information about
 * the current state of the adapter.
 */
public final class AppTrayAdapter extends PageViewBaseAdapter {

    /**
     * Page of the drag hole, or -1 when no hole is set. It always pairs with mHolePosition, and
     * every method that maps positions shifts items after the hole by one slot.
     */
    int mHolePage = -1;

    /**
     * Slot index of the hole within mHolePage, or -1 when no hole is set.
     */
    int mHolePosition = -1;

    /**
     * Page the dragged item was picked up from, or -1. dropItem falls back to it when no hole is
     * set.
     */
    int mOriginalPage = -1;

    int mOriginalPosition = -1;

    /**
     * The item being dragged. setModelItems removes it from the paged list so it is not shown
     * twice.
     */
    Item mPickedUpItem = null;

    private final Scene mScene;
    private final UserSettings mUserSettings;

    private final Context mContext;
    private final AppTrayModel mModel;
    private final PageItemViewListener mPageItemViewListener;

    private final PageItemViewUpdater mPageItemViewUpdater;

    private Grid mGrid;
    private int mDefaultIconSize;
    private int mDefaultTextSize;

    /**
     * Copy of the items last passed to setModelItems, kept as given.
     */
    final List<Item> mOriginalItems = new ArrayList<>();

    PagedList<Item> mPagedList;

    /**
     * Creates a new AppTrayAdapter.
     *
     * @param userSettings Used to access the current settings for this device.
     * @param scene The Scene that the adapter will use to create views
     * @param model Model used to access items
     * @param listener Listener that will be notified when something happens to the PageItemView.
     */
    public AppTrayAdapter(UserSettings userSettings, Scene scene, AppTrayModel model,
            PageItemViewListener listener) {
        mScene = scene;
        mUserSettings = userSettings;
        mContext = mScene.getContext();
        mModel = model;

        // A page size of 0 makes setModelItems skip placing items until a real page size is
        // supplied.
        mPagedList = new PagedList<Item>(0); // Start empty
        mPageItemViewListener = listener;
        mPageItemViewUpdater = new PageItemViewUpdater();
        updateIconLabelViewValues();
    }

    /**
     * Clears the current hole location.
     */
    public void clearHoleLocation() {
        mHolePage = -1;
        mHolePosition = -1;
    }

    /**
     * Clears the original pick up position for the current dragged item.
     */
    public void clearOriginalPickupPosition() {
        mOriginalPage = -1;
        mOriginalPosition = -1;
    }

    /**
     * Empties the currently picked-up item.
     */
    public void clearPickup() {
        clearHoleLocation();
        mPickedUpItem = null;
    }

    /**
     * Drops the supplied item at wherever the hole position was set to. If no hole position is set,
     * the item will be placed at the original pick up position.
     *
     * @param item the item to drop
     * @return if the drop location is different to the original location
     */
    public boolean dropItem(Item item) {
        int page = mHolePage;
        int position = mHolePosition;
        // Only a fully cleared hole (both values -1) falls back to the original pickup slot.
        if (position == -1 && page == -1) {
            // If there's no hole set, the item should be dropped at the original pick up position
            page = mOriginalPage;
            position = mOriginalPosition;
        }

        // Creates pages up to the target index so that inserting on a new page after the last one
        // works.
        while (page >= mPagedList.mPages.size()) {
            mPagedList.addPageLast();
        }

        // Caps the position at the page's item count, so the drop appends instead of leaving a
        // gap. For example, position 7 on a page of 5 items becomes 5.
        if (position > mPagedList.getPageSize(page)) {
            position = mPagedList.getPageSize(page);
        }

        // Compared after capping, so a drop past the end of the origin page counts as moved.
        boolean isDropOutsideOrigin =
                (position != mOriginalPosition || page != mOriginalPage);

        // Add the item to its hole position unless it's already there (an item can be inserted
        // immediately when it's picked up and not leave any hole behind)
        boolean itemWasDropped = false;
        for (List<Item> pageItems : mPagedList.mPages) {
            if (pageItems.contains(item)) {
                itemWasDropped = true;
                break;
            }
        }

        if (!itemWasDropped) {
            mPagedList.insert(page, position, item);
        }
        // Gaps are compacted before empty pages are dropped, because a page holding only gaps is
        // not empty until compacted.
        mPagedList.removeGaps();
        removeEmptyPages();
        // clearPickup also clears the hole location.
        clearPickup();
        clearOriginalPickupPosition();
        return isDropOutsideOrigin;
    }

    @Override
    public int getDefaultPagePosition() {
        return 0;
    }

    @Override
    public int getHomePagePosition() {
        return 0;
    }

    /**
     * Gets the icon size used for current grid setup and grid size setting.
     *
     * @return the current icon size
     */
    public int getIconSize() {
        boolean isLandscape = LayoutUtils.isLandscapeScene(mScene);
        GridSizeSetting gridSizeSetting = mUserSettings.getGridSize();

        int size = AppTrayIconLabelViewValueCalculator.getIconSize(mGrid, gridSizeSetting,
                mDefaultIconSize, isLandscape);

        // Applies the user's icon scaling to the grid-derived size. For example, 96 × 0.9 rounds
        // to 86.
        return Math.round(size * mUserSettings.mIconScaling);
    }

    @Override
    public int getIndex(long itemId) {
        // Linear scan over global positions. Returns -1 when no item has the id.
        for (int position = 0; position < mPagedList.size(); position++) {
            if (getItemId(position) == itemId) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Maps a visible page slot to the item shown there, allowing for the hole. With a hole at slot
     * 2, slot 3 shows list item 2. Returns null for the hole, a missing page or a slot past the
     * last item.
     */
    public Item getItemAtLocation(int partialPage, int partialPosition) {
        if (partialPage == mHolePage && partialPosition == mHolePosition) {
            return null; // Location is a place where a hole is set, it's empty
        } else {
            if (partialPage == mHolePage && partialPosition >= mHolePosition) {
                // The hole location has moved the items over after the hole location
                partialPosition--;
                partialPosition = MathUtil
                        .clamp(partialPosition, 0, partialPosition);
            }

            // If the request is for a page that doesn't exist, return null
            if (mPagedList.mPages.size() <= partialPage) {
                return null;
            }
            // If the request is for an empty location on an otherwise valid page, return null
            if (mPagedList.getPageSize(partialPage) <= partialPosition) {
                return null;
            }

            return mPagedList.get(partialPage, partialPosition);
        }
    }

    @Override
    public int getItemCount() {
        return mPagedList.size();
    }

    @Override
    public long getItemId(int position) {
        PagedList.Location location = new PagedList.Location();
        mPagedList.mapLocation(position, location);

        Item item = mPagedList.get(location.pageIndex, location.pageLocation);
        // Gap slots hold null and report id -1.
        return item != null ? item.mUniqueId : -1;
    }

    @Override
    public PageItemView getItemView(int position) {
        if (position < 0 || position >= mPagedList.size()) {
            return null;
        }
        PagedList.Location location = new PagedList.Location();
        mPagedList.mapLocation(position, location);
        Item item = mPagedList.get(location.pageIndex, location.pageLocation);

        ResourceItem resource = mModel.getResource(item);
        PageItemViewFactory factory = PageItemViewFactory.getFactory();
        PageItemView pageItemView = factory.createPageItemView(item, resource,
                mScene, mPageItemViewListener);

        mPageItemViewUpdater.updateIconLabelView(pageItemView, resource);
        pageItemView.setVisible(!isItemDropAnimated(item));
        return pageItemView;
    }

    @Override
    public void getLocation(int position, PageLocation dest) {
        PagedList.Location location = new PagedList.Location();
        mPagedList.mapLocation(position, location);

        int page = location.pageIndex;
        int partialPosition = location.pageLocation;

        // Items at or after the hole shift one slot so the hole cell stays visually empty.
        if (page == mHolePage && partialPosition >= mHolePosition) {
            // Add one to the position to move the items after the hole
            partialPosition++;
        }

        dest.page = page;

        // Slots fill row by row. With 4 columns, slot 6 is col 2, row 1.
        dest.col = partialPosition % mGrid.mCols;
        dest.row = partialPosition / mGrid.mCols;
        dest.colSpan = 1;
        dest.rowSpan = 1;
    }

    @Override
    public int getMaximumNumberOfPages() {
        // The app tray has no page limit. dropItem and setModelItems add pages as needed.
        return Integer.MAX_VALUE;
    }

    int getNumberOfItemsOnPage(int page) {
        return mPagedList.getPageSize(page);
    }

    @Override
    public int getPageCount() {
        return mPagedList.mPages.size();
    }

    @Override
    public int[] getPagePositions() {
        // Page positions are the page indices 0..n-1 in order.
        int pageCount = getPageCount();
        int[] pagePositions = new int[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pagePositions[i] = i;
        }
        return pagePositions;
    }

    /**
     * Gets the text size used for current grid setup and grid size setting.
     *
     * @return the current text size
     */
    public int getTextSize() {
        boolean isLandscape = LayoutUtils.isLandscapeScene(mScene);
        GridSizeSetting gridSizeSetting = mUserSettings.getGridSize();

        return AppTrayIconLabelViewValueCalculator.getTextSize(mGrid, gridSizeSetting,
                mDefaultTextSize, mScene.getContext().getResources(), isLandscape);
    }

    /**
     * Checks if there is an original pick up position.
     *
     * @return true if there is an original pick up position, otherwise false
     */
    public boolean hasOriginalPickupPosition() {
        return mOriginalPage != -1 && mOriginalPosition != -1;
    }

    @Override
    public boolean isItemPickedUp(Item item) {
        return mPickedUpItem != null && mPickedUpItem.mUniqueId == item.mUniqueId;
    }

    @Override
    public boolean isPageEmpty(int page) {
        return getNumberOfItemsOnPage(page) == 0;
    }

    /**
     * Makes room for a hole in the supplied position. An hole is the position where the icon that
     * is currently being dragged around is. If an app is dropped into apptray outside any page, a
     * new page will be created and moved onto.
     *
     * @param page The page that a hole should be made on
     * @param position The position where the hole should be located
     *
     * @return Overflow occurring from the hole being inserted
     */
    public Item makeRoom(int page, int position) {
        // Capacity is read before the hole is set, because the hole pushes the last item of a full
        // page out of view.
        boolean wasAtPageCapasity = getNumberOfItemsOnPage(page) == mPagedList.mMaxPageSize;
        if (setHole(page, position)) {
            Item overflow = null;
            if (wasAtPageCapasity) {
                // On a full page of, for example, 20 slots, the item at index 19 no longer fits
                // beside the hole. It stays in the list and is returned so the caller can move it.
                overflow = mPagedList.get(page, mPagedList.mMaxPageSize - 1);
            }

            // Listeners are only notified when the hole actually moved.
            mObservable.notifyContentChanged();
            return overflow;
        }

        return null;
    }

    @Override
    public void onModelChanged() {
        mObservable.notifyContentChanged();
    }

    @Override
    public void onModelItemChanged(Item item) {
        for (Item pagedListItem : mPagedList) {
            if (pagedListItem.equals(item)) {
                // Notifies with the id of the paged list's own item, which equals() matched, not
                // necessarily the argument's.
                notifyPageItemChanged(pagedListItem.mUniqueId);
            }
        }
    }

    @Override
    public void onModelOrderChanged() {
        mObservable.notifyPageItemOrderChanged();
    }

    @Override
    public void releaseView(PageItemView view) {
        if (view != null) {
            view.release();
        }
    }

    /**
     * Removes all pages that are empty.
     */
    public void removeEmptyPages() {
        // Index-based removal, so the index is stepped back after each removal.
        for (int page = 0; page < mPagedList.mPages.size(); page++) {
            if (isPageEmpty(page)) {
                mPagedList.mPages.remove(page);
                // Re-check the page that moved into this index
                page--;
            }
        }
    }

    /**
     * Removes the holes (gaps) from the current paged list.
     *
     * @return a list of all the items in paged list that has a location attached to them
     */
    public List<Item> removeHoles() {
        int pageCount = mPagedList.mPages.size();
        List<Item> items = new ArrayList<Item>(mPagedList.size());

        for (int page = 0; page < pageCount; page++) {

            int itemCount = mPagedList.getPageSize(page);
            for (int position = 0; position < itemCount; position++) {

                Item item = mPagedList.get(page, position);
                item.mLocation.page = page;
                item.mLocation.position = position;
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Sets a hole in the supplied position. An hole is the position where the icon that is
     * currently being dragged around is. If an app is dropped into apptray outside any page, a new
     * page will be created and moved onto.
     *
     * @param page The page that a hole should be made on
     * @param position The position where the hole should be located
     *
     * @return true if the hole location is changed, false otherwise
     */
    public boolean setHole(int page, int position) {
        // Clamps to existing pages. The position may equal the page's item count, meaning one past
        // the last item.
        page = MathUtil.clamp(page, 0, mPagedList.mPages.size() - 1);
        position = MathUtil.clamp(position, 0, mPagedList.getPageSize(page));
        if (page != mHolePage || position != mHolePosition) {
            mHolePage = page;
            mHolePosition = position;
            return true;
        }
        return false;
    }

    /**
     * Sets the appropriate list of items. Note that this is normally done after the grid is
     * measured. This method also prunes the items from the list that may have been picked up since
     * the last time the items were set.
     *
     * @param items the list of items that should be present, grouped by page
     * @param itemsPerPage how many items each page contains, if this value changes a new paged
     *            list is created, otherwise the current data is removed. A number lower than zero
     *            will keep the number of items per page unchanged.
     * @param keepExistingItems if this is enabled the supplied items are appended in order,
     *            otherwise they are placed at their own locations.
     */
    public void setModelItems(List<Item> items, int itemsPerPage, boolean keepExistingItems) {
        // Reuses the list when the page size is unchanged or negative, emptying every page first.
        // Any other size replaces the list.
        if (itemsPerPage < 0 || itemsPerPage == mPagedList.mMaxPageSize) {
            // Clears the content of all pages and removes them
            PagedList<Item> pagedList = mPagedList;
            for (int i = 0, n = pagedList.mPages.size(); i < n; i++) {
                pagedList.mPages.get(i).clear();
            }
            pagedList.mPages.clear();

        } else {
            mPagedList = new PagedList<Item>(itemsPerPage);
        }

        mOriginalItems.clear();
        if (items != null) {
            mOriginalItems.addAll(items);
            if (mPagedList.mMaxPageSize > 0) {
                // Appends in the given order and ignores each item's stored location.
                if (keepExistingItems) {

                    for (Item item : items) {
                        mPagedList.addLast(item);
                    }
                } else {

                    for (Item item : items) {
                        ItemLocation location = item.mLocation;

                        // Add any missing pages before setting the item
                        while (mPagedList.mPages.size() <= location.page) {
                            int page = mPagedList.addPageLast();
                            for (int i = 0; i < mPagedList.mMaxPageSize; i++) {
                                mPagedList.addToPage(page, null);
                            }
                        }
                        mPagedList.set(location.page, location.position, item);
                    }
                    mPagedList.removeGaps();
                }
            }
        }

        // An item still being dragged is pruned from the fresh data so it appears only under the
        // finger.
        if (mPickedUpItem != null) {
            if (mPagedList.mMaxPageSize > 0) {
                mPagedList.remove(mPickedUpItem);
            }
        }
    }

    /**
     * Updates the grid based on the given grid update data.
     *
     * @param grid new grid data
     */
    public void updateConfiguration(Grid grid) {
        // Icon and text sizes depend on the grid, so they are recalculated on every grid change.
        mGrid = grid;
        updateIconLabelViewValues();
    }

    /**
     * Updates the label and icon on an item.
     *
     * @param view The {@link PageItemView} of the icon
     * @param position The position of the icon
     */
    @Override
    public void updateItemView(PageItemView view, int position) {
        if (position < 0 || position >= mPagedList.size()) {
            return;
        }
        PagedList.Location location = new PagedList.Location();
        mPagedList.mapLocation(position, location);

        Item item = mPagedList.get(location.pageIndex, location.pageLocation);
        ResourceItem resource = mModel.getResource(item);
        PageItemViewFactory factory = PageItemViewFactory.getFactory();

        factory.updatePageItemView(view, item, resource);
        mPageItemViewUpdater.updateIconLabelView(view, resource);

        // Hidden while its drop animation runs, so the animated copy is the only one visible.
        view.setVisible(!isItemDropAnimated(item));
    }

    // Calculates and sets the various draw values
    protected void updateIconLabelViewValues() {
        Resources res = mContext.getResources();

        mDefaultIconSize = res.getDimensionPixelSize(R.dimen.apptray_icon_image_size);
        mDefaultTextSize = res.getDimensionPixelSize(R.dimen.apptray_icon_label_text_size);

        int lines = res.getInteger(R.integer.apptray_item_text_lines);
        int fgColor = ContextCompat.getColor(mContext, R.color.apptray_text_color);
        int shadowColor = ContextCompat.getColor(mContext, R.color.apptray_text_shadow_color);

        TypedValue typedValue = new TypedValue();
        // The margin is read as a plain float resource value, not converted to pixels.
        res.getValue(R.dimen.apptray_icon_label_margin, typedValue, true);
        float labelMargin = typedValue.getFloat();

        GridSizeSetting gridSizeSetting = mUserSettings.getGridSize();
        boolean landscape = LayoutUtils.isLandscapeScene(mScene);

        int iconSize = getIconSize();
        int textSize = AppTrayIconLabelViewValueCalculator.getTextSize(mGrid, gridSizeSetting,
                mDefaultTextSize, res, landscape);
        int maxTextSize = AppTrayIconLabelViewValueCalculator.getMaxTextSize(mGrid, gridSizeSetting,
                res, landscape);

        mPageItemViewUpdater.setIconLabelViewValues(lines, textSize,
                maxTextSize, fgColor, shadowColor, iconSize, labelMargin);
    }
}
