/*
 * Holds the dynamic stage's items and keeps them in one unbroken run of positions from 0 upward.
 * They are renumbered after configuration, when package sync removes items, and before the centre
 * position is read. The maximum item count comes from the same resource that the dynamic stage
 * view uses for its own limit.
 */
package com.velnenor.home.stage.dynamic;

import android.content.Context;

import com.velnenor.home.R;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.StageConfig;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.storage.Storage;

import java.util.Collections;

/**
 * The data model for the dynamic stage.
 */
public final class DynamicStageModel extends StageModel {

    /**
     * Is only stored and returned here; the starting value means no hole has been set.
     */
    private int mHolePosition = Integer.MIN_VALUE;

    /**
     * Create a new DynamicStageModel.
     * @param storage Storage instance
     * @param packageHandler PackageHandler instance
     * @param badgeManager badge Manager instance
     * @param folderManager FolderManager instance
     * @param itemCreator The ItemCreator to use when creating new items
     * @param context Context instance
     */
    public DynamicStageModel(Storage storage, PackageHandler packageHandler,
            BadgeManager badgeManager, FolderManager folderManager,
            ItemCreator itemCreator, Context context) {
        super(context, "stage", storage, packageHandler, badgeManager,
                folderManager, itemCreator,
                context.getResources().getInteger(R.integer.max_stage_items_dynamic));
    }

    @Override
    public void configureModel(Config config, OnConfigCompletedCallback callback)
            throws ConfigException {
        // Any config that is not a StageConfig is handed to the exception handler before
        // configuration starts.
        if (!(config instanceof StageConfig)) {
            ConfigExceptionHandler.logAndThrowException("Wrong config type",
                    "DynamicStageModel", config);
        }
        configureModel(config.getItems(), new Model.ModelConfigurator() {
            @Override
            public void onPreConfigure() {
                // Do nothing...
            }

            @Override
            public void onPostConfigure() {
                // Runs once the items are loaded, closing gaps left in the stored positions
                // without sending an order-changed notification.
                packItems(-1, false);
            }
        }, callback);
    }

    @Override
    protected int getCenterPosition() {
        // Packing first makes positions equal list indices, so the middle index gives the middle
        // position: 5 items give index 2 and position 2, and 4 items also give index 2. An empty
        // list gives 0.
        if (!mItems.isEmpty()) {
            packItems(-1, false);
            return mItems.get(mItems.size() / 2).mLocation.position;
        }
        return 0;
    }

    @Override
    public int getHolePosition() {
        return mHolePosition;
    }

    @Override
    public int getMaximumMovementRange() {
        // Items can be moved across as many slots as there are items.
        return mItems.size();
    }

    @Override
    public void onPackageSyncItemsRemoved() {
        // Unlike the other calls here, this one notifies listeners, because removal changes what
        // the view shows.
        packItems(-1, true);
    }

    @Override
    public boolean packItems(int skipPos, boolean notify) {
        // Sorts with mItemSorter, then gives items consecutive positions and leaves skipPos empty.
        // For example, 3 items with skipPos 1 get positions 0, 2 and 3. Because j starts at 0, a
        // skipPos of −1 never matches. Notification is sent whenever notify is set, even if
        // nothing moved, and the result tells only whether any position was rewritten.
        boolean changed = false;
        Collections.sort(mItems, mItemSorter);
        for (int i = 0, j = 0, n = mItems.size(); i < n; i++, j++) {
            if (j == skipPos) {
                j++;
            }
            ItemLocation location = mItems.get(i).mLocation;
            if (location.position != j) {
                location.position = j;
                changed = true;
            }
        }
        if (notify) {
            notifyOnModelOrderChanged();
        }
        return changed;
    }

    @Override
    protected boolean removeGaps() {
        return packItems(-1, false);
    }

    @Override
    public void setHolePosition(int pos) {
        mHolePosition = pos;
    }
}
