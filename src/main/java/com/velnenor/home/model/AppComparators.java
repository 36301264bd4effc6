package com.velnenor.home.model;

import android.text.TextUtils;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseBase;
import com.velnenor.home.statistics.StatisticsItem;
import com.velnenor.home.statistics.StatisticsManager;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

/**
 * The orders in which the models sort their items.
 */
public final class AppComparators {

    private AppComparators() {
    }

    /**
     * Orders items by page. Items on the same page keep their order in a stable sort.
     */
    public static final class PageComparator implements Comparator<Item> {
        @Override
        public int compare(Item lhs, Item rhs) {
            return Integer.compare(lhs.mLocation.page, rhs.mLocation.page);
        }
    }

    /**
     * Orders items by their position on the page, as in a folder or on the stage.
     */
    public static final class PositionComparator implements Comparator<Item> {
        @Override
        public int compare(Item lhs, Item rhs) {
            return Integer.compare(lhs.mLocation.position, rhs.mLocation.position);
        }
    }

    /**
     * Orders items by page and then by position, as in the app tray.
     */
    public static final class LocationComparator implements Comparator<Item> {
        @Override
        public int compare(Item lhs, Item rhs) {
            int result = Integer.compare(lhs.mLocation.page, rhs.mLocation.page);
            if (result == 0) {
                result = Integer.compare(lhs.mLocation.position, rhs.mLocation.position);
            }
            return result;
        }
    }

    /**
     * Orders items by page and then by grid row and column, so the item placed last in reading
     * order is the highest one.
     */
    public static final class ZIndexComparator implements Comparator<Item> {
        @Override
        public int compare(Item lhs, Item rhs) {
            ItemLocation l = lhs.mLocation;
            ItemLocation r = rhs.mLocation;
            int result = Integer.compare(l.page, r.page);
            if (result == 0) {
                result = Integer.compare(l.grid.row, r.grid.row);
            }
            if (result == 0) {
                result = Integer.compare(l.grid.col, r.grid.col);
            }
            if (result == 0) {
                result = Integer.compare(l.position, r.position);
            }
            return result;
        }
    }

    /**
     * Orders the items of the stage so that the ones furthest along it come last; those are the
     * first to be folded away when room is needed.
     */
    public static final class ObsoleteItemComparator implements Comparator<Item> {
        @Override
        public int compare(Item lhs, Item rhs) {
            return Integer.compare(lhs.mLocation.position, rhs.mLocation.position);
        }
    }

    /**
     * Orders items by their labels in the order of the current locale. Items without a loaded
     * label are ordered by package and class name after the labelled ones.
     *
     * @param resources the loaded resources of the items, see {@link ResourceHandler#getResources()}.
     */
    public static Comparator<Item> getAlphabeticalComparator(
            final Map<Item, ResourceItem> resources) {
        final Collator collator = Collator.getInstance();
        return (lhs, rhs) -> {
            String lhsLabel = getLabel(resources, lhs);
            String rhsLabel = getLabel(resources, rhs);
            if (lhsLabel != null && rhsLabel != null) {
                int result = collator.compare(lhsLabel, rhsLabel);
                if (result != 0) {
                    return result;
                }
            } else if (lhsLabel != null) {
                return -1;
            } else if (rhsLabel != null) {
                return 1;
            }
            return compareNames(lhs, rhs);
        };
    }

    /**
     * Orders activities by how often they have been started, the most started first. Items with
     * the same count are ordered by the fallback.
     */
    public static Comparator<Item> getMostUsedComparator(
            final Map<StatisticsManager.StatisticsKey, StatisticsItem> statisticsItems,
            final Comparator<Item> fallback) {
        return (lhs, rhs) -> {
            int result = Integer.compare(StatisticsManager.getStartCount(rhs, statisticsItems),
                    StatisticsManager.getStartCount(lhs, statisticsItems));
            return result != 0 ? result : fallback.compare(lhs, rhs);
        };
    }

    /**
     * Orders items by install time, the most recently installed first. Apps being installed come
     * before all installed ones. Items with the same time are ordered by the fallback.
     *
     * @param installTimes the install times of the activities, see
     *        {@link PackageHandler#getInstallTimes()}.
     */
    public static Comparator<Item> getRecentlyInstalledComparator(
            final Map<ActivityItem, Long> installTimes, final Comparator<Item> fallback) {
        return (lhs, rhs) -> {
            int result = Long.compare(getInstallTime(installTimes, rhs),
                    getInstallTime(installTimes, lhs));
            return result != 0 ? result : fallback.compare(lhs, rhs);
        };
    }

    private static long getInstallTime(Map<ActivityItem, Long> installTimes, Item item) {
        if (item instanceof PromiseBase) {
            return Long.MAX_VALUE;
        }
        Long installTime = item instanceof ActivityItem ? installTimes.get(item) : null;
        return installTime != null ? installTime : 0L;
    }

    private static String getLabel(Map<Item, ResourceItem> resources, Item item) {
        ResourceItem resource = resources.get(item);
        String label = resource != null ? resource.getLabel() : null;
        return TextUtils.isEmpty(label) ? null : label;
    }

    private static int compareNames(Item lhs, Item rhs) {
        int result = compareStrings(lhs.getPackageName(), rhs.getPackageName());
        return result != 0 ? result : compareStrings(lhs.getClassName(), rhs.getClassName());
    }

    private static int compareStrings(String lhs, String rhs) {
        if (lhs == null || rhs == null) {
            return lhs == null ? (rhs == null ? 0 : 1) : -1;
        }
        return lhs.compareTo(rhs);
    }
}
