/*
 * Keeps the stage's items in a fixed-capacity slot list and turns them into the page-view item
 * list that is stored, with the app tray function item placed among them. Subclasses fill slots
 * through onAddItem; removal and overlap handling here only set a slot back to null, so the list
 * never shrinks and a slot index keeps meaning a stage position. getItems builds the ordered list
 * with fresh positions, store writes a list to Storage under the page view name, and clearData
 * wipes that same page view.
 */
package com.velnenor.home.stage;

import android.content.Context;

import com.velnenor.home.customization.PageViewCustomization;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.LimitedSlotList;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract stage customization class.
 */
public abstract class StageCustomization extends PageViewCustomization {
    /**
     * The supported tags by this customization.
     */
    private static final String[] SUPPORTED_TAGS = new String[] {
            "activities",
            "remove-activities",
            "shortcuts",
            "remove-shortcuts",
            "internal-functions",
            "folders",
            "remove-folders",
    };

    /**
     * The maximum amount of items accepted in the stage.
     */
    private final int mSize;

    /**
     * The used storage instance.
     */
    private final Storage mStorage;

    /**
     * The stage slots.
     */
    protected final LimitedSlotList<Item> mSlotList;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param packageHandler The package handler.
     * @param folderManager The folder manager.
     * @param storage The storage object.
     * @param size The maximum number of items.
     */
    public StageCustomization(
            Context context,
            PackageHandler packageHandler,
            FolderManager folderManager,
            Storage storage,
            int size) {
        super(context, packageHandler, folderManager);
        mSize = size;
        mStorage = storage;
        mSlotList = new LimitedSlotList<Item>(mSize);
    }

    @Override
    public final void clearData() {
        mStorage.clearPageView(getPageViewName());
    }

    @Override
    protected final List<Item> getItems() {
        // One more entry than there are slots, to make room for the app tray item; with 4 slots
        // itemCount is 5 and the app tray index is 2, so slots 0 and 1 fill indices 0 and 1 and
        // slots 2 and 3 fill indices 3 and 4.
        int itemCount = mSlotList.mMaxSize + 1;
        ArrayList<Item> items = new ArrayList<Item>(itemCount);

        // The app tray item is placed in the middle of the stage
        int dummyItemPosition = itemCount / 2;

        int j = 0;
        // j only advances on slot indices, so the app tray index consumes no slot.
        for (int i = 0; i < itemCount; i++) {
            Item item;
            if (i == dummyItemPosition) {
                item = new InternalFunctionItem("apptray", mContext);
                item.setPageViewName(getPageViewName());
            } else {
                item = mSlotList.get(j++);
            }

            // Empty slots are skipped and positions come from items.size(), so the result is
            // compacted: with slot 1 empty, slot 0 gets position 0 and the app tray gets position
            // 1, not 2.
            if (item != null) {
                ItemLocation location = new ItemLocation(0, items.size());
                item.setLocation(location);
                items.add(item);
            }
        }

        return items;
    }

    @Override
    protected final boolean isWithinBounds(ItemLocation location) {
        // Position -1 passes as well, since it marks an item with no fixed slot that is placed
        // later.
        return (location.position >= 0 && location.position < mSize)
                || location.position == -1;
    }

    @Override
    protected final boolean onRemoveItem(Item item) {
        // indexOf matches with Item.equals, and only the first matching slot is cleared.
        int index = mSlotList.mList.indexOf(item);
        if (index != -1) {
            mSlotList.mList.set(index, null);
            return true;
        }
        return false;
    }

    @Override
    protected final void removeOverlappingItems(Item item) {
        int position = item.mLocation.position;
        if (position != -1) {
            // Positions at or past the slot count are ignored rather than written.
            if (position >= 0 && position < mSlotList.mMaxSize) {
                mSlotList.mList.set(position, null);
            }
        }
    }

    @Override
    protected final void store(List<Item> items) {
        mStorage.insertPageViewItems(getPageViewName(), items);
    }

    @Override
    protected final boolean supportsGooglePlayContainer(String groupName) {
        // A missing group name is treated the same as the stage group.
        return groupName == null || "stage".equals(groupName);
    }

    @Override
    protected final boolean supportsGroup(String name) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, name);
    }
}
