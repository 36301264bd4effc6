/*
 * Base presenter for page views that can launch items picked from local search. A search action
 * arrives as an action string and a suggestion id; the id is resolved against the search adapter's
 * entries, then an activity or shortcut is launched, counted in statistics, moved to the front of
 * the search suggestions and tracked, while a folder is opened, paging to it first when needed.
 * Before a search is shown, prepareSearchModelsForLaunch rebuilds the adapter from the registered
 * models and attaches observers to them. onDestroy releases the models and the adapter contents.
 */
package com.velnenor.home.search;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.apptray.AppTrayModel;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.PageViewPresenter;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.search.entry.LocalAppEntry;
import com.velnenor.home.search.suggest.PopularGenreManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.statistics.IddTracking;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingInput;
import com.velnenor.home.statistics.TrackingTarget;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

public abstract class SearchablePageViewPresenter extends PageViewPresenter {

    protected final SearchableModelsWrapper mSearchableModelsWrapper;
    private final SearchSuggestionsModel mSearchSuggestionsModel;
    /**
     * Static, so the count is shared by every presenter in the process; it drives the sampling of
     * launch events.
     */
    private static long sSessionSearchAppStartCount = 0;

    protected final PopularGenreManager mGenreManager;

    protected SearchablePageViewPresenter(Scene scene,
            Model model,
            IntentHandler intentHandler,
            DialogHandler dialogHandler,
            FragmentHandler fragmentHandler,
            PackageHandler packageHandler,
            StatisticsManager statisticsManager,
            SearchableModelsWrapper searchableModelsWrapper,
            UserSettings userSettings,
            AppContextMenuManager appContextMenuManager) {
        super(scene, model, intentHandler, dialogHandler, fragmentHandler,
                packageHandler, statisticsManager, userSettings, appContextMenuManager);
        mSearchableModelsWrapper = searchableModelsWrapper;

        mSearchSuggestionsModel = HomeApplication.getSearchSuggestionsModel(mContext);

        mGenreManager = StorageManager.getGenreManager(mContext);
    }

    /**
     * Trigger 3 gives soft_keyboard/enter, 1 gives device/enter, and any other value gesture/tap.
     */
    protected static TrackingInput getInputTracking(int id) {
        switch (id) {
            case 3:
                return TrackingInput.create("soft_keyboard",
                        "enter");
            case 1:
                return TrackingInput.create("device",
                        "enter");
            default:
                return TrackingInput.create("gesture",
                        "tap");
        }
    }

    /**
     * Returns false only when no activity can handle the intent; any other exception from
     * startActivity reaches the caller.
     */
    protected static boolean startActivitySafely(Activity activity, Intent intent) {
        boolean success = false;
        try {
            activity.startActivity(intent);
            success = true;
        } catch (ActivityNotFoundException e) {
            // Reported to the caller as a failed start
        }
        return success;
    }

    protected static void trackSearchStarted(String trackingLabel) {
        GaTracking.sendEvent("ClassicMode_Search", "SearchClicked", trackingLabel, 1);
    }

    /**
     * Integer.MIN_VALUE means no suggestion id and yields null without a search. Otherwise the
     * adapter's backing-map keys are scanned and the first entry with a matching id supplies its
     * model item.
     */
    protected final Item getItemFromSearchId(int suggestionId) {
        Item item = null;
        if (suggestionId != Integer.MIN_VALUE) {
            for (LocalAppEntry entry : mSearchableModelsWrapper.mSearchAdapterHelper
                                                                        .mDataSet.mBackingMap.keySet()) {
                if (entry.suggestionId == suggestionId) {
                    item = entry.modelItem;
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Hook for subclasses; receives true when the id matched no item and false when the action is
     * not a launch.
     */
    protected void handleFailedSearch(boolean failedDueToMissingItem) {
    }

    protected final void handleSearchItemAction(String action, int itemId, Rect itemRect,
            int actionOrigin, int actionTrigger, String query) {
        // The item is resolved before the action is checked, so an unknown id fails even for a
        // non-launch action.
        Item item = getItemFromSearchId(itemId);
        if (item == null) {
            handleFailedSearch(true);
            return;
        }

        if ("com.velnenor.home.search.intent.action.LAUNCH_ITEM".equals(action)) {
            // Subclass hook run before any launch, folder opening included.
            prepareForSearchActivityLaunch();
            // With no query the action came from the recent suggestions, so the tracked view is
            // recent instead of local_search.
            String viewName = !TextUtils.isEmpty(query) ? "local_search" : "recent";
            if (item instanceof ActivityItem) {
                ActivityItem activityItem = (ActivityItem)item;

                launchApplication(activityItem, itemRect);
                mStatisticsManager.incrementStartCount(item);
                // Moves the launched activity to the front of the suggestions and persists them.
                mSearchSuggestionsModel.notifyAppLaunched(item);
                TrackingInput trackingInput = getInputTracking(actionTrigger);
                TrackingTarget trackingTarget = new TrackingTarget("application",
                        activityItem.mClassName, activityItem.mPackageName, viewName, null,
                        actionOrigin);
                IddTracking.trackLaunch("search", trackingInput, trackingTarget);
            } else if (item instanceof ShortcutItem) {
                final ShortcutItem shortcutItem = (ShortcutItem)item;
                // Shortcuts launch with a scene animation that starts from the item's rectangle.
                ShortcutUtils.launchShortcut(shortcutItem,
                                             HomeAnimationUtils.makeLaunchAnimation(mScene,itemRect),
                                             itemRect, mContext);

                mStatisticsManager.incrementStartCount(item);
                mSearchSuggestionsModel.notifyAppLaunched(item);
                TrackingInput trackingInput = getInputTracking(actionTrigger);
                Intent shortcutIntent = shortcutItem.getIntent();
                // A shortcut without an intent is tracked with an empty action name.
                TrackingTarget trackingTarget = new TrackingTarget("shortcut",
                        shortcutIntent != null ? shortcutIntent.getAction() : "",
                        shortcutItem.mPackageName, viewName, null, actionOrigin);
                IddTracking.trackLaunch("search", trackingInput, trackingTarget);

            } else if (item instanceof FolderItem) {
                FolderItem folderItem = (FolderItem)item;
                int targetPage = folderItem.mLocation.page;
                PageViewGroup pageViewGroup = mPageViewGroup;
                // A folder on the current page opens at once; otherwise the group pages to it and
                // tries again when the animation finishes.
                if (targetPage == pageViewGroup.getCurrentPagePosition()) {
                    openFolderOnCurrentPage(folderItem, pageViewGroup);
                } else {
                    // Open the folder once the page holding it has been reached
                    pageViewGroup.setCurrentPage(targetPage,
                            new Animation.Listener.Adapter() {
                                @Override
                                public void onFinish(Animation animation) {
                                    // The page is read again at the end, and the folder opens only
                                    // if the group is on that page then, so a page change before
                                    // the animation finishes leaves it closed.
                                    int targetPage1 = folderItem.mLocation.page;
                                    if (pageViewGroup.getCurrentPagePosition() == targetPage1) {
                                        openFolderOnCurrentPage(folderItem, pageViewGroup);
                                    }
                                }
                            });
                }
            } else {
                // Other item types return here, so they are not counted for sampling.
                return;
            }

            // The counter covers activity, shortcut and folder launches. An event goes out on
            // launches 1, 1 + rate, 1 + 2 × rate and so on; the first carries a value of 1 and
            // later ones the sample rate, so with a rate of 10 launch 1 sends 1 and launch 11
            // sends 10. A rate of zero or below sends nothing.
            sSessionSearchAppStartCount++;
            long sampleRate = GaTracking.getSampleRateSearchAppStart();
            if (item != null && sampleRate > 0 && (sSessionSearchAppStartCount - 1) % sampleRate == 0) {
                long eventRate = sSessionSearchAppStartCount > 1 ? sampleRate : 1;
                GaTracking.sendEvent("ClassicMode_Search", "ItemLaunched",
                        GaTracking.getTrackingName(item), eventRate);
            }
        } else {
            handleFailedSearch(false);
        }
    }

    @Override
    public void onDestroy() {
        // The wrapper's models and the helper's stored data are cleared before the parent tears
        // down.
        mSearchableModelsWrapper.mModels.clear();
        mSearchableModelsWrapper.mSearchAdapterHelper.clearModel();
        super.onDestroy();
    }

    /**
     * Does nothing when there is no current page or the view found by the folder's unique id is
     * not a folder view; otherwise opens it with the mode and grid chosen for this page view.
     */
    final void openFolderOnCurrentPage(FolderItem folderItem, PageViewGroup pageViewGroup) {
        PageView currentPageView = pageViewGroup.getCurrentPageView();
        if (currentPageView != null) {
            PageItemView pageItemView = currentPageView
                    .getItemView(folderItem.mUniqueId);
            if (pageItemView instanceof FolderItemView) {
                String pageBackgroundString = mModel.getPageViewName();
                int position = FolderOpener.getOpenFolderNormalMode(pageBackgroundString);
                FolderItemView folderItemView = (FolderItemView) pageItemView;
                Grid openGridId = getOpenFolderGrid();
                mFolderOpener.open(folderItemView, position, openGridId,
                        mModel.getPageViewName(), mAddItemListener);
            }
        }
    }

    protected void prepareForSearchActivityLaunch() {
    }

    /**
     * Rebuilds the search adapter from scratch: clears it, registers it for resource-loaded
     * callbacks on its main-thread handler, stores each model with its grid id and attaches an
     * observer per model. Listeners are notified only after every model is stored.
     */
    protected final void prepareSearchModelsForLaunch() {
        SearchableModelsWrapper searchableModelsWrapper = mSearchableModelsWrapper;
        SearchAdapterHelper adapterHelper = searchableModelsWrapper.mSearchAdapterHelper;
        // Read-only view of the wrapper's map, not a copy.
        Map<Model, Integer> models = Collections.unmodifiableMap(searchableModelsWrapper.mModels);
        adapterHelper.clearModel();

        // Created on the calling thread, which must have a Looper; it is handed to every observer
        // together with its runnable.
        Handler handler = new Handler();
        adapterHelper.mResourceHandler
                .addOnResourceLoadedCallback(adapterHelper, adapterHelper.mMainThreadHandler);
        // The app tray model is stored first
        LinkedList<Model> sortedModels = new LinkedList<>();
        for (Model model : models.keySet()) {
            // An app tray model goes to the head and the others follow in map order; with two app
            // tray models, the one found later ends up first.
            if (model instanceof AppTrayModel) {
                sortedModels.addFirst(model);
            } else {
                sortedModels.add(model);
            }

        }
        for (Model model : sortedModels) {
            // Each key came from this same map, so a grid id is present to unbox.
            int gridId = models.get(model);
            Runnable runnable = new StoreModelRunnable(adapterHelper, model, gridId);
            // The model is stored now; the same store is wrapped in the runnable given to the
            // observer.
            adapterHelper.storeModel(model, gridId);
            SearchAdapterHelper.DelayedModelObserver observer = new SearchAdapterHelper
                    .DelayedModelObserver(handler, runnable);
            model.addModelObserver(observer);
            // The observer is also recorded in the helper's static map with only a weak reference
            // to its model.
            SearchAdapterHelper.sModelObservers.put(observer, new WeakReference<Model>(model));
        }
        adapterHelper.mAreModelsStored = true;
        adapterHelper.notifySearchUpdateListeners();
        // Pruning runs last, after every model is in the helper, so shortcut suggestions are
        // checked against the full set of stored items.
        mSearchSuggestionsModel.removeNonSearchableShortcutItems(mSearchableModelsWrapper);
    }
}
