package com.velnenor.home.stage;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

/**
 * Moves items along the stage grid.
 */
public enum StageItemMover {
    /**
     * Moving items down.
     */
    DOWN {
        @Override
        protected boolean performMove(ItemLocation location, StageModel model) {
            // DOWN and LEFT both decrement the position. UP and RIGHT both increment it.
            return decrementPosition(location, model);
        }
    },
    /**
     * Moving items up.
     */
    UP {
        @Override
        protected boolean performMove(ItemLocation location, StageModel model) {
            return incrementPosition(location, model);
        }
    },
    /**
     * Moving items right.
     */
    RIGHT {
        @Override
        protected boolean performMove(ItemLocation location, StageModel model) {
            return incrementPosition(location, model);
        }
    },
    /**
     * Moving items left.
     */
    LEFT {
        @Override
        protected boolean performMove(ItemLocation location, StageModel model) {
            return decrementPosition(location, model);
        }
    };

    /**
     * Performs a move in the stage grid.
     *
     * @param location The location.
     * @param model The associated stage model.
     * @return True if successful move.
     */
    protected abstract boolean performMove(ItemLocation location, StageModel model);

    /**
     * Decrement the stage items position.
     *
     * @param location the current location
     * @param model the current model
     * @return true if the item position was decremented
     */
    static boolean decrementPosition(ItemLocation location, StageModel model) {
        // The candidate is a copy, so the real location changes only when the move is allowed.
        ItemLocation nextLocation = ItemLocation.copy(location);
        nextLocation.position--;

        // Position 0 cannot move down. An occupied target slot blocks the move.
        if (location.position > 0 && isLocationFree(nextLocation, model)) {
            location.position--;
        }

        // True only if the location moved. For example, position 3 with slot 2 free becomes 2,
        // giving true; position 0 stays 0 while the target is -1, giving false.
        return nextLocation.position == location.position;
    }

    /**
     * Increments the stage items position.
     *
     * @param location the current location
     * @param model the current model
     * @return true if the item position was incremented
     */
    static boolean incrementPosition(ItemLocation location, StageModel model) {
        ItemLocation nextLocation = ItemLocation.copy(location);
        nextLocation.position++;

        // The position can reach the maximum movement range but never go past it.
        if (location.position < model.getMaximumMovementRange()
                && isLocationFree(nextLocation, model)) {
            location.position++;
        }

        return nextLocation.position == location.position;
    }

    /**
     * Check whether a particular location is free or not in the grid.
     *
     * @param location The location to check
     * @param model The associated stage model
     * @return true if the location is free
     */
    private static boolean isLocationFree(ItemLocation location, StageModel model) {
        return model.getItemAtLocation(location) == null;
    }

    /**
     * Move the position of the provided item.
     *
     * @param item the item to move
     * @param model the associated model
     * @return true if the item was moved otherwise false
     */
    public boolean move(Item item, StageModel model) {
        // Changes the item's location in place.
        return performMove(item.mLocation, model);
    }
}
