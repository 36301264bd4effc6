/*
 * Builds the desktop's item list from parsed customization tags, keeping widgets, promise widgets,
 * advanced widgets and an optional tip item in one in-memory list that every add, remove and
 * overlap step edits. preCustomization can tear down the app widget host, handleKey turns widget
 * tags into items, postCustomization loads customized advanced widgets, and finalizeCustomization
 * hands each one its extra values, throwing if that widget is not registered. applyCustomization
 * binds app widget ids, places the tip item and derives the page count into the desktop
 * preferences. store then writes the items, the page count and the grid size.
 */
package com.velnenor.home.desktop;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.grid.GridRect;
import com.velnenor.grid.GridSizeIndexUtils;
import com.velnenor.grid.GridSpan;
import com.velnenor.grid.GridSpanUtils;
import com.velnenor.home.R;
import com.velnenor.home.customization.CustomizationUtils;
import com.velnenor.home.customization.PageViewCustomization;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.search.ConstrainedFirstVacantLocationSearcher;
import com.velnenor.home.desktop.search.DistanceBasedPageIterator;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.presenter.view.DesktopCellSizeCalculator;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.ConfigurationPreferenceManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The grid size is fixed at construction and never changes. It comes from a customized span when
 * resources supply one, and otherwise from the default column and row integers. Placement checks,
 * the tip search and the stored cell size all use this one size.
 */
public abstract class DesktopCustomization extends PageViewCustomization {

    /**
     * Group names that supportsGroup accepts. handleKey here acts only on the four widget and
     * advanced widget names and returns false for every other name.
     */
    private static final String[] SUPPORTED_TAGS = {
            "activities",
            "remove-activities",
            "widgets",
            "remove-widgets",
            "advanced-widgets",
            "remove-advanced-widgets",
            "shortcuts",
            "remove-shortcuts",
            "internal-functions",
            "folders",
            "remove-folders",
    };

    /**
     * Read before the tip search so the home and page positions are current. applyCustomization
     * gives it the page count and home position, clearData wipes it, and store persists it.
     */
    private final DesktopPreferenceManager mPreferences;

    private final Storage mStorage;

    private final String mPageViewName;

    /**
     * Set to 20 in the constructor, so isWithinBounds accepts pages 0 to 19 only.
     */
    private final int mMaxNumberOfPages;

    /**
     * Lower bound for the stored page count. applyCustomization only raises the count when an item
     * sits on a later page.
     */
    private final int mDefaultNumberOfPages;

    /**
     * Written as the home page position at the end of applyCustomization. The tip search before
     * that reads the position already held in the preferences, not this value.
     */
    private final int mHomePage;

    /**
     * The grid column span of the home screen.
     */
    protected final int mColSpan;

    /**
     * The grid row span of the home screen.
     */
    protected final int mRowSpan;

    /**
     * Whether a customized grid span overrides the default grid size.
     */
    private final boolean mHasOverlayGridSpan;

    /**
     * Working list of every customized item. onAddItem and onRemoveItem edit it, getItems hands
     * out this same list, and applyCustomization may swap widget entries in place. The capacity of
     * 50 is only the starting size.
     */
    private final ArrayList<Item> mCache = new ArrayList<Item>(50);

    /**
     * When true, preCustomization tears down all registered app widgets before any tags are
     * applied.
     */
    private boolean mRemoveOldWidgets = false;

    /**
     * Constructor for DesktopCustomization.
     *
     * @param context the context used for accessing resources.
     * @param packageHandler the package handler to use.
     * @param folderManager the manager used for importing folders.
     * @param storage the storage used for persisting data.
     * @param defaultNumberOfPages the default number of pages, used if no more pages have
     *            been added by the customization.
     * @param homePage the position of the home page.
     * @param pageViewName the desktop pageview name.
     * @param preferences the preferences to save the number of pages in.
     * @param removeOldWidgets if true old widgets will be removed before customization.
     */
    public DesktopCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage, int defaultNumberOfPages, int homePage,
            String pageViewName, DesktopPreferenceManager preferences, boolean removeOldWidgets) {
        super(context, packageHandler, folderManager);

        mStorage = storage;
        mPageViewName = pageViewName;
        mPreferences = preferences;

        Resources res = context.getResources();

        // A non-null customized span wins over the default integers. It also makes store record
        // the screen width and the grid index.
        GridSpan overlayGridSpan = GridSpanUtils.getCustomizedGridSpan(res);
        mHasOverlayGridSpan = overlayGridSpan != null;

        if (mHasOverlayGridSpan) {
            mColSpan = overlayGridSpan.columns;
            mRowSpan = overlayGridSpan.rows;
        } else {
            mColSpan = res.getInteger(R.integer.desktop_default_grid_columns);
            mRowSpan = res.getInteger(R.integer.desktop_default_grid_rows);
        }

        mDefaultNumberOfPages = defaultNumberOfPages;
        mHomePage = homePage;

        mRemoveOldWidgets = removeOldWidgets;
        mMaxNumberOfPages = 20;
    }

    /**
     * Removes one specific or all advanced widget from the desktop.
     *
     * @param packageName either the package name of the advanced
     * widget to remove or the package name of the application
     * containing the advanced widget to remove.
     * @param className the class name of the widget to remove if only
     * one is to be removed. Pass null to remove all advanced
     * widgets under the application identified by the package name.
     */
    private void removeAdvWidget(String packageName, String className) {
        // Matches are gathered first and removed afterwards, because removing from mCache while
        // the for-each loop walks it would throw a ConcurrentModificationException.
        List<Item> cache = mCache;
        List<AdvWidgetItem> removed = new ArrayList<AdvWidgetItem>();
        for (Item item : cache) {
            if (item instanceof AdvWidgetItem) {
                AdvWidgetItem widget = (AdvWidgetItem) item;
                // A null class name matches every advanced widget of the package. Otherwise both
                // the package and the class must match.
                if (className == null) {
                    if (widget.mPackageName.equals(packageName)) {
                        removed.add(widget);
                    }
                } else {
                    if (widget.mPackageName.equals(packageName)
                            && className.equals(widget.mClassName)) {
                        removed.add(widget);
                    }
                }
            }
        }
        for (AdvWidgetItem widget : removed) {
            onRemoveItem(widget);
        }
    }

    @Override
    public final boolean applyCustomization() {
        // Base parsing runs first, so mCache holds every parsed item before ids are bound and the
        // tip is placed.
        boolean changed = super.applyCustomization();

        // Real widget ids are requested only when installation is checked. Otherwise widget items
        // keep the id 0 they were created with in handleKey.
        if (mCheckIfInstalled) {
            // Register widget ids for the parsed widget items, dropping items that could not
            // be registered
            HomeAppWidgetManager homeWidgetManager = HomeWidgetManagerFactory
                    .sHomeAppWidgetManager;

            if (homeWidgetManager != null) {
                ListIterator<Item> iterator = mCache.listIterator();
                while (iterator.hasNext()) {
                    Item item = iterator.next();
                    if (item instanceof WidgetItem) {
                        WidgetItem widgetItem = (WidgetItem) item;
                        // Registration is synchronous and sized by the item's grid span. A
                        // returned id of 0 drops the item.
                        int id = homeWidgetManager.registerAppWidgetIdSync(
                                widgetItem.mPackageName, widgetItem.mClassName,widgetItem.mUser,
                                widgetItem.mLocation.grid.colSpan, widgetItem.mLocation.grid.rowSpan);

                        if (id != 0) {
                            // A fresh WidgetItem carries the new id with the old location and page
                            // view name. iterator.set swaps it in without breaking the walk, and
                            // iterator.remove likewise drops a failed item safely mid-iteration.
                            WidgetItem updatedItem = new WidgetItem(id,
                                    widgetItem.mPackageName, widgetItem.mClassName,
                                    widgetItem.mUser);
                            updatedItem.setLocation(widgetItem.mLocation);
                            updatedItem.setPageViewName(widgetItem.getPageViewName());
                            iterator.set(updatedItem);
                        } else {
                            iterator.remove();
                        }
                    }
                }
            }
        }

        // The tip is placed after id binding, so the search is given the final widget list.
        Context context = mContext;
        // Place one tip item on the desktop if enabled
        if (context.getResources().getBoolean(R.bool.enable_desktop_tip_item)) {

            int desiredSpanX = mColSpan;
            int desiredSpanY = mRowSpan;

            // Prefer to put the tip item in the middle of the page, horizontally.
            GridRect preferredGridLocation = getPreferredTipWidgetLocation(desiredSpanX);
            // For a 5-column, 6-row grid the preferred rect covers columns 0 to 4, so the tip asks
            // for a 5 by 2 block. A single-row grid caps the height at 1.
            desiredSpanX = preferredGridLocation.colSpan;
            desiredSpanY = Math.min(2, desiredSpanY);

            // The preferences has to be read to be able to use it for getting the vacant location
            mPreferences.read();

            ItemLocation itemLocation = findInitialPosition(desiredSpanX, desiredSpanY,
                    preferredGridLocation);
            // A null location means no vacant block was found, and the tip is then skipped.
            if (itemLocation != null) {
                TipItem item = new TipItem(0);
                item.setPageViewName(mPageViewName);
                item.setLocation(itemLocation);
                addItem(item);
            }
        }

        // Make sure the calculated number of pages from the customization items includes
        // the default number of pages
        int calculatedNumberOfPages = mDefaultNumberOfPages;
        // Example: with 3 default pages and one item on page 4, the count becomes 5, while items
        // only on pages 0 to 2 leave it at 3. Null items and items without a location are skipped.
        for (Item item : mCache) {
            ItemLocation location;
            if (item != null && (location = item.mLocation) != null) {
                if (location.page >= calculatedNumberOfPages) {
                    calculatedNumberOfPages = location.page + 1;
                }
            }
        }
        mPreferences.setNumberOfPages(calculatedNumberOfPages);
        // The left page position is reset to 0 and the home position comes from the constructor,
        // overwriting earlier values in the preferences.
        mPreferences.setLeftPagePosition(0);
        mPreferences.setHomePagePosition(mHomePage);

        return changed;
    }

    /**
     * Gets the preferred tip item location.
     *
     * @param maxNumberOfItemsPerPage the number of columns of a page.
     * @return a grid rect covering all rows and a range of columns centered on the page.
     */
    private GridRect getPreferredTipWidgetLocation(int maxNumberOfItemsPerPage) {
        // The width is 4 for an even column count and 5 for an odd one, capped at the column
        // count, then centered by integer division. 6 columns give width 4 at column 1, 7 give
        // width 5 at column 1, and 3 give width 3 at column 0.
        int desiredSpanX = Math.min(maxNumberOfItemsPerPage % 2 + 4, maxNumberOfItemsPerPage);

        GridRect rect = new GridRect();
        rect.col = (maxNumberOfItemsPerPage - desiredSpanX) / 2;
        rect.colSpan = desiredSpanX;
        rect.row = 0;
        rect.rowSpan = mRowSpan;
        return rect;
    }

    /**
     * First asks ConstrainedFirstVacantLocationSearcher, starting at the page SearchUtil picks for
     * the home position and passing the preferred rect. When there are no page positions or that
     * search returns null, it falls back to SearchUtil.getFirstVacantLocation without the rect,
     * using distance-ordered page iteration. Both searches get mCache and the grid size.
     */
    private ItemLocation findInitialPosition(int desiredSpanX, int desiredSpanY,
            GridRect preferredGridLocation) {
        List<Item> desktopItems = mCache;

        int homePagePosition = mPreferences.mHomePagePosition;
        int[] pagePositions = DesktopModel.getPagePositions(mPreferences);

        ItemLocation itemLocation = null;

        if (pagePositions.length > 0) {
            int startPage = SearchUtil.getPageStartIndex(homePagePosition, pagePositions);
            DistanceBasedPageIterator distanceIterator = new DistanceBasedPageIterator(startPage,
                    pagePositions);
            ConstrainedFirstVacantLocationSearcher finder = new ConstrainedFirstVacantLocationSearcher(
                    desktopItems, desiredSpanX, desiredSpanY, distanceIterator,
                    preferredGridLocation, mColSpan, mRowSpan);

            itemLocation = finder.getVacantLocation();
        }

        if (itemLocation == null) {
            itemLocation = SearchUtil.getFirstVacantLocation(desiredSpanX, desiredSpanY,
                    desktopItems,
                    homePagePosition, pagePositions, mColSpan, mRowSpan,
                    SearchUtil.PageIteratorType.DISTANCE);
        }

        return itemLocation;
    }

    @Override
    public final void clearData() {
        // Clears the stored page view and all desktop preferences, while mCache is left as it is.
        mStorage.clearPageView(mPageViewName);
        mPreferences.clearAll();
    }

    @Override
    public final void finalizeCustomization() {
        super.finalizeCustomization();

        HomeAdvWidgetManager manager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (manager != null) {
            for (Item item : mCache) {
                if (item instanceof AdvWidgetItem) {
                    AdvWidgetItem advItem = (AdvWidgetItem) item;
                    HashMap<String, String> customizationMap = advItem.mCustomizationMap;
                    // Advanced widgets without extra attributes have no map and are neither
                    // initialized nor customized here.
                    if (customizationMap != null){
                        // Prepare and copy the data
                        Bundle customizationData = new Bundle();
                        // Each string pair becomes a Bundle entry, so the widget receives the
                        // extra tag attributes that handleKey gathered.
                        for (Map.Entry<String, String> entry : customizationMap.entrySet()) {
                            customizationData.putString(entry.getKey(), entry.getValue());
                        }

                        // Initialize the registered widget and hand it the customization data
                        HomeAdvWidget widget = manager.mRegisteredWidgets.get(advItem.mAdvWidgetId);
                        if (widget != null) {
                            manager.initializeWidget(widget);
                            widget.onCustomize(customizationData);
                        } else {
                            throw new IllegalStateException(
                                    "HomeAdvWidget was not loaded before trying to customize");
                        }
                    }
                }
            }
        }
    }

    @Override
    protected final List<Item> getItems() {
        // Returns the live list, not a copy, so a caller's changes land in mCache.
        return mCache;
    }

    @Override
    public final String getPageViewName() {
        return mPageViewName;
    }

    @Override
    protected final boolean handleKey(String name, HashMap<String, String> attributes) {
        // Missing or unparsable numbers fall back to 0. A tag with no width or height therefore
        // yields a zero span, which isWithinBounds rejects.
        if ("widgets".equals(name)) {
            String packageName = attributes.get("package-name");
            String componentName = CustomizationUtils.getQualifiedName(
                    attributes.get("name"), packageName);

            int pane = StringUtil.parseInt(attributes.get("pane"), 0);
            int x = StringUtil.parseInt(attributes.get("x"), 0);
            int y = StringUtil.parseInt(attributes.get("y"), 0);
            int colSpan = StringUtil.parseInt(
                    attributes.get("width"), 0);
            int rowSpan = StringUtil.parseInt(
                    attributes.get("height"), 0);

            Item item = null;

            // Widgets parsed here are always bound to the main user.
            UserHandle user = mPackageHandler.mMainUser;
            UserComponentName component = new UserComponentName(packageName, componentName, user);
            boolean addItem = false;

            // Without the installed check, or when the widget is installed, a WidgetItem with id 0
            // is created. When installation is checked, applyCustomization later replaces it with
            // a registered id.
            if (!mCheckIfInstalled || mPackageHandler.isWidgetInstalled(component)) {
                item = new WidgetItem(0, packageName, componentName, user);
                addItem = true;
            } else {
                // A widget that is not installed becomes a promise item only while its package has
                // an install session. Otherwise the tag is ignored but still reported as handled.
                PackageInstallerHandler packageInstallerHandler
                        = mPackageHandler.mPackageInstallerHandler;
                PackageInstallerHandler.InstallSession session =
                        packageInstallerHandler.getInstallSession(packageName);
                if (session != null) {
                    int sessionId = session.mSessionInfo.getSessionId();
                    item = new PromiseWidgetItem(packageName, componentName, sessionId);
                    addItem = true;
                }
            }

            if (addItem) {
                item.setLocation(new ItemLocation(pane, x, y, colSpan, rowSpan));
                item.setPageViewName(mPageViewName);
                addItem(item);
            }
            return true;

        } else if ("remove-widgets".equals(name)) {
            // Cached items are removed only while the app widget manager exists. Without a manager
            // the tag is consumed with no effect.
            String packageName = attributes.get("package-name");
            String componentName = CustomizationUtils.getQualifiedName(
                    attributes.get("name"), packageName);
            HomeAppWidgetManager homeWidgetManager =
                    HomeWidgetManagerFactory.sHomeAppWidgetManager;

            if (homeWidgetManager != null) {
                // Host-side removal runs only when installation is checked. The first registered
                // widget matching both package and class has its id deleted from the host, is
                // taken out of the registered map and auto advance, and loses its host view
                // reference. At most one registered instance is removed per tag.
                if (mCheckIfInstalled) {
                    // first remove the widget
                    int appWidgetId = 0;
                    boolean found = false;
                    for (Map.Entry<Integer, AppWidget> entry :
                        homeWidgetManager.mRegisteredWidgets.entrySet()) {

                        int id = entry.getKey();
                        AppWidget widget = entry.getValue();
                        if (packageName.equals(widget.mPackageName)) {
                            if (componentName.equals(widget.mClassName)) {
                                homeWidgetManager.mHomeAppWidgetHost.deleteAppWidgetId(id);
                                appWidgetId = id;
                                found = true;
                                break;
                            }
                        }
                    }

                    if (found && appWidgetId != 0) {
                        final AppWidget deadWidget = homeWidgetManager
                                .mRegisteredWidgets.remove(appWidgetId);
                        if (deadWidget != null) {
                            homeWidgetManager.removeWidgetFromAutoAdvance(
                                    deadWidget.mAppWidgetHostView);

                            deadWidget.mAppWidgetHostView = null;
                        }
                    }
                }

                // remove the widget item in the cached list
                List<Item> cache = mCache;
                List<Item> removeItems = new ArrayList<Item>();
                // Both real and promise widgets match by package and class name. Matches are
                // collected first so that mCache does not change during the loop.
                for (Item item : cache) {
                    if (item instanceof WidgetItem || item instanceof PromiseWidgetItem) {
                        if (item.getPackageName().equals(packageName)) {
                            String itemComponentName = item.getClassName();

                            if (componentName.equals(itemComponentName)) {
                                removeItems.add(item);
                            }
                        }
                    }
                }
                for (Item item : removeItems) {
                    onRemoveItem(item);
                }
            }
            return true;
        } else if ("advanced-widgets".equals(name)) {
            String packageName = attributes.get("package-name");
            String className = CustomizationUtils.getQualifiedName(
                    attributes.get("name"), packageName);
            // page stays -1 because no attribute sets it.
            int page = -1;
            int pane = 0;
            int x = 0;
            int y = 0;
            int colSpan = 0;
            int rowSpan = 0;
            HashMap<String, String> customization = null;
            // Known attributes fill in the location, and every other attribute except package-name
            // and name goes into the customization map. For example, x="1" with an extra attribute
            // color="red" gives x 1 and a map holding color. The map stays null when there are no
            // extras.
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                String attr = entry.getKey();
                String value = entry.getValue();
                if ("package-name".equals(attr)
                        || "name".equals(attr)) {
                    continue;
                } else if ("pane".equals(attr)) {
                    pane = StringUtil.parseInt(value, 0);
                } else if ("x".equals(attr)) {
                    x = StringUtil.parseInt(value, 0);
                } else if ("y".equals(attr)) {
                    y = StringUtil.parseInt(value, 0);
                } else if ("width".equals(attr)) {
                    colSpan = StringUtil.parseInt(value, 0);
                } else if ("height".equals(attr)) {
                    rowSpan = StringUtil.parseInt(value, 0);
                } else {
                    if (customization == null) {
                        customization = new HashMap<String, String>();
                    }
                    customization.put(attr, value);
                }
            }

            // For package pkg with no name, the class becomes pkg.SemcWidget.
            if (TextUtils.isEmpty(className)) {
                // Default to SemcWidget if no class name is provided
                className = packageName + ".SemcWidget";
            }

            HomeAdvWidgetManager homeWidgetManager
                    = HomeWidgetManagerFactory.sHomeAdvWidgetManager;

            if (homeWidgetManager != null) {
                ComponentName component = new ComponentName(packageName, className);
                // Only components in the package handler's advanced widget set are added. Anything
                // else is consumed silently.
                Set<ComponentName> allAdvWidgets =
                        Collections.unmodifiableSet(mPackageHandler.mAllAdvWidgets);

                if (allAdvWidgets.contains(component)) {
                    // It's an adv widget, add it.
                    ItemLocation location = new ItemLocation(pane, page, x, y, colSpan, rowSpan);
                    // Each added item gets a new random id, so the same tag given twice yields two
                    // distinct items.
                    UUID uuid = UUID.randomUUID();

                    AdvWidgetItem item
                            = new AdvWidgetItem(packageName, className, uuid, customization);
                    item.setLocation(location);
                    item.setPageViewName(mPageViewName);
                    addItem(item);
                }
            }
            return true;

        } else if ("remove-advanced-widgets".equals(name)) {
            String packageName = attributes.get("package-name");
            String className = CustomizationUtils.getQualifiedName(
                    attributes.get("name"),
                    packageName);

            // This uses the same default as the add branch, so an add tag and a remove tag that
            // both omit the name refer to the same class.
            if (TextUtils.isEmpty(className)) {
                // Default to SemcWidget if no class name is provided
                className = packageName + ".SemcWidget";
            }

            removeAdvWidget(packageName, className);
            return true;
        }
        return false;
    }

    @Override
    protected final boolean isWithinBounds(ItemLocation location) {
        // Requires a non-negative origin, positive spans, a block fully inside the grid and a page
        // under the limit. On a 4-column grid, col 2 with span 2 fits (2+2=4), but col 3 with span
        // 2 does not (5 > 4).
        return location.grid.row >= 0 && location.grid.col >= 0 &&
                location.grid.rowSpan > 0 && location.grid.colSpan > 0 &&
                location.grid.row + location.grid.rowSpan <= mRowSpan &&
                location.grid.col + location.grid.colSpan <= mColSpan &&
                location.page >= 0 && location.page < mMaxNumberOfPages;
    }

    @Override
    protected final boolean onAddItem(Item item) {
        // Never refuses an item, duplicates included.
        mCache.add(item);
        return true;
    }

    @Override
    protected final boolean onRemoveItem(Item item) {
        // Removes the first element equal to item and reports whether one was found.
        return mCache.remove(item);
    }

    @Override
    public final void postCustomization() {
        // Loads only advanced widgets that have a customization map, and does so synchronously. A
        // load exception is logged and tracked, and a null widget is warned about, but neither
        // stops the loop. finalizeCustomization then throws if such a widget is missing from the
        // registered map.
        super.postCustomization();

        // Pre-load the customized adv widgets so they are available when the customization
        // is finalized.
        HomeAdvWidgetManager manager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (manager != null) {
            for (Item item : mCache) {
                if (item instanceof AdvWidgetItem) {
                    AdvWidgetItem advItem = (AdvWidgetItem) item;
                    HashMap<String, String> customizationMap = advItem.mCustomizationMap;
                    if (customizationMap != null){
                        HomeAdvWidget widget = null;

                        // The adv widget has been customized so pre-initialize it here.
                        String pkg = advItem.mPackageName;
                        String cls = advItem.mClassName;
                        try {
                            widget = manager.loadWidgetSync(pkg, cls, advItem.mAdvWidgetId);
                        } catch (Exception e) {
                            AdvWidgetExceptionHandler.logAndTrackException(
                                    mContext, pkg, cls, "Error loading advanced widget", e);
                        }

                        if (widget == null) {
                            Log.w("DesktopCustomization", "Failed loading advanced widget " + pkg + " / " + cls);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void preCustomization(int flags) {
        // Tear-down order: listening stops before the registered map is cleared and the host
        // deleted, then auto advance drops all widgets. Nothing happens without a manager or when
        // removeOldWidgets was false.
        super.preCustomization(flags);

        HomeAppWidgetManager homeWidgetManager
                = HomeWidgetManagerFactory.sHomeAppWidgetManager;

        if (homeWidgetManager != null && mRemoveOldWidgets) {
            homeWidgetManager.stopListening();
            homeWidgetManager.mRegisteredWidgets.clear();
            homeWidgetManager.mHomeAppWidgetHost.deleteHost();
            homeWidgetManager.mWidgetAutoAdvanceManager
                    .removeAllWidgets();
        }
    }

    @Override
    protected final void removeOverlappingItems(Item newItem) {
        // Every cached item whose location overlaps the new item's location is dropped through the
        // iterator, which allows removal mid-walk. Overlapping app widgets also have their id
        // removed from the widget manager when one exists.
        Iterator<Item> it = mCache.iterator();
        HomeAppWidgetManager homeWidgetManager = HomeWidgetManagerFactory
                .sHomeAppWidgetManager;

        while (it.hasNext()) {
            Item item = it.next();

            if (item.mLocation.overlaps(newItem.mLocation)) {
                if (item instanceof WidgetItem) {
                    WidgetItem widget = (WidgetItem) item;
                    if (homeWidgetManager != null) {
                        homeWidgetManager.removeAppWidget(widget.mAppWidgetId);
                    }
                }
                it.remove();
            }
        }
    }

    @Override
    protected final void store(List<Item> items) {
        // Writes the given items, not mCache, along with a cell size computed from the fixed grid.
        mStorage.insertPageViewItems(mPageViewName, items,
                DesktopCellSizeCalculator.calculateSize(mContext, mColSpan, mRowSpan));

        // Persist the number of pages
        mPreferences.store(true);

        // Import the new grid size
        Resources resources = mContext.getResources();
        // When grid changes are allowed, the grid size setting is written with the default source
        // from the same columns and rows.
        if (resources.getBoolean(R.bool.allow_grid_size_change)) {
            GridSizeSetting gridSize = GridSizeSetting.fromColsAndRows(mColSpan, mRowSpan);
            UserSettings.writeValue(
                    mContext,
                    UserSettings.Setting.GRID_SIZE,
                    UserSettings.Source.DEFAULT,
                    gridSize.getString(resources));
            if (mHasOverlayGridSpan) {
                // The width and overlay index are saved only for an overlay span on screens at
                // least 360 dp wide. Each value is set on the manager object and written by its
                // own apply call.
                int originalSmallestWidthDp = resources.getConfiguration().smallestScreenWidthDp;
                if (originalSmallestWidthDp >= 360) {
                    // Store the original smallest width dp and the overlay grid size index.

                    ConfigurationPreferenceManager preferences
                            = new ConfigurationPreferenceManager(mContext);

                    preferences.mOriginalSmallestWidthDp = originalSmallestWidthDp;
                    SharedPreferences.Editor editor = preferences.getSharedPreferences().edit();
                    editor.putInt("key_original_smallest_width_dp", originalSmallestWidthDp);
                    editor.apply();

                    // The grid index is clamped to the range resources allow before it is saved.
                    int index = GridSizeIndexUtils.clampIndex(gridSize.mIndex, resources);
                    preferences.mOverlayGridSizeIndex = index;
                    SharedPreferences.Editor indexEditor = preferences.getSharedPreferences().edit();
                    indexEditor.putInt("key_overlay_grid_size_index", index);
                    indexEditor.apply();
                }
            }
        }

    }

    @Override
    protected final boolean supportsGooglePlayContainer(String attrValue) {
        // Accepts a missing value or exactly "desktop".
        return attrValue == null || "desktop".equals(attrValue);
    }

    @Override
    protected final boolean supportsGroup(String group) {
        // A group counts as supported only when its name is one of the entries in SUPPORTED_TAGS.
        return HomeUtils.arrayContains(SUPPORTED_TAGS, group);
    }
}
