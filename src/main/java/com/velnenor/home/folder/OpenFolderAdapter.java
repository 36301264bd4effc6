package com.velnenor.home.folder;

import android.content.Context;
import android.os.Handler;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewUpdater;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for the open folder page.
 */
public final class OpenFolderAdapter extends PageViewBaseAdapter implements FolderManager.FolderChangeListener {

    /**
     * An observer for folder data changes.
     */
    public interface FolderDataObserver {
        /**
         * Called when the folder name has changed as a result of a rename.
         */
        void onFolderNameChanged();

        /**
         * Called when the folder has less than the minimum number of items.
         */
        void onBelowMinimumNumberOfFolderItems();
    }
    /**
     * The displayed order of the folder. It starts as a copy of the model's items and is reordered
     * locally by drops. Model callbacks replace it wholesale.
     */
    final ArrayList<Item> mFolderItems = new ArrayList<Item>();
    private final ArrayList<FolderDataObserver> mFolderDataObservers = new ArrayList<FolderDataObserver>();
    Grid mGrid;
    final Scene mScene;
    public final OpenFolderModel mModel;
    private final PageItemViewFactory mViewFactory;
    private final PageItemViewListener mPageItemViewListener;
    public final UserSettings mUserSettings;
    final PageItemViewUpdater mPageItemViewUpdater;
    public final UserSettings.UserSettingsListener mUserSettingsListener;
    final Context mContext;
    /** Displayed position of the hole, or -1 if there is none. */
    int mHolePosition = -1;
    /** Position the picked up item came from, or -1 if there is none. */
    int mOriginalPosition = -1;

    public PageItemView mOpenFolderHintView;

    /**
     * Constructor.
     *
     * @param scene The scene.
     * @param model The model for the open folder item.
     * @param pageItemViewListener The listener for this adapter.
     * @param userSettings User settings instance to listen for updates.
     */
    public OpenFolderAdapter(Scene scene, OpenFolderModel model,
            PageItemViewListener pageItemViewListener, UserSettings userSettings) {
        super();
        mScene = scene;
        mContext = mScene.getContext();
        mModel = model;
        // This is a copy, so hole and drop edits change only the adapter's order until the
        // removeHoles result is applied to the model.
        mFolderItems.addAll(mModel.getItems());

        mViewFactory = PageItemViewFactory.getFactory();
        mPageItemViewListener = pageItemViewListener;
        mModel.addModelObserver(this);
        mUserSettings = userSettings;
        mPageItemViewUpdater = new PageItemViewUpdater();
        mUserSettingsListener = new UserSettings.UserSettingsListener() {
            @Override
            public final void onIconSizeChanged() {
                // Only an icon size change redraws the folder content. Every other setting change
                // is ignored here.
                mObservable.notifyContentChanged();
            }

            @Override
            public final void onResourcesChanged() {
            }

            @Override
            public final void onIconScalingChanged() {
            }

            @Override
            public final void onGridSizeChanged() {
            }

            @Override
            public final void onPageTransitionChanged(
                    UserSettings.PageTransition pageTransition) {
            }

            @Override
            public final void onAutoArrangeItemsChanged() {
            }

            @Override
            public final void onShowLabelsInStageChanged() {
            }

            @Override
            public final void onAllowRotateChanged() {
            }

            @Override
            public final void onUserSettingsLoaded() {
            }

            @Override
            public final void onGoogleNowPageOnDesktopChanged(
                    boolean googleNowPageOnDesktop, boolean isGoogleNowPresent) {
            }

            @Override
            public final void onHideAppTrayIconChanged(boolean hideAppTrayIcon) {
            }

            @Override
            public final void onIconPackChanged() {
            }

            @Override
            public final void onIconBackPlateChanged() {
            }

            @Override
            public final void onOnlineSuggestionsStatusChanged(boolean value) {
            }
        };
        mUserSettings.addUserSettingsListener(mUserSettingsListener);
        // A single shared view, with an empty label, shown in place of the item at
        // mOriginalPosition while it is picked up.
        mOpenFolderHintView = new IconLabelView(mScene, "", mPageItemViewListener);
        // new Handler() binds to the calling thread's Looper, so this constructor must run on a
        // thread that has one.
        mModel.addFolderChangeListener(this, new Handler());
    }

    /**
     * Update the original hole position to match where the Item that was in
     * that position actually is. Must be called with the old mFolderItems and
     * called before replacing them. Only updates when the folder has shrunk.
     */
    private void updateOriginalHolePosition() {
        // Reads the old mFolderItems, so it must run before they are replaced. Callers skip it
        // when mOriginalPosition is 0 or -1.
        List<Item> newFolderItems = mModel.getItems();
        int newFolderSize = newFolderItems.size();
        if (mFolderItems.size() > newFolderSize) {
            // This is the fallback when the original item is gone or its index is out of range. An
            // empty new folder yields -1.
            int endPos = newFolderSize - 1;
            if (mOriginalPosition < newFolderSize) {
                long originalItemId = mFolderItems.get(mOriginalPosition).mUniqueId;
                if (originalItemId != newFolderItems.get(mOriginalPosition).mUniqueId) {
                    // Old [A,B,C,D] with original 2 (C), new [A,C,D]: C is found at 1, so
                    // mOriginalPosition becomes 1.
                    for (int i = 0; i < newFolderSize; ++i) {
                        if (newFolderItems.get(i).mUniqueId == originalItemId) {
                            endPos = i;
                        }
                    }
                } else {
                    endPos = mOriginalPosition;
                }
            }
            mOriginalPosition = endPos;
        }
    }

    /**
     * Removes the hole from the adapter.
     */
    public final void clearPickup() {
        mHolePosition = -1;
        mOriginalPosition = -1;
    }

    /**
     * Remove the picked up item and insert the given item at the hole position. If there is no
     * hole, the original position is used; if there is neither, nothing is changed.
     *
     * @param item The item to insert.
     * @return True if the item has been inserted at a different position since the item was
     *         picked up.
     */
    public final boolean dropItem(Item item) {
        // A hole takes priority over the original slot. With neither set, the list is left
        // unchanged and false is returned.
        int requestedPosition = mHolePosition;
        if (requestedPosition == -1) {
            requestedPosition = mOriginalPosition;
        }
        // Computed before clearPickup resets both positions.
        boolean movedPosition = requestedPosition != mOriginalPosition;
        if (requestedPosition != -1) {
            int folderSize = mFolderItems.size();
            if (mOriginalPosition < folderSize) {
                // Remove before insert, so requestedPosition is an index into the list without the
                // picked-up item.
                mFolderItems.remove(mOriginalPosition);
                mFolderItems.add(Math.min(requestedPosition, mFolderItems.size()), item);
            } else {
                // The original position no longer exists; replace the last item.
                int lastIndex = folderSize - 1;
                mFolderItems.remove(lastIndex);
                mFolderItems.add(item);
            }
            // Clears the pickup so a repeated drop does nothing.
            clearPickup();
        }
        return movedPosition;
    }

    @Override
    public final int getDefaultPagePosition() {
        return 0;
    }

    protected final String getFolderName() {
        return mModel.mClosedFolderItem.mName;
    }

    @Override
    public final int getHomePagePosition() {
        return 0;
    }

    @Override
    public final int getIndex(long id) {
        // Returns the index of the first item with this id, or -1 when none has it.
        for (Item item : mFolderItems) {
            if (item.mUniqueId == id) {
                return mFolderItems.indexOf(item);
            }
        }
        return -1;
    }

    @Override
    public final int getItemCount() {
        return mFolderItems.size();
    }

    @Override
    public final long getItemId(int position) {
        return mFolderItems.get(position).mUniqueId;
    }

    @Override
    public final PageItemView getItemView(int position) {
        Item item = mFolderItems.get(position);
        ResourceItem resourceItem = mModel.getResource(item);
        if (resourceItem == null) {
            // With no resource for the item, no view is produced and null is returned.
            return null;
        }
        PageItemView itemView;
        // The picked-up slot reuses the shared hint view instead of creating a new view.
        if (mOriginalPosition == position) {
            itemView = mOpenFolderHintView;
        } else {
            itemView = mViewFactory.createPageItemView(item, resourceItem, mScene, mPageItemViewListener);
        }
        mPageItemViewUpdater.updateIconLabelView(itemView, resourceItem);
        return itemView;
    }

    @Override
    public final void getLocation(int position, PageLocation location) {
    }

    @Override
    public final int getMaximumNumberOfPages() {
        return 1;
    }

    @Override
    public final int getPageCount() {
        return 1;
    }

    @Override
    public final int[] getPagePositions() {
        return new int[]{0};
    }

    @Override
    public final boolean isItemPickedUp(Item item) {
        // Compares the item's stored location, not its list index. Only true while a hole exists.
        return mHolePosition != -1 && item.mLocation.position == mOriginalPosition;
    }

    @Override
    public final boolean isPageEmpty(int pageIndex) {
        return mModel.isPageEmpty(pageIndex);
    }

    /**
     * Create a hole.
     *
     * @param position Position of the hole in the model.
     */
    public final void makeRoom(int position) {
        // Listeners are notified only when the hole actually moved.
        if (setHole(position)) {
            mObservable.notifyPageItemOrderChanged();
        }
    }

    @Override
    public final void onFolderAdded(String name) {
    }

    @Override
    public final void onFolderChanged(long id) {
    }

    @Override
    public final void onFolderItemsReplaced(long folderId) {
    }

    @Override
    public final void onFolderNameChanged(long folderId, String newName) {
        for (FolderDataObserver folderDataObserver : mFolderDataObservers) {
            folderDataObserver.onFolderNameChanged();
        }
    }

    @Override
    public final void onModelChanged() {
        int previousSize = mFolderItems.size();
        // Remap the pickup origin against the old list before that list is overwritten.
        if (mOriginalPosition > 0) {
            updateOriginalHolePosition();
        }
        mFolderItems.clear();
        List<Item> items = mModel.getItems();
        mFolderItems.addAll(items);
        // Locations are renumbered only when the item count changed. A same-size change keeps the
        // stored positions.
        if (mFolderItems.size() != previousSize) {
            removeHoles();
        }

        mObservable.notifyContentChanged();
        // Observers are told about a too-small folder after the content change has been published.
        if (Model.isBelowMinimumNumberOfItemsInFolder(mFolderItems.size())) {
            for (FolderDataObserver folderDataObserver : mFolderDataObservers) {
                folderDataObserver.onBelowMinimumNumberOfFolderItems();
            }
        }
    }

    @Override
    public final void onModelItemChanged(Item item) {
        // Every equal item is notified, not just the first.
        for (Item folderItem : mFolderItems) {
            if (folderItem.equals(item)) {
                notifyPageItemChanged(folderItem.mUniqueId);
            }
        }
    }

    @Override
    public final void onModelOrderChanged() {
        if (mOriginalPosition > 0) {
            updateOriginalHolePosition();
        }
        mFolderItems.clear();
        List<Item> items = mModel.getItems();
        mFolderItems.addAll(items);
        // Any reorder renumbers locations to match the new list.
        removeHoles();
        mObservable.notifyPageItemOrderChanged();
    }

    public final void registerFolderDataObserver(FolderDataObserver folderDataObserver) {
        mFolderDataObservers.add(folderDataObserver);
    }

    @Override
    public final void releaseView(PageItemView view) {
    }

    /**
     * Renumbers the item locations to match the adapter order and returns a copy of that order.
     * The model should be updated with the client code.
     *
     * @return A list containing the new model order.
     */
    public final List<Item> removeHoles() {
        // A new list, but it holds the same Item objects, whose locations are rewritten in place.
        List<Item> modelItems = new ArrayList<Item>(mFolderItems);
        for (int i = 0; i < modelItems.size(); ++i) {
            Item item = mFolderItems.get(i);
            item.mLocation.page = 0;
            // Everything goes on page 0 in list order. For [X,Y,Z], the positions become 0, 1 and
            // 2.
            item.mLocation.position = i;
        }
        return modelItems;
    }

    /**
     * Set the position for the hole.
     *
     * @param position The displayed position of the hole. Cannot be higher than the current item count.
     * @return True if the position changed.
     */
    public final boolean setHole(int position) {
        // The upper bound is the item count, so a hole may sit after the last item. With 5 items,
        // 9 becomes 5 and -3 becomes 0.
        int newHolePosition = MathUtil.clamp(position, 0, mFolderItems.size());
        if (newHolePosition != mHolePosition) {
            mHolePosition = newHolePosition;
            return true;
        }
        return false;
    }

    public final void unregisterFolderDataObserver(FolderDataObserver folderDataObserver) {
        mFolderDataObservers.remove(folderDataObserver);
    }
    @Override
    public final void updateItemView(PageItemView itemView, int position) {
        Item item = mFolderItems.get(position);
        if (item == null) {
            return;
        }
        // The hint view at the original slot is not rebound to the item's resource.
        if (mOriginalPosition != position) {
            ResourceItem resourceItem = mModel.getResource(item);
            mViewFactory.updatePageItemView(itemView, item, resourceItem);
            mPageItemViewUpdater.updateIconLabelView(itemView, resourceItem);
        }
        // Hidden while picked up or while its drop animates.
        itemView.setVisible(!isItemPickedUp(item) && !isItemDropAnimated(item));
    }

}
