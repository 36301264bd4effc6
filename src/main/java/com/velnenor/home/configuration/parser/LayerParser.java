package com.velnenor.home.configuration.parser;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.ConfigExceptionReason;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the config parsers who parses the different layers of the configuration.
 */
public abstract class LayerParser {

    protected abstract Config createConfig(String configName, Layers layers) throws ConfigException;

    protected abstract void verifyBounds(ItemLocation itemLocation, Config config)
            throws ConfigException;

    /**
     * An item equal to the one tested is skipped, so no item clashes with itself; duplicates that
     * compare equal are skipped as well.
     */
    private static boolean overlaps(List<Item> items, Item item) {
        for (Item currentItem : items) {
            ItemLocation currentItemLocation = currentItem.mLocation;
            if (!currentItem.equals(item) && currentItemLocation.overlaps(item.mLocation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifies that there isn't any overlapping items in a given Config.
     * @param items List of all Items in the given Config.
     * @throws ConfigException if any items in the list overlap.
     */
    protected static void verifyOverlap(List<Item> items) throws ConfigException {
        // Checks every pair, so cost grows with the square of the list size. Both members of an
        // overlapping pair are collected, reporting the full set in one exception.
        List<Item> overlappingItems = new ArrayList<>();
        for (Item item : items) {
            if (overlaps(items, item)) {
                overlappingItems.add(item);
            }
        }
        if (!overlappingItems.isEmpty()) {
            ConfigExceptionHandler.logAndThrowException(
                    ConfigExceptionReason.OVERLAP.mExceptionReason,
                    LayerParser.class.getSimpleName(),
                    overlappingItems);
        }
    }
}
