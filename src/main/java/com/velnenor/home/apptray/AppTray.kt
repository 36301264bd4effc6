/*
 * Builds the app tray out of its model, presenter, adapter, view, sorter, search view and drop
 * zone, and wires them to each other in the constructor. The model is loaded right away and
 * published on the HomeApplication. After that, most lifecycle, key, transfer and settings
 * callbacks are passed to the presenter. Opening by swipe runs in three steps: swipeShowStart puts
 * the view 20% of its height off its resting place and makes it fully transparent,
 * swipeShowProgress moves and fades it with the finger, and swipeShow or swipeHide then settles it
 * with a spring task plus a fade. Those two tasks live in mShowHideAnim and mSwipeAnimTask.
 * abortAnimations must run before either one is replaced.
 */
package com.velnenor.home.apptray

import android.content.Context
import android.os.Bundle
import android.support.v4.math.MathUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.EditText
import android.widget.ImageButton

import com.velnenor.flix.components.Component
import com.velnenor.flix.components.Scene
import com.velnenor.flix.components.util.ComponentAnimation
import com.velnenor.flix.components.util.Layouter
import com.velnenor.flix.util.DynamicsTask
import com.velnenor.flix.util.SpringDynamics
import com.velnenor.grid.Grid
import com.velnenor.home.DialogHandler
import com.velnenor.home.DisplayData
import com.velnenor.home.FragmentHandler
import com.velnenor.home.HomeApplication
import com.velnenor.home.HomeKeyboardFocusManager
import com.velnenor.home.HomeWallpaperManager
import com.velnenor.home.IntentHandler
import com.velnenor.home.LifeCycleBase
import com.velnenor.home.R
import com.velnenor.home.badge.BadgeManager
import com.velnenor.home.data.Item
import com.velnenor.home.data.ItemCreator
import com.velnenor.home.desktop.AddItemListener
import com.velnenor.home.desktop.BlurredWallpaperView
import com.velnenor.home.folder.FolderManager
import com.velnenor.home.folder.FolderOpener
import com.velnenor.home.mainview.MainViewResident
import com.velnenor.home.model.PackageHandler
import com.velnenor.home.model.ResourceHandler
import com.velnenor.home.presenter.HomeActionBar
import com.velnenor.home.presenter.HomeAnimationUtils
import com.velnenor.home.presenter.view.PageIndicatorView
import com.velnenor.home.search.AppTraySearchView
import com.velnenor.home.search.SearchAdapterNotifier
import com.velnenor.home.search.SearchAdapter
import com.velnenor.home.search.SearchRecyclerView
import com.velnenor.home.search.SearchSuggestionsAdapter
import com.velnenor.home.search.SearchableModelsWrapper
import com.velnenor.home.settings.UserSettings
import com.velnenor.home.shortcut.AppContextMenuManager
import com.velnenor.home.statistics.IddTracking
import com.velnenor.home.statistics.StatisticsManager
import com.velnenor.home.statistics.TrackingInput
import com.velnenor.home.statistics.TrackingTarget
import com.velnenor.home.storage.Storage
import com.velnenor.home.storage.StorageManager
import com.velnenor.home.transfer.TransferHandler
import com.velnenor.home.transfer.TransferView
import com.velnenor.home.transfer.Transferable
import com.velnenor.home.util.LayoutUtils

/**
 * Most constructor arguments are used only to build the parts created in init. Only the ones
 * marked as properties are kept for later callbacks.
 */
@Suppress("TooManyFunctions", "LongParameterList", "LargeClass")
class AppTray(@JvmField val mScene: Scene, context: Context,
              appTrayDropZoneSpaceCallback: AppTrayDropZoneView.AppTrayDropZoneSpaceCallback?, width: Int,
              resourceHandler: ResourceHandler,
              packageHandler: PackageHandler, folderManager: FolderManager, badgeManager: BadgeManager,
              storage: Storage, statisticsManager: StatisticsManager, transferHandler: TransferHandler,
              intentHandler: IntentHandler, @JvmField val mFragmentHandler: FragmentHandler,
              dialogHandler: DialogHandler, itemCreator: ItemCreator, @JvmField val mTransferView: TransferView,
              private val mFolderOpener: FolderOpener, @JvmField val mKeyboardFocusManager: HomeKeyboardFocusManager,
              private val mAppTrayListener: AppTrayListener, searchableModelsWrapper: SearchableModelsWrapper,
              private val mAddItemListener: AddItemListener, appContextMenuManager: AppContextMenuManager)
    : LifeCycleBase(), AddItemListener, MainViewResident, UserSettings.UserSettingsListener {

    /**
     * This context is cast to HomeApplication in init and in onDestroy. Construction therefore
     * fails unless the application object is a HomeApplication.
     */
    private val mContext: Context = context.applicationContext
    @JvmField var mDropZoneView: AppTrayDropZoneView
    private val mDropZonePresenter: AppTrayDropZonePresenter
    val mUserSettings: UserSettings
    private val mAppTraySearchView: AppTraySearchView
    @JvmField var mAppTrayModel: AppTrayModel
    @JvmField var mAppTrayPresenter: AppTrayPresenter
    var mAppTrayAdapter: AppTrayAdapter
    private var mAppTrayPageIndicatorView: PageIndicatorView
    @JvmField var mAppTrayView: AppTrayView
    private var mAppTraySorter: AppTraySorter
    private var mScaleGestureDetector: ScaleGestureDetector
    private var mAppTrayActionBar: AppTrayActionBar
    /**
     * Read as a raw float by updateResourceValues. layout subtracts it from the page indicator's
     * vertical anchor fraction, so it is a unitless fraction rather than pixels.
     */
    private var mAppTrayPageIndicatorVerticalOffset: Float = 0.toFloat()
    @JvmField val mHomeWallpaperManager: HomeWallpaperManager
    @JvmField val mBlurredWallpaperView: BlurredWallpaperView
    @JvmField val mBackgroundDimmingEnabled: Boolean
    /**
     * Fade animation shared by the fade-in and fade-out paths and by both swipe endings. The swipe
     * endings set it back to null in their finish runnables, and abortAnimations removes it from
     * the scene.
     */
    @JvmField var mShowHideAnim: HomeAnimationUtils.ShowHideAnimation? = null
    /**
     * Spring task that drives the view's y during swipeShow and swipeHide. It is set back to null
     * when the task finishes or is aborted.
     */
    private var mSwipeAnimTask: DynamicsTask<SpringDynamics>? = null
    /**
     * Target y of a swipe show, and the end point for swipeAnimationProgress. swipeShowStart
     * always sets it to 0.
     */
    @JvmField var mSwipeAnimEndY: Float = 0.toFloat()
    /**
     * Starting y of a swipe show, set by swipeShowStart to plus or minus 20% of the view height.
     * Progress is measured from here.
     */
    @JvmField var mSwipeAnimStartY: Float = 0.toFloat()
    /**
     * One spring reused by every swipe task. createSwipeDynamicsTask resets it each time, so a
     * running swipe task must be removed first, which abortAnimations does.
     */
    private val mSwipeDynamics = SpringDynamics(600.0f, 1.2f)

    /**
     * The order matters: the drop zone presenter must exist before the app tray presenter receives
     * it, and the model is loaded before the presenter, adapter and sorter are built on it.
     */
    init {
        mDropZoneView = AppTrayDropZoneView(mScene)
        mDropZoneView.setAppTrayDropZoneSpaceCallback(appTrayDropZoneSpaceCallback)
        mDropZoneView.setSize(width.toFloat(), context.resources.getDimension(R.dimen.apptray_dropzone_height))
        mDropZoneView.setVisible(false)
        mDropZonePresenter = AppTrayDropZonePresenter(mScene, mDropZoneView)
        // A transferable dropped on the drop zone closes the tray and is handed to the desktop.
        mDropZonePresenter.setDropZoneListener { transferable ->
            closeAppTrayAndMoveTransferable(transferable)
        }

        val homeApplication = mContext as HomeApplication
        mUserSettings = homeApplication.mUserSettings
        mAppTraySearchView = AppTraySearchView(mScene,
                searchableModelsWrapper,
                mFragmentHandler, mUserSettings, mKeyboardFocusManager)
        mAppTrayModel = AppTrayModel(mContext, storage, packageHandler, resourceHandler, statisticsManager, badgeManager,
                folderManager, itemCreator, mUserSettings)
        // Loads the model before it is published on the application and shared with the presenter.
        mAppTrayModel.load()
        // Published on the application so other code can reach it. onDestroy clears it only while
        // it still points to this instance.
        homeApplication.mAppTrayModel = mAppTrayModel

        mAppTrayPresenter = AppTrayPresenter(mScene,
                mAppTrayModel, StorageManager.getStatistics(mContext, packageHandler),
                transferHandler, packageHandler, intentHandler, mFragmentHandler, mDropZonePresenter,
                dialogHandler, itemCreator, mUserSettings, searchableModelsWrapper, mAppTraySearchView,
                mKeyboardFocusManager, this, appContextMenuManager)
        mAppTrayPresenter.setFolderOpener(mFolderOpener)
        mAppTrayAdapter = AppTrayAdapter(mUserSettings, mScene, mAppTrayModel,
                mAppTrayPresenter)

        mAppTrayPageIndicatorView = mAppTrayPresenter.mPageIndicatorView
        mAppTrayView = AppTrayView(mScene, mUserSettings,
                mAppTraySearchView, mAppTrayPageIndicatorView, mFragmentHandler)
        mAppTraySorter = AppTraySorter(mContext,
                mAppTrayModel, mAppTrayAdapter, resourceHandler, packageHandler, mFragmentHandler)
        // The sorter is given to the presenter and registered as a model observer, so model
        // changes reach the sorter.
        mAppTrayPresenter.mAppTraySorter = mAppTraySorter
        mAppTrayModel.addModelObserver(mAppTraySorter)
        mAppTrayView.setAdapter(mAppTrayAdapter)

        // Connect the presenter to the view and register it as drop target and touch listener.
        mAppTrayPresenter.mDropTarget.mView = mAppTrayView
        mAppTrayPresenter.setPageViewGroup(mAppTrayView)
        mAppTrayPresenter.mView = mAppTrayView
        // Tags the view so transfers find the presenter's drop target, and marks it as a
        // background drop target.
        mAppTrayPresenter.mView.setProperty("DropTarget.DropTarget", mAppTrayPresenter.mDropTarget)
        mAppTrayPresenter.mView.setProperty("DropTarget.IsBackgroundDropTarget")
        mAppTrayPresenter.mView.mTouchListeners.add(mAppTrayPresenter)
        // Swipe gestures are turned off while the presenter is in multi-window mode.
        mAppTrayPresenter.mView.setSwipeGesturesEnabled(!mAppTrayPresenter.mIsMultiWindowMode)
        mAppTrayPresenter.mAdapter = mAppTrayAdapter
        mAppTrayPresenter.mDropTarget.mAdapter = mAppTrayAdapter
        mAppTrayView.addPageViewGroupListener(mAppTrayPresenter)
        // The presenter receives scale gestures. onTouchEvent feeds touch events to this detector.
        mScaleGestureDetector = ScaleGestureDetector(mContext, mAppTrayPresenter)
        mAppTrayView.addChild(mAppTrayPageIndicatorView)
        // The indicator offset must be read before layout uses it.
        updateResourceValues()
        mAppTrayActionBar = mAppTrayPresenter.mAppTrayActionBar

        // The action bar's first parent depends on the same rule that layout applies again later.
        attachActionBarToParent(shouldShowActionBarOnlyOnSearchPage())
        mAppTrayView.addInteractionListener(mAppTrayPresenter)
        mAppTraySearchView.mListener = mAppTrayPresenter

        // Bind the search view to the edit texts and buttons of the action bar.
        mAppTraySearchView.mAppTrayActionBar = mAppTrayActionBar
        // The !! holds because the action bar was assigned on the line above. The edit texts and
        // buttons below are found inside its search bar view.
        val searchBarView = mAppTraySearchView.mAppTrayActionBar!!.mSearchBarViewWrapper.getView<View>()
        mAppTraySearchView.mAutoCompleteEditText =
                searchBarView.findViewById<EditText>(R.id.home_search_apps_auto_complete_edit_text)
        mAppTraySearchView.mSearchEditText =
                searchBarView.findViewById<EditText>(R.id.home_search_apps_search_edit_text)
        mAppTraySearchView.mSearchEditText!!.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        mAppTraySearchView.mAutoCompleteEditText!!.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        mAppTraySearchView.mClearButton =
                searchBarView.findViewById<ImageButton>(R.id.home_search_suggestion_close_icon)
        mAppTraySearchView.mOptionsButton =
                searchBarView.findViewById<ImageButton>(R.id.home_search_options_menu_icon)

        // The settings listener is only registered once the model has loaded, so settings
        // callbacks such as onUserSettingsLoaded never arrive before that.
        mAppTrayModel.addOnLoadedRunnable {
            mUserSettings.addUserSettingsListener(this@AppTray)
        }

        mHomeWallpaperManager = HomeApplication.getHomeWallpaperManager(mContext)
        // Needs the scene to contain a BlurredWallpaperView with this id; otherwise the cast fails
        // during construction.
        mBlurredWallpaperView = mScene.findById(R.id.blurred_wallpaper_view) as BlurredWallpaperView
        mBackgroundDimmingEnabled = mContext.resources.getBoolean(R.bool.apptray_dimming)
    }

    /**
     * Adds or removes the search bar from the app tray view depending on if we are only showing it on
     * the search page or not.
     * @param showOnlyOnSearchPage true if the search bar should only be shown on the search page.
     */
    private fun attachActionBarToParent(showOnlyOnSearchPage: Boolean) {
        // The bar is removed from one parent before being added to the other. The hasChild checks
        // keep repeated calls from layout from adding it twice.
        if (showOnlyOnSearchPage) {
            mAppTrayView.removeChild(mAppTrayActionBar)
            if (!mAppTraySearchView.hasChild(mAppTrayActionBar)) {
                mAppTraySearchView.addChild(mAppTrayActionBar)
            }
        } else {
            mAppTraySearchView.removeChild(mAppTrayActionBar)
            if (!mAppTrayView.hasChild(mAppTrayActionBar)) {
                mAppTrayView.addChild(mAppTrayActionBar)
            }
        }
    }

    /**
     * Passes the stored application context to the companion check.
     */
    private fun shouldShowActionBarOnlyOnSearchPage(): Boolean =
            shouldShowActionBarOnlyOnSearchPage(mContext, mFragmentHandler)

    private fun updateResourceValues() {
        val outValue = TypedValue()
        // resolveRefs is true, so a resource that points to another resource is followed to its
        // final value before the float is read.
        mContext.resources.getValue(R.dimen.apptray_page_indicator_vertical_offset, outValue, true)
        mAppTrayPageIndicatorVerticalOffset = outValue.float
    }

    /**
     * Turns touch back on, which swipeHide turns off.
     */
    override fun onResume() {
        mAppTrayPresenter.onResume()
        mAppTrayView.setTouchEnabled(true)
    }

    override fun layout(mainViewResident: MainViewResident?) {
        // The left, right and bottom display insets become inner margins; the top margin stays 0.
        mAppTrayView.setSizeToParent()
        mAppTrayView.setInnerMargin(DisplayData.getLeftInset().toFloat(), 0f,
                DisplayData.getRightInset().toFloat(), DisplayData.getBottomInset().toFloat())

        // In multi-window mode the page indicator is placed relative to the scene instead of the
        // app tray view.
        if (mFragmentHandler.isHomeInMultiWindowMode) {
            Layouter.place(mAppTrayPageIndicatorView, 0.5f, 1.0f, mScene,
                    0.5f, 1.0f, 2)
        } else {
            // When DisplayData reports a positive y offset, the indicator keeps anchor 1.0.
            // Otherwise the resource offset raises it; for example, an offset of 0.05 gives 0.95.
            val yOffset = if (DisplayData.getYoffset() > 0) {
                0f
            } else {
                mAppTrayPageIndicatorVerticalOffset
            }
            Layouter.place(mAppTrayPageIndicatorView, 0.5f, 1.0f, mAppTrayView, 0.5f,
                    1.0f - yOffset, 2)
        }

        // When another resident is the main view, the tray is placed relative to that resident's
        // view. The !! means a caller passing a different resident must not pass null.
        if (mainViewResident != this) {
            Layouter.place(mAppTrayView, 0.5f, 0.0f, mainViewResident!!.getView(), 0.5f, 1.0f)
        }
        // The drop zone uses the same top-centre anchor fractions as the tray view.
        Layouter.place(mDropZoneView, 0.5f, 0.0f, mAppTrayView, 0.5f, 0.0f)

        // Checked again on every layout because multi-window mode can change between layouts.
        val showOnlyOnSearchPage = shouldShowActionBarOnlyOnSearchPage()
        attachActionBarToParent(showOnlyOnSearchPage)
        mAppTrayActionBar.layout()

        // In this mode the search view is placed at the tray's origin and moved down by the action
        // bar height. Only then is the action bar placed relative to the search view.
        if (showOnlyOnSearchPage) { // Only the search page will show the search input box.
            mAppTraySearchView.layout()
            Layouter.place(mAppTraySearchView, 0.0f, 0.0f, mAppTrayView, 0.0f,
                    0.0f)
            mAppTraySearchView.move(0f, mAppTrayActionBar.height.toFloat())
            // Runs only after the search view has its final position.
            mAppTrayView.initAppTraySearchPosition()
            Layouter.place(mAppTrayActionBar, 0.0f, 1.0f, mAppTraySearchView,
                    0.0f, 0.0f)
        } else {
            // Otherwise the action bar sits at the tray's origin and the search view is placed
            // relative to the bar.
            Layouter.place(mAppTrayActionBar, 0.0f, 0.0f, mAppTrayView, 0.0f,
                    0.0f)
            mAppTraySearchView.layout()
            Layouter.place(mAppTraySearchView, 0.0f, 0.0f, mAppTrayActionBar,
                    0.0f, 1.0f)
            mAppTrayView.initAppTraySearchPosition()
        }

        // Laid out last, after every child has been placed.
        mAppTrayView.layout()
    }

    override fun updateResources() {
        mAppTrayModel.updateResources()
    }

    override fun onAutoArrangeItemsChanged() {

    }

    override fun updateConfiguration() {
        // The grid size is derived from the user's column and row counts and whether home is in
        // multi-window mode. Each component below then receives the same size.
        val newGridSize = AppTrayCellSizeCalculator.calculateSize(mContext,
                mUserSettings.currentNumberOfAppTrayGridColumns,
                mUserSettings.currentNumberOfAppTrayGridRows,
                mFragmentHandler.isHomeInMultiWindowMode)
        mAppTrayAdapter.updateConfiguration(newGridSize)
        mAppTrayPresenter.updateConfiguration(newGridSize)
        mAppTrayView.updateConfiguration(newGridSize)
        // Runs after the adapter is updated so it picks up the adapter's new icon and text sizes.
        mAppTraySearchView.updateConfiguration(newGridSize, mAppTrayAdapter.iconSize, mAppTrayAdapter.textSize)
        mDropZoneView.updateConfiguration()
        updateResourceValues()
    }

    override fun onMultiWindowModeChanged() {
        if (mAppTraySorter != null) {
            // A multi-window change makes the sorter react as if the model had changed.
            mAppTraySorter.onModelChanged()
        }
    }

    override fun onStart() {
        mAppTrayPresenter.onStart()
    }

    override fun onStop() {
        mAppTrayPresenter.onStop()
    }

    override fun onScreenOff() {
        mAppTrayPresenter.onScreenOff()
    }

    override fun onHomeButtonPressed(animate: Boolean) {
        // The shortcut menu and any open folder are closed first. In multi-window mode the tray
        // itself stays open.
        mAppTrayPresenter.closeAppShortcutMenu()

        val multiWindowMode = mFragmentHandler.isHomeInMultiWindowMode
        if (mFolderOpener.mIsOpen) {
            mFolderOpener.close(multiWindowMode)
        }
        if (!multiWindowMode) {
            // Leaving from a visible search page is recorded as a launch to the desktop. The !!
            // requires the search view wrapper to exist.
            if (mAppTrayPresenter.mAppTraySearchView.mViewWrapper!!.isSetToVisible()) {
                IddTracking.trackLaunch("search",
                        TrackingInput.create("system", "home_button"),
                        TrackingTarget("desktop"))
            }
            // If the presenter flagged the search as cancelled, the tray closes without animation
            // even when the caller asked for one.
            val animateClosing = animate && !mAppTrayPresenter.mSearchCancelled
            mAppTrayListener.closeAppTray(animateClosing)
        }
    }

    override fun focusView(): Boolean {
        // An open folder takes keyboard focus before the tray view. The method always returns
        // true.
        if (mFolderOpener.mIsOpen) {
            // Open folder is focused.
            mKeyboardFocusManager.focus(mFolderOpener.mView)
        } else {
            // AppTrayView is focused.
            mKeyboardFocusManager.focus(mAppTrayView)
        }
        return true
    }

    fun initFocus(search: Boolean) {
        // A search start focuses the action bar that holds the search field; otherwise focusView
        // chooses the target.
        if (search) {
            mKeyboardFocusManager.focus(mAppTrayActionBar)
        } else {
            focusView()
        }
    }

    override fun onBackButtonPressed(): Boolean {
        // The presenter handles the key first. If it does not consume it, the tray closes with
        // animation. Either way the key is reported as handled.
        if (!mAppTrayPresenter.onBackButtonPressed()) {
            mAppTrayListener.closeAppTray(true)
        }
        return true
    }

    override fun onMenuButtonPressed(): Boolean {
        // The menu key acts like a tap on the options button and is always consumed.
        mAppTrayPresenter.mOptionsButtonListener.onClick()
        return true
    }

    override fun refreshViewContent() {
        // Tells the adapter's observers that all content changed.
        mAppTrayPresenter.mAdapter.mObservable.notifyContentChanged()
    }

    override fun hideWithFadeOutAnimation() {
        // Running animations are stopped first so two show/hide animations never drive the same
        // view.
        abortAnimations()
        mShowHideAnim = HomeAnimationUtils.createFadeOutAnimation(mAppTrayView, mKeyboardFocusManager)
        mScene.addTask(mShowHideAnim)
    }

    override fun showWithFadeInAnimation() {
        val anim = mShowHideAnim
        // A show animation that is already running is left alone. Otherwise the view is made
        // visible at alpha 0 so the fade starts from transparent.
        if (anim == null || !anim.isRunning || !anim.mIsShowAnimation) {
            abortAnimations()

            mAppTrayView.setVisible(true)
            mAppTrayView.setDescendantAlpha(0f)
            mShowHideAnim = HomeAnimationUtils.createFadeInAnimation(mAppTrayView, mKeyboardFocusManager)
            mScene.addTask(mShowHideAnim)
        }
    }

    override fun getView(): Component {
        return mAppTrayView
    }

    override fun isPreparedToShowGoogleNowPage(): Boolean {
        return false
    }

    override fun isOnPageNextToGoogleNowPage(): Boolean {
        return false
    }

    override fun onDestroy() {
        // Teardown: animations stop, the model and presenter are destroyed, and the sorter is
        // detached. Then view listeners, the search view, the drop zone callbacks and the settings
        // listener are released.
        abortAnimations()

        mAppTrayModel.onDestroy()
        val homeApplication = mContext as HomeApplication
        // The identity check keeps a newer AppTray's model from being cleared.
        if (homeApplication.mAppTrayModel === mAppTrayModel) {
            homeApplication.mAppTrayModel = null
        }
        mAppTrayPresenter.onDestroy()
        val appTraySorter = mAppTraySorter
        // Clears the adapter's items and unhooks the sorter from statistics updates. Passing null
        // to removeCallbacksAndMessages drops every pending message on the sorter's handler.
        appTraySorter.mAdapter.setModelItems(null, 0, false)
        appTraySorter.mStatisticsManager.statisticsObservers.remove(appTraySorter.mStatisticsObserver)
        appTraySorter.mMainThreadHandler.removeCallbacksAndMessages(null)
        mAppTrayView.setAdapter(null)
        mAppTrayView.removePageViewGroupListener(mAppTrayPresenter)
        mAppTrayView.removeInteractionListener(mAppTrayPresenter)
        mAppTraySearchView.onDestroy()

        mDropZonePresenter.mDropZoneListener = null
        mDropZoneView.mAppTrayDropZoneSpaceCallback = null
        mUserSettings.removeUserSettingsListener(this)
        HomeApplication.watch(mContext, this)
    }

    override fun onDetach() {
        mAppTrayView?.onDetach()
    }

    override fun onAttachedToWindow() {}

    override fun setAllSubComponentsVisible(visible: Boolean) {
        setVisible(visible)
    }

    override fun setWindowFocused(hasFocus: Boolean) {
        // Don't care about focus changes.
    }

    override fun getPageViewName(): String {
        return mAppTrayModel.pageViewName
    }

    override fun startSearch(initialQuery: String?, selectInitialQuery: Boolean, appSearchData: Bundle?) {
        // Not supported in app tray currently.
    }

    override fun onActivityResume() {
        val appTrayPresenter = mAppTrayPresenter
        // Search modules are refreshed whenever the activity resumes, visible or not.
        val suggestionsAdapter: SearchSuggestionsAdapter? = appTrayPresenter.mAppTraySearchView.mSuggestionsAdapter
        suggestionsAdapter?.updateSearchModules()
        // With search visible, a session is started when the id lookup returns -1, and the resume
        // is then tracked as a launch into search.
        if (appTrayPresenter.mAppTraySearchView.mViewWrapper!!.isSetToVisible()) {
            if (IddTracking.getSessionIdForComponent("search") == -1L) {
                IddTracking.startSessionForComponent("search")
            }
            IddTracking.trackLaunch("search", TrackingInput.create("system", "resume"),
                    TrackingTarget("search"))
        }
    }

    override fun onPause() {
        val appTrayPresenter = mAppTrayPresenter
        // The tray view loses focus and is paused before the search focus state is saved.
        appTrayPresenter.mView.onDefocus()
        appTrayPresenter.mView.onPause()

        // Remember which part of the search view had focus so that it can be restored.
        val searchView = appTrayPresenter.mAppTraySearchView
        // Records which search control had focus. Each flag is false when its view is missing.
        searchView.mSavedStateShouldRequestSearchBarFocus = searchView.mAppTrayActionBar != null &&
                searchView.mAppTrayActionBar!!.mSearchEditText.hasFocus()
        searchView.mSavedStateShouldRequestOptionsButtonFocus = searchView.mOptionsButton != null &&
                searchView.mOptionsButton!!.hasFocus()
        searchView.mSavedStateShouldRequestClearButtonFocus = searchView.mClearButton != null &&
                searchView.mClearButton!!.hasFocus()
        // The adapter position of the focused search result, or -1 when the grid is missing or
        // nothing in it has focus.
        val focusedChild: View? = if (searchView.mSearchGridView != null) {
            searchView.mSearchGridView!!.focusedChild
        } else {
            null
        }
        searchView.mSavedStateFocusedPosition = if (focusedChild != null) {
            searchView.mSearchGridView!!.getChildAdapterPosition(focusedChild)
        } else {
            -1
        }
        // Any pending focus restore is cancelled and the delay is reset to 0. It becomes 600 ms
        // only when the saved position is an online search entry.
        searchView.mHandler.removeCallbacks(searchView.mRestoreChildFocusRunnable)
        searchView.mRestoreChildFocusDelayMilliSeconds = 0L
        if (searchView.mSavedStateFocusedPosition != -1) {
            val currentSearchAdapter: SearchAdapter? = searchView.currentSearchAdapter
            if (currentSearchAdapter != null &&
                    currentSearchAdapter.isOnlineSearchEntry(searchView.mSavedStateFocusedPosition)) {
                searchView.mRestoreChildFocusDelayMilliSeconds = 600L
            }
        }

        // Resets the cancel flag that onHomeButtonPressed reads, and records whether the search
        // field had focus for the next resume.
        appTrayPresenter.mSearchCancelled = false
        appTrayPresenter.mShouldRequestSearchBarFocusOnResume =
                appTrayPresenter.mAppTrayActionBar.mSearchEditText.hasFocus()
        // The selection menu and keyboard are dismissed so neither stays up while paused.
        appTrayPresenter.mAppTraySearchView.dismissSearchEditTextSelectionMenu()
        appTrayPresenter.mAppTraySearchView.hideKeyboard()
        val appTrayActionBar: HomeActionBar = appTrayPresenter.mAppTrayActionBar
        // An open popup menu is dismissed and its reference dropped so it is not dismissed twice.
        if (appTrayActionBar.mPopupMenu != null) {
            appTrayActionBar.mPopupMenu.dismiss()
            appTrayActionBar.mPopupMenu = null
        }
    }

    override fun onPointerNavigationModeChanged(enabled: Boolean) {
        val appTraySearchView = mAppTraySearchView
        // Leaving pointer navigation hides the keyboard. If search results are loaded, a notifier
        // is posted to the search handler instead of running now.
        if (!enabled) {
            appTraySearchView.hideKeyboard()
        }
        if (appTraySearchView.mCurrentlyLoaded) {
            appTraySearchView.mHandler.post(SearchAdapterNotifier(appTraySearchView))
        }
    }

    override fun onUserSettingsLoaded() {
        // Settings that arrive after loading can change the grid, so the configuration is
        // recomputed and the view laid out again.
        updateConfiguration()
        mAppTrayView.layout()
    }

    override fun onAddItem(item: Item) {
        // The tray closes before the item reaches the outer add-item listener.
        mAppTrayListener.closeAppTray(true)
        mAddItemListener.onAddItem(item)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the scale detector sees these events, and its result is returned as handled or not.
        return mScaleGestureDetector.onTouchEvent(event)
    }

    /**
     * Opens the search page or jumps to the default page of the app tray.
     * @param searchAsStartPage true if the search page should be active.
     */
    fun setSearchAsStartPage(searchAsStartPage: Boolean) {
        // A search start opens the search page. Otherwise the view jumps to its default page, with
        // the position converted to a float.
        if (searchAsStartPage) {
            mAppTrayPresenter.startSearchPage()
        } else {
            mAppTrayView.jumpTo(mAppTrayView.defaultPagePosition.toFloat())
        }
    }

    override fun setPosition() {
        // Resets the view to the origin; swipe animations move it away from 0 on y.
        mAppTrayView.setPosition(0f, 0f)
    }

    override fun onFocus() {
        // Nothing that should be done when App Tray receives focus.
    }

    override fun onDefocus() {
        // Nothing that should be done when App Tray loses focus.
    }

    override fun onIconSizeChanged() {

    }

    override fun onIconScalingChanged() {
        // Adapter values are updated first so the search view and the content refresh both use the
        // new icon and text sizes.
        mAppTrayAdapter.updateIconLabelViewValues()
        mAppTraySearchView.updateConfiguration(mAppTrayView.grid, mAppTrayAdapter.iconSize, mAppTrayAdapter.textSize)
        mAppTrayAdapter.mObservable.notifyContentChanged()
    }

    override fun onResourcesChanged() {
        // Nothing that should be done when resources change.
    }

    override fun onAllowRotateChanged() {
        // Nothing that should be done when rotation lock enabled changes.
    }

    override fun onGoogleNowPageOnDesktopChanged(isEnabled: Boolean, animate: Boolean) {
        // Nothing that should be done
    }

    override fun getSpecialCaseFocusComponent(relativeCellOfFocusedViewOnCurrentPage: Int): Component? =
        null

    override fun onIconPackChanged() { // Nothing that should be done
    }

    /**
     * Returns the presenter's grid as the open folder grid.
     */
    override fun getOpenFolderGrid(): Grid = mAppTrayPresenter.mGrid

    override fun onShowLabelsInStageChanged() { // Nothing that should be done
    }

    override fun onIconBackPlateChanged() { // Nothing that should be done
    }

    override fun onHideAppTrayIconChanged(showAppTrayIcon: Boolean) {
        // The down swipe is allowed only while the app tray icon is shown. If the detector is
        // null, nothing changes.
        mAppTrayView.mDownUpSwipeGestureDetector?.setDownSwipeEnabled(showAppTrayIcon)
    }

    override fun onOnlineSuggestionsStatusChanged(enabled: Boolean) {
        // Nothing that should be done
    }

    override fun onPageTransitionChanged(pageTransition: UserSettings.PageTransition) {}

    /**
     * Removes the app tray from the working transfer targets, hands the transferable over to the
     * desktop and closes the app tray.
     * @param transferable the transferred item
     */
    fun closeAppTrayAndMoveTransferable(transferable: Transferable) {
        // The tray is taken out of the transfer view's working targets. A new target is searched
        // for only if it was actually removed. The item is then handed to the desktop and the tray
        // closes.
        val appTrayComponent = mTransferView.scene.findById<Component>(R.id.apptray)
        if (mTransferView.mWorkingTargets.remove(appTrayComponent)) {
            mTransferView.findTarget()
        }
        mAppTrayListener.onItemTransferredFromAppTrayToDesktop(transferable)
        mAppTrayListener.closeAppTray(true)
    }

    override fun onTransferEnd() {
        // Leaves transfer mode with animation.
        mAppTrayPresenter.exitTransferMode(true)
    }

    override fun onTransferStart(transferable: Transferable) {
        // A drag that starts from the search page goes straight to the desktop. Any other drag
        // puts the presenter into transfer mode.
        if (mAppTrayPresenter.mAppTraySearchView.mViewWrapper!!.isSetToVisible()) {
            moveToDesktop(transferable)
        } else {
            mAppTrayPresenter.enterTransferMode()
        }
    }

    override fun onTransferDragStarted(transferable: Transferable) {
        // In straight-to-desktop mode, outside multi-window, a drag leaves the tray as soon as it
        // starts.
        if (UserSettings.isInStraightToDesktopMode() && !mFragmentHandler.isHomeInMultiWindowMode) {
            moveToDesktop(transferable)
        }
    }

    private fun moveToDesktop(transferable: Transferable) {
        // The transferable is marked cancellable before it leaves the tray.
        transferable.setIsCancellable()
        closeAppTrayAndMoveTransferable(transferable)
    }

    override fun onTransferDropAnimationFinished() {
        // The adapter's drop-animated item is cleared before the change is reported, so the item
        // is refreshed without that marker.
        val animatedDropItem = mAppTrayAdapter.mDropAnimatedItem
        if (animatedDropItem != null) {
            mAppTrayAdapter.mDropAnimatedItem = null
            mAppTrayAdapter.onModelItemChanged(animatedDropItem)
        }
        mFolderOpener.onTransferDropAnimationFinished()
    }

    override fun onGridSizeChanged() {
        // The model is touched only when the number of cells per page changed. If items had to
        // move, the model is updated with an empty list; otherwise the existing layout is written
        // to storage.
        val shouldUpdateModel = mAppTrayModel.updateNumberOfCellsOnPage()
        if (shouldUpdateModel) {
            val relocatedItems = mAppTrayModel.relocateItemsToMatchNumberOfCellsOnPage()
            if (relocatedItems) {
                mAppTrayModel.updateModel(emptyList())
            } else {
                mAppTrayModel.writeModelToStorage()
            }
        }

        // The configuration and view content are refreshed whether or not the model changed.
        updateConfiguration()
        refreshViewContent()
    }

    /**
     * The hidden resting y is 20% of the view height, negative while the search page is active.
     * For a height of 2000 that is -400 on the search page and 400 otherwise.
     */
    fun getHideAnimationTargetPosition(): Float =
            if (mAppTrayView.isSearchPageActive()) {
                -0.2f * mAppTrayView.height
            } else {
                0.2f * mAppTrayView.height
            }

    private fun createSwipeDynamicsTask(velocity: Float, target: Float): DynamicsTask<SpringDynamics> {
        // Position, target, velocity and rest thresholds are divided by screen density, and each
        // update multiplies back. With density 3, a y of 600 enters the spring as 200, and the
        // rest distance 0.5 / 3 equals half a pixel.
        val density = LayoutUtils.getScreenDensity(mContext).toFloat()

        mSwipeDynamics.reset()
        mSwipeDynamics.setAtRestDistance(0.5f / density)
        mSwipeDynamics.setAtRestVelocity(1f / density)
        mSwipeDynamics.setValue(mAppTrayView.y / density)
        mSwipeDynamics.setTarget(target / density)
        mSwipeDynamics.setVelocity(velocity / density)

        return object : DynamicsTask<SpringDynamics>(mSwipeDynamics) {

            override fun onUpdate(dynamics: Float) {
                // Converts the spring value back to pixels and redraws the scene each frame.
                mAppTrayView.y = dynamics * density
                mScene.invalidate()
            }
        }
    }

    fun swipeShowStart(fromState: Int) {
        // A fromState of 2 opens on the search page; any other value opens on the default page.
        val goToSearchPage = fromState == 2

        abortAnimations()
        // The presenter is started and the status bar hidden before the view becomes visible.
        mAppTrayPresenter.onStart()
        mFragmentHandler.showStatusBar(false)

        setSearchAsStartPage(goToSearchPage)
        mAppTrayView.initAppTraySearchPosition()
        if (goToSearchPage) {
            // The search page starts above its resting place and its page indicator is hidden. The
            // normal page starts 20% of the height below. With a height of 2000, these are -400
            // and 400.
            mSwipeAnimStartY = -0.2f * mAppTrayView.height
            mAppTrayView.mPageIndicatorView.hidePageIndicator(0)
        } else {
            mSwipeAnimStartY = 0.2f * mAppTrayView.height
        }

        mSwipeAnimEndY = 0f

        mAppTrayView.y = mSwipeAnimStartY
        // The tray and the blurred wallpaper start fully transparent and become visible, so
        // swipeShowProgress can fade them in.
        mAppTrayView.setDescendantAlpha(0f)
        mAppTrayView.setVisible(true)

        mBlurredWallpaperView.cancelAnimations()
        mBlurredWallpaperView.setDescendantAlpha(0f)
        mBlurredWallpaperView.setVisible(true)
        mScene.invalidate()
    }

    fun swipeShowProgress(distance: Float) {
        // The view moves half as far as the finger and is clamped between its start and 0.
        // Example: start 400, distance 300, swipe distance 150, y 250.
        val swipeDistance = distance * 0.5f
        mAppTrayView.y = if (mSwipeAnimStartY > 0) {
            MathUtils.clamp(mSwipeAnimStartY - swipeDistance, 0f, mSwipeAnimStartY)
        } else {
            MathUtils.clamp(mSwipeAnimStartY + swipeDistance, mSwipeAnimStartY, 0f)
        }

        // Both alphas follow progress through separate interpolators. In the example above,
        // progress is (250 - 400) / (0 - 400) = 0.375.
        val progress = swipeAnimationProgress
        val alphaFactor = ALPHA_SHOW_INTERPOLATOR.getInterpolation(Math.min(1f, progress * 1f))
        val wallpaperAlphaFactor =
                ALPHA_SHOW_WALLPAPER_INTERPOLATOR.getInterpolation(progress)
        mAppTrayView.setDescendantAlpha(alphaFactor)
        mBlurredWallpaperView.setDescendantAlpha(wallpaperAlphaFactor)

        mScene.invalidate()
    }

    /**
     * The fraction of the way from the start y to the end y, clamped to 0..1.
     */
    val swipeAnimationProgress: Float get() =
        MathUtils.clamp(
                (mAppTrayView.y - mSwipeAnimStartY) / (mSwipeAnimEndY - mSwipeAnimStartY),
                0f, 1f)

    fun swipeHide(velocity: Float) {
        // Closing shows the status bar and turns touch off; onResume turns touch back on.
        abortAnimations()
        mFragmentHandler.showStatusBar(true)

        mAppTrayView.setTouchEnabled(false)
        mBlurredWallpaperView.setVisible(true)

        // The remaining share of a 200 ms fade. At progress 0.375 that is (1 - 0.375) * 200 = 125
        // ms; at progress 1 it is 0.
        val duration = ((1f - swipeAnimationProgress) * 200f).toLong()

        // The wallpaper fades with the tray and becomes invisible when the animation ends.
        val wallpaperAnimation = ComponentAnimation(mBlurredWallpaperView)
                .setDescendantAlpha(Float.POSITIVE_INFINITY, 0.0f)
                .setInterpolator(ALPHA_HIDE_WALLPAPER_INTERPOLATOR)
                .setInvisibleOnEnd(true)

        mShowHideAnim = HomeAnimationUtils.ShowHideAnimation(mAppTrayView, duration, false, mKeyboardFocusManager)
        mShowHideAnim!!.addAnimation(wallpaperAnimation)
        mShowHideAnim!!.setDescendantAlpha(Float.POSITIVE_INFINITY, 0.0f)
        mShowHideAnim!!.descendantAlpha.setInterpolator(ALPHA_HIDE_INTERPOLATOR)
        mShowHideAnim!!.setInvisibleOnEnd(true)
        // After hiding, both alphas return to 1 so the next show does not start dimmed.
        mShowHideAnim!!.setRunnableOnFinish {
            mAppTrayView.setDescendantAlpha(1.0f)
            mBlurredWallpaperView.setDescendantAlpha(1.0f)
            mShowHideAnim = null
        }
        mScene.addTask(mShowHideAnim)

        // The fling velocity is halved, like the finger distance in swipeShowProgress. The spring
        // heads to the hidden position.
        mSwipeAnimTask = createSwipeDynamicsTask(velocity * 0.5f,
                getHideAnimationTargetPosition())
        mSwipeAnimTask!!.addListener(
                object : DynamicsTask.Listener.Adapter<SpringDynamics>() {
                    // When the spring comes to rest, the presenter stops and onClose resets the
                    // tray's state.
                    override fun onFinish() {
                        mAppTrayPresenter.onStop()
                        onClose()
                        mSwipeAnimTask = null
                    }
                })
        mScene.addTask(mSwipeAnimTask)
        mScene.invalidate()
    }

    fun swipeShow(velocity: Float) {
        abortAnimations()
        mFragmentHandler.showStatusBar(false)

        // Touch stays off while the search page is active and on otherwise.
        mAppTrayView.setTouchEnabled(!mAppTrayView.isSearchPageActive())

        // Same remaining-progress duration as swipeHide. The wallpaper fades to full alpha and
        // stays visible.
        val duration = ((1f - swipeAnimationProgress) * 200f).toLong()

        val wallpaperAnimation = ComponentAnimation(mBlurredWallpaperView)
                .setDescendantAlpha(Float.POSITIVE_INFINITY, 1.0f)
                .setInterpolator(ALPHA_SHOW_WALLPAPER_INTERPOLATOR)

        mShowHideAnim = HomeAnimationUtils.ShowHideAnimation(mAppTrayView, duration, true, mKeyboardFocusManager)
        mShowHideAnim!!.addAnimation(wallpaperAnimation)
        mShowHideAnim!!.setDescendantAlpha(Float.POSITIVE_INFINITY, 1.0f)
        mShowHideAnim!!.descendantAlpha.setInterpolator(ALPHA_SHOW_INTERPOLATOR)
        mShowHideAnim!!.setRunnableOnFinish {
            mShowHideAnim = null
        }
        mScene.addTask(mShowHideAnim)

        // The spring carries the view back to y 0.
        mSwipeAnimTask = createSwipeDynamicsTask(velocity * 0.5f, 0f)
        mSwipeAnimTask!!.addListener(
                object : DynamicsTask.Listener.Adapter<SpringDynamics>() {
                    override fun onFinish() {
                        // When the spring settles, the tray resumes. The search page is marked as
                        // started from state 2 and fully displayed. Focus is set and the window
                        // becomes opaque.
                        onResume()
                        val isSearchPage = mAppTrayView.isSearchPageActive()

                        if (isSearchPage) {
                            mAppTraySearchView.mStartedFromState = 2
                            mAppTraySearchView.onFullyDisplayed(false)
                        }

                        initFocus(isSearchPage)
                        mFragmentHandler.setWindowOpaque(true)
                        mSwipeAnimTask = null
                    }
                })
        mScene.addTask(mSwipeAnimTask)
        mScene.invalidate()
    }

    override fun cancelOngoingDownSwipeTrackingIfNeeded() {
        // Has the tray's swipe detector drop any gesture it is still tracking.
        mAppTrayView.mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded()
    }

    override fun cancelTouchOnTouchedItems() {
        mAppTrayView.cancelTouchOnTouchedItems()
    }

    fun abortAnimations() {
        // Both tasks are removed and cleared. Every new show or hide calls this first, so old
        // tasks cannot keep moving the view or reuse the shared spring.
        if (mShowHideAnim != null) {
            mScene.removeTask(mShowHideAnim)
            mShowHideAnim = null
        }
        if (mSwipeAnimTask != null) {
            mScene.removeTask(mSwipeAnimTask)
            mSwipeAnimTask = null
        }
    }

    fun onClose() {
        val appTrayPresenter = mAppTrayPresenter
        // Restores the tray's resting state: action bar and page indicator shown, zoom reset if
        // the presenter needs it, scroll bounds refreshed, search hidden and closed, and the
        // multi-window flag cleared.
        appTrayPresenter.mAppTrayActionBar.show()
        appTrayPresenter.mPageIndicatorView.setVisible(true)
        if (appTrayPresenter.needsTransferZoom()) {
            appTrayPresenter.mView.zoomTo(0f, false)
        }
        val appTrayView = appTrayPresenter.mView
        appTrayView.updateScrollBounds()
        appTrayView.mAppTraySearchView.onFullyHidden(false)
        appTrayView.mAppTraySearchView.setOpen(false)
        appTrayPresenter.mIsMultiWindowMode = false
    }

    fun setVisible(visible: Boolean) {
        mAppTrayView.setVisible(visible)
    }

    companion object {
        @JvmField
        val APPTRAY_ANIM_SHOW_MOVE_INTERPOLATOR: Interpolator = DecelerateInterpolator(1.5f)
        @JvmField
        val APPTRAY_ANIM_HIDE_MOVE_INTERPOLATOR: Interpolator = HomeAnimationUtils.getAccelerateInterpolator()
        @JvmField
        val ALPHA_SHOW_INTERPOLATOR: Interpolator = HomeAnimationUtils.getFastOutSlowInInterpolator()
        /**
         * Private wallpaper interpolator used by swipeShowProgress and swipeShow.
         */
        private val ALPHA_SHOW_WALLPAPER_INTERPOLATOR: Interpolator = HomeAnimationUtils.getDecelerateInterpolator()
        @JvmField
        val ALPHA_HIDE_INTERPOLATOR: Interpolator = HomeAnimationUtils.getDecelerateInterpolator()
        @JvmField
        val ALPHA_HIDE_WALLPAPER_INTERPOLATOR: Interpolator = HomeAnimationUtils.getAccelerateInterpolator()

        /**
         * Check if the search bar should only be shown on the search page.
         * @param context a valid context, e.g. application context can be used.
         * @param fragmentHandler a FragmentHandler
         * @return true if the search bar should only be shown on the search page.
         */
        @JvmStatic
        fun shouldShowActionBarOnlyOnSearchPage(context: Context, fragmentHandler: FragmentHandler): Boolean =
                context.resources.getBoolean(R.bool.search_input_box_only_visible_on_search_page) || fragmentHandler.isHomeInMultiWindowMode
    }
}
