package com.velnenor.home.stage.dynamic;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.stage.StageAdapter;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * The {@link StageAdapter} of the dynamic stage, whose slots are as many as its items. A
 * horizontal stage counts its slots from the left; a vertical one counts them from the bottom, so
 * the rows are turned round over the slots in use.
 */
public final class DynamicStageAdapter extends StageAdapter {

    public DynamicStageAdapter(UserSettings userSettings, StageModel model, Scene scene,
            PageItemViewListener pageItemViewListener, Grid grid) {
        super(userSettings, model, scene, pageItemViewListener, grid);
    }

    /**
     * While an item is dragged over a stage with room, one more slot is open for it.
     */
    private int getLastDropSlot() {
        return isFull() ? getItemCount() - 1 : getItemCount();
    }

    @Override
    public ItemLocation getLocationForColRow(int col, int row) {
        int slot = mLandscape ? getLastDropSlot() - row : col;
        int position = Math.max(0, Math.min(slot, getLastDropSlot()));
        return new ItemLocation(0, position);
    }

    /**
     * Turns the rows round over the slots in use: with 4 items and a hole, positions 0 to 4 are
     * shown on rows 4 to 0.
     */
    @Override
    public int getRowOffset() {
        boolean hasHole = mModel.getHolePosition() != Integer.MIN_VALUE;
        int lastSlot = getItemCount() - 1 + (hasHole ? 1 : 0);
        return lastSlot - getMaxRowPosition();
    }
}
