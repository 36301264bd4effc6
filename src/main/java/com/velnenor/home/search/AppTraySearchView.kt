/*
 * Runs the app tray's search page. One RecyclerView shows a suggestions adapter while the query is
 * empty and a results adapter once text is entered. setupView tears down and rebuilds the
 * adapters, layout manager, listeners and swipe helper; layout then picks the adapter for the
 * remembered query and restores saved focus. mSearchEditText, mClearButton, mOptionsButton and
 * mViewWrapper must be assigned before setupView or layout runs, because both dereference them
 * unchecked. Typed text reaches setNewSearchQuery and the completion field through the
 * TextWatcher. Adapter clicks come back through the SearchEntryEventListener callbacks and are
 * passed to mListener or start activities. The last query is remembered for two minutes after the
 * page closes: a delayed mClearSearchQuery posted on mHandler wipes it unless the page reopens
 * first.
 */
package com.velnenor.home.search

import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.design.widget.BaseTransientBottomBar
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.GestureDetectorCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.MetricAffectingSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.internal.DisplayAdController
import com.facebook.ads.internal.k.b
import com.facebook.ads.internal.k.c
import com.velnenor.flix.components.Component
import com.velnenor.flix.components.Scene
import com.velnenor.flix.components.accessibility.KeyboardFocusManager
import com.velnenor.flix.components.viewwrapper.ViewWrapper
import com.velnenor.grid.Grid
import com.velnenor.home.DisplayData
import com.velnenor.home.FragmentHandler
import com.velnenor.home.HomeApplication
import com.velnenor.home.HomeFragment
import com.velnenor.home.R
import com.velnenor.home.apptray.AppTrayActionBar
import com.velnenor.home.apptray.AppTrayCellSizeCalculator
import com.velnenor.home.bitmap.ScalableBitmapDrawable
import com.velnenor.home.permissions.PersonalizeSearchActivity
import com.velnenor.home.presenter.view.HasViewWrapper
import com.velnenor.home.search.entry.LocalAppEntry
import com.velnenor.home.search.entry.SearchEntry
import com.velnenor.home.search.entry.SuggestionEntry
import com.velnenor.home.search.suggest.DismissedRecommendationInserter
import com.velnenor.home.search.suggest.ItemSwipeHandler
import com.velnenor.home.search.suggest.OnlineSuggestionsModel
import com.velnenor.home.search.suggest.PrivacyConsentActivity
import com.velnenor.home.search.suggest.RemoveSuggestionsRunnable
import com.velnenor.home.settings.UserSettings
import com.velnenor.home.statistics.IddTracking
import com.velnenor.home.statistics.TrackingInput
import com.velnenor.home.statistics.TrackingTarget
import com.velnenor.home.storage.StorageManager
import com.velnenor.home.util.CompatActionModeCallback
import com.velnenor.home.util.LayoutUtils
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

/**
 * Takes part in the scene as a Component, is a keyboard-focus target, and is the event listener
 * handed to both adapters in setupView.
 */
class AppTraySearchView(scene: Scene, private val mSearchableModelsWrapper: SearchableModelsWrapper, private val mFragmentHandler: FragmentHandler, private val mUserSettings: UserSettings, private val mKeyboardFocusManager: KeyboardFocusManager) : Component(scene), KeyboardFocusManager.Focusable, HasViewWrapper, SearchEntryEventListener {
    /**
     * Icon and label sizes in pixels, read from resources at construction and replaced by
     * updateConfiguration; adapters only pick up new values on the next setupView.
     */
    private var mApptrayIconSize: Int
    private var mApptrayTextSize: Int
    /**
     * Divider decoration shared across rebuilds; setupView removes it before adding it so a reused
     * RecyclerView never holds it twice.
     */
    private val mItemDecoration: RecyclerView.ItemDecoration
    private val mPrivacyPreferenceManager: PrivacyPreferenceManager
    var mAppTrayActionBar: AppTrayActionBar? = null
    var mAutoCompleteEditText: EditText? = null
    var mClearButton: ImageButton? = null
    /**
     * True from the end of onFullyDisplayed until onFullyHidden; layout restores saved focus only
     * while this is set.
     */
    @JvmField var mCurrentlyLoaded = false
    private var mDismissSnackBar: Snackbar? = null
    /**
     * Length of the query last passed to setNewSearchQuery; an empty-to-non-empty or
     * non-empty-to-empty change against this value decides when the adapter is swapped.
     */
    private var mEnteredSearchTextLength = 0
    private var mGrid: Grid? = null
    private var mItemDismissedSnackbarCallback: ItemDismissedSnackbarCallback? = null
    /**
     * Last text the user typed while the search field had focus; together with
     * mLastSearchQueryTimeMs it drives the two-minute memory in postClearSearchQuery, and
     * resetSearchQuery sets them to "" and -1.
     */
    private var mLastSearchQuery: String? = null
    private var mLastSearchQueryTimeMs = 0L
    var mListener: AppTraySearchListener? = null
    var mOptionsButton: ImageButton? = null
    /**
     * Saved focus flags read by layout in priority order: search bar, then options button, then
     * clear button, otherwise the grid.
     */
    var mSavedStateShouldRequestClearButtonFocus = false
    var mSavedStateShouldRequestOptionsButtonFocus = false
    var mSavedStateShouldRequestSearchBarFocus = false
    var mSearchEditText: EditText? = null
    @JvmField var mSearchGridView: SearchRecyclerView? = null
    private var mSearchResultAdapter: SearchResultAdapter? = null
    @JvmField var mSuggestionsAdapter: SearchSuggestionsAdapter? = null
    @JvmField var mViewWrapper: ViewWrapper? = null
    override fun getViewWrapper(): ViewWrapper? = mViewWrapper

    /**
     * When false, restoreSearchQueryIfNeeded leaves the edit text untouched.
     */
    @JvmField var mAllowSearchTextChangeOnFullyDisplayedEvent = true
    /**
     * Scratch rectangle reused for global visible bounds; handleItemAction passes this same
     * instance to the listener.
     */
    private val mTmpRect = Rect()
    private val mTouchHelper: ItemTouchHelper
    private val mTouchHelperCallback: ItemSwipeHandler
    /**
     * Set and cleared by the ItemSwipeHandler callbacks while a swipe-to-dismiss gesture is in
     * progress.
     */
    @JvmField var mDismissSwipeOngoing = false
    /**
     * Index of a child view in the grid, as used by getChildAt in mRestoreChildFocusRunnable, not
     * an adapter position; -1 means nothing to restore.
     */
    var mSavedStateFocusedPosition = -1
    /**
     * Every runnable here is posted on this main-thread handler, so
     * removeCallbacksAndMessages(null) in tearDownView and onDestroy drops all pending work at
     * once.
     */
    val mHandler = Handler(Looper.getMainLooper())
    /**
     * Reset to 0 in onFullyHidden; values 1 and 2 decide in onFullyDisplayed whether the promotion
     * may load.
     */
    @JvmField var mStartedFromState = 0

    /**
     * True if an app was started from the local search results.
     */
    @JvmField var mAppStartedFromLocalSearchResults = false


    /**
     * Reacts to grid scrolling: dragging moves focus off the search field, and scrolling down near
     * the end loads more recommendations.
     */
    private val mRecyclerScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Once the user starts dragging, the keyboard is hidden and keyboard focus moves from
            // the text field to this component.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                hideKeyboard()
                mSearchEditText!!.clearFocus()
                mKeyboardFocusManager.focus(mViewWrapper)
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Append recommendations when scrolling down close to the end of the list
            if (dy > 0 && isSuggestionAdapterActive()) {
                val gridLayoutManager = mSearchGridView!!.layoutManager as GridLayoutManager

                val totalItemCount = gridLayoutManager.itemCount
                // Approximates the last visible position as the first visible position plus the
                // number of attached children; for example, first 10 with 8 children gives 18,
                // which triggers with 19 items (18 >= 18) but not with 20.
                val lastVisibleItem = gridLayoutManager.findFirstVisibleItemPosition() + gridLayoutManager.childCount

                if (lastVisibleItem >= totalItemCount - 1) {
                    // Posting defers the append until after this scroll callback has returned.
                    mHandler.post(mAppendRecommendationsRunnable)
                }
            }
        }
    }

    /**
     * Rebuilds the view with an empty query; the settings and privacy listeners post this.
     */
    private val mUpdateViewRunnable = Runnable { setupView() }
    private val mAppendRecommendationsRunnable: Runnable = object : Runnable {
        override fun run() {
            val onlineSuggestionsModel = mSuggestionsAdapter!!.onlineSuggestionsModel

            if (onlineSuggestionsModel != null) {
                onlineSuggestionsModel.appendRecommendations()
            }
        }
    }
    /**
     * Runs after the delay from postClearSearchQuery and forgets the query only if the page is
     * still closed when it fires.
     */
    private val mClearSearchQuery: Runnable = object : Runnable {
        override fun run() {
            if (!mViewWrapper!!.isSetToVisible) {
                resetSearchQuery()
                setNewSearchQuery("")
            }
        }
    }
    /**
     * Posted with a delay, so it checks visibility again and skips focusing the search bar if the
     * page was closed in the meantime.
     */
    private val mFocusStatusBarRunnable: Runnable = object : Runnable {
        override fun run() {
            if (mViewWrapper!!.isSetToVisible) {
                mAppTrayActionBar!!.requestSearchBarFocus(true)
            }
        }
    }
    private val mFocusTopItemRunnable: Runnable = FocusTopItemRunnable()

    /**
     * Tries to give this component keyboard focus, retrying up to 10 times at 100 ms intervals
     * with the manager's focus cleared between attempts; after a success or the last retry it
     * focuses the first focusable item that is laid out. The DPAD_DOWN handler resets mRetryCount
     * before each post.
     */
    private inner class FocusTopItemRunnable : Runnable {
        var mRetryCount: Int = 0

        override fun run() {
            if (!mKeyboardFocusManager.focus(this@AppTraySearchView) && mRetryCount < 10) {
                mKeyboardFocusManager.clearFocus()
                ++mRetryCount
                mHandler.postDelayed(this, 100)
            } else {
                val view = mSearchGridView

                // When adapter position 0 has no view holder (scrolled away), the search starts at
                // the first visible position and the grid scrolls to the item found; otherwise it
                // scrolls to 0.
                val usePositions = view!!.findViewHolderForAdapterPosition(0) == null
                var position = 0
                if (usePositions) {
                    position = (view.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                }
                // Scroll to the top unless the first item is not laid out
                var scrollPosition = 0
                var item: View? = null
                // Walks forward past non-focusable holders and stops at the first focusable one or
                // the first position without a holder; for example, a non-focusable header at 0
                // and an app at 1 yields the app's view, with scrollPosition left at 0.
                while (true) {
                    if (item == null) {
                        val holder = view.findViewHolderForAdapterPosition(position)

                        if (holder != null) {
                            if (holder.itemView.isFocusable) {
                                item = holder.itemView
                                if (usePositions) {
                                    scrollPosition = position
                                }
                            } else {
                                ++position
                                continue
                            }
                        }
                    }
                    break
                }

                // If no focusable laid-out item was found, neither scrolling nor focus changes.
                if (item != null) {
                    view.scrollToPosition(scrollPosition)
                    item.requestFocus()
                }
            }
        }
    }
    /**
     * Focuses the saved child index, then zeroes the delay so later restores happen without
     * waiting.
     */
    val mRestoreChildFocusRunnable: Runnable = object : Runnable {
        override fun run() {
            if (mSavedStateFocusedPosition != -1 && mSearchGridView != null) {
                val focusView = mSearchGridView!!.getChildAt(mSavedStateFocusedPosition)

                focusView?.requestFocus()
            }

            mRestoreChildFocusDelayMilliSeconds = 0
        }
    }
    var mRestoreChildFocusDelayMilliSeconds: Long = 0
    private var mSetNewSearchQuery = true
    /**
     * Connects the search field to the query: it records what the user types, strips styling, and
     * forwards the text unless a programmatic update suppressed it.
     */
    private val mEditTextWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val currentText = s!!.toString()

            // Remember the query when the user changes the search text.
            if (currentText != mLastSearchQuery && mSearchEditText?.hasFocus()!!) {
                mLastSearchQueryTimeMs = System.currentTimeMillis()
                mLastSearchQuery = currentText
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // Clears the completion before every edit; afterTextChanged may then set a new one
            // through updateCompletionText.
            mAutoCompleteEditText?.setText("")
        }

        override fun afterTextChanged(s: Editable?) {
            // Removes every MetricAffectingSpan, such as pasted font or size styling, so the query
            // stays plain text.
            val spans = s!!.getSpans(0, s.length, MetricAffectingSpan::class.java)
            for (span in spans) {
                s.removeSpan(span)
            }
            val newSearchQuery = s.toString()
            // The false value set by updateEditText suppresses exactly one change, after which the
            // flag goes back to true.
            if (mSetNewSearchQuery) {
                setNewSearchQuery(newSearchQuery)
                updateCompletionText(newSearchQuery)
            } else {
                mSetNewSearchQuery = true
            }
        }
    }
    private val mEditTextKeyListener: View.OnKeyListener = object : View.OnKeyListener {
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            // Only key-down events are handled; key-up and repeats of other actions pass through
            // unconsumed.
            if (event!!.action != KeyEvent.ACTION_DOWN) {
                return false
            }
            val adapter = currentSearchAdapter ?: return false

            when (keyCode) {
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                    // Int.MIN_VALUE means the adapter has no first suggestion; Enter then falls
                    // back to a Play search when results are showing.
                    val id = adapter.firstSearchSuggestionId
                    if (id != Int.MIN_VALUE) {
                        // Input method 1 marks hardware-key launches; the editor action listener
                        // passes 3 for the same action.
                        handleItemAction(id, "com.velnenor.home.search.intent.action.LAUNCH_ITEM", 0, 1)
                    } else if (adapter is SearchResultAdapter) {
                        handleSearchOnGooglePlay(adapter, 1)
                    } else {
                        return false
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // With the page not visible the manager picks its first focus target;
                    // otherwise focus moves from the text field into the grid.
                    if (!mViewWrapper!!.isSetToVisible) {
                        mKeyboardFocusManager.focusFirst()
                    } else {
                        mSearchEditText!!.clearFocus()
                        mKeyboardFocusManager.setLastFocused(mViewWrapper)
                        // A pending attempt is removed and the retry count reset so each DPAD_DOWN
                        // gets a fresh set of 10 retries.
                        mHandler.removeCallbacks(mFocusTopItemRunnable)
                        (mFocusTopItemRunnable as FocusTopItemRunnable).mRetryCount = 0
                        mHandler.post(mFocusTopItemRunnable)
                    }
                }
                else -> return false
            }

            // Returning true consumes Enter, DPAD_CENTER and DPAD_DOWN so the EditText does not
            // act on them as well.
            return true
        }
    }
    /**
     * Handles the soft keyboard's action key the same way Enter does, but returns true whenever an
     * adapter exists, even if nothing was launched.
     */
    private val mEditorActionListener: TextView.OnEditorActionListener = TextView.OnEditorActionListener { view, id, event ->
        val adapter = currentSearchAdapter ?: return@OnEditorActionListener false

        val firstSearchSuggestionId = adapter.firstSearchSuggestionId
        if (firstSearchSuggestionId != Int.MIN_VALUE) {
            handleItemAction(firstSearchSuggestionId, "com.velnenor.home.search.intent.action.LAUNCH_ITEM", 0, 3)
        } else if (adapter is SearchResultAdapter) {
            handleSearchOnGooglePlay(adapter, 3)
        }

        true
    }

    /**
     * Settings that change grid size, icons, scaling or online suggestions rebuild the whole view
     * by posting mUpdateViewRunnable; the other callbacks are ignored.
     */
    private val mUserSettingsListener = object : UserSettings.UserSettingsListener {
        override fun onAllowRotateChanged() {}

        override fun onAutoArrangeItemsChanged() {}

        override fun onIconSizeChanged() {
            mHandler.post(mUpdateViewRunnable)
        }

        override fun onResourcesChanged() {}

        override fun onHideAppTrayIconChanged(hide: Boolean) {}

        override fun onPageTransitionChanged(newTransition: UserSettings.PageTransition) {}

        override fun onIconPackChanged() {
            mHandler.post(mUpdateViewRunnable)
        }

        override fun onUserSettingsLoaded() {}

        override fun onShowLabelsInStageChanged() {}

        override fun onGoogleNowPageOnDesktopChanged(enabled: Boolean, changed: Boolean) {}

        override fun onOnlineSuggestionsStatusChanged(backupEnabled: Boolean) {
            mHandler.post(mUpdateViewRunnable)
        }

        override fun onGridSizeChanged() {
            mHandler.post(mUpdateViewRunnable)
        }

        override fun onIconScalingChanged() {
            mHandler.post(mUpdateViewRunnable)
        }

        override fun onIconBackPlateChanged() {}
    }

    /**
     * Any change in privacy or welcome state rebuilds the view, because the suggestions adapter
     * content depends on it.
     */
    private val mPrivacyPreferenceListener = object : PrivacyPreferenceManager.PrivacyPreferenceListener {
        override fun onWelcomeScreenViewedStateChanged() {
            mHandler.post(mUpdateViewRunnable)
        }

        override fun onPersonalizationScreenViewedStateChanged() {
            mHandler.post(mUpdateViewRunnable)
        }

        override fun onSearchModuleStateChanged() {
            mHandler.post(mUpdateViewRunnable)
        }
    }

    init {
        // Reads resources and the grid size, then wires the swipe-to-dismiss chain: dismiss
        // callback, ItemSwipeHandler, then the ItemTouchHelper.
        val context = scene.context

        mItemDecoration = MarginDividerDecoration(context)
        mPrivacyPreferenceManager = PrivacyPreferenceManager.getInstance(context)

        setId<AppTraySearchView>(R.id.app_tray_search)

        val res = context.resources
        mApptrayIconSize = res.getDimensionPixelSize(R.dimen.apptray_icon_image_size)
        mApptrayTextSize = res.getDimensionPixelSize(R.dimen.apptray_icon_label_text_size)

        // Grid dimensions come from the user's app tray column and row settings and whether home
        // runs in multi-window mode.
        mGrid = AppTrayCellSizeCalculator.calculateSize(context, mUserSettings.getCurrentNumberOfAppTrayGridColumns(), mUserSettings.getCurrentNumberOfAppTrayGridRows(), mFragmentHandler.isHomeInMultiWindowMode())

        // Handles swipes on suggestion rows: removes the entry, offers undo in a snackbar, and
        // records the dismissal when the snackbar closes without undo.
        val dismissCallback: ItemSwipeHandler.ItemDismissCallback = object : ItemSwipeHandler.ItemDismissCallback {
            override fun onDismissItem(position: Int) {
                val adapter = mSuggestionsAdapter
                if (adapter != null) {
                    var dismissedEntry: SuggestionEntry? = null
                    // Only ONLINE_SEARCH_RESULT entries at a legal position are removed; any other
                    // swipe leaves the list alone and shows no snackbar.
                    if (adapter.isPositionLegal(position) && adapter.mSearchEntries.get(position).mType === SearchEntry.Type.ONLINE_SEARCH_RESULT) {
                        dismissedEntry = adapter.mSearchEntries.get(position) as SuggestionEntry
                        // Hold the entry as pending removal until the snack bar is dismissed
                        adapter.mSearchEntries.mPendingRemovalSuggestions.add(dismissedEntry)
                        adapter.mSearchEntries.remove(dismissedEntry)
                        adapter.notifyItemRemoved(position)
                    }

                    if (dismissedEntry != null) {
                        val entry = dismissedEntry

                        // Undo puts the entry back at the position it was swiped from and takes it
                        // off the pending list, so the snackbar callback will not commit the
                        // removal.
                        val undoListener = View.OnClickListener {
                            val adapter = mSuggestionsAdapter!!
                            adapter.mSearchEntries.add(position, entry)
                            adapter.mSearchEntries.removePendingRemovalSuggestion(entry)
                            adapter.notifyItemInserted(position)
                        }

                        val message: String = scene.context.getString(R.string.home_search_dismissed_item_snackbar_message)

                        // Dismiss currently showing snack bar if exists.
                        dismissSnackBarIfNeeded()

                        // The session id is captured at swipe time so the dismissal tracked later
                        // belongs to this session.
                        val sessionId: Long = IddTracking.getSessionIdForComponent("search")
                        mItemDismissedSnackbarCallback = ItemDismissedSnackbarCallback(entry, mSuggestionsAdapter, position, sessionId)

                        val snackbar = Snackbar.make(mSearchGridView!!, message, Snackbar.LENGTH_LONG)
                                .setAction(R.string.home_search_undo_action_txt, undoListener)
                        // Track snack bar dismiss action.
                        snackbar.addCallback(mItemDismissedSnackbarCallback!!)
                        mDismissSnackBar = snackbar

                        val dismissSnackbarView = snackbar.view!!
                        // Pads the snackbar by a fixed dimension when the navigation bar is
                        // vertical, otherwise by the bottom inset, so it clears the navigation
                        // bar.
                        if (DisplayData.isNavigationBarVertical()) {
                            val bottomPadding = scene.context.resources.
                                    getDimensionPixelSize(R.dimen.search_nav_bar_on_right_snack_bar_bottom_padding)
                            dismissSnackbarView.setPadding(0, 0, 0, bottomPadding)
                        } else {
                            dismissSnackbarView.setPadding(0, 0, 0, DisplayData.getBottomInset())
                        }
                        snackbar.show()
                    }
                }
            }

            override fun onSwipeDismissStarted() {
                mDismissSwipeOngoing = true
            }

            override fun onSwipeDismissStopped() {
                mDismissSwipeOngoing = false
            }
        }

        // ItemSwipeHandler and ItemTouchHelper reference each other; the helper is attached to
        // each new RecyclerView in setupView.
        mTouchHelperCallback = ItemSwipeHandler(context, dismissCallback)
        mTouchHelper = ItemTouchHelper(mTouchHelperCallback)
        mTouchHelperCallback.mItemTouchHelper = mTouchHelper
    }

    /**
     * Hide any dismissal snack bar currently showing.
     */
    private fun dismissSnackBarIfNeeded() {
        // Local copies are taken so the checks and calls below use the same objects while the
        // fields are nulled.
        val dismissSnackBar = mDismissSnackBar
        val itemDismissedSnackbarCallback = mItemDismissedSnackbarCallback

        // The callback is detached before being called directly with DISMISS_EVENT_MANUAL, so the
        // earlier swipe's removal is committed once, and dismiss() cannot report it again.
        if (dismissSnackBar != null && dismissSnackBar.isShownOrQueued &&
                itemDismissedSnackbarCallback != null) {
            // Remove the callback before notifying it of the manual dismissal.
            dismissSnackBar.removeCallback(itemDismissedSnackbarCallback)
            itemDismissedSnackbarCallback.onDismissed(dismissSnackBar,
                    BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_MANUAL)
            dismissSnackBar.dismiss()
            mDismissSnackBar = null
            mItemDismissedSnackbarCallback = null
        }
    }

    /**
     * Handles the action of clicking on a result in the market search
     * section.
     *
     * @param searchText search text (if any)
     * @param entry suggestion entry.
     * @param position index position of list entry
     * @param source source entry of tracking action
     */
    private fun handleMarketAction(searchText: String?, entry: SuggestionEntry?, position: Int, source: Int) {
        // Does nothing without a listener; requires mSuggestionsAdapter to be set.
        mListener?.let {
            var newPosition = position
            val adapter = mSuggestionsAdapter!!

            // Online entries are reported relative to the last ONLINE_HEADING; for example, a
            // heading at 5 and a click at 7 gives 2.
            if (adapter.isOnlineSearchEntry(position)) {
                newPosition -= adapter.mSearchEntries.getLastPositionOfType(SearchEntry.Type.ONLINE_HEADING)
            }

            it.onShowMarketSearch(searchText, entry, newPosition, source)
        }
    }

    /**
     * Requires mSearchGridView; true only while the suggestions adapter is attached.
     */
    private fun isSuggestionAdapterActive(): Boolean {
        return mSearchGridView!!.adapter is SearchSuggestionsAdapter
    }

    /**
     * Schedules mClearSearchQuery for the rest of the two minutes since the last typed change; for
     * example, typed at T and called at T+30 s gives a 90 s delay, and an elapsed window gives 0.
     * An empty query schedules nothing.
     */
    private fun postClearSearchQuery() {
        if (!TextUtils.isEmpty(mLastSearchQuery)) {
            var delay = mLastSearchQueryTimeMs + SEARCH_MEMORY_LENGTH_MS - System.currentTimeMillis()
            if (delay < 0) {
                delay = 0
            }
            mHandler.removeCallbacks(mClearSearchQuery)
            mHandler.postDelayed(mClearSearchQuery, delay)
        }
    }

    /**
     * Sets the span size lookup to the results adapter's before swapping, so spans match the
     * adapter being shown; button visibility follows the current text length.
     */
    private fun showSearchResults() {
        val grid = mSearchGridView
        grid?.let {
            (it.layoutManager as GridLayoutManager).spanSizeLookup = mSearchResultAdapter!!.mSpanSizeLookup
            it.swapAdapter(mSearchResultAdapter, true, false)
            updateButtonsVisibility(mSearchEditText!!.text.length)
        }
    }

    /**
     * Swaps in the suggestions adapter with its span lookup; button visibility is computed as for
     * an empty query.
     */
    private fun showSuggestions(forceReplaceAdapter: Boolean) {
        val grid = mSearchGridView
        grid?.let {
            (it.layoutManager as GridLayoutManager).spanSizeLookup = mSuggestionsAdapter!!.mSpanSizeLookup
            it.swapAdapter(mSuggestionsAdapter, false, forceReplaceAdapter)
            updateButtonsVisibility(0)
        }
    }

    /**
     * Releases everything setupView created: snackbar, adapters, grid listeners, text field
     * listeners, settings and privacy listeners and pending posts. Each step checks and nulls its
     * field, so calling it twice is harmless.
     */
    private fun tearDownView() {
        mSuggestionsAdapter?.let {
            // The snackbar is finalized before the adapter is destroyed so a pending removal is
            // committed while the adapter still exists.
            dismissSnackBarIfNeeded()
            it.mSearchEntryEventListener = null
            it.onDestroy()
            mSuggestionsAdapter = null
        }

        mSearchGridView?.let {
            it.removeItemDecoration(mItemDecoration)
            it.clearOnScrollListeners()
            it.setAdapter(null)
            mSearchGridView = null
        }

        mSearchResultAdapter?.let {
            it.mSearchEntryEventListener = null
            it.onDestroy()
            mSearchResultAdapter = null
        }

        mSearchEditText?.let {
            it.removeTextChangedListener(mEditTextWatcher)
            it.setOnEditorActionListener(null)
            it.setOnKeyListener(null)
        }

        mClearButton?.setOnClickListener(null)

        mUserSettings.removeUserSettingsListener(mUserSettingsListener)
        mPrivacyPreferenceManager.mListeners.remove(mPrivacyPreferenceListener)

        // This also cancels the query-clearing timer; setupView posts it again right after calling
        // this method.
        mHandler.removeCallbacksAndMessages(null)

        hideKeyboard()
    }

    /**
     * An empty query shows the options button, except in multi-window mode, and hides the clear
     * button; a non-empty query shows only the clear button.
     */
    private fun updateButtonsVisibility(queryLength: Int) {
        if (queryLength == 0) {
            if (mFragmentHandler.isHomeInMultiWindowMode) {
                mOptionsButton!!.visibility = View.INVISIBLE
            } else {
                mOptionsButton!!.visibility = View.VISIBLE
            }
            mClearButton!!.visibility = View.INVISIBLE
        } else {
            mOptionsButton!!.visibility = View.INVISIBLE
            mClearButton!!.visibility = View.VISIBLE
        }
    }

    /**
     * Update the auto-complete text.
     */
    private fun updateCompletionText(searchText: String) {
        // The completion is based on the label of the first local app in the results; with no such
        // entry or an empty label, nothing changes.
        val localAppEntry = mSearchResultAdapter!!.mSearchEntries.firstLocalSearchEntry
        val labelForAutoComplete = localAppEntry?.mLabel

        if (labelForAutoComplete == null || TextUtils.isEmpty(labelForAutoComplete)) {
            return
        }

        // A single Arabic right-to-left character anywhere in the query disables completion.
        var isArabicSearchText = false
        for (i in searchText.toCharArray().indices) {
            val c = searchText.toCharArray()[i]
            val direction = Character.getDirectionality(c)

            if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                isArabicSearchText = true
                break
            }
        }

        // Update completion text only for non-empty search text that is not Arabic
        if (!isArabicSearchText && !TextUtils.isEmpty(searchText) &&
                labelForAutoComplete.lowercase(Locale.getDefault()).startsWith(searchText.lowercase(Locale.getDefault())) &&
                mAutoCompleteEditText != null) {
            // The typed characters are kept as typed and the rest of the label is appended; for
            // example, "cal" with the label "Calendar" becomes "cal" + "endar".
            val completionText = searchText + labelForAutoComplete.substring(searchText.length)

            mAutoCompleteEditText!!.setText(completionText)
        }
    }

    /**
     * Null while no grid is set up; whichever adapter the grid currently shows.
     */
    val currentSearchAdapter: SearchAdapter?
        get() {
            return mSearchGridView?.adapter as SearchAdapter?
        }


    /**
     * Launches a local app by suggestion id: it finds the LocalAppEntry's position in the current
     * adapter, fills mTmpRect with that item's on-screen bounds if it is laid out, resets the
     * query, hides the keyboard and calls the listener. Without a listener or with Int.MIN_VALUE,
     * it only clears mAppStartedFromLocalSearchResults.
     */
    fun handleItemAction(suggestionId: Int, action: String, triggerSrc: Int, inputMethod: Int) {
        if (suggestionId != Int.MIN_VALUE) {
            val listener = mListener
            if (listener != null) {
                var view: View? = null
                val adapter = currentSearchAdapter
                if (adapter != null) {
                    var position = -1

                    var i = 0
                    val size = adapter!!.mSearchEntries.mEntries.size
                    while (i < size) {
                        val entry = adapter!!.mSearchEntries.get(i)
                        if (entry is LocalAppEntry && entry.suggestionId == suggestionId) {
                            position = i
                            break
                        }
                        ++i
                    }
                    if (position != -1) {
                        val holder = mSearchGridView!!.findViewHolderForPosition(position)
                        if (holder != null) {
                            view = holder.itemView
                        }
                    }
                }

                if (view != null) {
                    view!!.getGlobalVisibleRect(mTmpRect)
                }
                resetSearchQuery()
                hideKeyboard()

                mAppStartedFromLocalSearchResults = true
                listener?.onSearchItemAction(action, suggestionId, mTmpRect, triggerSrc, inputMethod)
                return
            }
        }
        mAppStartedFromLocalSearchResults = false
    }

    /**
     * Reporting lost window focus to the EditText makes it close its text selection menu.
     */
    fun dismissSearchEditTextSelectionMenu() {
        mSearchEditText?.onWindowFocusChanged(false)
    }

    /**
     * Removes the grid's disabling touch listener so the list can scroll again; onFullyDisplayed
     * calls this each time.
     */
    fun enableScrolling() {
        val recyclerViewSearch = mSearchGridView
        if (recyclerViewSearch != null) {
            recyclerViewSearch.removeOnItemTouchListener(recyclerViewSearch.mDisablingListener)
        }
    }

    /**
     * Starts a Play search for the formatted query of the results adapter's Play entry, with no
     * suggestion entry and position 0; an empty formatted query does nothing.
     */
    internal fun handleSearchOnGooglePlay(adapter: SearchResultAdapter, triggerSrc: Int) {
        val marketSearchLabel = formatGooglePlaySearchQuery(adapter.googlePlayEntry!!.searchText)
        if (!TextUtils.isEmpty(marketSearchLabel)) {
            handleMarketAction(marketSearchLabel, null, 0, triggerSrc)
        }
    }

    /**
     * Clearing the search bar's focus in the action bar is how the keyboard is hidden.
     */
    fun hideKeyboard() {
        val actionBar = mAppTrayActionBar
        if (actionBar != null) {
            actionBar.clearSearchBarFocus()
        }
    }

    /**
     * Rebuilds the grid for the remembered query, shows results or suggestions to match, restores
     * saved focus if loaded, and sizes the component to the scene below the action bar.
     */
    fun layout() {
        if (mSearchGridView != null) {
            // A null remembered query is treated as empty, which selects the suggestions adapter.
            val searchText = if (mLastSearchQuery != null) mLastSearchQuery!! else ""
            setupView(searchText)

            mSearchResultAdapter!!.update(searchText)
            if (!TextUtils.isEmpty(searchText)) {
                showSearchResults()
            } else {
                showSuggestions(false)
            }

            mSearchGridView!!.setLayoutAnimationEnabled(true)

            if (mCurrentlyLoaded) {

                if (mSavedStateShouldRequestSearchBarFocus) {
                    // When keyboard focus is not allowed, the search bar is asked to clear its
                    // focus on scroll.
                    val clearFocusOnScroll = !mKeyboardFocusManager.mFocusAllowed
                    mAppTrayActionBar!!.requestSearchBarFocus(clearFocusOnScroll)
                    // The cursor is placed at the end of the restored text.
                    val cursorPosition = mSearchEditText!!.length()
                    if (cursorPosition >= 0 && cursorPosition <= mSearchEditText!!.length()) {
                        Selection.setSelection(mSearchEditText!!.text, cursorPosition)
                    }
                } else if (mSavedStateShouldRequestOptionsButtonFocus) {
                    mOptionsButton!!.requestFocus()
                } else if (mSavedStateShouldRequestClearButtonFocus) {
                    mClearButton!!.requestFocus()
                } else {
                    mKeyboardFocusManager.focus(mViewWrapper)
                    if(mSavedStateFocusedPosition != -1) {
                        // Child focus is restored after mRestoreChildFocusDelayMilliSeconds, which
                        // the runnable resets to 0 once it has run.
                        mHandler.postDelayed(mRestoreChildFocusRunnable, mRestoreChildFocusDelayMilliSeconds)
                    }
                }
            }
        }

        // Leave room for a vertical navigation bar.
        var horizontalOffset = 0f
        // With a vertical navigation bar the width shrinks by a fixed offset plus the horizontal
        // inset.
        if (DisplayData.isNavigationBarVertical()) {
            val res = mScene.context.resources
            horizontalOffset = (res.getDimensionPixelSize(
                    R.dimen.search_page_horizontal_nav_bar_offset) + DisplayData.getHorizontalInset()).toFloat()
        }

        // For example, a 1080 x 1920 scene with a 168 px action bar and no vertical nav bar gives
        // 1080 x 1752.
        val width = mScene.width - horizontalOffset
        val res = mScene.context.resources
        val topOffset = res.getDimension(R.dimen.actionbar_height)
        val height = mScene.height - topOffset

        setSize(width, height)

        mViewWrapper!!.setSizeToParent()
    }

    /**
     * Opens the contact URI only if some activity resolves it; the tap is tracked either way.
     */
    override fun onContactClicked(uri: Uri?, position: Int) {
        val context = scene.context
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.data = uri
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val activity = intent.resolveActivity(context.packageManager)
        if (activity != null) {
            ContextCompat.startActivity(context, intent, null)
        }

        // The position is made relative to the contacts section; for example, the first contact at
        // 4 clicked at 4 gives 4 - 3 = 1, so the first contact counts as 1.
        val relativePosition = position - (mSearchResultAdapter!!.mSearchEntries.getFirstPositionOfType(SearchEntry.Type.CONTACTS) - 1)
        trackLaunch("contact", relativePosition)
    }

    fun onDestroy() {
        tearDownView()

        mListener = null
        mAppTrayActionBar = null
        mAutoCompleteEditText = null
        mSearchEditText = null
        mClearButton = null
        mOptionsButton = null

        mHandler.removeCallbacksAndMessages(null)

        mViewWrapper?.removeFromScene()
        mViewWrapper = null
    }

    /**
     * Called when the page is fully on screen: it notifies the listener, loads online suggestions
     * and maybe the promotion, focuses the search bar or restores the query, and marks the view
     * loaded.
     */
    fun onFullyDisplayed(isRestored: Boolean) {
        mListener?.onSearchShown(mStartedFromState)

        val onlineSuggestionsModel = mSuggestionsAdapter!!.onlineSuggestionsModel
        if (onlineSuggestionsModel != null) {
            onlineSuggestionsModel.loadSuggestions()
        }

        val startedFromState = mStartedFromState

        // The Facebook promotion is only shown for some start states, depending on orientation.
        val shouldLoadPromotion = if (LayoutUtils.isLandscapeScene(scene)) {
            // In landscape only start state 1 qualifies; in portrait states 1 and 2 do.
            startedFromState == 1
        } else {
            startedFromState == 1 || startedFromState == 2
        }

        if (shouldLoadPromotion && isSuggestionAdapterActive()) {
            mSuggestionsAdapter!!.tryToShowFacebookPromotion()
        }

        // A fresh show focuses the search bar; a restored show puts the remembered query back
        // instead.
        if (!isRestored) {
            if (mAppTrayActionBar != null) {
                mHandler.removeCallbacks(mFocusStatusBarRunnable)

                if (!mFragmentHandler.isStatusBarShown) {
                    // Request search bar focus 350 ms after the status bar visibility changed
                    val delay = mFragmentHandler.statusBarVisibilityChangeTimeMs + 350L - System.currentTimeMillis()
                    if (delay > 0) {
                        mHandler.postDelayed(mFocusStatusBarRunnable, delay)
                    } else {
                        mFocusStatusBarRunnable.run()
                    }
                }
            }

        } else {
            restoreSearchQueryIfNeeded()
        }

        enableScrolling()

        mCurrentlyLoaded = true
    }

    /**
     * Called when the page is gone: it empties the field without losing the remembered query,
     * cancels focus posts and marks the view unloaded. A non-immediate hide also scrolls to the
     * top and removes any promotion entry.
     */
    fun onFullyHidden(immediate: Boolean) {
        mStartedFromState = 0

        if (!immediate) {
            mSearchGridView!!.scrollToPosition(0)
            val promotionEntry = mSuggestionsAdapter!!.onlineSuggestionsModel?.mFacebookPromotionEntry

            if (promotionEntry != null) {
                val position = mSuggestionsAdapter!!.mSearchEntries.indexOf(promotionEntry)
                mSuggestionsAdapter!!.onlineSuggestionsModel?.unregisterPromotion()
                if (mSuggestionsAdapter!!.isPositionLegal(position)) {
                    mSuggestionsAdapter!!.mSearchEntries.remove(promotionEntry)
                    mSuggestionsAdapter?.notifyItemRemoved(position)
                }
            }
        }

        // Passing false keeps the text watcher from calling setNewSearchQuery, and updateEditText
        // keeps mLastSearchQuery, so the query can still be restored.
        updateEditText("", false)
        updateButtonsVisibility(0)
        mListener?.onSearchHidden(immediate)

        mHandler.removeCallbacks(mFocusStatusBarRunnable)
        mHandler.removeCallbacks(mRestoreChildFocusRunnable)
        mHandler.removeCallbacks(mFocusTopItemRunnable)

        mRestoreChildFocusDelayMilliSeconds = 0

        mCurrentlyLoaded = false

    }

    /**
     * Keyboard focus events are never consumed here.
     */
    override fun onKeyboardFocusEvent(manager: KeyboardFocusManager?, direction: Int, source: Component?, flags: Int) = false

    override fun onLocalAppClick(suggestionId: Int, position: Int) {
        // Trigger source 1 when keyboard focus is allowed, 2 otherwise; onOnlineEntryClick uses
        // the same mapping.
        val triggerSource = if (mKeyboardFocusManager.mFocusAllowed) 1 else 2
        handleItemAction(suggestionId, "com.velnenor.home.search.intent.action.LAUNCH_ITEM", position, triggerSource)
    }

    /**
     * Starts an icon drag from a search result: it computes the icon's on-screen rectangle from
     * the bitmap and view padding and hands both to the listener. It is skipped in multi-window
     * mode, for views that are not IconLabelSearchItemView, or when the view is not visible.
     */
    override fun onLocalAppLongClick(suggestionId: Int, view: View) {
        if (view !is IconLabelSearchItemView) {
            return
        }

        if (suggestionId != Int.MIN_VALUE) {
            val listener = mListener
            if (listener != null && view.getGlobalVisibleRect(mTmpRect) && !mFragmentHandler.isHomeInMultiWindowMode) {
                val drawable = view.iconDrawable
                if (drawable is ScalableBitmapDrawable) {
                    val bitmap = drawable.mBitmap
                    if (bitmap != null) {
                        // Centers the bitmap horizontally in the view; for example, a left of 100,
                        // view width 200 and bitmap width 120 gives 140.
                        val left = mTmpRect.left + ((view.getWidth() - bitmap!!.width) / 2)
                        val top = mTmpRect.top + (view.getIconTopPadding() - drawable.getBounds().height()) / 2 +
                                view.getDrawablePadding()
                        val iconRect = Rect(left, top, left + bitmap!!.width, top + bitmap!!.height)
                        hideKeyboard()
                        listener?.onSearchItemLongClicked(suggestionId, iconRect, bitmap)
                    }
                }
            }
        }
    }

    override fun onOnlineEntryClick(searchText: String?, entry: SuggestionEntry?, position: Int) {
        val triggerSource = if (mKeyboardFocusManager.mFocusAllowed) 1 else 2
        handleMarketAction(searchText, entry, position, triggerSource)
    }

    /**
     * With suggestions enabled the privacy consent screen opens, otherwise the personalization
     * screen; nothing happens without an active activity.
     */
    override fun onPersonalizeCardClicked(isSuggestionsEnabledSetting: Boolean) {
        val activity = HomeFragment.getActiveActivity()
        if (activity != null) {
            if (isSuggestionsEnabledSetting) {
                PrivacyConsentActivity.showPrivacyConsentActivity(activity)
            } else {
                PersonalizeSearchActivity.showPersonalizeSearchActivity(activity)
            }
        }
    }

    /**
     * Group conversations show an error toast instead of opening; a missing handler also shows a
     * toast, and the tap is tracked in every case.
     */
    override fun onSmsClicked(uri: Uri, position: Int, isGroup: Boolean) {
        val context = scene.context
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        try {
            if (!isGroup) {
                ContextCompat.startActivity(context, intent, null)
            } else {
                Toast.makeText(context, R.string.home_error_group_conversation_not_supported, Toast.LENGTH_SHORT).show()
            }
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.home_error_activity_not_found_txt, Toast.LENGTH_SHORT).show()
        }

        // Relative to the SMS section in the same way as contacts; for example, the first SMS at 6
        // clicked at 7 gives 2.
        val relativePosition = position - (mSearchResultAdapter!!.mSearchEntries.getFirstPositionOfType(SearchEntry.Type.SMS) - 1)
        trackLaunch("message", relativePosition)
    }

    /**
     * Sends the query as a web search intent; unlike contacts and SMS, the position is tracked as
     * given.
     */
    override fun onWebSearchClicked(searchText: String, position: Int) {
        val context = scene.context
        val intent = Intent(Intent.ACTION_WEB_SEARCH)
        intent.putExtra(SearchManager.QUERY, searchText)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ContextCompat.startActivity(context, intent, null)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.home_error_activity_not_found_txt, Toast.LENGTH_SHORT).show()
        }

        trackLaunch("web", position)
    }

    /**
     * A time of -1 puts the two-minute window in the past, so postClearSearchQuery would schedule
     * with no delay.
     */
    fun resetSearchQuery() {
        mLastSearchQuery = ""
        mLastSearchQueryTimeMs = -1
    }

    fun restoreSearchQueryIfNeeded() {
        val lastSearchQuery = mLastSearchQuery
        // Only a non-empty remembered query is put back, without running a new search; the
        // completion and buttons are updated to match it.
        if (mAllowSearchTextChangeOnFullyDisplayedEvent && !TextUtils.isEmpty(lastSearchQuery)) {
            updateEditText(lastSearchQuery!!, false)
            updateCompletionText(lastSearchQuery)
            updateButtonsVisibility(lastSearchQuery.length)
        }
    }

    /**
     * Swaps adapters only when the query crosses between empty and non-empty; for example, "" to
     * "a" shows results, "a" to "ab" only updates them, and back to "" shows suggestions. The
     * results adapter is updated on every call.
     */
    fun setNewSearchQuery(searchText: String) {
        val newSearchTextLength = searchText.length
        if (mEnteredSearchTextLength > 0 && newSearchTextLength == 0) {
            // A replacement is forced only when the suggestions adapter is not already attached.
            showSuggestions(!isSuggestionAdapterActive())
        } else if (mEnteredSearchTextLength == 0 && newSearchTextLength > 0) {
            showSearchResults()
        }

        mSearchGridView?.let {
            it.setLayoutAnimationEnabled(true)
        }

        mEnteredSearchTextLength = newSearchTextLength
        mSearchResultAdapter?.update(searchText)
    }

    /**
     * Acts only when the open state actually changes. Opening cancels the query-clearing timer;
     * closing cancels a promotion still loading, drops the native ad and starts the two-minute
     * timer. Swipe dismiss is enabled only while open.
     */
    fun setOpen(opened: Boolean) {
        if (opened != mViewWrapper!!.isSetToVisible) {
            mViewWrapper!!.setVisible(opened)
            if (opened) {
                mHandler.removeCallbacks(mClearSearchQuery)
            } else {
                val onlineSuggestionsModel = mSuggestionsAdapter!!.onlineSuggestionsModel
                if (onlineSuggestionsModel != null) {
                    // Cancel a Facebook promotion that is still loading
                    if (onlineSuggestionsModel.mFacebookPromotionEntry == null
                            && onlineSuggestionsModel.mFacebookNativeAd != null
                            && onlineSuggestionsModel.mPromotionIsLoading) {
                        // Removes the pending insertion so the promotion cannot be added to the
                        // list after the page has closed.
                        if (onlineSuggestionsModel.mAddFacebookPromotionRunnable != null) {
                            onlineSuggestionsModel.mMainThreadHandler.removeCallbacks(onlineSuggestionsModel.mAddFacebookPromotionRunnable)
                            onlineSuggestionsModel.mAddFacebookPromotionRunnable = null
                        }
                        val facebookNativeAd: NativeAd = onlineSuggestionsModel.mFacebookNativeAd!!
                        // The steps from here unregister any receiver still registered through
                        // LocalBroadcastManager or the context, release the objects the ad holds
                        // and null each reference, so the cancelled load keeps nothing registered
                        // after the page closes.
                        val adReceiver = facebookNativeAd.t
                        if (adReceiver != null) {
                            if (adReceiver.b) {
                                try {
                                    LocalBroadcastManager.getInstance(facebookNativeAd.e).unregisterReceiver(adReceiver)
                                } catch (e: Exception) {
                                }
                            }
                            facebookNativeAd.t = null
                        }
                        val adController: DisplayAdController? = facebookNativeAd.j
                        if (adController != null) {
                            if (adController.A) {
                                try {
                                    adController.c.unregisterReceiver(adController.z)
                                    adController.A = false
                                } catch (e: Exception) {
                                    c.a(b.a(e, "Error unregistering screen state receiever"))
                                }
                            }
                            adController.n()
                            DisplayAdController.a(adController.p)
                            adController.f.a()
                            adController.q_2 = null
                            adController.n = false
                            facebookNativeAd.j = null
                        }
                        val mediaView: MediaView? = facebookNativeAd.x
                        if (mediaView != null) {
                            mediaView.e.pause()
                            mediaView.e.c.k()
                            facebookNativeAd.x = null
                        }
                        onlineSuggestionsModel.mPromotionIsLoading = false
                    }
                    // The model's reference to the native ad is dropped whether or not a load was
                    // cancelled.
                    onlineSuggestionsModel.mFacebookNativeAd = null
                }

                postClearSearchQuery()
            }
            mTouchHelperCallback.setSwipeDismissEnabled(opened)
        }
    }

    fun setupView() {
        setupView("")
    }


    /**
     * Rebuilds the grid from scratch. tearDownView runs first, so repeated calls never stack
     * listeners. Results show half the grid rows, rounded up; for example, 5 rows gives 3.
     */
    fun setupView(searchText: String) {
        tearDownView()

        postClearSearchQuery()

        val rootView = mViewWrapper!!.getView<View>()

        val recyclerView = rootView.findViewById<View>(R.id.home_search_apps_recycler_view) as SearchRecyclerView

        mSearchGridView = recyclerView

        val context = scene.context
        val columns = mGrid!!.mCols
        val rows = ceil(mGrid!!.mRows / 2.0).toInt()

        val searchResultAdapter = SearchResultAdapter(context, columns, rows, mUserSettings, mSearchableModelsWrapper,
                recyclerView, mApptrayIconSize, mApptrayTextSize)
        mSearchResultAdapter = searchResultAdapter
        mSearchResultAdapter!!.mSearchEntryEventListener = this

        // The padding overrides use the bottom inset and a fixed top padding, so the last items
        // clear the navigation area.
        val layoutManager: GridLayoutManager = object : GridLayoutManager(context, columns) {
            override fun getPaddingBottom(): Int {
                return DisplayData.getBottomInset()
            }

            override fun getPaddingTop(): Int {
                return scene.context.resources.getDimensionPixelSize(R.dimen.search_recycler_view_vertical_padding)
            }
        }
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.removeItemDecoration(mItemDecoration)
        recyclerView.addItemDecoration(mItemDecoration)

        val onlineSuggestionsModel = HomeApplication.getSearchSuggestionsModel(context)
        val suggestionsAdapter = SearchSuggestionsAdapter(context, mUserSettings, onlineSuggestionsModel, mSearchableModelsWrapper,
                recyclerView, columns, rows, mApptrayIconSize, mApptrayTextSize)
        mSuggestionsAdapter = suggestionsAdapter
        mSuggestionsAdapter!!.mSearchEntryEventListener = this

        // The span lookup is set to the suggestions adapter's, because that adapter is attached
        // first.
        layoutManager.spanSizeLookup = suggestionsAdapter!!.mSpanSizeLookup

        // Use suggestions adapter as it is the default adapter.
        recyclerView.setAdapter(mSuggestionsAdapter)

        // Removing before adding keeps a single scroll listener on a reused RecyclerView.
        recyclerView.removeOnScrollListener(mRecyclerScrollListener)
        recyclerView.addOnScrollListener(mRecyclerScrollListener)
        if (mAppTrayActionBar != null) {
            // The search field is given to the grid as its default focus candidate.
            recyclerView.setDefaultFocusCandidateView(mAppTrayActionBar!!.mSearchEditText)
        }

        // Seeds the transition check in setNewSearchQuery; for example, layout passing "abc" sets
        // 3, so further typing keeps the results adapter without a swap.
        mEnteredSearchTextLength = searchText.length

        mSearchEditText!!.let {
            it.addTextChangedListener(mEditTextWatcher)
            it.setOnEditorActionListener(mEditorActionListener)
            it.setOnKeyListener(mEditTextKeyListener)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                it.customSelectionActionModeCallback = CompatActionModeCallback()
            }
        }

        mClearButton!!.let {
            // The clear button empties the text with the watcher enabled, which switches back to
            // suggestions; it then forgets the remembered query and moves focus to the text field.
            it.setOnClickListener {

                updateEditText("", true)
                resetSearchQuery()
                mKeyboardFocusManager.clearFocus()
                mSearchEditText!!.requestFocus()

            }
        }

        updateButtonsVisibility(searchText.length)

        // Attach touch helper to the new RecyclerView if needed
        mTouchHelper.attachToRecyclerView(recyclerView)
        // Swipe dismiss follows the page's current visibility, as in setOpen.
        mTouchHelperCallback.setSwipeDismissEnabled(mViewWrapper!!.isSetToVisible)

        // Loads recommendations into the new suggestions adapter; the listeners below are
        // registered again after tearDownView removed them.
        mSuggestionsAdapter?.updateRecommendations()
        mUserSettings.addUserSettingsListener(mUserSettingsListener)

        mPrivacyPreferenceManager.mListeners.add(mPrivacyPreferenceListener)
    }

    /**
     * Only stores the new grid and sizes; they take effect on the next setupView.
     */
    fun updateConfiguration(grid: Grid, iconSize: Int, textSize: Int) {
        mGrid = grid
        mApptrayIconSize = iconSize
        mApptrayTextSize = textSize
    }

    /**
     * Sets the field's text without counting it as user input. With false, the watcher skips one
     * setNewSearchQuery, and the remembered query and time are put back because the watcher may
     * overwrite them while the field has focus.
     */
    fun updateEditText(searchText: String, triggerTextChanged: Boolean) {
        if (mSearchEditText == null) {
            return
        }

        mSetNewSearchQuery = triggerTextChanged
        val previousString = mLastSearchQuery
        val previousQueryTime = mLastSearchQueryTimeMs
        mSearchEditText!!.setText(searchText, TextView.BufferType.EDITABLE)
        mLastSearchQuery = previousString
        mLastSearchQueryTimeMs = previousQueryTime
    }

    /**
     * Commits a swiped suggestion's removal when its snackbar closes for any reason other than the
     * undo action. It holds the entry and adapter weakly, so the snackbar keeps neither alive; if
     * either is gone, nothing is recorded.
     */
    private class ItemDismissedSnackbarCallback(entry: SuggestionEntry,
                                                adapter: SearchSuggestionsAdapter?,
                                                private var mPosition: Int, private var mIddSessionId: Long) : Snackbar.Callback() {
        private val mRemovedEntry: WeakReference<SuggestionEntry>
        private val mSuggestionsAdapter: WeakReference<SearchSuggestionsAdapter?>

        init {
            mRemovedEntry = WeakReference(entry)
            mSuggestionsAdapter = WeakReference(adapter)
        }

        override fun onDismissed(snackbar: Snackbar?, event: Int) {
            // Detaches itself first so one snackbar commits at most once, even when
            // dismissSnackBarIfNeeded has already called it directly.
            snackbar!!.removeCallback(this)
            if (event != DISMISS_EVENT_ACTION) {
                val suggestionsAdapter = mSuggestionsAdapter.get()
                val entry = mRemovedEntry.get()
                if (entry != null && suggestionsAdapter != null) {
                    val position = mPosition
                    val sessionId = mIddSessionId
                    // Committing takes the entry off the pending list, stores the package as
                    // dismissed on the storage executor and queues it for removal from the
                    // suggestion cache.
                    suggestionsAdapter!!.mSearchEntries.removePendingRemovalSuggestion(entry)
                    val onlineSuggestionsModel = suggestionsAdapter!!.onlineSuggestionsModel
                    if (onlineSuggestionsModel != null) {
                        val packageName = entry.mPackageName
                        val dismissedAppManager = onlineSuggestionsModel.mDismissedAppManager
                        StorageManager.getStorageExecutor()
                                .execute(DismissedRecommendationInserter(dismissedAppManager, packageName))
                        val suggestionCache = onlineSuggestionsModel.mSuggestionCache
                        synchronized(suggestionCache.mSuggestionRemoveList) {
                            // A RemoveSuggestionsRunnable is started only when this add makes the
                            // list non-empty; an add to a non-empty list starts none.
                            val empty = suggestionCache.mSuggestionRemoveList.isEmpty()
                            suggestionCache.mSuggestionRemoveList.add(packageName)
                            // Only start processing when the list was empty
                            if (empty) {
                                StorageManager.getStorageExecutor()
                                        .execute(RemoveSuggestionsRunnable(suggestionCache))
                            }
                        }
                        OnlineSuggestionsModel.trackOnlineSearchAction("SearchRecommendedDismissed")
                        // When fewer entries with ads remain than the model's minimum and a
                        // request is allowed, more recommendations are appended.
                        if (onlineSuggestionsModel.getExistingEntriesWithAds().size
                                < onlineSuggestionsModel.mMinimumRecommendationCount
                                && OnlineSuggestionsModel.canPerformRequest(onlineSuggestionsModel.mContext,
                                        onlineSuggestionsModel.mAppMetadataRequester)) {
                            onlineSuggestionsModel.appendRecommendations()
                        }
                    }
                    // Tracks the swipe as a recommendation dismissal with the original position
                    // and the session id captured at swipe time.
                    IddTracking.trackDismiss(
                            "search",
                            TrackingInput.create("gesture", "swipe_right"),
                            TrackingTarget("recommendation", entry.mLabel, entry.mPackageName,
                                    "sony_recommendations", entry.mGenre, position),
                            "search", sessionId)
                }
            }
            // The superclass callback still runs for every dismiss event, including undo.
            super.onDismissed(snackbar, event)
        }
    }

    companion object {
        /**
         * Two minutes, that is 120000 ms, during which a closed page keeps the last query.
         */
        private val SEARCH_MEMORY_LENGTH_MS = TimeUnit.MINUTES.toMillis(2)
        /**
         * Records a tap launch from search with the result type and its position.
         */
        private fun trackLaunch(targetType: String, position: Int) {
            IddTracking.trackLaunch("search",
                    TrackingInput.create("gesture", "tap"),
                    TrackingTarget(targetType, position))
        }
    }
}
