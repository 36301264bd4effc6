package com.velnenor.home.storage;

import android.os.UserHandle;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.statistics.StatisticsItem;

import java.util.List;
import java.util.Map;

/**
 * The persistent store of the items of every page view (desktop, stage, app tray, search
 * suggestions) and of the folders on them, plus the grid data of each page view, the launch
 * statistics, the badges and the dismissed recommendations.
 */
public interface Storage {

    /**
     * Removes every item, folder content and grid data of a page view.
     */
    void clearPageView(String pageView);

    /**
     * @return the number of badge rows removed.
     */
    int deleteBadge(String packageName, String activityName);

    void deleteFolderItem(Item item);

    /**
     * @return the number of rows removed.
     */
    int deletePageViewItem(Item item);

    /**
     * Removes the statistics of every activity of a package for one user.
     */
    void deleteStatistics(String packageName, UserHandle userHandle);

    void deleteStatisticsItem(StatisticsItem item);

    List<StatisticsItem> getApplicationStatistics();

    Map<Item, BadgeData> getBadges();

    List<String> getDismissedRecommendations();

    List<Item> getFolderItems(FolderItem folder);

    /**
     * @return the grid data stored for the page view, or null if there is none.
     */
    GridData getGridData(String pageView);

    int getNumberOfCellsOnPage(String pageView);

    List<Item> getPageViewItems(String pageView);

    void insertBadge(BadgeData badgeData);

    void insertDismissedRecommendation(String packageName);

    /**
     * Inserts the items into the folder, or updates those that are stored already.
     */
    void insertFolderItems(FolderItem folder, List<Item> items);

    /**
     * Inserts the items into the page view, or updates those that are stored already.
     *
     * @return the number of items written.
     */
    long insertPageViewItems(String pageView, List<Item> items);

    long insertPageViewItems(String pageView, List<Item> items, int numberOfCells);

    long insertPageViewItems(String pageView, List<Item> items, GridData gridData);

    long insertStatisticsItem(StatisticsItem item);

    /**
     * @return true if the storage was created empty in this process.
     */
    boolean isNewDatabase();

    /**
     * Deletes the stored existing items, then writes the items.
     */
    void syncPageViewItems(String pageView, List<Item> items, List<Item> existingItems);

    void syncPageViewItems(String pageView, List<Item> items, List<Item> existingItems,
            int numberOfCells);

    void syncPageViewItems(String pageView, List<Item> items, List<Item> existingItems,
            GridData gridData);

    /**
     * Counts one more click on the genre.
     */
    void updateGenre(String genre);

    /**
     * Writes the item's data to the row it is stored in.
     *
     * @return the number of rows changed.
     */
    int updateItem(Item item);

    /**
     * Writes a renamed folder. The name is part of the folder's row, so the row is rewritten.
     */
    default void writeFolderName(FolderItem folder) {
        updateItem(folder);
    }
}
