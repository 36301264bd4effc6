package com.velnenor.home.model;

import android.content.ComponentName;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseBase;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Syncs the items of a model with the installed packages. Items that are no longer valid are
 * replaced or removed, and missing items are offered to the model, always through the model's
 * {@link ModelSynchronizer}, which decides what actually happens. Items that are removed or
 * replaced are added to the given collection of changed items, so the caller can delete them from
 * storage.
 * <p>
 * The lists of items are iterated as copies, since the synchronizer changes them.
 */
public final class SyncHelper {

    /** Orders activities by class name, so the same replacement is picked every time. */
    private static final Comparator<ActivityItem> ACTIVITY_ORDER =
            (lhs, rhs) -> lhs.mClassName.compareTo(rhs.mClassName);

    private SyncHelper() {
    }

    /**
     * Syncs all items with the installed packages.
     *
     * @param synchronizer the model's synchronizer.
     * @param items the items to sync.
     * @param packageHandler the package handler that knows the installed packages.
     * @param folderManager the folder manager, used to find items inside folders; may be null.
     * @param changedItems receives the removed and replaced items.
     * @param addMissingItems true if the visible activities and install sessions that are not in
     *        the items are to be offered to the model.
     * @return true if the items have changed.
     */
    public static boolean sync(ModelSynchronizer synchronizer, List<Item> items,
            PackageHandler packageHandler, FolderManager folderManager,
            Collection<Item> changedItems, boolean addMissingItems) {
        return sync(synchronizer, items, packageHandler, folderManager, changedItems,
                addMissingItems, false);
    }

    /**
     * Syncs all items with the installed packages.
     *
     * @param addMissingWidgets true if the installed widgets that are not in the items are to be
     *        offered to the model as well; only used together with addMissingItems.
     * @see #sync(ModelSynchronizer, List, PackageHandler, FolderManager, Collection, boolean)
     */
    public static boolean sync(ModelSynchronizer synchronizer, List<Item> items,
            PackageHandler packageHandler, FolderManager folderManager,
            Collection<Item> changedItems, boolean addMissingItems, boolean addMissingWidgets) {
        // Before the packages are loaded every app would look uninstalled. The models sync again
        // when they are told that the packages are loaded.
        if (!packageHandler.mInitialized.get()) {
            return false;
        }
        boolean changed = false;
        for (Item item : new ArrayList<>(items)) {
            if (isValid(packageHandler, item)) {
                continue;
            }
            Item replacement = getReplacement(packageHandler, items, folderManager, item);
            changed |= replaceOrRemove(synchronizer, item, replacement, changedItems);
        }

        if (addMissingItems) {
            List<ActivityItem> activities =
                    new ArrayList<>(packageHandler.getVisibleActivityItemSet());
            Collections.sort(activities, ACTIVITY_ORDER);
            for (ActivityItem activity : activities) {
                if (!contains(items, folderManager, activity)) {
                    changed |= synchronizer.addDuringSync(activity);
                }
            }
            for (PromiseItem promise : packageHandler.mPackageInstallerHandler.getPromiseItems()) {
                if (!containsPromise(items, promise.mPackageName)) {
                    changed |= synchronizer.addDuringSync(promise);
                }
            }
            if (addMissingWidgets) {
                for (UserComponentName widget : packageHandler.mAllWidgets) {
                    if (!containsWidget(items, widget)) {
                        changed |= synchronizer.addDuringSync(new WidgetItem(widget));
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Syncs the items with a package that has been added: the promises of the package are
     * replaced by the installed app or widget, and its activities and widgets are offered to the
     * model.
     *
     * @param activities the visible activities of the package; may be null.
     * @param widgets the widgets of the package as {@link WidgetItem}s; may be null.
     * @param changedItems receives the replaced promises.
     * @param addBesidePromises false if nothing is to be offered to the model when a promise of the
     *        package has been replaced, since the promise stood for the app; true to offer the
     *        missing activities and widgets in any case.
     * @return true if the items have changed.
     */
    public static boolean syncPackageAdded(String packageName, UserHandle user,
            ModelSynchronizer synchronizer, List<Item> items, Set<ActivityItem> activities,
            Collection<?> widgets, Collection<Item> changedItems, boolean addBesidePromises) {
        List<ActivityItem> sortedActivities = new ArrayList<>();
        if (activities != null) {
            sortedActivities.addAll(activities);
            Collections.sort(sortedActivities, ACTIVITY_ORDER);
        }
        List<WidgetItem> widgetItems = new ArrayList<>();
        if (widgets != null) {
            for (Object widget : widgets) {
                if (widget instanceof WidgetItem) {
                    widgetItems.add((WidgetItem) widget);
                }
            }
        }

        boolean changed = false;
        boolean promiseReplaced = false;
        for (Item item : new ArrayList<>(items)) {
            if (item instanceof PromiseBase && isOfPackage(item, packageName, user)) {
                Item replacement = item instanceof PromiseWidgetItem
                        ? (widgetItems.isEmpty() ? null : widgetItems.get(0))
                        : getActivityForPromise((PromiseBase) item, sortedActivities);
                if (replacement != null && synchronizer.replaceDuringSync(item, replacement)) {
                    changedItems.add(item);
                    changed = true;
                    promiseReplaced = true;
                }
            }
        }

        if (addBesidePromises || !promiseReplaced) {
            for (ActivityItem activity : sortedActivities) {
                if (!items.contains(activity)) {
                    changed |= synchronizer.addDuringSync(activity);
                }
            }
            for (WidgetItem widget : widgetItems) {
                if (!containsWidget(items, new UserComponentName(widget.mPackageName,
                        widget.mClassName, widget.mUser))) {
                    changed |= synchronizer.addDuringSync(widget);
                }
            }
        }
        return changed;
    }

    /**
     * Syncs the items with a package that has changed: its items that no longer exist are
     * replaced by another activity of the package, or removed. Items of a package that is
     * unavailable are kept.
     *
     * @param activities the visible activities of the package.
     * @param unavailablePackages the packages that are unavailable at the moment.
     * @param widgets the installed widgets.
     * @param advWidgets the installed advanced widgets.
     * @param changedItems receives the removed and replaced items.
     * @param addNewActivities true if activities of the package that are not in the items are to
     *        be offered to the model.
     * @return true if the items have changed.
     */
    public static boolean syncPackageChanged(String packageName, UserHandle user,
            ModelSynchronizer synchronizer, List<Item> items, Set<ActivityItem> activities,
            Set<UserPackage> unavailablePackages, Set<UserComponentName> widgets,
            Set<ComponentName> advWidgets, Collection<Item> changedItems,
            boolean addNewActivities) {
        if (unavailablePackages.contains(new UserPackage(packageName, user))) {
            return false;
        }
        List<ActivityItem> sortedActivities = new ArrayList<>(activities);
        Collections.sort(sortedActivities, ACTIVITY_ORDER);

        boolean changed = false;
        for (Item item : new ArrayList<>(items)) {
            if (!isOfPackage(item, packageName, user)) {
                continue;
            }
            if (item instanceof ActivityItem && !activities.contains(item)) {
                Item replacement = null;
                for (ActivityItem activity : sortedActivities) {
                    if (!items.contains(activity)) {
                        replacement = activity;
                        break;
                    }
                }
                changed |= replaceOrRemove(synchronizer, item, replacement, changedItems);
            } else if (item instanceof WidgetItem) {
                WidgetItem widget = (WidgetItem) item;
                if (!widgets.contains(new UserComponentName(widget.mPackageName,
                        widget.mClassName, user))) {
                    changed |= replaceOrRemove(synchronizer, item, null, changedItems);
                }
            } else if (item instanceof AdvWidgetItem) {
                AdvWidgetItem widget = (AdvWidgetItem) item;
                if (!advWidgets.contains(new ComponentName(widget.mPackageName,
                        widget.mClassName))) {
                    changed |= replaceOrRemove(synchronizer, item, null, changedItems);
                }
            }
        }

        if (addNewActivities) {
            for (ActivityItem activity : sortedActivities) {
                if (!items.contains(activity)) {
                    changed |= synchronizer.addDuringSync(activity);
                }
            }
        }
        return changed;
    }

    /**
     * Removes the activities, widgets and shortcuts of a package that has been removed.
     *
     * @param changedItems receives the removed items.
     * @return true if the items have changed.
     */
    public static boolean syncPackageRemoved(String packageName, UserHandle user,
            ModelSynchronizer synchronizer, List<Item> items, Collection<Item> changedItems) {
        boolean changed = false;
        for (Item item : new ArrayList<>(items)) {
            if ((item instanceof ActivityItem || item instanceof WidgetItem
                    || item instanceof AdvWidgetItem || item instanceof ShortcutItem)
                    && isOfPackage(item, packageName, user)) {
                changed |= replaceOrRemove(synchronizer, item, null, changedItems);
            }
        }
        return changed;
    }

    /**
     * Removes the pinned shortcuts that have been deleted.
     *
     * @param changedItems receives the removed items.
     * @return true if the items have changed.
     */
    public static boolean syncShortcutsRemoved(List<ShortcutKey> deletedShortcuts,
            ModelSynchronizer synchronizer, List<Item> items, Collection<Item> changedItems) {
        boolean changed = false;
        for (Item item : new ArrayList<>(items)) {
            if (item instanceof ShortcutItem) {
                ShortcutItem shortcut = (ShortcutItem) item;
                if (shortcut.mId != null && shortcut.mPackageName != null
                        && shortcut.mUser != null
                        && deletedShortcuts.contains(new ShortcutKey(shortcut))) {
                    changed |= replaceOrRemove(synchronizer, item, null, changedItems);
                }
            }
        }
        return changed;
    }

    /**
     * Replaces the item if there is a replacement and the model accepts it, else removes it.
     */
    private static boolean replaceOrRemove(ModelSynchronizer synchronizer, Item item,
            Item replacement, Collection<Item> changedItems) {
        boolean changed = replacement != null && synchronizer.replaceDuringSync(item, replacement);
        if (!changed) {
            changed = synchronizer.removeDuringSync(item);
        }
        if (changed) {
            changedItems.add(item);
        }
        return changed;
    }

    /**
     * @return true if the item's app, widget, shortcut or install session still exists, or if its
     *         package is only unavailable or suspended for now. Folders and internal items are
     *         always valid; their content is synced by the folder manager.
     */
    private static boolean isValid(PackageHandler packageHandler, Item item) {
        if (item instanceof ActivityItem) {
            ActivityItem activity = (ActivityItem) item;
            return packageHandler.isActivityInstalled(activity)
                    || isPackageKept(packageHandler, activity.mPackageName, activity.mUser);
        } else if (item instanceof WidgetItem) {
            WidgetItem widget = (WidgetItem) item;
            UserHandle user = getUser(widget);
            return packageHandler.isWidgetInstalled(
                    new UserComponentName(widget.mPackageName, widget.mClassName, user))
                    || isPackageKept(packageHandler, widget.mPackageName, user);
        } else if (item instanceof AdvWidgetItem) {
            AdvWidgetItem widget = (AdvWidgetItem) item;
            return packageHandler.mAllAdvWidgets.contains(
                    new ComponentName(widget.mPackageName, widget.mClassName))
                    || isPackageKept(packageHandler, widget.mPackageName, getUser(widget));
        } else if (item instanceof ShortcutItem) {
            ShortcutItem shortcut = (ShortcutItem) item;
            if (shortcut.mPackageName == null
                    || isPackageKept(packageHandler, shortcut.mPackageName, getUser(shortcut))) {
                return true;
            }
            if (shortcut.isValidShortcut() && shortcut.mUser != null) {
                // A pinned shortcut can only be checked once the pinned shortcuts are loaded.
                synchronized (packageHandler.mAllPinnedShortcuts) {
                    if (packageHandler.mAllPinnedShortcutsLoaded) {
                        return packageHandler.mAllPinnedShortcuts.containsKey(
                                new ShortcutKey(shortcut));
                    }
                }
            }
            return packageHandler.isPackageInstalled(shortcut.mPackageName)
                    || !packageHandler.getVisibleActivityItemSet(shortcut.mPackageName,
                            getUser(shortcut)).isEmpty();
        } else if (item instanceof PromiseBase) {
            return packageHandler.mPackageInstallerHandler.getInstallSession(
                    ((PromiseBase) item).mSessionId) != null;
        }
        return true;
    }

    /**
     * @return the item that replaces an invalid item: another activity of an app whose launcher
     *         activity is gone, or the installed app or widget of a finished promise; null if
     *         there is none.
     */
    private static Item getReplacement(PackageHandler packageHandler, List<Item> items,
            FolderManager folderManager, Item item) {
        if (item instanceof ActivityItem || item instanceof PromiseItem) {
            List<ActivityItem> activities = new ArrayList<>(
                    packageHandler.getVisibleActivityItemSet(item.getPackageName(),
                            getUser(item)));
            Collections.sort(activities, ACTIVITY_ORDER);
            if (item instanceof PromiseItem) {
                ActivityItem activity = getActivityForPromise((PromiseBase) item, activities);
                return activity != null && !contains(items, folderManager, activity)
                        ? activity : null;
            }
            for (ActivityItem activity : activities) {
                if (!contains(items, folderManager, activity)) {
                    return activity;
                }
            }
        } else if (item instanceof PromiseWidgetItem) {
            List<WidgetItem> widgets =
                    packageHandler.getWidgets(item.getPackageName(), getUser(item));
            return widgets.isEmpty() ? null : widgets.get(0);
        }
        return null;
    }

    /**
     * @return the activity that the promise stood for: the one with the promised class name, else
     *         the first one; null if there is none.
     */
    private static ActivityItem getActivityForPromise(PromiseBase promise,
            List<ActivityItem> activities) {
        for (ActivityItem activity : activities) {
            if (activity.mClassName.equals(promise.mClassName)) {
                return activity;
            }
        }
        return activities.isEmpty() ? null : activities.get(0);
    }

    private static boolean isPackageKept(PackageHandler packageHandler, String packageName,
            UserHandle user) {
        return packageHandler.isPackageUnavailable(packageName, user)
                || packageHandler.isPackageSuspended(packageName, user);
    }

    private static boolean isOfPackage(Item item, String packageName, UserHandle user) {
        return packageName.equals(item.getPackageName()) && user.equals(getUser(item));
    }

    /** @return the item's user; an item without one belongs to the user of this process. */
    private static UserHandle getUser(Item item) {
        UserHandle user = item.getUser();
        return user != null ? user : Process.myUserHandle();
    }

    /**
     * @return true if the item is among the items or inside one of their folders.
     */
    private static boolean contains(List<Item> items, FolderManager folderManager, Item item) {
        if (items.contains(item)) {
            return true;
        }
        if (folderManager != null) {
            for (Item candidate : items) {
                if (candidate instanceof FolderItem
                        && folderManager.folderContainsItem((FolderItem) candidate, item, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean containsPromise(List<Item> items, String packageName) {
        for (Item item : items) {
            if (item instanceof PromiseBase && packageName.equals(item.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsWidget(List<Item> items, UserComponentName widget) {
        for (Item item : items) {
            if (item instanceof WidgetItem) {
                WidgetItem widgetItem = (WidgetItem) item;
                if (widgetItem.mPackageName.equals(widget.getPackageName())
                        && widgetItem.mClassName.equals(widget.getClassName())
                        && widget.user.equals(getUser(widgetItem))) {
                    return true;
                }
            }
        }
        return false;
    }
}
