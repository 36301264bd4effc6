/*
 * Builds and maintains the online app-recommendation part of a search result container: a heading,
 * suggestion entries from a local cache or a remote requester, a loading indicator while more are
 * fetched, and an optional Facebook native-ad promotion. The constructor adds the heading and
 * starts loadSuggestions, which uses cached suggestions when present and otherwise requests new
 * ones. Each finished load bumps a counter that hideRecommendationsHeaderIfNoResults checks before
 * it shows or hides the heading. Package-install events trigger update, which drops suggestions
 * for apps now installed and tops the list up. Container changes are reported through
 * NotifyContainerChanged, and onDestroy releases the ad, the pending runnable, the requester and
 * the package listener.
 */
package com.velnenor.home.search.suggest;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.internal.DisplayAdController;
import com.facebook.ads.internal.protocol.c;
import com.facebook.ads.internal.server.AdPlacementType;
import com.velnenor.home.R;
import com.velnenor.home.XperiaServicesReceiver;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.search.NotifyContainerChanged;
import com.velnenor.home.search.SearchEntryContainer;
import com.velnenor.home.search.entry.FacebookPromotionEntry;
import com.velnenor.home.search.entry.HeadingEntry;
import com.velnenor.home.search.entry.LoadingEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.statistics.IddTracking;
import com.velnenor.home.statistics.TrackingInput;
import com.velnenor.home.statistics.TrackingTarget;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.CompatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Processes and manages online suggestions content
 */
public final class OnlineSuggestionsModel {

    /**
     * Default wait after a failed promotion load before tryToShowFacebookPromotion will try again.
     */
    static final long FACEBOOK_ERROR_RETRY_INTERVAL = TimeUnit.HOURS.toMillis(1);
    /**
     * Shorter wait used only when the ad error code is 1000, which is tracked as "device_offline".
     */
    static final long FACEBOOK_NETWORK_ERROR_RETRY_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    /**
     * Shared container of all search entries; this model inserts its heading, suggestions, loading
     * indicator and promotion into it and reports each change to mNotifyContainerChanged.
     */
    final SearchEntryContainer mSuggestionEntries;
    /**
     * The promotion entry now in the container; null means none is shown, so
     * tryToShowFacebookPromotion may load one.
     */
    public FacebookPromotionEntry mFacebookPromotionEntry;
    public NativeAd mFacebookNativeAd;
    /**
     * Set once an ad load starts and cleared by the posted promotion runnable or by onError, so
     * only one load runs at a time.
     */
    public boolean mPromotionIsLoading;

    /**
     * Upper bound from resources; appendRecommendations sends no request once this many
     * suggestions exist.
     */
    private final int mMaximumRecommendationCount;
    private final LoadingEntry mLoadingEntry;

    /**
     * Process-wide cache obtained through SuggestionCache.getInstance; requested suggestions are
     * stored here and read back by loadSuggestions.
     */
    public final SuggestionCache mSuggestionCache;
    private final PackageHandler mPackageHandler;

    /**
     * Not final because loadSuggestions cancels it and swaps in a fresh AppMetadataRequester
     * before a new request.
     */
    public Requester mAppMetadataRequester;

    /**
     * Created by loadSuggestions only when the container holds no ONLINE_HEADING entry; its title
     * and subtitle flags drive the visible heading.
     */
    private HeadingEntry mRecommendationsHeader;
    /**
     * Obtained from StorageManager in the constructor and exposed for callers; the shown methods
     * do not read it.
     */
    public final DismissedAppManager mDismissedAppManager;

    public final Context mContext;

    /**
     * Lower bound from resources; when fewer suggestions remain after a cache load or an update,
     * appendRecommendations asks for more.
     */
    public final int mMinimumRecommendationCount;

    /**
     * Incremented by onLoadFinished for each completed load path; the heading is only changed once
     * it reaches mExpectedInitialLoadCount.
     */
    private int mFinishedInitialLoadCount;
    private int mExpectedInitialLoadCount;

    /**
     * Time of the last promotion load error in milliseconds, or 0 when there is none;
     * tryToShowFacebookPromotion compares it with mFacebookLoadErrorRetryInterval.
     */
    long mFacebookLoadErrorTime;
    long mFacebookLoadErrorRetryInterval;
    final NotifyContainerChanged mNotifyContainerChanged;

    /**
     * Kept so onDestroy can remove the promotion runnable if it has been posted but not yet run.
     */
    public Runnable mAddFacebookPromotionRunnable;

    /**
     * Constructor which loads suggestions.
     * @param context The context
     * @param suggestions The suggestion entries to be shown
     * @param notifyContainerChanged Container client to be notified when
     *            data has changed
     * @param packageHandler The package handler
     */
    public OnlineSuggestionsModel(Context context,
            final SearchEntryContainer suggestions, NotifyContainerChanged notifyContainerChanged,
            PackageHandler packageHandler) {
        // A requester exists from the start, so canPerformRequest and onDestroy can use it even
        // before loadSuggestions replaces it.
        mAppMetadataRequester = new AppMetadataRequester();
        mSuggestionEntries = suggestions;
        mNotifyContainerChanged = notifyContainerChanged;
        mSuggestionCache = SuggestionCache.getInstance(context);
        Resources resources = context.getResources();

        // Both bounds are read once here and never change for the life of this model.
        mMinimumRecommendationCount = resources
                .getInteger(R.integer.search_min_number_online_recommendations);

        mMaximumRecommendationCount = resources
                .getInteger(R.integer.search_max_number_online_recommendations);
        mLoadingEntry = new LoadingEntry();

        mDismissedAppManager = StorageManager.getDismissedAppManager(context);

        mFinishedInitialLoadCount = 0;
        // Only one load has to finish before the heading may be hidden; nothing in this class
        // raises this value, so the first onLoadFinished call (1 >= 1) already allows it.
        mExpectedInitialLoadCount = 1;

        mPackageHandler = packageHandler;
        // mMainThreadHandler and mOnPackageChangeListener are field initializers, which run before
        // this constructor body, so both are non-null here and package callbacks arrive on the
        // main thread.
        mPackageHandler.addOnPackageChangeListener(mOnPackageChangeListener, mMainThreadHandler);

        mContext = context;
        // Must come after mContext is set, because loadSuggestions reads the heading string and
        // the network state through mContext.
        loadSuggestions();
    }

    /**
     * Check if a request can be performed
     * @param context
     * @param dataRequester
     * @return true if a request can be performed
     */
    public static boolean canPerformRequest(Context context, Requester dataRequester) {
        // Both conditions must hold: no request already running on this requester, and a network
        // connection as reported by CompatUtils.
        return (!dataRequester.isRequesting() && CompatUtils.hasInternetConnection(context));
    }

    /**
     * Clears the cache asynchronously
     * @param context The context
     */
    public static void clearCacheAsynchronously(final Context context) {
        // The cache instance is fetched on the calling thread; only the deletion runs on the
        // storage executor, so this method returns before the data is gone.
        final SuggestionCache suggestionCache = SuggestionCache.getInstance(context);
        StorageManager.getStorageExecutor().execute(new Runnable() {

            @Override
            public void run() {
                suggestionCache.deleteSuggestionData();
            }
        });
    }

    /**
     * Iterates the suggestion entries and returns a list containing the
     * entries that are not installed.
     * @param context The context
     * @param suggestionEntries The suggestions
     * @return List with those that are not installed.
     */
    public static List<SuggestionEntry> filterInstalledApps(Context context,
            List<SuggestionEntry> suggestionEntries) {
        PackageManager pm = context.getPackageManager();
        List<SuggestionEntry> filteredList =
                new ArrayList<SuggestionEntry>(suggestionEntries.size());
        // Keeps the input order; each entry costs one PackageManager lookup, and an empty input
        // gives an empty list.
        for (SuggestionEntry entry : suggestionEntries) {
            if (!isInstalled(pm, entry.mPackageName)) {
                filteredList.add(entry);
            }
        }
        return filteredList;
    }

    /**
     * Get the existing suggestions package name
     * @return The set of suggestion entries package names
     */
    private HashSet<String> getSuggestionPackageNameSet() {
        // Only plain ONLINE_SEARCH_RESULT entries are collected; promoted entries are left out, so
        // insertRecommendations does not use them to drop duplicates by package.
        final int size = mSuggestionEntries.mEntries.size();
        HashSet<String> existingEntries = new HashSet<String>(size);
        for (int i = 0; i < size; i++) {
            final SearchEntry suggestion = mSuggestionEntries.get(i);
            if (suggestion.mType == SearchEntry.Type.ONLINE_SEARCH_RESULT) {
                existingEntries.add(((SuggestionEntry)suggestion).mPackageName);
            }
        }
        return existingEntries;
    }

    /**
     * Returns whether the suggestion feature is enabled; it is always disabled.
     * @return false
     */
    public static boolean isFeatureEnabled() {
        return false;
    }

    /**
     * Returns true if installed
     * @param packageManager
     * @param packageName
     * @return true if installed
     */
    private static boolean isInstalled(PackageManager packageManager, String packageName) {
        boolean installed = false;

        // getPackageInfo with flags 0 either returns info or throws NameNotFoundException for a
        // package that is not installed; the exception is mapped to false.
        try {
            installed = packageManager.getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Track the event
     * @param action The action performed
     */
    public static void trackOnlineSearchAction(String action) {
        trackOnlineSearchAction(action, "");
    }

    /**
     * Track the event
     * @param action The action
     * @param label The event label
     */
    public static void trackOnlineSearchAction(String action, String label) {
        // Every event uses the "ClassicMode_Search" category and a value of 1; the one-argument
        // overload passes an empty label.
        GaTracking.sendEvent("ClassicMode_Search", action, label, 1L);
    }

    /**
     * Disables the internal component of xperia services and turns off the
     * online suggestions setting.
     * @param context
     * @return true
     */
    public static boolean updateFeatureEnabledState(final Context context) {
        ComponentName componentName =
                new ComponentName(context, XperiaServicesReceiver.class);
        PackageManager packageManager = context.getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the receiver component is disabled.
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        // The setting is written as false whatever the component call did, and the method returns
        // true in every case.
        UserSettings.writeValue(context, UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                UserSettings.Source.XPERIA_HOME, false);
        return true;
    }

    private void updateRecommendationsHeader(boolean showTitle, boolean showSubtitle) {
        boolean refresh = false;
        // Each flag is written only if it differs, so repeated calls with the same values send no
        // change notice.
        if (mRecommendationsHeader.mShowTitle != showTitle) {
            mRecommendationsHeader.mShowTitle = showTitle;
            refresh = true;
        }
        if (mRecommendationsHeader.mShowSubtitle != showSubtitle) {
            mRecommendationsHeader.mShowSubtitle = showSubtitle;
            refresh = true;
        }
        // The item change is reported only when a flag changed and the heading is still in the
        // container; indexOf returns -1 once it has been removed.
        if (refresh) {
            int headerPosition = mSuggestionEntries.indexOf(mRecommendationsHeader);
            if (headerPosition != -1) {
                mNotifyContainerChanged.itemChanged(headerPosition);
            }
        }
    }

    /**
     * Posts ad results and package callbacks to the main looper so they touch the container on the
     * same thread as the view code.
     */
    public final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Of all the callbacks, only onPackageAdded acts: a newly installed app may match a
     * suggestion, so update removes it and refills the list.
     */
    private final OnPackageChangeListener mOnPackageChangeListener= new OnPackageChangeListener(){

        @Override
        public void onPackageAdded(String pkg, UserHandle user) {
            // mSuggestionEntries is final and set in the constructor before this listener is
            // registered, so this check does not fail for a listener registered there.
            if (mSuggestionEntries != null) {
                update();
            }
        }

        @Override
        public void onPackageChanged(String pkg, UserHandle user) {
            // ignore
        }

        @Override
        public void onPackagesAvailable(String[] packages, UserHandle user) {
            // ignore
        }

        @Override
        public void onPackagesUnavailable(String[] packages, UserHandle user) {
            // ignore
        }

        @Override
        public void onPackageRemoved(String pkg, UserHandle user) {
            // ignore
        }

        @Override
        public void onPackagesSuspended(String[] packages, UserHandle user) {
            // ignore
        }

        @Override
        public void onPackagesUnsuspended(String[] packages, UserHandle user) {
            // ignore
        }

        @Override
        public void onShortcutsDeleted(ArrayList ids) {
            // ignore
        }

        @Override
        public void onWidgetsAdded(String pkg, UserHandle user) {
            // ignore
        }
    };

    /**
     * Called from the ad callbacks with a loaded ad, or with null on error; the work is posted to
     * the main thread and the runnable is stored so onDestroy can cancel it.
     */
    final void addFacebookPromotion(final NativeAd ad) {
        mAddFacebookPromotionRunnable = new Runnable() {

            @Override
            public void run() {
                // The promotion counts as a finished load whether or not an ad arrived, so an
                // error still lets the heading be hidden.
                onLoadFinished();

                if (ad != null) {
                    mFacebookPromotionEntry = new FacebookPromotionEntry(ad);
                    // The ad goes right below the last ONLINE_HEADING; with the heading at index 3
                    // it is inserted at 4, and with no heading (-1) at index 0.
                    final int lastHeaderPos = mSuggestionEntries
                            .getLastPositionOfType(SearchEntry.Type.ONLINE_HEADING);
                    final int position = lastHeaderPos + 1;
                    mSuggestionEntries.add(position, mFacebookPromotionEntry);
                    mNotifyContainerChanged.itemRangeInserted(position, 1);
                    IddTracking
                            .trackResponse(
                                    "search",
                                    "facebook_promotion",
                                    "server_load",
                                    1,
                                    new TrackingTarget(
                                            "promotion",
                                            mFacebookPromotionEntry.mLabel,
                                            mFacebookPromotionEntry.mPackageName,
                                            "facebook_promotion",
                                            mFacebookPromotionEntry.mGenre, -1));
                }

                // Cleared only after the entry is inserted, so tryToShowFacebookPromotion cannot
                // start a second load while this one is still being placed.
                mPromotionIsLoading = false;

                // Run last so the heading reflects the newly added promotion, or its absence.
                hideRecommendationsHeaderIfNoResults();
            }
        };
        mMainThreadHandler.post(mAddFacebookPromotionRunnable);
    }

    final void addRecommendationEntries(final List<SuggestionEntry> suggestionEntries) {
        // Counts the load even when the list is null, so the heading can still be hidden when
        // nothing came back.
        onLoadFinished();
        // Add to the list
        if (suggestionEntries != null) {
            // insertRecommendations filters the passed list in place, so the caller's list loses
            // duplicates and entries matching the promotion label.
            insertRecommendations(suggestionEntries);
        }
        // Called after the insert so an empty result hides the heading and a non-empty one shows
        // its title.
        hideRecommendationsHeaderIfNoResults();
    }

    /**
     * Tries to append entries so that the minimum number of suggestions are
     * shown.
     */
    public final void appendRecommendations() {
        // Get req. suggestion size and insert loading indicator
        List<SuggestionEntry> suggestions = getExistingEntriesWithAds();
        // For example, with 5 suggestions shown and a maximum of 5, or with a request already
        // running or no network, nothing is added or requested.
        if (suggestions.size() < mMaximumRecommendationCount
                && canPerformRequest(mContext, mAppMetadataRequester)) {
            // Entries pending removal are added to the list handed to the requester; addAll copies
            // them at this moment, and the unmodifiable view only wraps the source list.
            suggestions.addAll(
                    Collections.unmodifiableList(mSuggestionEntries.mPendingRemovalSuggestions));
            // The loading indicator goes at the end of the container, where the callback below
            // looks for it.
            final int loadingEntryIndex = mSuggestionEntries.mEntries.size();
            mSuggestionEntries.add(loadingEntryIndex, mLoadingEntry);
            mNotifyContainerChanged.itemRangeInserted(loadingEntryIndex, 1);

            // Start request
            mAppMetadataRequester.request(mContext, suggestions,
                    new SuggestionRequestCallback() {

                        @Override
                        public void onSuggestionRequestCompleted(
                                final List<SuggestionEntry> suggestions) {
                            // The callback assumes the indicator is still last; if another entry
                            // was appended meanwhile, the indicator stays and only the type check
                            // below stops a wrong removal.
                            final int loadingEntryIndex = mSuggestionEntries.mEntries.size() - 1;
                            // Remove the loading indicator if it is the last entry
                            final SearchEntry lastEntry =
                                    mSuggestionEntries.mEntries.get(loadingEntryIndex);
                            // remove(int) returns the removed element, so the range-removed notice
                            // is sent only when an element was actually removed.
                            if (lastEntry.mType.equals(SearchEntry.Type.LOADING_INDICATOR)
                                    && mSuggestionEntries.mEntries.remove(loadingEntryIndex) != null) {
                                mNotifyContainerChanged.itemRangeRemoved(loadingEntryIndex);
                            }
                            // Inserting first filters the list in place, so the cache stores only
                            // the entries that were actually added, and the tracked count is that
                            // filtered size.
                            if (suggestions != null) {
                                insertRecommendations(suggestions);
                                mSuggestionCache.store(suggestions);

                                IddTracking.trackResponse("search",
                                        "sony_recommendations",
                                        "server_load", suggestions.size(),
                                        null);
                            }
                            // Runs even for a null result; this path does not call onLoadFinished,
                            // so the heading check depends on loads already counted.
                            hideRecommendationsHeaderIfNoResults();
                        }
                    });
            // Tracked when the request is started, not when it completes.
            trackOnlineSearchAction("SearchLoadSuggestions");
        }
    }

    /**
     * Get the existing online suggestion entries, including promoted entries
     * other than the current Facebook promotion
     * @return The list of existing suggestion entries
     */
    public final ArrayList<SuggestionEntry> getExistingEntriesWithAds() {
        // Walks by index over the container; the loading indicator, heading and the current
        // promotion are skipped, while any other promoted entry counts as a suggestion.
        final int size = mSuggestionEntries.mEntries.size();
        final ArrayList<SuggestionEntry> suggestionEntries =
                new ArrayList<SuggestionEntry>(size);
        for (int i = 0; i < size; i++) {
            final SearchEntry suggestion = mSuggestionEntries.get(i);
            SearchEntry.Type type = suggestion.mType;
            // The identity check keeps the current promotion out, so update never removes it and
            // appendRecommendations does not pass it to the requester.
            if (type == SearchEntry.Type.ONLINE_SEARCH_RESULT ||
                    (type == SearchEntry.Type.FACEBOOK_PROMOTED_RESULT &&
                    suggestion != mFacebookPromotionEntry)) {
                suggestionEntries.add((SuggestionEntry)suggestion);
            }
        }
        return suggestionEntries;
    }

    final void hideRecommendationsHeaderIfNoResults() {
        // Until the expected number of loads have finished, the heading is left as it is, so it
        // does not flicker while the first load is still running.
        final int expectedLoads = mExpectedInitialLoadCount;
        final int finishedLoads = mFinishedInitialLoadCount;
        if (finishedLoads >= expectedLoads) {
            List<SuggestionEntry> suggestions = getExistingEntriesWithAds();

            // The heading is hidden only when there is neither a current promotion nor any
            // suggestion; otherwise the title is shown and the subtitle flag is kept.
            if (mFacebookPromotionEntry == null && suggestions.isEmpty()) {
                updateRecommendationsHeader(false, false);
            } else {
                updateRecommendationsHeader(true, mRecommendationsHeader.mShowSubtitle);
            }
        }
    }

    final void insertRecommendations(List<SuggestionEntry> suggestions) {
        HashSet<String> existingPackageNames = null;
        // Three filters run in order: drop an entry whose label equals the promotion's label
        // ignoring case, drop one whose package is already shown, and drop a repeat within this
        // batch.
        if (!suggestions.isEmpty()) {
            final Iterator<SuggestionEntry> iterator = suggestions.iterator();
            HashSet<String> addedSuggestions = new HashSet<String>(suggestions.size());
            // The package-name set is built once per batch rather than once per entry.
            if (mSuggestionEntries != null) {
                existingPackageNames = getSuggestionPackageNameSet();
            }
            while (iterator.hasNext()) {
                SuggestionEntry entry = iterator.next();
                if (mFacebookPromotionEntry != null &&
                        entry.mLabel.equalsIgnoreCase(mFacebookPromotionEntry.mLabel)) {
                    iterator.remove();
                } else if (existingPackageNames != null &&
                        existingPackageNames.contains(entry.mPackageName)) {
                    // For example, with [a, b, a] and b already shown, b is removed here and the
                    // second a is removed below, leaving [a].
                    iterator.remove();
                } else if (!addedSuggestions.add(entry.mPackageName)) {
                    // HashSet.add returns false for a package already seen in this batch, which
                    // marks the repeat.
                    iterator.remove();
                }
            }
        }
        // Checked again because filtering may have emptied the list; then no insert and no notice
        // happen.
        if (!suggestions.isEmpty()) {
            final int count = mSuggestionEntries.mEntries.size();
            mSuggestionEntries.addAll(suggestions);
            // New entries are appended at the end, so the inserted range starts at the old
            // container size.
            mNotifyContainerChanged.itemRangeInserted(count, suggestions.size());
        }
    }

    /**
     * Loads the suggestions
     */
    public final void loadSuggestions() {
        // The heading is added only once; if the container already has an ONLINE_HEADING, the
        // branches below refresh the flags of mRecommendationsHeader instead.
        if (!mSuggestionEntries.contains(SearchEntry.Type.ONLINE_HEADING)) {
            String headerTitle =
                    mContext.getString(R.string.home_search_online_recommended_apps_header);
            mRecommendationsHeader =
                    new HeadingEntry(SearchEntry.Type.ONLINE_HEADING, headerTitle, false, null);
            final int headerIndex = mSuggestionEntries.mEntries.size();
            mSuggestionEntries.add(mRecommendationsHeader);
            mNotifyContainerChanged.itemRangeInserted(headerIndex, 1);
        } else if (CompatUtils.hasInternetConnection(mContext)) {
            // With a connection the subtitle is turned off and the title flag is left as it is.
            updateRecommendationsHeader(mRecommendationsHeader.mShowTitle, false);
        } else {
            // Offline, the heading is hidden if enough loads are done and there is nothing to
            // show.
            hideRecommendationsHeaderIfNoResults();
        }

        mSuggestionCache
                .load(mContext, new SuggestionRequestCallback() {
                    @Override
                    public void onSuggestionRequestCompleted(List<SuggestionEntry> suggestions) {
                        // A null or empty cache means fresh suggestions are needed; a non-empty
                        // cache is shown directly in the else branch.
                        if (suggestions == null || suggestions.isEmpty()) {
                            if (CompatUtils.hasInternetConnection(mContext)) {
                                // Old plain suggestions are cleared before the new request; a full
                                // data-set notice is sent only when something was removed.
                                if (mSuggestionEntries.removeTypes(SearchEntry.Type.ONLINE_SEARCH_RESULT)) {
                                    mNotifyContainerChanged.dataSetChanged();
                                }

                                // Get existing entries and start request
                                ArrayList<SuggestionEntry> entriesWithAds = getExistingEntriesWithAds();
                                // The old requester is cancelled and replaced, so a request
                                // already running cannot deliver into this load.
                                mAppMetadataRequester.cancel();
                                mAppMetadataRequester = new AppMetadataRequester();
                                mAppMetadataRequester.request(mContext, entriesWithAds,
                                        new SuggestionRequestCallback() {

                                            @Override
                                            public void onSuggestionRequestCompleted(List<SuggestionEntry> suggestions) {
                                                // Unlike appendRecommendations, the full response is
                                                // stored in the cache here before
                                                // addRecommendationEntries filters it.
                                                if (suggestions == null || suggestions.isEmpty()) {
                                                    IddTracking.trackResponse("search",
                                                            "sony_recommendations",
                                                            "empty_response", 0, null);
                                                } else {
                                                    mSuggestionCache.store(suggestions);

                                                    trackOnlineSearchAction("SearchLoadSuggestions");
                                                    IddTracking.trackResponse("search",
                                                            "sony_recommendations",
                                                            "server_load", suggestions.size(),
                                                            null);
                                                }
                                                // Called for empty and null results too, so the load
                                                // is counted and the heading is updated.
                                                addRecommendationEntries(suggestions);
                                            }
                                        });
                            } else {
                                // Offline with no cache: the response is tracked, the load
                                // counted, and the heading hidden if nothing else is shown.
                                IddTracking.trackResponse("search",
                                        "sony_recommendations",
                                        "device_offline", 0, null);
                                onLoadFinished();
                                hideRecommendationsHeaderIfNoResults();
                            }
                        } else {
                            // Cached suggestions are shown first, then topped up if needed.
                            addRecommendationEntries(suggestions);
                            // For example, 2 cached entries with a minimum of 3 leads to
                            // appendRecommendations, which still requires no running request and a
                            // connection.
                            if (suggestions.size() < mMinimumRecommendationCount) {
                                appendRecommendations();
                            }
                        }
                    }
                });
    }

    /**
     * On deletion this method should be called in order to release resources
     */
    public final void onDestroy() {
        // Views are unregistered from the ad first, while the promotion entry still holds it.
        unregisterPromotion();
        // Removing the stored runnable stops a promotion that has been posted but not yet run from
        // being inserted after destruction.
        if (mAddFacebookPromotionRunnable != null) {
            mMainThreadHandler.removeCallbacks(mAddFacebookPromotionRunnable);
        }
        if (mFacebookNativeAd != null) {
            mFacebookNativeAd.destroy();
            mFacebookNativeAd = null;
        }
        // Cancels any running request so its callback does not change the container afterwards.
        mAppMetadataRequester.cancel();
        // Unregisters the listener added in the constructor, so onPackageAdded no longer calls
        // update on this model.
        mPackageHandler.removeOnPackageChangeListener(mOnPackageChangeListener);
    }

    final void onLoadFinished() {
        // Shared by the recommendation, promotion and offline paths;
        // hideRecommendationsHeaderIfNoResults compares this count with mExpectedInitialLoadCount.
        mFinishedInitialLoadCount++;
    }

    /**
     * Tries to get a promotion from Facebook if there is no promotion already available
     * and there was not a recent network error that prevents a new load.
     */
    public final void tryToShowFacebookPromotion() {
        // When a promotion is already shown, no load starts; only a "cache_read" response is
        // tracked for it.
        if (mFacebookPromotionEntry == null) {
            if (!mPromotionIsLoading) {
                if (CompatUtils.hasInternetConnection(mContext)) {
                    long currentTime = System.currentTimeMillis();
                    // For example, after an error at time T with the five-minute interval, a call
                    // at T+200000 ms is skipped and a call at T+300000 ms or later loads again.
                    if (mFacebookLoadErrorTime <= 0 ||
                            currentTime - mFacebookLoadErrorTime >= mFacebookLoadErrorRetryInterval) {
                        // Error state is reset before the new load, so a success leaves no stale
                        // wait behind.
                        mFacebookLoadErrorTime = 0;
                        mFacebookLoadErrorRetryInterval = 0;
                        // A new NativeAd is created on every attempt, because an ad object may
                        // only be loaded once.
                        mFacebookNativeAd = new NativeAd(mContext, ApiConstants.getFacebookPlacementId());
                        // The listener connects the ad's callbacks to this model: a loaded ad goes
                        // to addFacebookPromotion, and errors set the retry wait.
                        mFacebookNativeAd.i = new AdListener() {

                            @Override
                            public void onAdLoaded(Ad ad) {
                                NativeAd nativeAd = (NativeAd) ad;
                                addFacebookPromotion(nativeAd);
                            }

                            @Override
                            public void onError(AdError adError) {
                                // Passing null still posts the runnable, so the failed load is
                                // counted and the heading can be hidden.
                                addFacebookPromotion(null);
                                mFacebookPromotionEntry = null;
                                mPromotionIsLoading = false;
                                // The one-hour wait applies to every error code except 1000, which
                                // switches to the five-minute wait below; codes not listed are
                                // tracked as "empty_response".
                                mFacebookLoadErrorRetryInterval = FACEBOOK_ERROR_RETRY_INTERVAL;
                                String response = "empty_response";
                                switch (adError.a) {
                                case 1002:
                                    response = "load_frequency_error";
                                    break;
                                case 3001:
                                    response = "mediation_error";
                                    break;
                                case 1000:
                                    response = "device_offline";
                                    mFacebookLoadErrorRetryInterval = FACEBOOK_NETWORK_ERROR_RETRY_INTERVAL;
                                    break;
                                case 2001:
                                    response = "internal_error";
                                    break;
                                case 2000:
                                    response = "server_error";
                                    break;
                                }
                                IddTracking.trackResponse("search",
                                        "facebook_promotion", response,
                                        0, null);
                                // The error time is set last; from here on,
                                // tryToShowFacebookPromotion waits for the chosen interval.
                                mFacebookLoadErrorTime = System.currentTimeMillis();
                            }

                            @Override
                            public void onLoggingImpression() {
                                // Impressions and clicks are tracked with entry details only while
                                // a promotion entry exists; onAdClicked still sends its search
                                // action event either way.
                                if (mFacebookPromotionEntry != null) {
                                    IddTracking
                                            .trackResponse(
                                                    "search",
                                                    "facebook_promotion",
                                                    "logged_impression",
                                                    1,
                                                    new TrackingTarget(
                                                            "promotion",
                                                            mFacebookPromotionEntry.mLabel,
                                                            mFacebookPromotionEntry.mPackageName,
                                                            "facebook_promotion",
                                                            mFacebookPromotionEntry.mGenre,
                                                            -1));
                                }
                            }

                            @Override
                            public void onAdClicked() {
                                if (mFacebookPromotionEntry != null) {
                                    IddTracking
                                    .trackLaunch(
                                            "search",
                                            TrackingInput.create(
                                                    "gesture",
                                                    "tap"),
                                                    (new TrackingTarget(
                                                            "promotion",
                                                            mFacebookPromotionEntry.mLabel,
                                                            mFacebookPromotionEntry.mPackageName,
                                                            "facebook_promotion",
                                                            mFacebookPromotionEntry.mGenre,
                                                            -1)));
                                }
                                trackOnlineSearchAction("SearchPromotionClicked", "facebook");
                            }
                        };
                        // Start loading the native ad; an ad can only be loaded once
                        NativeAd nativeAd = mFacebookNativeAd;
                        // Media caching is set to NONE for this load.
                        EnumSet cacheFlags = EnumSet.of(NativeAd.MediaCacheFlag.NONE);
                        // This throws if the same ad object was already started; since a new
                        // NativeAd was created just above, it does not throw here.
                        if (nativeAd.k) {
                            throw new IllegalStateException("loadAd cannot be called more than once");
                        }
                        nativeAd.z = System.currentTimeMillis();
                        nativeAd.k = true;
                        nativeAd.j = new DisplayAdController(nativeAd.e, nativeAd.f,
                                c.NATIVE_UNKNOWN, AdPlacementType.NATIVE, NativeAd.b_3);
                        nativeAd.j.a(new NativeAd.AdControllerListener(nativeAd, cacheFlags));
                        nativeAd.j.c();
                        // Set after the load is started; it stays true until the posted runnable
                        // or onError clears it.
                        mPromotionIsLoading = true;
                    }
                } else {
                    // No connection: only the offline response is tracked, and the error time and
                    // retry interval are left unchanged.
                    IddTracking.trackResponse("search",
                            "facebook_promotion",
                            "device_offline", 0, null);
                }
            }
        } else {
            IddTracking.trackResponse("search",
                    "facebook_promotion",
                    "cache_read", 1,
                    new TrackingTarget("promotion",
                            mFacebookPromotionEntry.mLabel, mFacebookPromotionEntry.mPackageName,
                            "facebook_promotion",
                            mFacebookPromotionEntry.mGenre, -1));
        }
    }

    /**
     * Unregister the promotion if it exists
     */
    public final void unregisterPromotion() {
        // Unregisters the ad's views and clears the entry so a later tryToShowFacebookPromotion
        // may load a new promotion; the entry itself stays in the container.
        if (mFacebookPromotionEntry != null) {
            mFacebookPromotionEntry.mNativeAd.unregisterView();
            mFacebookPromotionEntry.mItemView = null;
            mFacebookPromotionEntry = null;
        }
    }

    /**
     * Updates the model with installed apps. Suggestions for apps that are
     * installed are removed, and additional ones are requested where needed.
     */
    public final void update() {
        // Only suggestions and non-current promoted entries are checked; the heading, the loading
        // indicator and the current promotion are left as they are.
        List<SuggestionEntry> existingSuggestions = getExistingEntriesWithAds();

        if (!existingSuggestions.isEmpty()) {
            List<SuggestionEntry> filtered = filterInstalledApps(
                    mContext, existingSuggestions);
            final int filteredSize = filtered.size();
            // Nothing changes unless at least one suggested app is now installed.
            if (filteredSize != existingSuggestions.size()) {
                // Replace the suggestions with the filtered ones
                mSuggestionEntries.mEntries.removeAll(existingSuggestions);
                // Survivors are removed and then appended at the end of the container, so a full
                // data-set notice is sent instead of range notices.
                mSuggestionEntries.addAll(filtered);
                mNotifyContainerChanged.dataSetChanged();

                // For example, 4 suggestions with 2 now installed leaves 2; with a minimum of 3,
                // appendRecommendations asks for more.
                if (filteredSize < mMinimumRecommendationCount) {
                    appendRecommendations();
                }
            }
        }
    }
}
