/*
 * Places the drag hint along the stage's main axis, in cells from the stage centre, so it lines up
 * with items centred around the middle; the cross axis always gets 0.
 */
package com.velnenor.home.stage.dynamic;

import com.velnenor.grid.Grid;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.stage.StageAdapter;
import com.velnenor.home.stage.StageHintPositionCalculator;

/**
 * Position calculator for drag hint in dynamic stages
 */
public final class DynamicStageHintPositionCalculator implements StageHintPositionCalculator {

    private final StageAdapter mStageAdapter;

    /**
     * Create a new DynamicStageHintPositionCalculator
     *
     * @param stageAdapter The {@link StageAdapter} with information about stage items.
     */
    public DynamicStageHintPositionCalculator(StageAdapter stageAdapter) {
        mStageAdapter = stageAdapter;
    }

    /**
     * When the stage is full, one is subtracted from the count, so a full stage of 5 centres
     * against 4.
     */
    private int getItemOffset() {
        int count = mStageAdapter.getItemCount();
        if (mStageAdapter.isFull()) {
            count--;
        }
        return count;
    }

    @Override
    public float getHintLocationX(Grid grid, ItemLocation location, boolean isVertical) {
        if (isVertical) {
            return 0;
        }
        // With cellWidth 100, an offset of 4 and position 1: 100 × (1 − 2) = −100.
        return Math.round(grid.mCellWidth * (location.position - getItemOffset() * 0.5f));
    }

    @Override
    public float getHintLocationY(Grid grid, ItemLocation location, boolean isVertical) {
        if (!isVertical) {
            return 0;
        }
        // Vertical positions are counted from the far end: offset 4, position 1 gives pos 3, so
        // 100 × (3 − 2) = 100.
        int pos = Math.abs(location.position - getItemOffset());
        return Math.round(grid.mCellHeight * (pos - getItemOffset() * 0.5f));
    }
}
