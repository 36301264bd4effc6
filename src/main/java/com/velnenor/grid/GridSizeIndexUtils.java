package com.velnenor.grid;

import android.content.res.Resources;

import com.velnenor.home.R;
import com.velnenor.home.settings.GridSizeSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class to perform operations on grid size indices.
 */
public final class GridSizeIndexUtils {

    /**
     * Returns a valid grid index given a desired index. It will return the index suggested if the
     * suggested index is valid. Otherwise, if the suggested index is larger than the largest index,
     * it will return the largest index. Alternatively, if the index suggested is smaller than the
     * smallest index, it will return the smallest index.
     *
     * @param suggestedIndex The desired index.
     * @param resources Application resources.
     * @return A valid grid size index (from the possible_sorted_grid_sizes array). If the
     * suggested index lies within the valid range but is not valid itself, the next larger
     * index is returned, otherwise the next smaller index, and if neither exists the largest
     * grid size index.
     */
    public static int clampIndex(int suggestedIndex, Resources resources) {
        // Each call re-reads and parses the resource array. An empty array throws
        // IllegalStateException, so get(0) below always has an element.
        List<Integer> sortedGridSizeList = getSortedIndexList(resources);
        for (Integer index : sortedGridSizeList) {
            // The Integer is unboxed, so this compares values, not references.
            if (index == suggestedIndex) {
                return suggestedIndex;
            }
        }

        // Min and max are simply the first and last entries. The list is assumed to be in the
        // order the resource name promises.
        int minIndex = sortedGridSizeList.get(0);
        int maxIndex = sortedGridSizeList.get(sortedGridSizeList.size() - 1);

        if (suggestedIndex < minIndex) {
            return minIndex;
        }
        if (suggestedIndex > maxIndex) {
            return maxIndex;
        }

        // An in-range index that is not in the list prefers the first size with at least two more
        // cells. Failing that, it takes the last size with at least two fewer cells, and otherwise
        // the largest index.
        int largerIndex = getNextLargerIndex(suggestedIndex, resources);
        if (largerIndex != -1) {
            return largerIndex;
        }

        int smallerIndex = getNextSmallerIndex(suggestedIndex, resources);
        if (smallerIndex != -1) {
            return smallerIndex;
        }

        return maxIndex;
    }

    /**
     * Returns the largest valid grid size setting.
     *
     * @param resources Application resources.
     * @return Index of the largest GridSizeSetting option in possible_sorted_grid_sizes
     */
    public static int getLargestIndex(Resources resources) {
        List<Integer> sortedIndexList = getSortedIndexList(resources);
        return sortedIndexList.get(sortedIndexList.size() - 1);
    }

    /**
     * Returns the next larger grid size index. That is, the next index, where the number of cells
     * of the first index is more than one less that of the grid size in the returned index.
     *
     * @param index The grid size index, whose "next-ness" is queried.
     * @param resources Application resources.
     * @return The next largest grid size. Returns -1 if no larger index is found.
     */
    public static int getNextLargerIndex(int index, Resources resources) {
        GridSizeSetting originalGridSizeSetting = GridSizeSetting.fromIndex(index);
        int originalCellCount = originalGridSizeSetting.getNumberOfCells();
        List<Integer> sortedIndexList = getSortedIndexList(resources);
        for (int listIndex = 0; listIndex < sortedIndexList.size(); listIndex++) {
            int newIndex = sortedIndexList.get(listIndex);
            GridSizeSetting newSetting = GridSizeSetting.fromIndex(newIndex);
            // The new size must be more than one cell larger. With 20 cells, a 21-cell size is
            // skipped and a 22-cell size is returned. The scan runs from the front, so the first
            // qualifying entry in list order wins.
            if (newSetting.getNumberOfCells() > originalCellCount + 1) {
                return newIndex;
            }
        }
        return -1;
    }

    /**
     * Returns the next smaller grid size index. That is, the next index, where the number of cells
     * of the first index is more than one larger than that of the grid size in the returned index.
     *
     * @param index The grid size index, whose "next-ness" is queried.
     * @param resources Application resources.
     * @return The next smallest grid size. Returns -1 if no smaller index is found.
     */
    public static int getNextSmallerIndex(int index, Resources resources) {
        GridSizeSetting originalGridSizeSetting = GridSizeSetting.fromIndex(index);
        int originalCellCount = originalGridSizeSetting.getNumberOfCells();
        List<Integer> sortedIndexList = getSortedIndexList(resources);
        for (int listIndex = sortedIndexList.size() - 1; listIndex >= 0; listIndex--) {
            int newIndex = sortedIndexList.get(listIndex);
            GridSizeSetting newSetting = GridSizeSetting.fromIndex(newIndex);
            // This mirrors the larger case and scans from the end. With 20 cells, 19 is skipped
            // and 18 is accepted.
            if (newSetting.getNumberOfCells() + 1 < originalCellCount) {
                return newIndex;
            }
        }
        return -1;
    }

    /**
     * Returns the smallest valid grid size setting.
     *
     * @param resources Application resources.
     * @return Index of the smallest GridSizeSetting option in possible_sorted_grid_sizes
     */
    public static int getSmallestIndex(Resources resources) {
        List<Integer> sortedIndexList = getSortedIndexList(resources);
        return sortedIndexList.get(0);
    }

    /**
     * Each string becomes its GridSizeSetting.mIndex, so the list holds setting indices, not
     * positions in the array.
     */
    private static List<Integer> getSortedIndexList(Resources resources) {
        String[] sortedIndexStrings = resources.getStringArray(R.array.possible_sorted_grid_sizes);
        List<Integer> sortedIndexList = new ArrayList<>(sortedIndexStrings.length);
        for (int i = 0; i < sortedIndexStrings.length; i++) {
            GridSizeSetting setting = GridSizeSetting.fromString(sortedIndexStrings[i], resources);
            sortedIndexList.add(setting.mIndex);
        }
        if (sortedIndexList.isEmpty()) {
            throw new IllegalStateException("Possible grid size list empty");
        }
        return sortedIndexList;
    }
}
