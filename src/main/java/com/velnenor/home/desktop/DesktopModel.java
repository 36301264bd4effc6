/*
 * Keeps the desktop's items placed on a range of pages and a grid of cells, on top of Model.
 * doLoadModel reads preferences, stored grid data and items. When the package handler reports that
 * packages are loaded, the items are reconciled with installed apps, widgets and folders, optional
 * replacements are swapped in, and continueInitilization marks the model loaded and writes any
 * changes. The page range is kept in DesktopPreferenceManager as a leftmost position plus a page
 * count, and bounds checks, vacancy searches and page edits all derive positions from that pair
 * together with mGridData. A grid size change goes through updateGridData and then
 * compressItemsIfNeeded, which moves or deletes items that no longer fit. Resources are requested
 * home page first and then by distance from it, with at most one pending all-items request
 * tracked.
 */
package com.velnenor.home.desktop;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.UserHandle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.grid.GridSizeIndexUtils;
import com.velnenor.grid.GridSpan;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.R;
import com.velnenor.home.UpgradeChangeGridSizeDialogFragment;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.DesktopConfig;
import com.velnenor.home.customization.CustomizedLocationFinder;
import com.velnenor.home.customization.LateCustomization;
import com.velnenor.home.customization.LateCustomizationHandler;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.itemorganizer.GroupItemMover;
import com.velnenor.home.model.AppComparators;
import com.velnenor.home.model.AppUpdateChecker;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.ModelSynchronizer;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.model.SyncHelper;
import com.velnenor.home.presenter.resource.AppWidgetResource;
import com.velnenor.home.presenter.view.DesktopCellSizeCalculator;
import com.velnenor.home.replacements.ReplacementManager;
import com.velnenor.home.replacements.ReplacementManagerFactory;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.storage.ConfigurationPreferenceManager;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.storage.UpgradePreferences;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetHost;
import com.velnenor.home.ui.widget.HomeAppWidgetHostView;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.MathUtil;
import com.velnenor.home.util.WeakListenerList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Abstract desktop model: it implements the package, sync, placement and page logic, and leaves
 * prepareForHomeV8UpgradeIfNeeded as a hook that returns false unless overridden. It registers
 * itself as a late customization listener only when customization is still pending at load time,
 * and onDestroy removes it again.
 */
public abstract class DesktopModel extends Model implements
        LateCustomizationHandler.LateCustomizationListener {

    /**
     * Upper bound on the page count: it caps the configured page count, appendPage, prependPage
     * and insertPageOnRightSide, so a desktop never grows past twenty pages through this class.
     */
    private static final int MAX_NUMBER_PAGES = 20;

    private static final String TAG = "DesktopModel";

    /**
     * Strongly held listeners told that widget ids are being remapped; notifyWidgetUpdateStarted
     * fires them only when updateAppWidgetIds actually swapped at least one widget.
     */
    final ArrayList<UpdateAppWidgetIdsListener> mUpdateWidgetIdsListeners;

    /**
     * Listeners told about page additions from appendPage and prependPage and about deletions from
     * deletePage; held in a weak list, so a listener nobody else references can drop out without
     * being removed.
     */
    final WeakListenerList<PageChangeListener> mPageChangeListeners = new WeakListenerList<>();

    final AppUpdateChecker mAppUpdateChecker;

    final LateCustomizationHandler mLateCustomizationHandler;

    /**
     * Receives every TipItem found in mItems, keyed by tip id, at the end of
     * continueInitilization.
     */
    private final TipManager mTipManager;

    private final WeakListenerList<GridSizeChangeListener> mGridSizeChangeListeners =
            new WeakListenerList<>();

    protected final DesktopPreferenceManager mPreferences;

    private final ConfigurationPreferenceManager mConfigurationPreferences;

    protected final UpgradePreferences mUpgradePreferences;

    /**
     * Current cell and grid geometry. It is null until doLoadModel finds stored data or
     * updateGridData computes new data, and columns and rows are read without null checks in most
     * methods, so those methods rely on loading having happened first.
     */
    protected GridData mGridData;

    /**
     * Callbacks fired when the home page batch finishes loading; the field may stay null, and
     * every use checks for that.
     */
    public ArrayList<OnHomePageResourcesBatchLoadedCallback> mOnHomePageResourcesBatchLoadedListeners;

    private final UserSettings mUserSettings;

    /**
     * Set once validateGridSizeOnStartup has taken its clamping branch. After that, a later call
     * can use the width-change logic even while mIsAppUpdate is still true.
     */
    private boolean mGridSizeClampedAfterFotaUpgrade = false;

    /**
     * Non-null while the all-items resource request from loadAllResources or updateResources is in
     * flight; the all-resources callback clears it.
     */
    private ResourceHandler.LoadRequest mPendingLoadRequest;

    /**
     * Records that updateResources was called while a request was pending, so the update is
     * replayed exactly once when that request completes instead of starting a second concurrent
     * load.
     */
    private boolean mNeedsResourceUpdate = false;

    /**
     * Dispatches a snapshot of the listener list, so a callback that calls
     * removeOnResourceBatchLoadedListener during dispatch does not break the iteration with a
     * concurrent modification.
     */
    private final ResourceHandler.OnResourceBatchLoadedCallback mOnHomePageResourcesBatchLoadedCallback = new ResourceHandler.OnResourceBatchLoadedCallback() {
        @Override
        public void onResourceBatchLoaded() {
            if (mOnHomePageResourcesBatchLoadedListeners != null) {
                ArrayList<OnHomePageResourcesBatchLoadedCallback> listenerList = new ArrayList<>(
                        mOnHomePageResourcesBatchLoadedListeners);
                for (OnHomePageResourcesBatchLoadedCallback callback : listenerList) {
                    callback.onHomePageResourcesLoaded();
                }
            }
        }
    };

    /**
     * The pending request is cleared before checking the flag; otherwise the deferred
     * updateResources call would see a request still pending and only set the flag again, never
     * reloading.
     */
    private final ResourceHandler.OnResourceBatchLoadedCallback mOnAllResourcesBatchLoadedCallback = new ResourceHandler.OnResourceBatchLoadedCallback() {
        @Override
        public void onResourceBatchLoaded() {
            mPendingLoadRequest = null;
            if (mNeedsResourceUpdate) {
                mNeedsResourceUpdate = false;
                updateResources();
            }
        }
    };

    /**
     * Notified when updateGridData replaces the grid data and is asked to broadcast.
     */
    public interface GridSizeChangeListener {
        void onGridSizeChanged();
    }

    /**
     * Page callbacks receive page positions, which can be negative after prependPage, not indexes
     * into the page list.
     */
    public interface PageChangeListener {
        void onPageAdded(int page);

        void onPageDeleted(int page);
    }

    /**
     * Notified before remapped widgets are written, only when updateAppWidgetIds changed
     * something.
     */
    public interface UpdateAppWidgetIdsListener {
        void onUpdateWidgetIdsStarted();
    }

    /**
     * Fired once the first resource batch, containing only the home page items, has loaded.
     */
    public interface OnHomePageResourcesBatchLoadedCallback {
        void onHomePageResourcesLoaded();
    }

    /**
     * Runs the first full reconciliation after the package handler has loaded package data, then
     * hands off to continueInitilization, either directly or after asynchronous item replacement.
     */
    private final class DesktopOnPackagesLoadedListener implements
            PackageHandler.OnPackagesLoadedListener {

        public DesktopOnPackagesLoadedListener() {
        }

        @Override
        public void onPackagesLoaded() {
            // The order matters: syncPreferences first widens the page range to cover every loaded
            // item, and the old grid data is captured before updateGridData replaces it, so
            // continueInitilization can compress items from the old grid into the new one.
            ArrayList<Item> collectedChanges = new ArrayList<>();
            boolean changed = syncPreferences();
            GridData oldGridData = mGridData;
            // The grid is recomputed from user settings without broadcasting to grid listeners but
            // with icon size updates; any result combines into changed through |= so one true step
            // keeps it true.
            changed |= updateGridData(mUserSettings.getNumberOfDesktopGridColumns(),
                    mUserSettings.getNumberOfDesktopGridRows(), false, true, false);
            changed |= syncFolders(collectedChanges);
            changed |= syncItems(collectedChanges);
            changed |= removeDuplicateWidgets(collectedChanges);
            ReplacementManager replacementManager = null;
            // A replacement manager is only requested when syncing produced changes; with no
            // changes, initialization continues synchronously on this call.
            if (!collectedChanges.isEmpty()) {
                replacementManager = ReplacementManagerFactory.createReplacementManager(mContext,
                        mPackageHandler, DesktopModel.this, getPageViewName());
            }
            // A null manager, either because nothing changed or because the factory returned none,
            // also skips the asynchronous path.
            if (replacementManager == null) {
                continueInitilization(collectedChanges, changed, oldGridData);
                return;
            }
            // Final copies are needed for the lambda below, which runs later when the replacements
            // are ready.
            final boolean resultChanged = changed;
            final GridData resultGridData = oldGridData;
            final ArrayList<Item> resultChanges = collectedChanges;
            final ReplacementManager resultReplacementManager = replacementManager;
            // Initialization resumes in the callback with the replaced items; until then the model
            // is not marked loaded.
            replaceItemsIfNeededAsync(collectedChanges, replacementManager,
                    replacedItems -> continueInitilizationWithReplacedItems(
                            resultReplacementManager,
                            resultChanges,
                            resultChanged,
                            resultGridData,
                            replacedItems));
        }
    }

    /**
     * Handles package events after loading. Most handlers sync mItems through the model
     * synchronizer, collect changed items, repack the affected pages and then publish through
     * updateModel or writeModelToStorage.
     */
    private final class DesktopOnPackageChangeListener implements OnPackageChangeListener {

        DesktopOnPackageChangeListener() {
        }

        @Override
        public void onPackageAdded(String pkg, UserHandle user) {
            // Only visible activities of the added package are offered to the sync; widgets are
            // passed as null here and handled by onWidgetsAdded.
            Set<ActivityItem> activityItems = mPackageHandler.getVisibleActivityItemSet(pkg, user);
            ArrayList<Item> collectedChanges = new ArrayList<>();
            // changed covers only synchronous edits; additions made by addDuringSync happen later
            // through insertOnCustomizedLocation and return false here.
            boolean changed = SyncHelper.syncPackageAdded(pkg, user, mSynchronizer, mItems,
                    activityItems, null, collectedChanges, false);
            if (changed) {
                packItems(collectedChanges);
                updateModel(collectedChanges);
            }
        }

        @Override
        public void onPackageChanged(String pkg, UserHandle user) {
            // Unlike the add and remove handlers, this one writes directly and notifies listeners
            // whether or not anything changed, so views refresh even when no item was edited.
            ArrayList<Item> collectedChanges = new ArrayList<>();
            boolean changed = syncPackageChange(pkg, user, collectedChanges, mSynchronizer);
            if (changed) {
                packItems(collectedChanges);
                writeModelToStorage(collectedChanges);
            }
            notifyOnModelChanged();
        }

        @Override
        public void onPackageRemoved(String pkg, UserHandle user) {
            ArrayList<Item> collectedChanges = new ArrayList<>();
            boolean changed = SyncHelper.syncPackageRemoved(pkg, user, mSynchronizer, mItems,
                    collectedChanges);
            if (changed) {
                packItems(collectedChanges);
                updateModel(collectedChanges);
            }
        }

        /**
         * Availability and suspension events only refresh listeners; no items are edited or
         * written.
         */
        @Override
        public void onPackagesAvailable(String[] packages, UserHandle user) {
            notifyOnModelChanged();
        }

        @Override
        public void onPackagesSuspended(String[] packages, UserHandle user) {
            notifyOnModelChanged();
        }

        /**
         * Each package is synced into its own list and the lists are merged, so a batch produces
         * one notification and at most one write.
         */
        @Override
        public void onPackagesUnavailable(String[] packages, UserHandle user) {
            ModelSynchronizer synchronizer = mSynchronizer;
            boolean changed = false;
            List<Item> changes = new ArrayList<>();

            for (String packageName : packages) {
                ArrayList<Item> collectedChanges = new ArrayList<>();
                changed |= syncPackageChange(packageName, user, collectedChanges, synchronizer);
                changes.addAll(collectedChanges);
            }
            notifyOnModelChanged();
            if (changed) {
                writeModelToStorage(changes);
            }
        }

        @Override
        public void onPackagesUnsuspended(String[] packages, UserHandle user) {
            notifyOnModelChanged();
        }

        /**
         * The handler's unavailable-app, widget and advanced-widget sets are passed through
         * Collections.unmodifiableSet, a read-only view, so the sync cannot change them.
         */
        private boolean syncPackageChange(String packageName, UserHandle user,
                List<Item> collectedChanges, ModelSynchronizer modelSynchronizer) {
            Set<ActivityItem> activityItems = mPackageHandler.getVisibleActivityItemSet(
                    packageName, user);
            return SyncHelper.syncPackageChanged(packageName, user, modelSynchronizer, mItems,
                    activityItems,
                    Collections.unmodifiableSet(mPackageHandler.mUnavailableApps),
                    Collections.unmodifiableSet(mPackageHandler.mAllWidgets),
                    Collections.unmodifiableSet(mPackageHandler.mAllAdvWidgets),
                    collectedChanges, false);
        }

        /**
         * Mirror of onPackageAdded with activities null and the package's widgets offered instead.
         */
        @Override
        public void onWidgetsAdded(String pkg, UserHandle user) {
            List<WidgetItem> widgets = mPackageHandler.getWidgets(pkg, user);
            ArrayList<Item> collectedChanges = new ArrayList<>();
            boolean changed = SyncHelper.syncPackageAdded(pkg, user, mSynchronizer, mItems, null,
                    widgets, collectedChanges, false);
            if (changed) {
                packItems(collectedChanges);
                updateModel(collectedChanges);
            }
        }

        /**
         * Items matching the deleted shortcut keys are removed; pages with removals are repacked
         * before the model is updated.
         */
        @Override
        public void onShortcutsDeleted(ArrayList<ShortcutKey> keys) {
            ArrayList<Item> collectedChanges = new ArrayList<>();
            boolean changed = SyncHelper.syncShortcutsRemoved(
                    keys, mSynchronizer, mItems, collectedChanges);
            if (changed) {
                packItems(collectedChanges);
                updateModel(collectedChanges);
            }
        }
    }

    /**
     * The listener and callback factory methods run inside the constructor, so an override of
     * createOnPackageChangeListener or createOnPackagesLoadedListener runs before a subclass's own
     * fields are assigned.
     */
    public DesktopModel(Context context, Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager, FolderManager folderManager,
            TipManager tipManager, ItemCreator itemCreator, String viewName,
            DesktopPreferenceManager preferences, UserSettings userSettings,
            AppUpdateChecker appUpdateChecker, UpgradePreferences upgradePreferences,
            LateCustomizationHandler lateCustomizationHandler) {
        super(context, viewName, storage, packageHandler, resourceHandler, badgeManager,
                folderManager, itemCreator);
        mPreferences = preferences;
        mUpgradePreferences = upgradePreferences;
        mTipManager = tipManager;
        mConfigurationPreferences = new ConfigurationPreferenceManager(context);
        mOnPackagesLoadedListener = createOnPackagesLoadedListener();
        mOnPackageChangedListener = createOnPackageChangeListener();
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
        mUserSettings = userSettings;
        mUpdateWidgetIdsListeners = new ArrayList<>();
        mAppUpdateChecker = appUpdateChecker;
        mLateCustomizationHandler = lateCustomizationHandler;
    }

    /**
     * Applies a desktop configuration: onPreConfigure sets the page range and the configured grid
     * before items are configured, and onPostConfigure switches to the supported or default grid
     * size afterwards.
     */
    @Override
    public void configureModel(Config baseConfig,
            OnConfigCompletedCallback onConfigCompletedCallback) throws ConfigException {
        // Any config type other than DesktopConfig goes to ConfigExceptionHandler before the cast
        // below.
        if (!(baseConfig instanceof DesktopConfig)) {
            ConfigExceptionHandler.logAndThrowException("Wrong config type", TAG, baseConfig);
        }
        final DesktopConfig config = (DesktopConfig) baseConfig;
        ModelConfigurator configurator = new ModelConfigurator() {

            @Override
            public void onPreConfigure() {
                // The page count is clamped to 1..20; for example a configured 0 becomes 1 and 25
                // becomes 20. The leftmost page is reset to 0, so the pages are positions 0..n-1.
                int numberOfPages = MathUtil.clamp(config.mNumberOfPages, 1,
                        MAX_NUMBER_PAGES);
                mPreferences.setNumberOfPages(numberOfPages);
                mPreferences.setLeftPagePosition(0);
                // The default page is clamped into that range; with 5 pages, a configured default
                // of 7 becomes 4.
                mPreferences.setHomePagePosition(MathUtil.clamp(
                        config.mDefaultPage, 0, numberOfPages - 1));
                // Uses the configured span directly and broadcasts to grid listeners, so
                // configured item locations are checked against the grid they were written for.
                updateGridData(config.mColSpan, config.mRowSpan, true,
                        true, false);
            }

            // Picks the grid the desktop should really use, and when it differs from the
            // configured span, resizes the grid and compresses the configured items into it.
            @Override
            public void onPostConfigure() {
                int columnSpan = config.mColSpan;
                int rowSpan = config.mRowSpan;
                GridSizeSetting setting = null;
                if (mUserSettings.mIsGridSizeSettingEnabled) {
                    List<GridSpan> possibleSpans;
                    if (!mUserSettings.mIsGridSizeSettingEnabled) {
                        possibleSpans = new ArrayList<>(0);
                    } else {
                        // Candidates come from a sorted resource list; entries that
                        // GridSpan.parseGridSpan returns as null are skipped.
                        String[] gridSizes = mUserSettings.mContext.getResources()
                                .getStringArray(R.array.possible_sorted_grid_sizes);
                        possibleSpans = new ArrayList<>(gridSizes.length);
                        for (String gridSize : gridSizes) {
                            GridSpan span = GridSpan.parseGridSpan(gridSize);
                            if (span != null) {
                                possibleSpans.add(span);
                            }
                        }
                    }
                    // Pick the possible grid size closest to the configured one
                    GridSpan closestSpan = null;
                    int closestDistance = Integer.MAX_VALUE;
                    for (GridSpan span : possibleSpans) {
                        int columnDiff = span.columns - columnSpan;
                        int rowDiff = span.rows - rowSpan;
                        // Squared distance between spans; for a configured 5x6, candidate 4x5
                        // scores 1+1=2 and 5x5 scores 0+1=1, so 5x5 wins. Strict less-than keeps
                        // the earliest candidate on ties.
                        int distance = columnDiff * columnDiff + rowDiff * rowDiff;
                        if (distance < closestDistance) {
                            closestSpan = span;
                            closestDistance = distance;
                        }
                    }
                    if (closestSpan != null) {
                        setting = GridSizeSetting.fromSpan(closestSpan);
                    } else {
                        // With no parsable candidate, the user settings default is used.
                        setting = mUserSettings.mDefaultGridSizeSetting;
                    }
                }
                int defaultColumnSpan;
                int defaultRowSpan;
                if (setting != null) {
                    defaultColumnSpan = setting.mNumberOfColumns;
                    defaultRowSpan = setting.mNumberOfRows;
                } else {
                    // When the grid size setting is disabled, the default comes from resource
                    // integers instead.
                    Resources resources = mContext.getResources();
                    defaultColumnSpan =
                            resources.getInteger(R.integer.desktop_default_grid_columns);
                    defaultRowSpan =
                            resources.getInteger(R.integer.desktop_default_grid_rows);
                }

                // The grid is resized only when the target differs from the configured span.
                // Listeners and icon sizes are updated, no dialog is shown, and the update is not
                // forced.
                if (defaultColumnSpan != columnSpan || defaultRowSpan != rowSpan) {
                    boolean showRestoreDialog = false;
                    boolean updateListeners = true;
                    boolean updateIconSizes = true;
                    boolean forceUpdate = false;
                    updateGridSize(defaultColumnSpan, defaultRowSpan, showRestoreDialog,
                            updateListeners, updateIconSizes, forceUpdate);
                }
                // The chosen setting is stored as an override, so user settings report the grid
                // actually in use.
                if (setting != null) {
                    mUserSettings.setOverrideGridSize(setting);
                }
            }
        };

        configureModel(config.getItems(), configurator, onConfigCompletedCallback);
    }

    /**
     * Snapshots the page count, home page, grid columns and rows, leftmost position and view name
     * together with the items; it reads mGridData, so it needs a loaded model.
     */
    @Override
    public final Config createConfig() {
        DesktopConfig config = new DesktopConfig(mPreferences.mNumberOfPages,
                mPreferences.mHomePagePosition, mGridData.columns, mGridData.rows,
                mPreferences.mLeftmostPagePosition, getPageViewName());
        config.addItems(getConfigItems());
        return config;
    }

    @Override
    protected OnPackageChangeListener createOnPackageChangeListener() {
        return new DesktopOnPackageChangeListener();
    }

    @Override
    protected PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new DesktopOnPackagesLoadedListener();
    }

    /**
     * Keeps the first widget seen for each app widget id, in mItems order, and asks the
     * synchronizer to remove every later one with the same id. Only widgets the synchronizer
     * actually removed are reported as changes.
     */
    private boolean removeDuplicateWidgets(Collection<Item> collectedChanges) {
        boolean changed = false;
        // Widgets are collected into a separate list, so the removals below do not run while
        // mItems itself is being iterated.
        ArrayList<WidgetItem> widgets = new ArrayList<>();
        for (Item item : mItems) {
            if (item instanceof WidgetItem) {
                widgets.add((WidgetItem) item);
            }
        }
        // Each lookup in this list is a linear contains; for example, ids 7, 9, 7 remove only the
        // third widget.
        List<Integer> observedIds = new ArrayList<>();
        for (WidgetItem widget : widgets) {
            int id = widget.mAppWidgetId;
            if (observedIds.contains(id)) {
                if (mSynchronizer.removeDuringSync(widget)) {
                    collectedChanges.add(widget);
                    changed = true;
                }
            } else {
                observedIds.add(id);
            }
        }
        return changed;
    }

    /**
     * A location is inside when its span is positive and fits in the grid and its page lies in the
     * current range. With 4 columns, col 2 with colSpan 2 ends at 4 and fits, but colSpan 3 ends
     * at 5 and does not.
     */
    @Override
    protected final boolean isWithinBounds(ItemLocation position) {
        return position.grid.row >= 0 && position.grid.col >= 0
                && position.grid.rowSpan > 0 && position.grid.colSpan > 0
                && position.grid.row + position.grid.rowSpan <= mGridData.rows
                && position.grid.col + position.grid.colSpan <= mGridData.columns
                && position.page >= mPreferences.mLeftmostPagePosition
                && position.page <= mPreferences.getRightPagePosition();
    }

    /**
     * Synchronizer for this model. addDuringSync places items through the asynchronous location
     * finder, removal goes through removeItem, and replacement registers fresh widget ids or
     * creates fresh items at the old location.
     */
    @Override
    protected final ModelSynchronizer createSynchronizer() {
        return new ModelSynchronizer() {
            @Override
            public boolean addDuringSync(Item item) {
                // Widgets are placed even when another copy exists in a folder; for other items,
                // an item already present in a folder is not placed again.
                if (item instanceof WidgetItem) {
                    // Only place items with a valid install reason that were not installed by the user (4)
                    int installReason = mPackageHandler.getInstallReason(item.getPackageName());
                    if (installReason != -1 && installReason != 4) {
                        insertOnCustomizedLocation(item);
                    }
                } else if (!existsInFolder(item)) {
                    // Promise items skip the install reason check because they stand for a session
                    // in progress rather than an installed package.
                    if (item instanceof PromiseItem) {
                        insertOnCustomizedLocation((PromiseItem) item);
                    } else {
                        int installReason = mPackageHandler.getInstallReason(item.getPackageName());
                        if (installReason != -1 && installReason != 4) {
                            // Non-promise items are copied through ItemCreator, so the desktop
                            // gets its own instance rather than the one the sync offered.
                            Item copy = mItemCreator.createItem(item);
                            insertOnCustomizedLocation(copy);
                        }
                    }
                }
                // Always false: placement finishes in the finder callback, which adds and
                // publishes the item itself through addItemToDesktop.
                return false;
            }

            @Override
            public boolean removeDuringSync(Item item) {
                // Items of this package name are never removed during sync; they stay even when
                // the sync would drop them.
                if ("com.android.stk".equals(item.getPackageName())) {
                    return false;
                } else {
                    return removeItem(item);
                }
            }

            @Override
            public boolean replaceDuringSync(Item item, Item replacement) {
                // A widget replacement gets a new app widget id registered with the old item's
                // span and inherits its location and page view name; without a widget manager
                // nothing is changed.
                if (replacement instanceof WidgetItem) {
                    HomeAppWidgetManager hawm = HomeWidgetManagerFactory.sHomeAppWidgetManager;
                    if (hawm == null) {
                        return false;
                    }
                    removeItem(item);
                    WidgetItem wi = (WidgetItem) replacement;
                    int appWidgetId = hawm.registerAppWidgetIdSync(
                            wi.mPackageName, wi.mClassName, wi.mUser,
                            item.mLocation.grid.colSpan,
                            item.mLocation.grid.rowSpan);
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        WidgetItem widget = new WidgetItem(appWidgetId, wi.mPackageName,
                                wi.mClassName, wi.mUser);
                        widget.setLocation(item.mLocation);
                        widget.setPageViewName(item.getPageViewName());

                        return addItem(widget);
                    }
                } else if (replacement.supportsSimpleCreate() && removeItem(item)) {
                    replacement = replacement.create();
                    replacement.setLocation(item.mLocation);
                    return addItem(replacement);
                }
                return false;
            }
        };
    }

    /**
     * Asks CustomizedLocationFinder where this package belongs, using a ManualDesktopCustomization
     * over the current handlers; the answer arrives in a callback, and a null answer leaves the
     * item unplaced.
     */
    private void insertOnCustomizedLocation(Item item) {
        final Item itemToInsert = item;
        ManualDesktopCustomization manualDesktopCustomization = new ManualDesktopCustomization(
                mContext, mPackageHandler, mFolderManager, mStorage, false);
        CustomizedLocationFinder.findLocation(item.getPackageName(),
                manualDesktopCustomization, itemPosition -> {
            if (itemPosition == null) {
                return;
            }
            // A folder answer means joining a folder: the item is added only when the folder at
            // that location exists with the same name, otherwise it is dropped.
            if (itemPosition instanceof FolderItem) {
                FolderItem fItem = (FolderItem) itemPosition;
                Item existingItem = getItemAtLocation(fItem.mLocation);
                if (existingItem instanceof FolderItem &&
                        ((FolderItem) existingItem).mName.equals(fItem.mName)) {
                    mFolderManager.addItem((FolderItem) existingItem, itemToInsert);
                    syncFolder((FolderItem) existingItem);
                }
            } else if (itemToInsert instanceof WidgetItem &&
                    itemPosition instanceof WidgetItem) {
                // A widget answer for a widget item needs a new app widget id registered with the
                // customized span; without the manager or with an invalid id nothing is added.
                HomeAppWidgetManager hawm = HomeWidgetManagerFactory.sHomeAppWidgetManager;
                if (hawm == null) {
                    return;
                }
                WidgetItem widget = (WidgetItem) itemPosition;
                int appWidgetId = hawm.registerAppWidgetIdSync(widget.mPackageName,
                        widget.mClassName, widget.mUser,
                        widget.mLocation.grid.colSpan,
                        widget.mLocation.grid.rowSpan);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    WidgetItem newItem = new WidgetItem(appWidgetId,
                            widget.mPackageName, widget.mClassName, widget.mUser);
                    newItem.setLocation(widget.mLocation);
                    addItemToDesktop(newItem);
                }
            } else if (itemToInsert instanceof PromiseItem
                    && itemPosition instanceof WidgetItem) {
                // An install in progress whose customized slot is a widget becomes a
                // PromiseWidgetItem carrying the session id, placed at that slot.
                PromiseWidgetItem widgetItem = new PromiseWidgetItem(itemPosition.getPackageName(),
                        itemPosition.getClassName(), ((PromiseItem) itemToInsert).mSessionId);
                widgetItem.setLocation(itemPosition.mLocation);
                addItemToDesktop(widgetItem);
            } else {
                // Every other answer only lends its location; addItemToDesktop rejects it if the
                // location is outside the current grid or page range.
                itemToInsert.setLocation(itemPosition.mLocation);
                addItemToDesktop(itemToInsert);
            }
        });
    }

    /**
     * A null item is ignored. Otherwise the item is removed from the model, listeners are
     * notified, and only that item is written, with the callback passed on to the write.
     */
    public final void deleteItem(Item item, OnWriteCompletedCallback onWriteCompleted) {
        if (item == null) {
            return;
        }
        List<Item> changes = new ArrayList<>();
        deleteItem(item);
        notifyOnModelChanged();
        changes.add(item);
        writeModelToStorage(changes, onWriteCompleted);
    }

    /**
     * Batch form: all items are deleted before one notification and one write of the same list,
     * with no completion callback.
     */
    public final void deleteItems(List<Item> items) {
        for (Item item : items) {
            deleteItem(item);
        }
        notifyOnModelChanged();
        writeModelToStorage(items, null);
    }

    /**
     * Preferences are read first because the page range and configuration values are needed by
     * later steps. Stored grid data, when present, gets its portrait and landscape stage grids
     * recomputed for the current display before becoming mGridData.
     */
    @Override
    protected List<Item> doLoadModel() {
        readPreferences();
        GridData storedGridData = mStorage.getGridData(mPageViewName);
        if (storedGridData != null) {
            Context context = mContext;
            WindowManager windowManager = (WindowManager) context.getSystemService(
                    Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point sizePortraitLarge = new Point();
            Point sizePortraitSmall = new Point();
            // getCurrentSizeRange fills the smallest and largest sizes the display takes across
            // orientations; the largest size's y is used as the portrait height.
            display.getCurrentSizeRange(sizePortraitSmall, sizePortraitLarge);
            // The stored per-cell portrait width times the column count gives the portrait grid
            // width passed to the calculator.
            Grid horizontalDefaultPortraitGrid =
                    DesktopCellSizeCalculator.calculateStageGridPortrait(context,
                            storedGridData.columns, storedGridData.rows,
                            storedGridData.cellWidthPort * storedGridData.columns,
                            sizePortraitLarge.y);
            storedGridData.stageData.setHorizontalDefaultPortraitGrid(horizontalDefaultPortraitGrid);
            // The landscape stage grid is only recomputed when the portrait layout is also used in
            // landscape orientation.
            if (LayoutUtils.usePortraitLayoutInLandscapeOrientation(mContext)) {
                Grid horizontalLandscape =
                        DesktopCellSizeCalculator.calculateHorizontalStageGridLandscape(mContext,
                                storedGridData.cellWidthLand * storedGridData.columns);
                storedGridData.stageData.setHorizontalDefaultLandscapeGrid(horizontalLandscape);
            }
        }
        mGridData = storedGridData;
        // A fresh database sets and immediately stores the compress flag, so the first
        // compressItemsIfNeeded call, which then sees no old grid data, still places the items
        // into the new grid.
        if (mStorage.isNewDatabase()) {
            mUpgradePreferences.setShouldCompressDesktopItems();
            mUpgradePreferences.store();
        }
        List<Item> loadedItems = mStorage.getPageViewItems(mPageViewName);
        loadFolders(loadedItems);
        // Host widget ids with no matching widget item in the loaded list are released before the
        // items are returned.
        deleteWidgetsNotInModel(loadedItems);
        return loadedItems;
    }

    /**
     * Searches every page for a free xSpan by ySpan area, visiting pages in order of distance from
     * startPage; it returns null when no page has room.
     */
    protected final ItemLocation getFirstVacantLocation(int xSpan, int ySpan, int startPage) {
        return SearchUtil.getFirstVacantLocation(xSpan, ySpan, mItems, startPage,
                getPagePositions(mPreferences),
                mGridData.columns, mGridData.rows,
                SearchUtil.PageIteratorType.DISTANCE);
    }

    protected void readPreferences() {
        mPreferences.read();
        mUpgradePreferences.read();
        ConfigurationPreferenceManager configurationPreferences = mConfigurationPreferences;
        SharedPreferences sharedPreferences = configurationPreferences.getSharedPreferences();
        // A stored value of -1 means the value was never recorded; validateGridSizeOnStartup
        // treats -1 as unknown.
        configurationPreferences.mCurrentSmallestWidthDp =
                sharedPreferences.getInt("key_smallest_width_dp", -1);
        configurationPreferences.mOriginalSmallestWidthDp =
                sharedPreferences.getInt("key_original_smallest_width_dp", -1);
        configurationPreferences.mOverlayGridSizeIndex =
                sharedPreferences.getInt("key_overlay_grid_size_index", -1);
        // validateGridSizeOnStartup refuses to run until this flag is set, so readPreferences must
        // run first.
        configurationPreferences.mInitialized = true;
    }

    protected void storePreferences() {
        mPreferences.store();
        mUpgradePreferences.store();
    }

    /**
     * The store runs on the storage executor, off the calling thread; the page edits below call
     * this after changing page counts or positions.
     */
    public void storePreferencesAsync() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                storePreferences();
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * The old grid data is captured before updateGridData replaces it, so compression can move
     * items from the old geometry into the new one. Nothing is compressed or published when the
     * grid is unchanged and the update is not forced.
     */
    public final void updateGridSize(int columns, int rows, boolean showCompressDialog,
            boolean updateListeners, boolean updateIconSizes, boolean forceUpdate) {
        GridData oldData = mGridData;
        if (updateGridData(columns, rows, updateListeners, updateIconSizes, forceUpdate)) {
            ArrayList<Item> changes = new ArrayList<>();
            // Items that cannot fit anywhere in the new grid end up in changes and are published
            // by updateModel.
            compressItemsIfNeeded(changes, oldData, mGridData, showCompressDialog);
            updateModel(changes);
        }
    }

    /**
     * Uses the user's column and row settings and always refreshes icon sizes.
     */
    public final void updateGridSize(boolean showCompressDialog, boolean updateListeners,
            boolean forceUpdate) {
        updateGridSize(mUserSettings.getNumberOfDesktopGridColumns(),
                mUserSettings.getNumberOfDesktopGridRows(),
                showCompressDialog, updateListeners, true, forceUpdate);
    }

    /**
     * Recomputes cell geometry for the given span. changed is true when the result differs from
     * the current data or forceUpdate is set; since mGridData starts as null, the first
     * computation always counts as a change.
     */
    private boolean updateGridData(int columns, int rows, boolean broadcastListeners,
            boolean updateIconSizes, boolean forceUpdate) {
        GridData oldData = mGridData;
        GridData newData = DesktopCellSizeCalculator.calculateSize(mContext, columns, rows);
        boolean changed;
        if (!newData.equals(oldData) || forceUpdate) {
            Log.i(TAG, "Grid size changed from " + oldData + " to " + newData);
            if (updateIconSizes) {
                mUserSettings.updateIconSizesAndClearIconCacheIfNeededAsync(newData);
            }
            mGridData = newData;
            changed = true;
            if (broadcastListeners) {
                notifyGridSizeChanged();
            }
        } else {
            changed = false;
        }

        // Both widget managers get the new cell dimensions even when the grid data is unchanged.
        HomeAppWidgetManager hawm = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        if (hawm != null) {
            hawm.updateCellDimensions(newData);
        }

        HomeAdvWidgetManager hawgm = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (hawgm != null) {
            hawgm.updateCellDimensions(newData);
        }

        return changed;
    }

    /**
     * Returns the new rightmost position, or Integer.MAX_VALUE when the page limit is reached.
     * With leftmost -1 and 3 pages (right 1), appending gives 4 pages and returns 2.
     */
    public final int appendPage() {
        int result = Integer.MAX_VALUE;
        if (canAppendNewPage()) {
            int numberOfPages = mPreferences.mNumberOfPages + 1;
            mPreferences.setNumberOfPages(numberOfPages);
            result  = mPreferences.getRightPagePosition();
            notifyPageAdded(result);
            storePreferencesAsync();
        }
        return result;
    }

    /**
     * Grows the range leftwards: with leftmost 0, the new page is -1, and existing pages keep
     * their positions. Like appendPage, it returns Integer.MAX_VALUE when no page was added.
     */
    public final int prependPage() {
        int result = Integer.MAX_VALUE;
        if (canPrependNewPage()) {
            int numberOfPages = mPreferences.mNumberOfPages + 1;
            int page = mPreferences.mLeftmostPagePosition - 1;
            mPreferences.setLeftPagePosition(page);
            mPreferences.setNumberOfPages(numberOfPages);
            result  = page;
            notifyPageAdded(result);
            storePreferencesAsync();
        }
        return result;
    }

    private void notifyPageAdded(int page) {
        for (PageChangeListener listener : mPageChangeListeners.getListeners()) {
            listener.onPageAdded(page);
        }
    }

    private void notifyGridSizeChanged() {
        for (GridSizeChangeListener listener : mGridSizeChangeListeners.getListeners()) {
            listener.onGridSizeChanged();
        }
    }

    private void notifyWidgetUpdateStarted() {
        for (UpdateAppWidgetIdsListener listener : mUpdateWidgetIdsListeners) {
            listener.onUpdateWidgetIdsStarted();
        }
    }

    public final int getLeftPagePosition() {
        return mPreferences.mLeftmostPagePosition;
    }

    public final int getHomePagePosition() {
        return mPreferences.mHomePagePosition;
    }

    public final int getRightPagePosition() {
        return mPreferences.getRightPagePosition();
    }

    public final void setHomePagePosition(int position) {
        mPreferences.setHomePagePosition(position);
        storePreferencesAsync();
    }

    public final int getPageCount() {
        return mPreferences.mNumberOfPages;
    }

    /**
     * Returns null until the model is loaded; callers such as isSpaceAvailable and getPageIndex
     * check for that.
     */
    public final int[] getPagePositions() {
        if (!isLoaded()) {
            return null;
        }
        return getPagePositions(mPreferences);
    }

    /**
     * Positions run from the leftmost page upward; with leftmost -1 and 3 pages the result is [-1,
     * 0, 1]. A count below 1 still yields one position.
     */
    public static int[] getPagePositions(DesktopPreferenceManager preferences) {
        final int count = Math.max(1, preferences.mNumberOfPages);
        final int currentPage = preferences.mLeftmostPagePosition;
        int[] pagePositions = new int[count];
        for (int i = 0; i < count; ++i) {
            pagePositions[i] = currentPage + i;
        }
        return pagePositions;
    }

    public final DesktopPreferences getPreferences() {
        return mPreferences;
    }

    public final GridData getGridData() {
        return mGridData;
    }

    public GridSizeSetting getGridSizeSetting() {
        return mUserSettings.getGridSize();
    }

    public final int getRowSpan() {
        return mGridData.rows;
    }

    public final int getColumnSpan() {
        return mGridData.columns;
    }

    public final boolean canAppendNewPage() {
        return mPreferences.mNumberOfPages < MAX_NUMBER_PAGES;
    }

    /**
     * Prepending is refused while the user setting checked here is enabled, even when the page
     * limit would allow another page.
     */
    public final boolean canPrependNewPage() {
        return !mUserSettings.isGoogleNowPageOnDesktopEnabled() &&
                mPreferences.mNumberOfPages < MAX_NUMBER_PAGES;
    }

    /**
     * An item can be added when a new page can still be appended or when a free 1x1 cell exists
     * now.
     */
    public final boolean canItemBeAdded() {
        return canAppendNewPage() || isSpaceAvailable();
    }

    /**
     * Checks for a free 1x1 cell on any page, searching from the first position outward; false
     * before the model is loaded.
     */
    public final boolean isSpaceAvailable() {
        boolean ret = false;
        int[] pages = getPagePositions();
        if (pages != null) {
            ret = SearchUtil.getFirstVacantLocation(1, 1, mItems, pages[0], pages,
                    mGridData.columns, mGridData.rows,
                    SearchUtil.PageIteratorType.DISTANCE) != null;
        }
        return ret;
    }

    /**
     * Preferences are stored together with the item changes, and the current grid data is passed
     * to the storage sync.
     */
    @Override
    protected void doStoreModel(List<Item> changes, List<Item> addedFromMoreApps) {
        storePreferences();
        mStorage.syncPageViewItems(mPageViewName, changes, addedFromMoreApps, mGridData);
    }

    /**
     * Re-requests resources for every item that is not an ActivityItem. A call made while a
     * request is pending only sets a flag, and the all-resources callback replays it once the
     * request finishes.
     */
    public final void updateResources() {
        if (!isLoaded() || mIsDestroyed || mResourceHandler == null) {
            return;
        }
        if (mPendingLoadRequest == null) {
            List<Item> changedItems = new ArrayList<>();
            for (Item item : mItems) {
                if (!(item instanceof ActivityItem)) {
                    changedItems.add(item);
                }
            }
            // An empty list leaves mPendingLoadRequest null, so no completion callback is
            // expected.
            if (!changedItems.isEmpty()) {
                mPendingLoadRequest = mResourceHandler.updateResources(changedItems,
                        mOnAllResourcesBatchLoadedCallback, mMainThreadHandler);
            }
        } else {
            // A load is in progress; update once it has finished
            mNeedsResourceUpdate = true;
        }
    }

    /**
     * Stops late customization notifications before the base teardown runs.
     */
    @Override
    public void onDestroy() {
        if (mLateCustomizationHandler != null) {
            mLateCustomizationHandler.mLateCustomizationListeners.remove(this);
        }
        super.onDestroy();
    }

    @Override
    protected final boolean syncItems(Collection<Item> items) {
        // Full sync of mItems against installed packages and folders; changed items are added to
        // the given collection.
        return SyncHelper.sync(mSynchronizer, mItems, mPackageHandler, mFolderManager, items,
                true, true);
    }

    /**
     * Moves the per-item resource callback from the old handler to the new one. Resources are
     * loaded only if the model is already loaded; otherwise continueInitilization registers and
     * loads later.
     */
    @Override
    public final void setResourceHandler(ResourceHandler handler) {
        if (mResourceHandler != null) {
            mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        }
        mResourceHandler = handler;
        if (mResourceHandler != null && isLoaded()) {
            mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback,
                    mMainThreadHandler);
            loadAllResources();
        }
    }

    /**
     * Installs the user started are ignored; any other session gets a promise item placed through
     * the customized location lookup.
     */
    @Override
    protected final void onInstallStarted(PackageInstallerHandler.InstallSession session) {
        if (session.isStartedByUser()) {
            return;
        }
        PromiseItem promiseItem = new PromiseItem(session);
        insertOnCustomizedLocation(promiseItem);
    }

    /**
     * Requests resources in two batches: home page items first, which fires the home page
     * callback, then all other items. The second request becomes mPendingLoadRequest.
     */
    private void loadAllResources() {
        ArrayList<Item> homePageItems = new ArrayList<Item>();
        ArrayList<Item> otherPageItems = new ArrayList<Item>();
        int homePage = mPreferences.mHomePagePosition;
        for (Item item : mItems) {
            int page = item.mLocation.page;
            if (page == homePage) {
                homePageItems.add(item);
            } else {
                otherPageItems.add(item);
            }
        }
        mResourceHandler.loadResources(homePageItems, mOnHomePageResourcesBatchLoadedCallback,
                mMainThreadHandler);
        // Load the remaining pages in order of distance from the home page
        final int page = mPreferences.mHomePagePosition;
        // Sorting by distance from the home page; with home page 2, items on pages 1 and 3 come
        // before page 0 and page 5. Collections.sort is stable, so equal distances keep mItems
        // order.
        Collections.sort(otherPageItems, new Comparator<Item>() {
            @Override
            public int compare(Item lho, Item rho) {
                return Integer.compare(Math.abs(lho.mLocation.page - page),
                        Math.abs(rho.mLocation.page - page));
            }
        });
        mPendingLoadRequest = mResourceHandler.loadResources(otherPageItems,
                mOnAllResourcesBatchLoadedCallback, mMainThreadHandler);
    }

    /**
     * Widgets whose host view was last updated for another orientation have their resource
     * refreshed. A host view with an undefined update orientation is left alone.
     */
    public final void warmUpWidgets() {
        if (mResourceHandler == null || !isLoaded()) {
            return;
        }
        Configuration configuration = mContext.getResources().getConfiguration();
        int orientation = configuration.orientation;
        for (Item item : mItems) {
            if (!(item instanceof WidgetItem)) {
                continue;
            }
            ResourceItem resourceItem = mResourceHandler.getResource(item);
            if (!(resourceItem instanceof AppWidgetResource)) {
                continue;
            }
            AppWidget appWidget = ((AppWidgetResource) resourceItem).mWidget;
            if (appWidget == null) {
                continue;
            }
            HomeAppWidgetHostView hostView = (HomeAppWidgetHostView) appWidget.mAppWidgetHostView;
            if (hostView != null && hostView.getUpdateOrientation() != Configuration.ORIENTATION_UNDEFINED
                    && hostView.getUpdateOrientation() != orientation) {
                mResourceHandler.updateResource(item);
            }
        }
    }

    final void notifyItemChangedFromResource(Item item) {
        notifyOnModelItemChanged(item);
    }

    /**
     * pagePos is an index into pagePositions, not a position. The new page takes index pagePos+1
     * and pages to its right move one position right; it returns Integer.MAX_VALUE when no page
     * was inserted.
     */
    private int insertPageOnRightSide(int pagePos, int[] pagePositions) {
        int result = Integer.MAX_VALUE;
        if (canAppendNewPage() && pagePos < pagePositions.length) {
            int numberOfPages = mPreferences.mNumberOfPages;
            mPreferences.setNumberOfPages(numberOfPages + 1);
            // With positions [0,1,2] and pagePos 0, the count becomes 4 and the result is position
            // 1.
            result = getPagePositions(mPreferences)[pagePos + 1];
            // Shift the items on all pages to the right of pagePos one page further right
            for (int i = pagePositions.length - 1; i > pagePos; --i) {
                List<Item> items = getItemsOnPage(pagePositions[i]);
                for (Item item : items) {
                    item.mLocation.page++;
                }
            }
        }
        return result;
    }

    @Override
    protected final ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        // Each loaded resource is reported to listeners as a change of its item.
        return (item, resource) -> notifyItemChangedFromResource(item);
    }

    /**
     * Returns false before the model is loaded or when no free area of that span exists from
     * startPage outward; otherwise the item is placed and published through addItemToDesktop.
     */
    public final boolean addItemAtFirstVacantLocation(Item item,
            int xSpan, int ySpan, int startPage) {
        if (getPagePositions() != null) {
            ItemLocation vacant = getFirstVacantLocation(xSpan, ySpan, startPage);
            if (vacant != null) {
                item.setLocation(vacant);
                return addItemToDesktop(item);
            }
        }
        return false;
    }

    /**
     * Searches outward from position 0; if everything is full it appends one page and searches
     * again, and returns false if the page limit blocks the append.
     */
    public final boolean addItemAtFirstVacantLocationOrNewPage(Item item, int xSpan, int ySpan) {
        if (addItemAtFirstVacantLocation(item, xSpan, ySpan, 0)) {
            return true;
        }
        if (appendPage() == Integer.MAX_VALUE) {
            return false;
        }
        return addItemAtFirstVacantLocation(item, xSpan, ySpan, 0);
    }

    /**
     * The item is added only inside the current grid and page range. A successful add is synced
     * against packages, and updateModel publishes whatever that sync changed.
     */
    public final boolean addItemToDesktop(Item item) {
        boolean result = false;
        if(isWithinBounds(item.mLocation)) {
            result = addItem(item);
        }
        if (result) {
            ArrayList<Item> changes = new ArrayList<>();
            syncItem(item, changes);
            updateModel(changes);
        }
        return result;
    }

    /**
     * Returns UNDEFINED_ERROR when the shortcut's package fails validation. Otherwise, unless
     * duplicates are allowed, an existing matching shortcut gives EXISTS. The search for a free
     * cell starts at the home page.
     */
    public final ShortcutManager.CreationStatus addShortcutToDesktop(ShortcutItem item,
            boolean doNotCheckForDuplicate, OnWriteCompletedCallback callback) {
        Item existingItem = ShortcutUtils.findShortcutDuplicate(item, mItems);
        ShortcutManager.CreationStatus result;
        int page = mPreferences.mHomePagePosition;
        if (!ShortcutUtils.isPackageValid(mPackageHandler, item)) {
            result = ShortcutManager.CreationStatus.UNDEFINED_ERROR;
        } else if (doNotCheckForDuplicate || existingItem == null) {
            ItemLocation vacant = getFirstVacantLocation(1, 1, page);
            // A full desktop gets one appended page; NO_SPACE results if the page limit prevents
            // it or the new page is somehow still full.
            if (vacant == null) {
                page = appendPage();
                if (page != Integer.MAX_VALUE) {
                    vacant = getFirstVacantLocation(1, 1, page);
                }
            }
            if (vacant != null) {
                item.setLocation(vacant);
                item.setPageViewName(mPageViewName);
                // CREATED only when the add-and-persist call reports success; the callback goes to
                // that call.
                boolean saved = addItemsAndUpdatePersistentStorage(
                        Collections.singletonList(item), callback);
                result = saved ? ShortcutManager.CreationStatus.CREATED :
                    ShortcutManager.CreationStatus.UNDEFINED_ERROR;
            } else {
                result = ShortcutManager.CreationStatus.NO_SPACE;
            }
        } else {
            result = ShortcutManager.CreationStatus.EXISTS;
        }
        return result;
    }

    /**
     * If the model was destroyed meanwhile, the replacements are unregistered rather than added.
     * Otherwise those that addItems put into folders are taken out of the list and unregistered,
     * and the rest get their resources loaded; initialization then continues in every case.
     */
    private void continueInitilizationWithReplacedItems(ReplacementManager replacementManager,
            ArrayList<Item> collectedChanges, boolean changed, GridData oldGridData,
            List<Item> replacedItems) {
        if (!replacedItems.isEmpty()) {
            if (mIsDestroyed) {
                replacementManager.unregisterItems(replacedItems);
            } else {
                List<Item> folderItems = addItems(replacedItems);
                if (!folderItems.isEmpty()) {
                    replacedItems.removeAll(folderItems);
                    replacementManager.unregisterItems(folderItems);
                }
                if (mResourceHandler != null) {
                    mResourceHandler.loadResources(new ArrayList<>(replacedItems));
                }
            }
        }
        continueInitilization(collectedChanges, changed, oldGridData);
    }

    /**
     * Final load steps: compress into the current grid, prune leftover items, load resources,
     * register tips, folders and late customization, then mark the model loaded, notify listeners,
     * and write only if something changed.
     */
    private void continueInitilization(ArrayList<Item> collectedChanges, boolean changed,
            GridData oldGridData) {
        final ArrayList<Item> replacedItems = new ArrayList<Item>();
        // The compression dialog is only allowed during an app update. Items compression could not
        // place anywhere are returned in replacedItems rather than kept in mItems.
        changed |= compressItemsIfNeeded(replacedItems, oldGridData, mGridData,
                mAppUpdateChecker.mIsAppUpdate);
        // Preferences are synced again because compression may have placed items on pages outside
        // the stored range.
        changed |= syncPreferences();
        if (!replacedItems.isEmpty()) {
            // This synchronizer only removes items from the leftover list, so items that the
            // package sync would drop are taken out before the leftovers are recorded as changes.
            ModelSynchronizer synchronizer = new ModelSynchronizer() {
                @Override
                public boolean addDuringSync(Item item) {
                    return false;
                }

                @Override
                public boolean removeDuringSync(Item item) {
                    return replacedItems.remove(item);
                }

                @Override
                public boolean replaceDuringSync(Item item, Item replacement) {
                    return false;
                }
            };
            SyncHelper.sync(synchronizer, replacedItems, mPackageHandler, mFolderManager,
                    collectedChanges, false);
            collectedChanges.addAll(replacedItems);
            // Leftover items are destroyed through ItemCreator on a separate thread, after being
            // added to the changes to write.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (Item item : replacedItems) {
                        mItemCreator.destroyItem(item);
                    }
                }
            }).start();
        }
        if (mResourceHandler != null) {
            mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback,
                    mMainThreadHandler);
            loadAllResources();
        }

        // Tip items are registered with the tip manager by tip id; a later tip with the same id
        // replaces the earlier entry.
        for (Item item : mItems) {
            if (item instanceof TipItem) {
                TipManager tipManager = mTipManager;
                TipItem tipItem = (TipItem) item;
                int tipId = tipItem.mTipId;
                tipManager.mTipItems.put(tipId, tipItem);
            }
        }

        changed |= prepareForHomeV8UpgradeIfNeeded();

        mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);

        // Pending late customization is applied now if it is ready; a missing or stub
        // customization registers this model to apply it when onLateCustomizationStarted fires.
        if (!mPreferences.mLateCustomizationDone) {
            LateCustomization lc = mLateCustomizationHandler.getLateCustomization();
            if (lc == null || lc.mIsStub) {
                mLateCustomizationHandler.mLateCustomizationListeners.add(this);
            } else {
                addLateCustomizationItems();
            }
        }

        // The model is marked loaded before listeners are notified, so they see a loaded model
        // when they read it.
        setModelLoaded();
        notifyOnModelChanged();
        if (changed) {
            writeModelToStorage(collectedChanges);
        }
    }

    /**
     * Hook for extra upgrade preparation; returning true makes continueInitilization write the
     * model. Here it does nothing.
     */
    protected boolean prepareForHomeV8UpgradeIfNeeded() {
        return false;
    }

    /**
     * Releases host widget ids that no loaded widget item uses. It runs only from API level O,
     * needs the widget manager, and returns early when the list has no widgets, so an empty
     * desktop releases nothing.
     */
    private static void deleteWidgetsNotInModel(List<Item> items) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        HomeAppWidgetManager appWidgetManager =
                HomeWidgetManagerFactory.sHomeAppWidgetManager;
        if (appWidgetManager == null) {
            return;
        }
        HashSet<Integer> widgetIds = new HashSet<>();
        for (Item item : items) {
            if (item instanceof WidgetItem) {
                widgetIds.add(((WidgetItem) item).mAppWidgetId);
            }
        }
        if (widgetIds.isEmpty()) {
            return;
        }
        HomeAppWidgetHost appWidgetHost = appWidgetManager.mHomeAppWidgetHost;
        for (int widgetId : appWidgetHost.getAppWidgetIds()) {
            if (!widgetIds.contains(widgetId)) {
                appWidgetHost.deleteAppWidgetId(widgetId);
            }
        }
    }

    /**
     * The two id arrays are paired by index, and the old array's length sets the number of pairs.
     * Remapped widgets are listed as changes and synced when packages are initialized. The
     * callback runs directly when nothing changed.
     */
    public final void updateAppWidgetIds(int[] oldAppWidgetIds, int[] newAppWidgetIds,
            final OnWriteCompletedCallback onWriteCompleted) {
        ArrayList<WidgetItem> widgetItems = new ArrayList<>();
        for (Item item : mItems) {
            if (item instanceof WidgetItem) {
                widgetItems.add((WidgetItem) item);
            }
        }
        List<Item> changes = mapOldWidgetsToNewWidgets(
                oldAppWidgetIds, newAppWidgetIds, widgetItems);
        boolean changed = false;
        if (!changes.isEmpty()) {
            changed = true;
            notifyWidgetUpdateStarted();
        }
        if (mPackageHandler.mInitialized.get()) {
            changed = syncItems(changes) || changed;
        }
        if (changed) {
            notifyOnModelChanged();
            writeModelToStorage(changes, onWriteCompleted);
        } else {
            onWriteCompleted.onWriteCompleted();
        }
    }

    /**
     * For each pair, the widget holding the old id is replaced by a new WidgetItem with the new
     * id, the same provider and the same location and page view name. The old item goes into the
     * returned changes.
     */
    private List<Item> mapOldWidgetsToNewWidgets(int[] oldAppWidgetIds, int[] newAppWidgetIds,
            ArrayList<WidgetItem> widgetItems) {
        List<Item> changes = new ArrayList<>();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        for (int i = 0; i < oldAppWidgetIds.length; i++) {
            int oldAppWidgetId = oldAppWidgetIds[i];
            int newAppWidgetId = newAppWidgetIds[i];
            WidgetItem oldWidgetItem = findWidgetById(widgetItems, oldAppWidgetId);
            if (oldWidgetItem == null) {
                continue;
            }
            AppWidgetProviderInfo providerInfo =
                    appWidgetManager.getAppWidgetInfo(newAppWidgetId);
            // The swap happens only when the new id's provider has the same package and class as
            // the old widget; an unknown id gives null info and is skipped.
            boolean sameProvider = providerInfo != null
                    && oldWidgetItem.mPackageName.equals(providerInfo.provider.getPackageName())
                    && oldWidgetItem.mClassName.equals(providerInfo.provider.getClassName());
            if (!sameProvider) {
                continue;
            }
            WidgetItem newWidgetItem =
                    new WidgetItem(newAppWidgetId, oldWidgetItem.mPackageName,
                            oldWidgetItem.mClassName,
                            oldWidgetItem.mUser);
            newWidgetItem.setLocation(oldWidgetItem.mLocation);
            newWidgetItem.setPageViewName(oldWidgetItem.getPageViewName());
            // Removing the matched widget from the candidate list stops a repeated old id from
            // matching the same item twice.
            widgetItems.remove(oldWidgetItem);
            removeItem(oldWidgetItem);
            changes.add(oldWidgetItem);
            addItem(newWidgetItem);
        }
        return changes;
    }

    private static WidgetItem findWidgetById(List<WidgetItem> widgetItems, int id) {
        for (WidgetItem widget : widgetItems) {
            if (widget.mAppWidgetId == id) {
                return widget;
            }
        }
        return null;
    }

    @Override
    public final void onLateCustomizationStarted() {
        addLateCustomizationItems();
    }

    /**
     * Maps a page position to its index; with leftmost -1, position 1 is index 2. Returns -1 when
     * the position is outside the range or the model is not loaded.
     */
    private int getPageIndex(int targetPageNumber) {
        int[] pageNumbers = getPagePositions();
        if (null != pageNumbers) {
            for (int i = 0; i < pageNumbers.length; i++) {
                if (pageNumbers[i] == targetPageNumber) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first item in mItems order whose location overlaps, or null when the area is
     * free.
     */
    private Item getItemOverlappingLocation(ItemLocation location) {
        int itemCount = mItems.size();
        for (int i = 0; i < itemCount; ++i) {
            Item item = mItems.get(i);
            if (location.overlaps(item.mLocation)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Reserves the item's target area in a GroupItemMover built for its page, packs the page's
     * items around that reservation, and returns the vacant cell closest to the target with the
     * target's span. Returns null when the item or its location is null or no vacant cell is
     * found.
     */
    public final GridRect reserveLocationAndPackItems(Item item) {
        if (item == null || item.mLocation == null) {
            return null;
        }

        // Target location of the item
        GridRect targetLocation = item.mLocation.grid;
        int page = item.mLocation.page;

        // Prepare group item mover
        GroupItemMover mover = new GroupItemMover(mGridData.columns, mGridData.rows);
        List<Item> items = getItemsOnPage(page);
        mover.resetWidgetAndIconLocations(items, null);

        // Reserve the area that we would like to move to.
        mover.reserveLocation(targetLocation, false);

        // Try to pack items, this would make items move from the statically reserved area.
        mover.packItems(items, false);

        // If the provided location is null, return null
        if (targetLocation == null) {
            return null;
        }

        /* Get the current closest vacant location */
        GroupItemMover.GroupItem closestVacantLocation =
                mover.getClosestVacantLocation(mover.mGridMap,
                        mover.gridToIndex(targetLocation), mover.mItems);

        /* If there is a vacant location, create the location and
         * return it. Otherwise return null. */
        if (closestVacantLocation != null) {
            GridRect closestVacantRect = new GridRect();

            closestVacantRect.set(targetLocation);
            closestVacantRect.col = mover.indexToCol(closestVacantLocation.itemIndex);
            closestVacantRect.row = mover.indexToRow(closestVacantLocation.itemIndex);

            return closestVacantRect;
        } else {
            return null;
        }
    }

    /**
     * Searches for a free area with the item's span, starting at its page. On success the location
     * is overwritten in place and the item is added to changes; otherwise the item is unchanged.
     */
    private boolean setFirstVacantLocationFor(Item item, List<Item> changes) {
        ItemLocation vacantLocation = getFirstVacantLocation(
                item.mLocation.grid.colSpan,
                item.mLocation.grid.rowSpan,
                item.mLocation.page);
        if (vacantLocation != null) {
            item.mLocation.set(vacantLocation);
            changes.add(item);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans page indexes from firstIndex for the first page with a free 1x1 cell the mover can
     * reserve, and writes that page and cell into targetItemLocation. When every page is full, it
     * appends one page and tries there; it returns that page's items, or null when no cell was
     * reserved.
     */
    private List<Item> setFirstAvailableLocation(GroupItemMover mover,
            int firstIndex, ItemLocation targetItemLocation) {
        int[] pageNumbers = getPagePositions();
        List<Item> resultingItems = null;
        GridRect reservedArea = null;
        if (null == pageNumbers) {
            return null;
        }
        int i;
        for (i = firstIndex; i < pageNumbers.length; i++) {
            resultingItems = getItemsOnPage(pageNumbers[i]);
            reservedArea = reserveFirstAvailableLocationOnPage(mover, resultingItems);
            if (null != reservedArea) {
                break;
            }
        }
        if (null != reservedArea) {
            targetItemLocation.page = pageNumbers[i];
            // The target grid is overwritten with the reserved 1x1 rectangle, so the item's span
            // becomes 1x1 here.
            targetItemLocation.grid.set(reservedArea);
        } else {
            // After the append, i holds a page position, not an index; it is replaced by the new
            // rightmost position before use.
            i = appendPage();
            if (i != Integer.MAX_VALUE) {
                i = getRightPagePosition();
                resultingItems = getItemsOnPage(i);
                reservedArea = reserveFirstAvailableLocationOnPage(mover, resultingItems);
                if (null != reservedArea) {
                    targetItemLocation.page = i;
                    targetItemLocation.grid.set(reservedArea);
                }
            }
        }
        return reservedArea == null ? null : resultingItems;
    }

    /**
     * Resets the mover to the page's items, then tries cells row by row, left to right; the first
     * 1x1 cell the mover accepts is returned.
     */
    private GridRect reserveFirstAvailableLocationOnPage(GroupItemMover mover,
            List<Item> items) {
        mover.resetWidgetAndIconLocations(items, null);
        GridRect rect = new GridRect();
        rect.col = 0;
        rect.row = 0;
        rect.colSpan = 1;
        rect.rowSpan = 1;
        for (int i = 0; i < mGridData.rows; i++) {
            for (int j = 0; j < mGridData.columns; j++) {
                rect.col = j;
                rect.row = i;
                if (mover.reserveLocation(rect, false)) {
                    return rect;
                }
            }
        }
        return null;
    }

    /**
     * Moves the item to the first free cell on a later page, then packs that page. Any item pushed
     * off a page cascades to the next page, appending pages as needed. The returned list holds
     * every item whose location changed.
     */
    public final List<Item> moveItemToNextPage(Item item) {
        GroupItemMover mover =
                new GroupItemMover(mGridData.columns, mGridData.rows);
        int page = item.mLocation.page;
        List<Item> changes = new ArrayList<Item>();
        int pageIndex = getPageIndex(page);
        // An item whose page is outside the range falls back to the plain vacancy search from its
        // page.
        if (pageIndex < 0) {
            setFirstVacantLocationFor(item, changes);
            return changes;
        }
        List<Item> itemsOnReservedPage =
                setFirstAvailableLocation(mover, pageIndex + 1, item.mLocation);
        if (null == itemsOnReservedPage) {
            setFirstVacantLocationFor(item, changes);
            return changes;
        }
        changes.add(item);
        // The index of the page chosen for the item; each spilled item is then tried on the
        // following index.
        int reservedIndex = getPageIndex(item.mLocation.page);
        mover.packItems(itemsOnReservedPage, true);
        // Items pushed off a page are moved on to the following pages
        Item spilledItem = mover.removeSpillOverItem();
        while (spilledItem != null) {
            reservedIndex++;
            // Past the last page a page is appended; at the page limit the spilled item falls back
            // to the vacancy search, and the cascade stops there.
            if (reservedIndex >= mPreferences.mNumberOfPages) {
                page = appendPage();
                if (page == Integer.MAX_VALUE) {
                    setFirstVacantLocationFor(spilledItem, changes);
                    return changes;
                }
                reservedIndex = mPreferences.mNumberOfPages - 1;
            }
            List<Item> items = setFirstAvailableLocation(
                    mover, reservedIndex, spilledItem.mLocation);
            if (null == items) {
                setFirstVacantLocationFor(spilledItem, changes);
                return changes;
            }
            changes.add(spilledItem);
            mover.packItems(items, true);
            spilledItem = mover.removeSpillOverItem();
        }
        return changes;
    }

    /**
     * Does nothing unless auto packing is enabled. Each page named by the given items is packed
     * once, around the grid rect of the first item on that page, and the result is true when any
     * page's restore returned a result.
     */
    public final boolean packItems(List<Item> items) {
        if (!UserSettings.isAutoPackItemsEnabled()) {
            return false;
        }
        boolean result = false;
        ArrayList<Integer> pages = new ArrayList<Integer>();
        int lastPageNumber = Integer.MAX_VALUE;
        List<Item> itemsOnPage = null;
        for (Item item : items) {
            int pageNumber = item.mLocation.page;
            // Items of the same page listed one after another share one getItemsOnPage query.
            if (pageNumber != lastPageNumber || itemsOnPage == null) {
                itemsOnPage = getItemsOnPage(pageNumber);
                lastPageNumber = pageNumber;
            }
            if (!pages.contains(pageNumber)) {
                GridRect targetRect = item.mLocation.grid;
                GroupItemMover groupMover = new GroupItemMover(mGridData.columns, mGridData.rows);
                groupMover.resetWidgetAndIconLocations(itemsOnPage, targetRect);
                result |= groupMover.restore(itemsOnPage, null) != null;
                pages.add(pageNumber);
            }
        }
        return result;
    }

    /**
     * pageIndex is a page position. Items on that page are deleted, and items on later pages move
     * left only when the page was interior. Removing an edge page instead moves the leftmost
     * position or shrinks the count.
     */
    public final void deletePage(int pageIndex) {
        List<Item> changes = getItemsOnPage(pageIndex);
        for (Item item : changes) {
            deleteItem(item);
        }

        if (pageIndex != mPreferences.mLeftmostPagePosition &&
                pageIndex != getRightPagePosition()) {
            for (Item item : mItems) {
                int iPage = item.mLocation.page;
                if (iPage > pageIndex) {
                    item.mLocation.page = iPage - 1;
                }
            }
        }
        int startPage = mPreferences.mLeftmostPagePosition;
        int homePage = mPreferences.mHomePagePosition;
        // With pages 0..4, home 2 and page 1 deleted, later items move from 2..4 to 1..3 and home
        // becomes 1. Deleting the leftmost page advances the leftmost position, and the home page
        // with it if the home page was the deleted one.
        if (pageIndex == startPage) {
            mPreferences.setLeftPagePosition(startPage + 1);
            if (pageIndex == homePage) {
                setHomePagePosition(homePage + 1);
            }
        }
        else if (homePage >= pageIndex) {
            setHomePagePosition(homePage - 1);
        }
        mPreferences.setNumberOfPages(mPreferences.mNumberOfPages - 1);
        for (PageChangeListener listener : mPageChangeListeners.getListeners()) {
            listener.onPageDeleted(pageIndex);
        }
        // Only the deleted items are passed as changes to the write.
        writeModelToStorage(changes);
    }

    /**
     * Makes the home page the leftmost page by moving every non-empty page left of it to the right
     * end, nearest page first, then renumbers so the leftmost page is 0.
     */
    public final void moveAllPagesToRightSideOfHomePage() {
        int homePage = mPreferences.mHomePagePosition;
        int leftPage = mPreferences.mLeftmostPagePosition;
        if (homePage == leftPage) {
            return;
        }
        int currentHomePage = mPreferences.mHomePagePosition;
        int numberOfPages = mPreferences.mNumberOfPages;
        int rightPage = mPreferences.getRightPagePosition();
        // Drop empty pages at the right end, keeping at least one page and the home page
        int newNumberOfPages;
        // Empty pages at the right end are dropped first, but never the home page or the last
        // remaining page.
        for (newNumberOfPages = numberOfPages; isPageEmpty(rightPage) && newNumberOfPages > 1
                && rightPage > currentHomePage; newNumberOfPages--, rightPage--) {
        }
        boolean pagesRemoved;
        if (newNumberOfPages != numberOfPages) {
            mPreferences.setNumberOfPages(newNumberOfPages);
            pagesRemoved = true;
        } else {
            pagesRemoved = false;
        }
        // Move the non-empty pages left of the home page to the right end
        int lastPage = mPreferences.getRightPagePosition();
        // Empty pages left of the home page are dropped rather than moved.
        for (int page = homePage - 1; page >= leftPage; page--) {
            List<Item> itemsOnPage = getItemsOnPage(page);
            if (!itemsOnPage.isEmpty()) {
                lastPage++;
                for (Item item : itemsOnPage) {
                    item.mLocation.page = lastPage;
                }
            }
        }
        // With pages 0..3 all non-empty and home 2, page 1 moves to 4 and page 0 to 5; the range
        // becomes 2..5 and is then renumbered to 0..3 with home 0.
        int newRightPage = pagesRemoved ? lastPage + 1 : lastPage;
        mPreferences.setLeftPagePosition(homePage);
        mPreferences.setNumberOfPages(newRightPage - homePage + 1);
        // Normalize page positions so that the leftmost page is 0
        int offset = mPreferences.mLeftmostPagePosition;
        if (offset != 0) {
            for (Item item : mItems) {
                item.mLocation.page -= offset;
            }
            mPreferences.setLeftPagePosition(0);
            mPreferences.setHomePagePosition(mPreferences.mHomePagePosition - offset);
        }
        notifyOnModelChanged();
        writeModelToStorage();
    }

    public final boolean isWallpaperHintNeeded() {
        return mPreferences.mIsWallpaperHintNeeded;
    }

    /**
     * Clears the hint flag and marks preferences changed only if the flag was set, so an already
     * cleared hint does not count as a change; the model is written either way.
     */
    public final void setWallpaperHintNeeded() {
        mPreferences.mChanged.set(mPreferences.mChanged.get()
                || mPreferences.mIsWallpaperHintNeeded);
        mPreferences.mIsWallpaperHintNeeded = false;
        writeModelToStorage();
    }

    public final void addGridSizeChangeListener(GridSizeChangeListener listener) {
        mGridSizeChangeListeners.addListener(listener);
    }

    public final void removeGridSizeChangeListener(GridSizeChangeListener listener) {
        mGridSizeChangeListeners.removeListener(listener);
    }

    /**
     * A null listener list is ignored; nothing is ever added to it through this class.
     */
    public final void removeOnResourceBatchLoadedListener(
            OnHomePageResourcesBatchLoadedCallback callback) {
        if (mOnHomePageResourcesBatchLoadedListeners != null) {
            mOnHomePageResourcesBatchLoadedListeners.remove(callback);
        }
    }

    /**
     * Picks the grid size to use after a smallest-width change and records the new width. It needs
     * readPreferences to have run first and does nothing when the grid size setting is disabled.
     */
    public final void validateGridSizeOnStartup() {
        if (!mUserSettings.mIsGridSizeSettingEnabled) {
            return;
        }
        if (!mConfigurationPreferences.mInitialized) {
            throw new IllegalStateException("Attempt to read data before initialization");
        }
        int currentSmallestWidthDp = mConfigurationPreferences.mCurrentSmallestWidthDp;
        int smallestScreenWidthDp =
                mContext.getResources().getConfiguration().smallestScreenWidthDp;
        // A stored width of -1 counts as changed, because no real screen reports that width.
        boolean widthChanged = currentSmallestWidthDp != smallestScreenWidthDp;
        // The width-change path runs only when a width was stored and either this is not an app
        // update or the grid has already been clamped.
        if (currentSmallestWidthDp != -1
                && (!mAppUpdateChecker.mIsAppUpdate || mGridSizeClampedAfterFotaUpgrade)) {
            if (widthChanged) {
                Resources resources = mContext.getResources();
                // The starting target is the default grid size, 4x4 below 360dp of smallest width
                // and the resource default otherwise, clamped to the valid index range.
                GridSizeSetting defaultSetting = smallestScreenWidthDp < 360
                        ? GridSizeSetting.fromColsAndRows(4, 4)
                        : GridSizeSetting.fromString(
                                resources.getString(R.string.default_grid_size), resources);
                int targetIndex = GridSizeIndexUtils.clampIndex(defaultSetting.mIndex, resources);
                if (!mConfigurationPreferences.mInitialized) {
                    throw new IllegalStateException("Attempt to read data before initialization");
                }
                int originalSmallestWidthDp = mConfigurationPreferences.mOriginalSmallestWidthDp;
                if (!mConfigurationPreferences.mInitialized) {
                    throw new IllegalStateException("Attempt to read data before initialization");
                }
                int overlayGridSizeIndex = mConfigurationPreferences.mOverlayGridSizeIndex;
                // When both the original width and the overlay index were recorded, the target is
                // moved relative to the overlay index: one step larger on a wider screen and one
                // step smaller on a narrower one. An equal width uses the overlay index clamped.
                if (originalSmallestWidthDp != -1 && overlayGridSizeIndex != -1) {
                    if (smallestScreenWidthDp > originalSmallestWidthDp) {
                        int nextLargerIndex = GridSizeIndexUtils.getNextLargerIndex(
                                overlayGridSizeIndex, resources);
                        if (nextLargerIndex != -1) {
                            // On a wider screen the target is at least the next larger index, and
                            // the largest index is used when there is none.
                            targetIndex = Math.max(nextLargerIndex, targetIndex);
                        } else {
                            targetIndex = GridSizeIndexUtils.getLargestIndex(resources);
                        }
                    } else if (smallestScreenWidthDp < originalSmallestWidthDp) {
                        int nextSmallerIndex = GridSizeIndexUtils.getNextSmallerIndex(
                                overlayGridSizeIndex, resources);
                        if (nextSmallerIndex != -1) {
                            targetIndex = Math.min(nextSmallerIndex, targetIndex);
                        } else {
                            targetIndex = GridSizeIndexUtils.getSmallestIndex(resources);
                        }
                    } else {
                        targetIndex = GridSizeIndexUtils.clampIndex(overlayGridSizeIndex, resources);
                    }
                }
                GridSizeSetting setting = GridSizeSetting.fromIndex(targetIndex);
                GridSizeSetting gridSize = mUserSettings.getGridSize();
                // The current size is kept when it is possible and already on the far side of the
                // target: an index at least the target after widening, at most the target after
                // narrowing. The override is written only when a different setting object was
                // chosen.
                int currentIndex = gridSize.mIndex;
                // Keep the current grid size if it is possible and already on the right side of the target
                if (mUserSettings.isGridSizeSettingPossible(gridSize)
                        && (currentSmallestWidthDp < smallestScreenWidthDp
                                ? currentIndex >= targetIndex : currentIndex <= targetIndex)) {
                    setting = gridSize;
                }
                if (gridSize != setting) {
                    mUserSettings.setOverrideGridSize(setting);
                }
            }
        } else {
            // On first run or during an app update, the current grid index is only clamped into
            // the valid range, and the flag lets a later call reach the width logic.
            int currentIndex = mUserSettings.getGridSize().mIndex;
            int clampedIndex = GridSizeIndexUtils.clampIndex(currentIndex, mContext.getResources());
            if (currentIndex != clampedIndex) {
                mUserSettings.setOverrideGridSize(GridSizeSetting.fromIndex(clampedIndex));
            }
            mGridSizeClampedAfterFotaUpgrade = true;
        }
        // The new width is stored in memory and in shared preferences, so the next call compares
        // against it.
        if (widthChanged) {
            mConfigurationPreferences.mCurrentSmallestWidthDp = smallestScreenWidthDp;
            SharedPreferences.Editor editor =
                    mConfigurationPreferences.getSharedPreferences().edit();
            editor.putInt("key_smallest_width_dp", smallestScreenWidthDp);
            editor.apply();
        }
    }

    /**
     * Widens the page range to include every item's page and recenters the home page when it lies
     * outside. With pages 0..2 and items on -1 and 4, the range becomes -1..4 with 6 pages, and a
     * home page of 7 moves to (-1+4)/2 = 1. With no items nothing changes.
     */
    private boolean syncPreferences() {
        boolean changed = false;
        int startPagePosition = mPreferences.mLeftmostPagePosition;
        int rightPagePosition = mPreferences.getRightPagePosition();
        int minPagePosition = Integer.MAX_VALUE;
        int maxPagePosition = Integer.MIN_VALUE;
        for (Item item : mItems) {
            int page = item.mLocation.page;
            if (page < minPagePosition) {
                minPagePosition = page;
            }
            if (page > maxPagePosition) {
                maxPagePosition = page;
            }
        }
        if (minPagePosition < startPagePosition) {
            mPreferences.setLeftPagePosition(minPagePosition);
            mPreferences.setNumberOfPages(
                    mPreferences.mNumberOfPages + startPagePosition - minPagePosition);
            startPagePosition = minPagePosition;
            changed = true;
        }
        if (rightPagePosition < maxPagePosition) {
            mPreferences.setNumberOfPages(mPreferences.mNumberOfPages + maxPagePosition - rightPagePosition);
            rightPagePosition = maxPagePosition;
            changed = true;
        }
        int homePagePosition = mPreferences.mHomePagePosition;
        if (homePagePosition < startPagePosition || homePagePosition > rightPagePosition) {
            mPreferences.setHomePagePosition((startPagePosition + rightPagePosition) / 2);
            changed = true;
        }
        return changed;
    }

    /**
     * Turns each late customization package with an install session into a promise item. Two or
     * more are grouped into a folder given the customization's folder name, one is added on its
     * own, and none adds nothing.
     */
    private void addLateCustomizationItems() {
        LateCustomization lateCustomization =
                mLateCustomizationHandler.getLateCustomization();
        if (lateCustomization == null) {
            return;
        }

        PackageInstallerHandler pHandler = mPackageHandler.mPackageInstallerHandler;
        ArrayList<Item> packageInstallerItems = new ArrayList<>();

        for (String packageName : lateCustomization.mPackageNames) {
            PackageInstallerHandler.InstallSession session =
                    pHandler.getInstallSession(packageName);
            if (session != null) {
                PromiseItem item = new PromiseItem(session);
                packageInstallerItems.add(item);
            }
        }

        if (packageInstallerItems.size() > 1) {
            FolderItem folder = mItemCreator.createFolder(packageInstallerItems);
            folder.mName = lateCustomization.mFolderName;
            addLateCustomizationItem(folder);
        } else if (packageInstallerItems.size() == 1) {
            addLateCustomizationItem(packageInstallerItems.get(0));
        }
    }

    /**
     * Places the late customization item in a 1x1 cell whose page, row and column come from
     * resources, clamped into the current page range and grid.
     */
    private void addLateCustomizationItem(Item item) {
        item.setPageViewName(getPageViewName());

        Resources res = mContext.getResources();
        int page = res.getInteger(R.integer.late_customization_folder_location_pane);
        int row = res.getInteger(R.integer.late_customization_folder_location_row);
        int column = res.getInteger(R.integer.late_customization_folder_location_col);

        page = MathUtil.clamp(page,
                mPreferences.mLeftmostPagePosition, mPreferences.getRightPagePosition());
        row = MathUtil.clamp(row, 0, mGridData.rows - 1);
        column = MathUtil.clamp(column, 0, mGridData.columns - 1);
        ItemLocation targetLocation = new ItemLocation(page, column, row, 1, 1);

        List<Item> overlappingItems = new ArrayList<>();
        Item overlappingItem = getItemOverlappingLocation(targetLocation);
        // An item already in that cell is moved to the first vacant area near the target page.
        // With no room, an InternalFunctionItem blocks the whole operation, while any other
        // occupant is removed.
        if (overlappingItem != null) {
            ItemLocation vacantLocation = getFirstVacantLocation(
                    overlappingItem.mLocation.grid.colSpan,
                    overlappingItem.mLocation.grid.rowSpan,
                    targetLocation.page);

            if (vacantLocation != null) {
                overlappingItem.setLocation(vacantLocation);
            } else if (overlappingItem instanceof InternalFunctionItem) {
                Log.e(TAG, "Failed to create folder for late customization: "
                        + "no vacant place to move apptray button");
                return;
            } else {
                boolean result = removeItem(overlappingItem);
                if (result) {
                    overlappingItems.add(overlappingItem);
                }
            }
        }

        item.setLocation(targetLocation);
        addItem(item);
        // Customization is marked done once an item is placed, so continueInitilization does not
        // apply it again on a later load.
        if (!mPreferences.mLateCustomizationDone) {
            mPreferences.mLateCustomizationDone = true;
            mPreferences.mChanged.set(true);
        }
        // Removed occupants are passed to updateModel as changes.
        updateModel(overlappingItems);
    }

    /**
     * Expects items sorted by page. For each original page with items, a new page is inserted
     * right after it, and that page's items fill it and further inserted pages. Placed items are
     * added to mItems and taken out of the list; the rest stay for the caller.
     */
    private void addItemsOnPageInsertedOnRightSide(ArrayList<Item> itemsToAdd) {
        int[] oldPagePositions = getPagePositions(mPreferences);
        int[] updatedPagePositions = getPagePositions(mPreferences);
        int pagesAdded = 0;
        int itemPageNumber = Integer.MIN_VALUE;
        for (Iterator<Item> iterator = itemsToAdd.iterator(); iterator.hasNext();) {
            Item item = iterator.next();
            ItemLocation itemLocation = item.mLocation;
            int itemPage = itemLocation.page;
            int itemPageIndex = -1;
            for (int i = 0; i < oldPagePositions.length; ++i) {
                if (oldPagePositions[i] == itemPage) {
                    itemPageIndex = i;
                    break;
                }
            }
            // An item on a page outside the original range ends the whole pass, leaving it and
            // every later item unplaced.
            if (itemPageIndex == -1) {
                break;
            }
            // pagesAdded shifts the original index past pages inserted earlier. With positions
            // [0,1], after one page is inserted after page 0, old page 1 sits at index 2, so the
            // next page goes in at index 3.
            int pageIndex = itemPageIndex + pagesAdded;
            // Insert a new page to the right of each original page that has items to add
            if (itemLocation.page != itemPageNumber) {
                itemPageNumber = itemLocation.page;
                if (!canAppendNewPage()) {
                    break;
                }
                int pageCreationResult = insertPageOnRightSide(pageIndex, updatedPagePositions);
                if (pageCreationResult == Integer.MAX_VALUE) {
                    break;
                }
                updatedPagePositions = getPagePositions(mPreferences);
                pagesAdded++;
                pageIndex++;
            }
            // The LINEAR search starts at the inserted page; when it finds no room, another page
            // is inserted after it, until the page limit stops the loop.
            while (item != null) {
                ItemLocation newItemLocation = SearchUtil.getFirstVacantLocation(
                        itemLocation.grid.colSpan,
                        itemLocation.grid.rowSpan,
                        mItems,
                        updatedPagePositions[pageIndex],
                        updatedPagePositions,
                        mGridData.columns,
                        mGridData.rows,
                        SearchUtil.PageIteratorType.LINEAR);
                if (newItemLocation != null) {
                    item.setLocation(newItemLocation);
                    mItems.add(item);
                    iterator.remove();
                    item = null;
                } else if (canAppendNewPage()) {
                    if (insertPageOnRightSide(pageIndex, updatedPagePositions) == Integer.MAX_VALUE) {
                        return;
                    }
                    updatedPagePositions = getPagePositions(mPreferences);
                    pagesAdded++;
                    pageIndex++;
                } else {
                    item = null;
                }
            }
        }
    }

    /**
     * Fits the desktop items into newData. Nothing is done when the grid is unchanged, or when
     * there is no old grid and no stored compress flag. Items that cannot be placed anywhere are
     * added to outToBeDeleted. It returns whether items were resized or moved.
     */
    private boolean compressItemsIfNeeded(List<Item> outToBeDeleted, GridData oldData,
            GridData newData, boolean isUpgradeFromEarlierVersion) {
        if ((oldData != null && oldData.equals(newData))
                || (oldData == null && !mUpgradePreferences.shouldCompressDesktopItems())) {
            return false;
        }
        mUpgradePreferences.setShouldCompressDesktopItems();
        List<Item> relocatedItems = new ArrayList<>();
        DesktopGridSizeChangeHelper desktopModelHelper =
                new DesktopGridSizeChangeHelper(mItems, oldData, newData);
        int[] pagePositions = getPagePositions(mPreferences);
        boolean changed = false;
        // Each non-empty page is first scaled and compressed by the helper; items the helper
        // cannot keep are collected in relocatedItems.
        for (int page : pagePositions) {
            List<Item> items = getItemsOnPage(page);
            if (!items.isEmpty()) {
                ArrayList<DesktopGridSizeChangeHelper.ResizableItem> resizedItems = new ArrayList<>();
                changed |= desktopModelHelper.calculateNeededSpaceAndScaleFixedSizeWidgets(
                        items, relocatedItems, resizedItems);
                changed |= desktopModelHelper.compressAndResizeItems(
                        items, relocatedItems, resizedItems);
            }
        }
        // Items still out of bounds afterwards are taken out of mItems and queued for relocation.
        for (Iterator<Item> iterator = mItems.iterator(); iterator.hasNext();) {
            Item item = iterator.next();
            if (!isWithinBounds(item.mLocation)) {
                relocatedItems.add(item);
                iterator.remove();
            }
        }
        // Items larger than the new grid cannot be placed anywhere
        for (Iterator<Item> iterator = relocatedItems.iterator(); iterator.hasNext();) {
            Item item = iterator.next();
            ItemLocation location = item.mLocation;
            // An item wider or taller than the whole new grid fits on no page and is deleted
            // straight away.
            if (location.grid.colSpan > mGridData.columns
                    || location.grid.rowSpan > mGridData.rows) {
                outToBeDeleted.add(item);
                iterator.remove();
            }
        }

        if (isUpgradeFromEarlierVersion && (changed || !relocatedItems.isEmpty())) {
            DialogFactory.showDialog(
                    DialogFactory.Action.UPGRADE_CHANGE_GRID_SIZE.mDialogTag,
                    new UpgradeChangeGridSizeDialogFragment());
        }

        // With nothing to relocate, the flag change is stored and the helper's result is returned.
        if (relocatedItems.isEmpty()) {
            mUpgradePreferences.store();
            return changed;
        }

        // First try to place each item on its own page
        int[] itemPage = new int[1];
        for (Iterator<Item> iterator = relocatedItems.iterator(); iterator.hasNext();) {
            Item item = iterator.next();
            ItemLocation itemLocation = item.mLocation;
            itemPage[0] = itemLocation.page;
            ItemLocation newItemLocation = SearchUtil.getFirstVacantLocation(
                    itemLocation.grid.colSpan,
                    itemLocation.grid.rowSpan,
                    mItems,
                    itemPage[0],
                    itemPage,
                    mGridData.columns,
                    mGridData.rows,
                    SearchUtil.PageIteratorType.DISTANCE);
            if (newItemLocation != null) {
                item.setLocation(newItemLocation);
                mItems.add(item);
                iterator.remove();
            }
        }

        // Once relocation has been needed, the method returns true from here on.
        if (relocatedItems.isEmpty()) {
            return true;
        }

        // Sorting by page groups items per page, so the next step inserts one new page after each
        // source page.
        Collections.sort(relocatedItems, new AppComparators.PageComparator());
        addItemsOnPageInsertedOnRightSide((ArrayList<Item>) relocatedItems);

        if (relocatedItems.isEmpty()) {
            return true;
        }

        // The last pass tries every page, nearest to the item's page first; anything still left is
        // deleted.
        for (Iterator<Item> iterator = relocatedItems.iterator(); iterator.hasNext();) {
            Item item = iterator.next();
            ItemLocation itemLocation = item.mLocation;
            ItemLocation newItemLocation = SearchUtil.getFirstVacantLocation(
                    itemLocation.grid.colSpan,
                    itemLocation.grid.rowSpan,
                    mItems,
                    itemLocation.page,
                    getPagePositions(mPreferences),
                    mGridData.columns, mGridData.rows,
                    SearchUtil.PageIteratorType.DISTANCE);
            if (newItemLocation != null) {
                item.setLocation(newItemLocation);
                mItems.add(item);
                iterator.remove();
            }
        }

        if (!relocatedItems.isEmpty()) {
            for (Iterator<Item> iterator = relocatedItems.iterator(); iterator.hasNext();) {
                outToBeDeleted.add(iterator.next());
                iterator.remove();
            }
        }

        return true;
    }

    /**
     * Collects the advanced widgets whose package name is a prefix of the class name of any frame
     * in the throwable's stack trace; each widget is listed at most once.
     */
    public final List<Item> getAllAdvWidgetItemsInPackageCausingException(Throwable ex) {
        ArrayList<Item> advWidgetItems = new ArrayList<>();
        StackTraceElement[] stackTrace = ex.getStackTrace();
        for (Item item : mItems) {
            if (!(item instanceof AdvWidgetItem)) {
                continue;
            }
            AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
            String packageName = advWidgetItem.getPackageName();
            for (StackTraceElement trace : stackTrace) {
                String className = trace.getClassName();
                if (className != null && className.startsWith(packageName)) {
                    advWidgetItems.add(advWidgetItem);
                    break;
                }
            }
        }
        return advWidgetItems;
    }

    /**
     * Returns the first advanced widget whose id equals the given UUID, or null when none matches.
     */
    public final AdvWidgetItem findAdvWidgetItemWithUuid(UUID uuid) {
        for (Item item : mItems) {
            if (item instanceof AdvWidgetItem) {
                AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
                if (advWidgetItem.mAdvWidgetId.equals(uuid)) {
                    return advWidgetItem;
                }
            }
        }
        return null;
    }
}
