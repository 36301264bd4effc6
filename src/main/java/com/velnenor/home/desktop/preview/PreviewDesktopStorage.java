package com.velnenor.home.desktop.preview;

import android.os.UserHandle;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.statistics.StatisticsItem;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.storage.Storage;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A storage object that does not modify any persistent data and returns no stored data.
 */
public final class PreviewDesktopStorage implements Storage {

    /**
     * Every write method here returns 0 or does nothing. Every read returns an empty immutable
     * collection, 0, false or null.
     */
    @Override
    public long insertPageViewItems(String gridType, List<Item> items) {
        // Do not modify persistent data. Return noop status 0.
        return 0;
    }

    @Override
    public long insertPageViewItems(String gridType, List<Item> items, int numberOfCellsOnGrid) {
        // Do not modify persistent data. Return noop status 0.
        return 0;
    }

    @Override
    public long insertPageViewItems(String gridType, List<Item> items, GridData gridData ) {
        // Do not modify persistent data. Return noop status 0.
        return 0;
    }


    @Override
    public void syncPageViewItems(String desktopId, List<Item> items, List<Item> removedItems) {
        // Do not modify persistent data. Return.
    }

    @Override
    public void syncPageViewItems(String gridType, List<Item> items, List<Item> removedItems,
            int numberOfCellsInGridType) {
        // Do not modify persistent data. Return.
    }

    @Override
    public void syncPageViewItems(String gridType, List<Item> items, List<Item> removedItems,
            GridData gridData) {
        // Do not modify persistent data. Return.
    }

    /**
     * The returned list is immutable, so callers that add to it get an
     * UnsupportedOperationException.
     */
    @Override
    public List<Item> getPageViewItems(String gridType) {
        // Do not return any stored items.
        return Collections.emptyList();
    }

    /**
     * A page with 0 cells is reported instead of the main desktop's value.
     */
    @Override
    public int getNumberOfCellsOnPage(String gridType) {
        // Do not use any data that could be for the main desktop. Return noop status 0.
        return 0;
    }

    @Override
    public void clearPageView(String gridType) {
        // Do not modify persistent data. Return.
    }

    /**
     * Callers must handle null here, because no grid data is ever available.
     */
    @Override
    public GridData getGridData(String gridType) {
        // Do not use any data that could be for the main desktop.
        return null;
    }

    @Override
    public long insertStatisticsItem(StatisticsItem statisticsItem) {
        // Do not modify persistent data. Return noop status 0.
        return 0;
    }

    @Override
    public List<StatisticsItem> getApplicationStatistics() {
        // Always empty and immutable.
        return Collections.emptyList();
    }

    @Override
    public void deleteStatisticsItem(StatisticsItem itemInfo) {
        // Do not modify persistent data. Return.
    }

    @Override
    public void deleteStatistics(String packageName, UserHandle userHandle) {
        // Do not modify persistent data. Return.
    }

    @Override
    public int updateItem(Item item) {
        // Do not modify persistent data. Return noop status 0.
        return 0;
    }

    @Override
    public int deletePageViewItem(Item item) {
        // Do not modify persistent data. Return noop status 0.
        return 0;
    }

    @Override
    public void deleteFolderItem(Item item) {
        // Do not modify persistent data. Return.
    }

    public void insertFolderItems(FolderItem fileItem, List<Item> items) {
        // Do not modify persistent data. Return.
    }

    public List<Item> getFolderItems(FolderItem fileItem) {
        // Do not return any stored items.
        return Collections.emptyList();
    }

    @Override
    public void updateGenre(String name) {
        // Do not allow updating persistent data in this class. Return.
    }

    /**
     * Reporting false means the storage is never treated as freshly created.
     */
    @Override
    public boolean isNewDatabase() {
        return false;
    }

    @Override
    public int deleteBadge(String packageName, String className) {
        // Do not modify persistent data. Return noop status 0.
        return 0;
    }

    @Override
    public void insertBadge(BadgeData badge) {
        // Do not allow updating persistent data in this class. Return.
    }

    @Override
    public Map<Item, BadgeData> getBadges() {
        // Always empty and immutable.
        return Collections.emptyMap();
    }

    @Override
    public void insertDismissedRecommendation(String packageName) {
        // Do not allow updating persistent data in this class. Return.
    }

    @Override
    public List<String> getDismissedRecommendations() {
        return Collections.emptyList();
    }
}
