/*
 * Builds the item layout of one page view from customization settings groups, while subclasses
 * decide bounds, overlap handling, storage and whether an item may be added or removed.
 * handleSettingsGroup turns the activities, folders, shortcuts and internal-functions groups, plus
 * the remove variants of the first three, into items placed at a pane, position and x/y cell. An
 * item goes either onto the page view through addItem or into a folder's child list in
 * mFolderItems, keyed by folder id. applyCustomization then dissolves folders with too few
 * children, and storeData swaps promise placeholders for promise items, writes folder children
 * through the folder manager and hands the page view items to store.
 */
package com.velnenor.home.customization;

import android.content.Context;
import android.content.res.Resources;
import android.util.ArrayMap;
import android.util.Log;

import com.velnenor.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromisePlaceHolderItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Base class for customizing a PageView.
 */
public abstract class PageViewCustomization extends CustomizationBase {

    private static final String TAG = "PageViewCustomizat";

    /**
     * Children of each folder, keyed by the id given to addFolder; an item addressed to an id with
     * no entry here is dropped by addIconItem.
     */
    protected final Map<String, List<Item>> mFolderItems = new ArrayMap<String, List<Item>>();
    /**
     * Cleared by setCheckIfInstalled; while true, an activity that is not installed is only added
     * as a placeholder tied to an install session.
     */
    protected boolean mCheckIfInstalled = true;

    /** Package install handler. Used to check if a certain package is installed. */
    protected final PackageHandler mPackageHandler;
    private final FolderManager mFolderManager;
    /**
     * Read together with the next array and passed to CustomizationUtils.getFolderName, which
     * builds a folder title from a category when the XML gives no name.
     */
    private final String[] mCategories;
    private final String[] mFolderLocalizedNames;

    /**
     * Implemented by subclasses to customize the data kept by a page view.
     *
     * @param context The context.
     * @param packageHandler Package handler.
     * @param folderManager Folder manager holding the folder references.
     */
    public PageViewCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager) {
        super(context);
        Resources resources = context.getResources();
        mPackageHandler = packageHandler;
        mFolderManager = folderManager;
        mCategories = resources.getStringArray(R.array.home_folder_customization_categories);
        mFolderLocalizedNames =
                resources.getStringArray(R.array.home_folder_name_default_txt);
    }

    /**
     * Places the item in a 1x1 cell and routes it into a folder's child list or onto the page
     * view. A folder child is tagged "folder" and bypasses addItem, so no bounds or overlap check
     * applies to it. Returns false only for an unknown folder id; the result of addItem is not
     * passed on.
     */
    private boolean addIconItem(int pane, int position, int x, int y, String folder,
            Item item) {
        ItemLocation loc = new ItemLocation(pane, position, x, y, 1, 1);
        item.setLocation(loc);

        if (folder != null) {
            item.setPageViewName("folder");
            List<Item> items = mFolderItems.get(folder);
            if (items == null) {
                return false;
            }
            items.add(item);
        } else {
            item.setPageViewName(getPageViewName());
            addItem(item);
        }
        return true;
    }

    /**
     * Drops the folder's child list first, then searches the page view for a FolderItem whose
     * custom id matches, ignoring case. folderItem is reset after each non-matching folder, so
     * null comes back when nothing matched or onRemoveItem refused the removal; the child list is
     * gone in both cases.
     */
    private FolderItem removeFolder(String id) {
        mFolderItems.remove(id);
        FolderItem folderItem = null;
        for (Item item : getItems()) {
            if (item != null && item instanceof FolderItem) {
                folderItem = (FolderItem) item;
                if (id.equalsIgnoreCase(folderItem.mCustomId)) {
                    break;
                }
                folderItem = null;
            }
        }
        if (folderItem != null && onRemoveItem(folderItem)) {
            return folderItem;
        }
        return null;
    }

    /**
     * A folder removal uses the list's equals-based remove, while a page view removal is left to
     * the subclass; true only if something was removed.
     */
    private boolean removeItem(Item item, String folder) {
        if (folder != null) {
            List<Item> items = mFolderItems.get(folder);
            if (items != null) {
                return items.remove(item);
            }
            return false;
        } else {
            return onRemoveItem(item);
        }
    }

    /**
     * Replaces each PromisePlaceHolderItem in place with a PromiseItem built from it, copying
     * location and page view name. ListIterator.set keeps the list's size and order unchanged.
     */
    private static void replacePromisePlaceHolderItems(List<Item> items) {
        for (ListIterator<Item> iter = items.listIterator(); iter.hasNext();) {
            Item item = iter.next();
            if (item instanceof PromisePlaceHolderItem) {
                PromiseItem placeHolder = new PromiseItem((PromisePlaceHolderItem) item);
                placeHolder.setLocation(item.mLocation);
                placeHolder.setPageViewName(item.getPageViewName());
                iter.set(placeHolder);
            }
        }
    }

    protected boolean addActivity(int pane, int position, int x, int y, String folder, String className,
            String packageName) {
        ActivityItem activityItem = new ActivityItem(packageName, className);
        return addIconItem(pane, position, x, y, folder, activityItem);
    }

    /**
     * Registers an empty child list under the id before adding the folder, so later activities and
     * shortcuts that name this id can land in it. Adding the same id again replaces the earlier
     * child list. Returns true whatever addItem decides.
     */
    protected boolean addFolder(int pane, int position, int x, int y, String idString,
            String titleString, String category) {
        ItemLocation location = new ItemLocation(pane, position, x, y, 1, 1);
        FolderItem folderItem = new FolderItem(titleString, idString);
        folderItem.setLocation(location);
        folderItem.setPageViewName(getPageViewName());
        mFolderItems.put(idString, new ArrayList<Item>());
        addItem(folderItem);
        return true;
    }

    /**
     * Adds a new item to the PageView.
     *
     * @param item The item to add to the PageView.
     */
    protected final boolean addItem(Item item) {
        // An out-of-bounds item is logged and never reaches the subclass. An in-bounds item first
        // clears whatever overlaps it, then onAddItem decides; a refusal also ends in the second
        // warning.
        boolean result = false;
        if (isWithinBounds(item.mLocation)) {
            removeOverlappingItems(item);
            result = onAddItem(item);
        } else {
            Log.w(TAG, "Item out of bounds: " + item);
        }
        if (!result) {
            Log.w(TAG, "addItem failed for " + item);
        }
        return result;
    }

    @Override
    public boolean applyCustomization() {
        // Folders below the model's minimum are first gathered into a separate map, because
        // removeFolder deletes entries from mFolderItems and that map must not change while it is
        // being iterated. The result of the superclass call is returned unchanged.
        boolean success = super.applyCustomization();
        Map<String, List<Item>> folderSmallerThanMin = new ArrayMap<String, List<Item>>();
        for (Map.Entry<String, List<Item>> entry : mFolderItems.entrySet()) {
            List<Item> folderContent = entry.getValue();
            if (Model.isBelowMinimumNumberOfItemsInFolder(folderContent.size())) {
                folderSmallerThanMin.put(entry.getKey(), folderContent);
            }
        }

        for (Map.Entry<String, List<Item>> entry : folderSmallerThanMin.entrySet()) {
            FolderItem folderItem = removeFolder(entry.getKey());
            // The folder was not found or the subclass refused to remove it; its children are
            // still lost, since removeFolder already deleted their list.
            if (folderItem == null) {
                continue;
            }
            List<Item> folderContent = entry.getValue();
            // For example, a folder left with one activity is removed and that activity takes the
            // folder's location on the page view; an empty folder simply disappears.
            if (!folderContent.isEmpty()) {
                Item item = folderContent.get(0);
                item.setLocation(folderItem.mLocation);
                item.setPageViewName(getPageViewName());
                addItem(item);
            }
        }
        return success;
    }

    /**
     * Renumbers the children 0, 1, 2… in list order, changing their locations, so the order inside
     * a folder follows insertion order, not the XML position values. Returns null for an unknown
     * folder id.
     */
    protected final List<Item> getFolderItems(FolderItem folderItem) {
        List<Item> folderItems = mFolderItems.get(folderItem.mCustomId);
        if (folderItems != null && folderItems.size() > 0) {
            int i = 0;
            for (Item item : folderItems) {
                item.mLocation.position = i++;
            }
        }
        return folderItems;
    }

    /**
     * @return The items of the PageView.
     */
    protected abstract List<Item> getItems();

    /**
     * @return The name of the PageView.
     */
    protected abstract String getPageViewName();

    /**
     * Returns false for a group the subclass does not support or for a container that
     * supportsGooglePlayContainer rejects. A supported group returns true even when it is skipped
     * for missing attributes; unknown keys return handleKey's result.
     */
    @Override
    protected final boolean handleSettingsGroup(String key, HashMap<String, String> attrs) {
        if (!supportsGroup(key)) {
            return false;
        }
        String container = attrs.get("container");
        if (!supportsGooglePlayContainer(container)) {
            return false;
        }
        switch (key) {
            case "activities":
                String activityPackageName = attrs.get("package-name");
                String activityClassName
                        = CustomizationUtils.getQualifiedName(attrs.get("name"),
                                activityPackageName);
                if (activityPackageName == null || activityClassName == null) {
                    return true;
                }
                String activityInFolder = attrs.get("folder");
                // The defaults passed here (pane 0, position -1, x 0, y 0) are the same ones every
                // placement group below uses.
                int activityPane = StringUtil.parseInt(attrs.get("pane"), 0);
                int activityPos = StringUtil.parseInt(attrs.get("position"), -1);
                int activityX = StringUtil.parseInt(attrs.get("x"), 0);
                int activityY = StringUtil.parseInt(attrs.get("y"), 0);

                // An activity that is not installed is added only as a placeholder carrying the
                // session id, and only if its package has an install session; otherwise the entry
                // is skipped. Activities of com.android.stk skip this check and are added
                // directly.
                if (mCheckIfInstalled
                        && !mPackageHandler.isActivityInstalled(activityPackageName,
                                activityClassName, mPackageHandler.mMainUser)
                        && !activityPackageName.equals("com.android.stk")) {
                    PackageInstallerHandler.InstallSession s =
                            mPackageHandler.mPackageInstallerHandler.getInstallSession(
                                    activityPackageName);
                    if (s != null) {
                        int sessionId = s.mSessionInfo.getSessionId();
                        addIconItem(activityPane, activityPos, activityX, activityY,
                                activityInFolder, new PromisePlaceHolderItem(activityPackageName,
                                        activityClassName, sessionId));
                    }
                    break;
                }

                addActivity(activityPane, activityPos, activityX, activityY, activityInFolder,
                        activityClassName, activityPackageName);

                break;

            case "remove-activities":
                String packageName = attrs.get("package-name");
                String activityName
                        = CustomizationUtils.getQualifiedName(attrs.get("name"),
                                packageName);
                String folder = attrs.get("folder");
                // The placeholder removal is tried only when no ActivityItem was removed; both
                // match through equals against a newly built item.
                if (!removeItem(new ActivityItem(packageName, activityName), folder)) {
                    removeItem(new PromisePlaceHolderItem(packageName, activityName), folder);
                }
                break;

            case "folders":
                String folderName = attrs.get("name");
                String category = attrs.get("category");
                String folderId = attrs.get("id");
                int folderPane = StringUtil.parseInt(attrs.get("pane"), 0);
                int folderPos = StringUtil.parseInt(attrs.get("position"), -1);
                int folderX = StringUtil.parseInt(attrs.get("x"), 0);
                int folderY = StringUtil.parseInt(attrs.get("y"), 0);

                // The name falls back to a title derived from the category, and the id then falls
                // back to the name. A folder given only a category therefore uses its localized
                // default name as both title and id.
                if (folderName == null) {
                    folderName = CustomizationUtils.getFolderName(mCategories,
                            mFolderLocalizedNames, category);
                }

                if (folderId == null) {
                    folderId = folderName;
                }

                addFolder(folderPane, folderPos, folderX, folderY, folderId, folderName, category);
                break;

            case "remove-folders":
                String customFolderName = attrs.get("name");
                String customFolderId = attrs.get("id");
                // Uses the same name-as-id fallback as the folders group, so a folder added
                // without an id can be removed by its name.
                if (customFolderId == null) {
                    customFolderId = customFolderName;
                }
                removeFolder(customFolderId);
                break;

            case "shortcuts":
                String shortcutName = attrs.get("name");
                String shortcutUri = attrs.get("uri");
                String iconPackageName = attrs.get("icon-package-name");
                String iconResourceName = attrs.get("icon-resource-name");
                String iconFileName = attrs.get("icon-filename");
                String shortcutInFolder = attrs.get("folder");
                int shortcutPane = StringUtil.parseInt(attrs.get("pane"), 0);
                int shortcutPos = StringUtil.parseInt(attrs.get("position"), -1);
                int shortcutX = StringUtil.parseInt(attrs.get("x"), 0);
                int shortcutY = StringUtil.parseInt(attrs.get("y"), 0);

                ShortcutItem shortcutItem = CustomizationUtils.createShortcutItem(shortcutName,
                        shortcutUri,
                        iconPackageName, iconResourceName, iconFileName);
                if (shortcutItem != null) {
                    addIconItem(shortcutPane, shortcutPos, shortcutX, shortcutY,
                            shortcutInFolder, shortcutItem);
                }
                break;

            case "remove-shortcuts":
                String removeShortcutName = attrs.get("name");
                String removeShortcutUri = attrs.get("uri");
                String removeShortcutInFolder = attrs.get("folder");
                String pageViewName = getPageViewName();
                ShortcutItem removeShortcutItem = CustomizationUtils.createShortcutItem(
                                        removeShortcutName, removeShortcutUri, "", null, null);
                if (removeShortcutItem != null) {
                    removeShortcutItem.setPageViewName(pageViewName);
                }
                if (removeShortcutItem != null) {
                    if (removeShortcutInFolder != null) {
                        List<Item> items = mFolderItems.get(removeShortcutInFolder);
                        if (items != null) {
                            int index = items.indexOf(removeShortcutItem);
                            if (index >= 0) {
                                items.remove((ShortcutItem) items.get(index));
                            }
                        }
                    } else {
                        List<Item> items = getItems();
                        int index = items.indexOf(removeShortcutItem);
                        if (index >= 0) {
                            onRemoveItem((ShortcutItem) items.get(index));
                        }
                    }
                }
                break;

            case "internal-functions":
                // The item goes straight to addItem with this page view's name, so an internal
                // function can never be placed inside a folder.
                String type = attrs.get("type");
                int internalFunPane = StringUtil.parseInt(attrs.get("pane"), 0);
                int internalFunPos = StringUtil.parseInt(attrs.get("position"), -1);
                int internalFunX = StringUtil.parseInt(attrs.get("x"), 0);
                int internalFunY = StringUtil.parseInt(attrs.get("y"), 0);
                InternalFunctionItem item = CustomizationUtils.createInternalFunctionItem(
                        getPageViewName(), internalFunPane, internalFunPos, internalFunX,
                        internalFunY, type, mContext);
                if (item != null) {
                    addItem(item);
                }
                break;

            default:
                // Unknown keys are passed to handleKey, whose result is returned directly.
                return handleKey(key, attrs);
        }
        return true;
    }

    /**
     * Checks if an item is within the bounds of the current layout.
     *
     * @param location The location of the item to check.
     * @return {@code true} if the location of the item is within the bounds of the the current
     *     layout, otherwise {@code false}.
     */
    protected abstract boolean isWithinBounds(ItemLocation location);

    /**
     * Takes action on a new item about to be added to the PageView.
     *
     * @param item The new item to act upon before being added to the PageView.
     * @return {@code true} if the item is allowed to be added, otherwise {@code false}.
     */
    protected abstract boolean onAddItem(Item item);

    /**
     * Takes action on an item being removed from the PageView.
     *
     * @param item Item being removed from the PageView.
     * @return {@code true} if the item is allowed to be removed, otherwise {@code false}.
     */
    protected abstract boolean onRemoveItem(Item item);


    /**
     * Removes an ActivityItem from the PageView by className.
     *
     * @param className Name of the component of the activity to remove.
     * @param packageName Name of package of the activity to remove.
     * @return {@code true} if the ActivityItem was removed, otherwise {@code false}.
     */
    protected final boolean removeActivityItem(String className, String packageName) {
        // Tries the page view through onRemoveItem and then every folder list; true if any of
        // these removed an equal item.
        boolean success;
        ActivityItem item = new ActivityItem(packageName, className);
        success = onRemoveItem(item);
        boolean folderSuccess = false;
        for (List<Item> items : mFolderItems.values()) {
            if (items != null) {
                if (items.remove(item)) {
                    folderSuccess = true;
                }
            }
        }

        return success | folderSuccess;
    }

    /**
     * Remove any previously set items that take up the same space as the new item.
     *
     * @param newItem The new item added to the PageView.
     */
    protected abstract void removeOverlappingItems(Item newItem);

    /**
     * If this method is called, the PageViewCustomization will add
     * activities without checking whether they are installed.
     */
    public final void setCheckIfInstalled() {
        // Affects only activities handled after this call.
        mCheckIfInstalled = false;
    }

    /**
     * Store a set of items in the PageView.
     *
     * @param items The items to add
     */
    protected abstract void store(List<Item> items);

    @Override
    public final void storeData() {
        // Without a page view item list nothing is stored, folders included.
        List<Item> items = getItems();
        if (items == null) {
            return;
        }
        // Placeholders are replaced before folders are written, so the folder manager and store
        // receive PromiseItems.
        replacePromisePlaceHolderItems(items);
        for (List<Item> folderItems : mFolderItems.values()) {
            if (folderItems != null) {
                replacePromisePlaceHolderItems(folderItems);
            }
        }
        // Store the children of the folders.
        for (Item item : items) {
            if (item != null && item instanceof FolderItem) {
                FolderItem folderItem = (FolderItem) item;
                // This call also renumbers the children. An empty or unknown folder is not
                // inserted, but its FolderItem stays in items and is passed to store.
                List<Item> folderItems = getFolderItems(folderItem);
                if (folderItems != null && folderItems.size() > 0) {
                    mFolderManager.insertFolder(folderItem, folderItems);
                }
            }
        }

        store(items);
    }

}
