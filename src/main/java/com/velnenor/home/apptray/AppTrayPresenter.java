/*
 * Runs the app tray screen: it turns page indicator input into page scrolls, drives drag and drop
 * of tray items, opens and closes the search page, applies sort mode changes and reacts to
 * lifecycle calls. mSearchPageOffset is 1 when the search pane is enabled and 0 otherwise, and it
 * shifts every page number passed between the tray view and the page indicator. A drag from the
 * tray starts in onLongPress, which records the picked-up item in mDropTarget and the adapter. The
 * drag then ends in mAppTrayDragSource, which puts the item back or clears that state.
 * enterTransferMode and exitTransferMode open and close the drop zone, hide and show the action
 * bar and zoom the view. mAppTrayPageWhenStartingSearch links startSearchPageFromAppTray,
 * onSearchHidden and onBackButtonPressed so that Back returns to the page where search was opened.
 */
package com.velnenor.home.apptray;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.accessibility.AccessibilityEvent;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.ActivityResultHandler;
import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.R;
import com.velnenor.home.apptray.AppTrayPreferenceManager.SortMode;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.desktop.AddItemListener;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.policy.HomeScreenLockManager;
import com.velnenor.home.presenter.HomeActionBar;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.presenter.view.PageIndicatorView;
import com.velnenor.home.search.AppTraySearchListener;
import com.velnenor.home.search.AppTraySearchView;
import com.velnenor.home.search.NotifyContainerChanged;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.search.SearchSuggestionsAdapter;
import com.velnenor.home.search.SearchTransferable;
import com.velnenor.home.search.SearchableModelsWrapper;
import com.velnenor.home.search.SearchablePageViewPresenter;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.search.suggest.PopularGenreManager;
import com.velnenor.home.settings.HomeSettingsActivity;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.shortcut.AppContextMenuView;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.statistics.IddTracking;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingInput;
import com.velnenor.home.statistics.TrackingTarget;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropLocation;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewTransferable;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.pageview.PageViewGroupListener;
import com.velnenor.home.ui.pageview.PageViewInteractionListener;
import com.velnenor.home.util.HapticUtil;

import java.util.Collections;
import java.util.List;

/**
 * Presenter for the application tray.
 */
public final class AppTrayPresenter extends SearchablePageViewPresenter
        implements ScaleGestureDetector.OnScaleGestureListener, PopupMenu.OnMenuItemClickListener,
        ActivityResultHandler.ActivityResultListener, AppTrayView.AppTrayViewTouchListener, AddItemListener,
        PageIndicatorView.Listener, AppTraySearchListener, PageItemViewListener, PageViewGroupListener,
        PageViewInteractionListener {

    /**
     * Request code of the welcome screen activity.
     */
    private static final int REQUEST_CODE_WELCOME_SCREEN = 20;

    /**
     * Marks that no page was stored when search was started.
     */
    private static final int NO_PAGE = Integer.MIN_VALUE;

    /**
     * The offset of the search pane.
     */
    private final int mSearchPageOffset;

    /**
     * True if Home is in multi window mode.
     */
    /* package */ boolean mIsMultiWindowMode;

    /**
     * Listens to when the options button is clicked.
     */
    /* package */ HomeActionBar.ActionButtonListener mOptionsButtonListener;

    /* package */ AppTrayView mView;
    /* package */ PageIndicatorView mPageIndicatorView;
    /* package */ AppTrayActionBar mAppTrayActionBar;
    /* package */ final AppTrayDropTarget mDropTarget;
    /* package */ final AppTrayDropZonePresenter mDropZonePresenter;
    /* package */ final TransferHandler mTransferHandler;

    /* package */ AppTrayAdapter mAdapter;
    /* package */ final AppTraySearchView mAppTraySearchView;
    /* package */ boolean mSearchCancelled = false;
    /* package */ boolean mShouldRequestSearchBarFocusOnResume;
    /* package */ final AppTrayModel mAppTrayModel;
    /* package */ final DragSource mAppTraySearchDragSource = new DragSource() {

        // A search result is not removed from the tray when it is picked up, so a cancelled drag
        // has no location to report. The temporary drag component is removed by the task scheduled
        // in onSearchItemLongClicked.
        @Override
        public DropLocation onTransferCanceled(Transferable transferable) {
            return null; // no action
        }

        // Nothing to undo, because starting a drag from search changes no adapter or model state.
        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent dropEvent) {
            // no action
        }
    };
    /* package */ Grid mGrid;

    /**
     * Mapper used to define the order of the cells in the apptray.
     */
    /* package */ AppTraySorter mAppTraySorter;

    /** Simple counter to keep track of number of app starts from app tray in current session*/
    private static int sSessionAppStartCount = 0;

    /**
     * The page we are on when search is started from the App tray. This is kept so we can provide
     * navigation "Back" from the search page, to the page the search was started from.
     */
    private int mAppTrayPageWhenStartingSearch = NO_PAGE;

    /**
     * The drag transferable source used by the AppTrayView.
     */
    private final DragSource mAppTrayDragSource = new DragSource() {

        // Undoes everything onLongPress set up for a tray drag. It makes the source view visible
        // again, fills or clears the hole in the adapter, restores the drop zone, page indicator
        // and action bar, and zooms back in.
        @Override
        public DropLocation onTransferCanceled(Transferable transferable) {
            // The source view was hidden in onLongPress when the tray is in own order mode, so it
            // must be made visible again here.
            transferable.getComponent().setVisible(true);
            mAdapter.clearPickup();
            PageItemView pickedUpView = mDropTarget.mDraggedView;
            if (pickedUpView != null) {
                Item item = pickedUpView.mItem;
                // The item goes back into the adapter only if it is still in the model and an
                // original pickup position was recorded. Otherwise only the pickup state is
                // cleared, so nothing is re-added to the tray.
                boolean itemExistsInApptrayModel = mAppTrayModel.getItems().contains(item);
                if (itemExistsInApptrayModel && mAdapter.hasOriginalPickupPosition()) {
                    mAdapter.dropItem(pickedUpView.mItem);
                }
            }
            // Cleared after dropItem, because dropItem may still need the recorded original
            // position to place the item.
            mAdapter.clearOriginalPickupPosition();
            mDropTarget.mDraggedView = null;
            // Reverses what enterTransferMode showed or hid: the drop zone closes, and the page
            // indicator and action bar come back.
            mDropZonePresenter.close(true);
            mPageIndicatorView.setVisible(true);
            mAppTrayActionBar.show();
            // One content change notification after all the adapter edits above, so the view
            // redraws once with the final state.
            mAdapter.mObservable.notifyContentChanged();
            // Matches the zoom-out done in enterTransferMode, and uses the same condition.
            if (needsTransferZoom()) {
                mView.zoomTo(0.0f, true);
            }
            return null;
        }

        // Tells apart three ending cases: no recorded pickup, a drop outside the tray onto a
        // persistent target, and a drop outside the tray onto a non-persistent target.
        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent dropEvent) {
            // No position is recorded when the tray is not in own order mode, because onLongPress
            // clears it then. Only the dragged view reference needs resetting in that case.
            if (!mAdapter.hasOriginalPickupPosition()) {
                // No pickup position to restore the item to.
                mDropTarget.mDraggedView = null;
                return;
            }
            // A null event or a local drop skips straight to the cleanup at the end of this
            // method; only drops outside the tray are handled here.
            if (dropEvent != null && !dropEvent.isLocal) {
                // On a persistent target the item stays out of its old slot. The hole is dropped
                // and the model is updated with just this one item.
                if (dropEvent.targetPersistent) {
                    // The item was dropped on a persistent target
                    mAdapter.clearPickup();
                    mDropTarget.mDraggedView = null;
                    List<Item> items = Collections.singletonList(transferable.getItem());
                    mAppTrayModel.updateModel(items);
                } else {
                    // On a non-persistent target the item is returned to its slot in the tray.
                    PageItemView draggedView = mDropTarget.mDraggedView;
                    if (draggedView != null) {
                        Item item = draggedView.mItem;
                        boolean isPromiseItem = item instanceof PromiseItem;
                        PackageInstallerHandler.InstallSession installSession;
                        // Only a promise item gets an install session lookup, by its session id.
                        // For other items the value stays null, and the condition below still
                        // accepts them.
                        installSession = (isPromiseItem)
                                ? HomeApplication.getPackageHandler(mContext).mPackageInstallerHandler
                                .getInstallSession(((PromiseItem) item).mSessionId)
                                : null;
                        // We do not want to add promise items that does not have a valid
                        // install session to the model.
                        if (!isPromiseItem || installSession != null) {
                            // Put the item back in the adapter
                            mAdapter.dropItem(draggedView.mItem);
                            mAdapter.mObservable.notifyContentChanged();
                        }
                    }
                }
            }
            // Reached after every drop outside the tray and after every local drop, so the pickup
            // state never outlives the transfer.
            mAdapter.clearOriginalPickupPosition();
            mDropTarget.mDraggedView = null;
        }
    };

    /**
     * Listens to folder events in the App tray.
     */
    private final class AppTrayOpenFolderListener extends FolderOpener.OpenFolderListener.Adapter {
        /**
         * Removes this listener from the folder opener first, so it only acts for the folder it
         * was registered for.
         */
        @Override
        public void onFolderClosed(boolean fromBackPressed) {
            mFolderOpener.removeOpenFolderListener(mOpenFolderListener);
            // Transfer mode is entered again only when the folder was closed with Back and the
            // tray is still on screen. A folder closed in any other way leaves the tray in normal
            // mode.
            if (fromBackPressed && mView.isVisible()) {
                // Enter transfer mode again if the app tray is still visible.
                enterTransferMode();
            }
        }

        /**
         * Long presses inside a folder opened from the tray get no handling from this presenter.
         */
        @Override
        public void onFolderItemLongPressed(Item item) {
        }

        @Override
        public void onUninstall(Item item) {
            // Uses the same uninstall path as the uninstallApp action of the app context menu.
            handleUninstall(item);
        }
    }

    /**
     * The strings for the localized titles of the sort modes.
     */
    private final String mAlphabeticalSortModeTitle;
    /**
     * The four sort mode titles are read once in the constructor and used only for the
     * accessibility announcement in handleSortModeItemClicked.
     */
    private final String mMostUsedSortModeTitle;
    private final String mDownloadedSortModeTitle;
    private final String mOwnOrderSortModeTitle;

    /**
     * Read from a boolean resource. It decides whether an extra search page sits before the first
     * tray page, and so sets mSearchPageOffset and the page indicator's first icon.
     */
    private final boolean mSearchPaneEnabled;

    /**
     * Transferable for items dragged from the App tray, always one cell in size.
     */
    private static final class AppTrayTransferable extends PageItemViewTransferable {

        /**
         * Wraps the pressed page item view so the transfer handler can move it.
         */
        public AppTrayTransferable(PageItemView sourceView) {
            super(sourceView);
        }

        /**
         * A tray item always counts as a single cell wherever it is dropped.
         */
        @Override
        public int getColSpan() {
            return 1;
        }

        @Override
        public int getRowSpan() {
            return 1;
        }
    }

    private final class AppTraySortModeDialogActionListener
            implements DialogActionResultHandler.DialogActionListener {

        /**
         * Receives the result of the sort mode dialog and passes the chosen mode to
         * handleSortModeItemClicked.
         */
        @Override
        public void onDialogActionPerformed(int actionId, Bundle resultBundle) {
            // Only the sort mode action code is handled, and only when a result bundle came with
            // it.
            if (actionId == DialogFactory.Action.SET_SORT_MODE.mDialogActionCode
                    && resultBundle != null) {
                // Defaults to -1 when the key is missing, and that value is then ignored, so a
                // dismissed or incomplete result changes nothing.
                int selectedRadioButtonIndex =
                        resultBundle.getInt("selectedRadioButtonIndex", -1);

                if (selectedRadioButtonIndex != -1) {
                    // The radio button index is mapped back to a SortMode by the same dialog class
                    // that built the list.
                    SortMode selectedSortMode =
                            AppTraySortModeDialogFragment.convertIndexToSortMode(
                                    selectedRadioButtonIndex, mContext);
                    handleSortModeItemClicked(selectedSortMode);
                }
            }
        }
    }

    /**
     * Constructs the app tray presenter.
     *
     * @param scene The scene.
     * @param appTrayModel The app tray model.
     * @param statisticsManager The statistics manager.
     * @param transferHandler The transfer handler.
     * @param packageHandler The package handler.
     * @param intentHandler The intent manager.
     * @param fragmentHandler The fragment handler.
     * @param dropZonePresenter The drop zone presenter.
     * @param dialogHandler The dialogHandler.
     * @param itemCreator The creator of items.
     * @param userSettings The user settings.
     * @param searchableModelsWrapper The search modules.
     * @param appTraySearchView The search view.
     * @param focusManager The manager for keyboard focus.
     * @param addItemListener The listener for added items.
     * @param appContextMenuManager The manager for the app context menu.
     */
    public AppTrayPresenter(Scene scene, AppTrayModel appTrayModel,
            StatisticsManager statisticsManager, TransferHandler transferHandler,
            PackageHandler packageHandler,
            IntentHandler intentHandler, FragmentHandler fragmentHandler,
            AppTrayDropZonePresenter dropZonePresenter,
            DialogHandler dialogHandler, ItemCreator itemCreator,
            UserSettings userSettings,
            SearchableModelsWrapper searchableModelsWrapper,
            AppTraySearchView appTraySearchView,
            KeyboardFocusManager focusManager,
            AddItemListener addItemListener,
            AppContextMenuManager appContextMenuManager) {

        // The super constructor runs first and provides mContext, mScene, mFragmentHandler,
        // mUserSettings and the other inherited fields used below.
        super(scene, appTrayModel, intentHandler, dialogHandler, fragmentHandler, packageHandler,
                statisticsManager, searchableModelsWrapper, userSettings, appContextMenuManager);
        Resources resources = mContext.getResources();
        // The sort mode titles are read here once rather than each time an announcement is made.
        mAlphabeticalSortModeTitle = resources.getString(
                R.string.home_app_tray_sort_mode_dialog_alphabetical_sort_mode_txt);
        mMostUsedSortModeTitle = resources.getString(
                R.string.home_app_tray_sort_mode_dialog_most_used_sort_mode_txt);
        mDownloadedSortModeTitle = resources.getString(
                R.string.home_app_tray_sort_mode_dialog_recently_installed_sort_mode_txt);
        mOwnOrderSortModeTitle = resources.getString(
                R.string.home_app_tray_sort_mode_dialog_own_order_sort_mode_txt);

        mAppTrayModel = appTrayModel;
        mTransferHandler = transferHandler;

        mAddItemListener = addItemListener;
        // Registers the folder listener that restarts transfer mode after a folder is closed with
        // Back and that forwards uninstall requests.
        setOpenFolderListener(new AppTrayOpenFolderListener());

        // The app tray action bar with the search field and the options button.
        mAppTrayActionBar = new AppTrayActionBar(mScene, focusManager, mUserSettings);
        // The search field in the action bar opens the search page either when it is tapped or
        // when text is typed while search is hidden.
        mAppTrayActionBar.mSearchEditTextListener = new AppTrayActionBar.SearchEditTextListener() {
            @Override
            public boolean onSearchEditTextClicked() {
                // A tap while search is already showing does nothing here. Otherwise the start
                // state is set before the page opens, and the search view is told right away that
                // it is fully displayed.
                if (!isShowingSearch()) {
                    mAppTraySearchView.mStartedFromState = 3;
                    startSearchPageFromAppTray();
                    mAppTraySearchView.onFullyDisplayed(false);
                }
                return false;
            }

            @Override
            public void onSearchEditTextTyped(int charCount) {
                // An empty field, for example after the text is deleted, does not open search. Nor
                // does typing while search is already showing.
                if (charCount > 0 && !isShowingSearch()) {
                    // If the search view has not loaded yet, bar focus changes and text overwrites
                    // are blocked while the page is shown. This keeps the characters just typed in
                    // place.
                    if (!mAppTraySearchView.mCurrentlyLoaded) {
                        // Keep the search bar focus and search text unchanged while the
                        // search page is being displayed.
                        mAppTrayActionBar.mAllowSearchBarFocusChange = false;
                        mAppTraySearchView.mAllowSearchTextChangeOnFullyDisplayedEvent = false;
                    }
                    mAppTraySearchView.mStartedFromState = 4;
                    startSearchPageFromAppTray();
                    mAppTraySearchView.onFullyDisplayed(false);

                    // Both flags are turned back on whether or not they were blocked above, so
                    // they are only ever off during the two calls in between.
                    mAppTrayActionBar.mAllowSearchBarFocusChange = true;
                    mAppTraySearchView.mAllowSearchTextChangeOnFullyDisplayedEvent = true;
                }
            }
        };

        // Opens the options menu, with this presenter as the click listener, so menu choices
        // arrive in onMenuItemClick.
        mOptionsButtonListener = () -> {
            // Don't show more than one dialog.
            if (!mFragmentHandler.hasOpenDialog()) {
                // The menu is built against the activity from the fragment handler, and the search
                // state is passed so the menu can tell the search page from the tray.
                Activity fragmentActivityContext = mFragmentHandler.getActivityContext();
                mAppTrayActionBar.showOptionsMenu(fragmentActivityContext, this, isShowingSearch());
            }
        };
        mAppTrayActionBar.setOptionsButtonListener(mOptionsButtonListener);

        // The drop target gets this presenter so it can reach the adapter and the dragged view
        // during a drop.
        mDropTarget = new AppTrayDropTarget(scene, mContext, appTrayModel, transferHandler,
                itemCreator, this);
        // Stays null until updateConfiguration supplies a grid. Until then getOpenFolderGrid
        // returns null.
        mGrid = null;
        mDropZonePresenter = dropZonePresenter;

        // Get notified when dialog-options are selected
        dialogHandler.addDialogActionListener(
                DialogFactory.Action.SET_SORT_MODE.mDialogActionCode,
                new AppTraySortModeDialogActionListener());

        mSearchPaneEnabled = resources.getBoolean(R.bool.include_app_tray_minus_one_pane);
        mPageIndicatorView = new PageIndicatorView(mScene);
        if (mSearchPaneEnabled) {
            // With the search pane enabled, the indicator's first dot becomes a search icon. This
            // is the extra page counted by mSearchPageOffset.
            mPageIndicatorView.setFirstIconDrawable(R.drawable.home_pagination_search,
                    R.drawable.home_pagination_search_selected);
        }
        mPageIndicatorView.setName("AppTrayPageIndicatorView");
        mPageIndicatorView.setPivotPoint(.5f, 1);
        // Indicator drags, presses and releases come back to this presenter through
        // onIndicatorDragged, onIndicatorPressed and onIndicatorReleased.
        mPageIndicatorView.setListener(this);
        mPageIndicatorView.setAutoHideAndUpdateVisibility(false);
        mAppTraySearchView = appTraySearchView;
        // Without an intent handler no welcome screen result is delivered, and startSearchPage
        // does nothing either.
        if (intentHandler != null) {
            intentHandler.addActivityResultListener(REQUEST_CODE_WELCOME_SCREEN, this);
        }
        // 1 when the search pane is on and 0 when it is off. It is added to page positions going
        // to the indicator and subtracted from positions coming from it.
        mSearchPageOffset = mSearchPaneEnabled ? 1 : 0;
        // Read once at construction. It later keeps Back consumed, stops tray drags and keeps the
        // tray visible when the screen turns off.
        mIsMultiWindowMode = mFragmentHandler.isHomeInMultiWindowMode();
    }

    /**
     * Scrolls apptray to the given page, both on indicator drag and on indicator click.
     *
     * @param position Position requested.
     * @param force If set to true, we will always try to scroll. Set to false to only scroll if
     *            position has changed.
     */
    private void indicatorScroll(float position, boolean force) {
        // View dragging stays off until onIndicatorReleased, so the finger on the indicator does
        // not also swipe pages.
        mView.setDragEnabled(false);
        // The indicator counts from the search page. For example, with the leftmost page 0 and
        // offset 1, start is -1, and an indicator position of 2.4 rounds to 2 and scrolls to page
        // 1.
        int start = mView.getLeftmostPagePosition() - mSearchPageOffset;
        int end = mView.getRightmostPagePosition();
        position = start + Math.round(position);
        // A position that still falls left of the first page is ignored. Positions past the last
        // page are clamped: with end 3, a rounded value of 6 gives 5, which becomes 3.
        if (position < start) {
            return;
        }
        if (position > end) {
            position = end;
        }
        // A press forces a scroll even onto the current target, while a drag scrolls only when the
        // target page changes. This keeps repeated drag events from restarting the scroll.
        if (force || !Utils.equals(position, mView.getScrollTarget())) {
            mView.scrollTo(position);
            GaTracking.sendEvent("Apptray", "PageIndicatorScroll", "", 0L);
        }
    }

    @Override
    public void onIndicatorDragged(float position) {
        // Drags never force a scroll.
        indicatorScroll(position, false);
    }

    @Override
    public void onIndicatorPressed(float position) {
        // A press always scrolls, even to the page that is already the target.
        indicatorScroll(position, true);
    }

    @Override
    public void onIndicatorReleased() {
        // Turns view dragging back on after indicatorScroll turned it off.
        mView.setDragEnabled(true);
    }

    @Override
    public void onNbrPagesChanged(int nbrPages, float position) {
        // The indicator shows one more page than the view when the search pane is on. For example,
        // 4 tray pages give 5 dots, and tray position 0 sits on dot 1.
        mPageIndicatorView.setNbrPages(nbrPages + mSearchPageOffset);
        mPageIndicatorView.setIndicatorPosition(position + mSearchPageOffset);
    }

    /**
     * Called when a query has been returned, but no results were found.
     *
     * @param isCancelled true if the search string was cancelled.
     */
    @Override
    protected void handleFailedSearch(boolean isCancelled) {
        // The cancelled flag is kept for later use, and the page indicator is made visible again.
        mSearchCancelled = isCancelled;
        prepareCloseSearch();
    }

    @Override
    protected void prepareForSearchActivityLaunch() {
        // Shows the page indicator again before the search activity starts.
        prepareCloseSearch();
    }

    /**
     * Makes the page indicator visible again when search ends without a result.
     */
    private void prepareCloseSearch() {
        mPageIndicatorView.setVisible(true);
    }

    /**
     * Shows the dialog telling that the App tray can not be customized.
     */
    /* package */ static void showCannotCustomizeDialog() {
        // Static, so it can be shown without a presenter instance. It goes through DialogFactory
        // with the cannot-customize tag.
        CannotCustomizeDialogFragment fragment = CannotCustomizeDialogFragment.newInstance();
        DialogFactory.showDialog(DialogFactory.Action.CANNOT_CUSTOMIZE.mDialogTag, fragment);
    }

    @Override
    public void onScroll(float position, float offset) {
        // Maps the scroll into indicator space. For example, position 2, search offset 1 and a
        // scroll offset of 0.3 give an indicator position of 2.7.
        mPageIndicatorView.setIndicatorPosition(position + mSearchPageOffset - offset);
    }

    public void onScreenOff() {
        // In multi window mode the tray stays where it is when the screen turns off.
        if (mIsMultiWindowMode) {
            // In multi mode we won't go to desktop when screen is off
            return;
        }

        AppTraySearchView appTraySearchView = mAppTraySearchView;
        // Only acts when the tray is set to visible. The tracking source is "search" when the
        // search wrapper is visible and "apptray" otherwise, and the desktop is then shown.
        if (mView.isSetToVisible()) {
            String endComponent = appTraySearchView.mViewWrapper.isSetToVisible()
                                ? "search"
                                : "apptray";
            TrackingInput tracking = TrackingInput.create("system", "sleep");
            TrackingTarget target= new TrackingTarget("desktop");
            IddTracking.trackLaunch(endComponent, tracking, target);

            mFragmentHandler.showDesktop();
        }
    }

    public void updateConfiguration(Grid grid) {
        // The same grid is shared with the drop target, and it is also the grid returned for open
        // folders.
        mGrid = grid;
        mDropTarget.mGrid = grid;

        final TypedValue typedValue = new TypedValue();
        // Read with reference resolution, so the scale factor comes from the final resolved
        // dimension value.
        mContext.getResources().getValue(R.dimen.apptray_folder_hint_scale_factor, typedValue, true);
        mDropTarget.mFolderHintManager.mFolderHintScaleFactor = typedValue.getFloat();

        TypedValue actionBarZoomPosition = new TypedValue();
        mContext.getResources().getValue(R.dimen.apptray_actionbar_zoom_position,
                actionBarZoomPosition, true);
        mAppTrayActionBar.updateConfiguration(grid);
    }

    public void closeFolders() {
        // Closes a folder only when one is open, using the animated close.
        if (mFolderOpener.mIsOpen) {
            mFolderOpener.close(true);
        }
    }

    /**
     * Enters transfer mode.
     */
    public void enterTransferMode() {
        // While a folder is open the tray cannot have moving items, so the drop zone and zoom are
        // skipped entirely.
        if (mFolderOpener.mIsOpen) {
            // App tray can not have moving items while a folder is open
            return;
        }

        // In straight-to-desktop mode the drop zone is not slid in and the action bar stays as it
        // is.
        if (!UserSettings.isInStraightToDesktopMode()) {
            // Slide the drop zone in from the top of the scene
            AppTrayDropZonePresenter dropZonePresenter = mDropZonePresenter;
            // Stops any running drop zone animation before a new show animation replaces
            // mShowAnimation.
            dropZonePresenter.stopAnimationsIfNeeded();
            dropZonePresenter.mShowAnimation =
                    new ComponentAnimation(dropZonePresenter.mDropZone, 300L);
            // The drop zone is placed with its top centre at the scene's top centre, then moved
            // down by the top offset.
            Layouter.place(dropZonePresenter.mDropZone, 0.5f, 0.0f, dropZonePresenter.mScene,
                    0.5f, 0.0f);
            dropZonePresenter.mDropZone.move(0.0f, dropZonePresenter.mTopOffset);
            // Slides in from fully above its resting spot. For example, with Y 40, height 100 and
            // top offset 40, the animation runs from -100 to 40.
            dropZonePresenter.mShowAnimation.setY(dropZonePresenter.mDropZone.getY()
                    - dropZonePresenter.mDropZone.getHeight() - dropZonePresenter.mTopOffset,
                    dropZonePresenter.mDropZone.getY());
            dropZonePresenter.mShowAnimation.addListener(
                    new AppTrayDropZoneShowListener(dropZonePresenter));
            dropZonePresenter.mShowAnimation.setInterpolator(
                    HomeAnimationUtils.getDecelerateInterpolator());
            // The animation runs as a scene task, and its listener is attached before it is
            // scheduled.
            dropZonePresenter.mScene.addTask(dropZonePresenter.mShowAnimation);
            // Hidden here, and shown again by exitTransferMode or when the drag is cancelled.
            mAppTrayActionBar.hide(false);
        }

        if (needsTransferZoom()) {
            // Zooms out to the view's maximum zoomed-out position. Zoom 0.0 restores the normal
            // view when the transfer ends.
            mView.zoomTo(mView.mZoomedOutMaxPosition, true);
        }
    }

    /**
     * Exits transfer mode.
     *
     * @param animated True if we want to animate transfer.
     */
    public void exitTransferMode(boolean animated) {
        // Reverses enterTransferMode, with the animated flag passed to both the drop zone close
        // and the zoom.
        mDropZonePresenter.close(animated);
        mPageIndicatorView.setVisible(true);
        mAppTrayActionBar.show();
        if (needsTransferZoom()) {
            mView.zoomTo(0.0f, animated);
        }
    }

    /**
     * Checks if we need to zoom when we are in transfer mode.
     *
     * @return True if we need to zoom when we are in transfer mode.
     */
    final boolean needsTransferZoom() {
        // Zoom is used only when the action bar is shown just on the search page and
        // straight-to-desktop mode is off. The same rule also keeps the drop zone from being
        // skipped.
        return AppTray.shouldShowActionBarOnlyOnSearchPage(mScene.getContext(), mFragmentHandler)
                && !UserSettings.isInStraightToDesktopMode();
    }

    @Override
    public Grid getOpenFolderGrid() {
        // Null until updateConfiguration has run.
        return mGrid;
    }

    /**
     * Only allows scaling when nothing is transferred, no folder is open and search is hidden.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // Each condition blocks pinch gestures: an active transfer, an open folder, or a visible
        // search view.
        return !mTransferHandler.isInTransfer()
                && !mFolderOpener.mIsOpen
                && !mAppTraySearchView.mViewWrapper.isSetToVisible();
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // Scale steps are not consumed by this presenter.
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }

    @Override
    public void onAddItem(Item item) {
        // Passes added items on to the listener given to the constructor.
        mAddItemListener.onAddItem(item);
    }

    @Override
    public void onSearchShown(int source) {
        // Page swipes are off while search is shown. onSearchHidden turns them back on, except in
        // multi window mode.
        mView.setSwipeGesturesEnabled(false);
        // Update the search modules every time the search pane is opened.
        SearchSuggestionsAdapter adapter = mAppTraySearchView.mSuggestionsAdapter;
        if (adapter != null) {
            adapter.updateSearchModules();
        }

        String toComponent = "search";
        // This session is stopped in onStop.
        IddTracking.startSessionForComponent(toComponent);
        // Each source value maps to its own label, gesture and origin component for tracking. Any
        // other value starts the session without recording a launch.
        switch (source) {
            case 1:
                trackSearchStarted("SearchSwipeAppTrayMinusOne");
                TrackingInput input = TrackingInput.create("gesture", "swipe_right");
                String fromComponent = "apptray";
                TrackingTarget target = new TrackingTarget(toComponent);
                IddTracking.trackLaunch(fromComponent, input, target, toComponent);
                break;
            case 2:
                trackSearchStarted("SearchSwipeDesktop");
                input = TrackingInput.create("gesture", "swipe_down");
                fromComponent = "desktop";
                target = new TrackingTarget(toComponent);
                IddTracking.trackLaunch(fromComponent, input, target, toComponent);
                break;
            case 3:
                trackSearchStarted("SearchButtonAppTray");
                input = TrackingInput.create("gesture", "tap");
                fromComponent = "apptray_bar";
                target = new TrackingTarget(toComponent);
                IddTracking.trackLaunch(fromComponent, input, target, toComponent);
                break;
            case 4:
                trackSearchStarted("SearchAppTrayTypeText");
                input = TrackingInput.create("device", "write");
                fromComponent = "apptray_bar";
                target = new TrackingTarget(toComponent);
                IddTracking.trackLaunch(fromComponent, input, target, toComponent);
                break;
            default:
                break;
        }
    }

    /**
     * Called when the search is loaded and the user navigates away. Create a track launch event
     * based on how the search was left.
     * @param shouldClose True if the search was left by swiping.
     */
    @Override
    public void onSearchHidden(boolean shouldClose) {
        // Make sure the search bar does not have focus anymore
        mAppTrayActionBar.clearSearchBarFocus();
        // Clearing the stored page means a later Back no longer jumps back to a tray page once
        // search has closed.
        mAppTrayPageWhenStartingSearch = NO_PAGE;
        mAppTraySearchView.setOpen(false);
        if (shouldClose) {
            // Search view was swiped left.
            TrackingInput tracking =
                    TrackingInput.create("gesture", "swipe_left");
            String endComponent = "apptray";
            TrackingTarget target = new TrackingTarget(endComponent);
            IddTracking.trackLaunch("search", tracking, target);
        }
        // Swipes stay off in multi window mode even after search closes.
        mView.setSwipeGesturesEnabled(!mIsMultiWindowMode);
    }

    @Override
    public void onSearchItemAction(String intentData, int pageIndex, Rect rect,
            int trackableItemIndex, int eventType) {
        // The current search bar text is passed along with the action, so the handler knows what
        // the user had typed.
        String inputFromSearchBar = mAppTrayActionBar.mSearchEditText.getText().toString();
        handleSearchItemAction(intentData, pageIndex, rect,
                trackableItemIndex, eventType, inputFromSearchBar);
    }

    @Override
    public void onShowMarketSearch(String path, SuggestionEntry entry, int position,
            int eventType) {
        // Without an active activity nothing is launched or tracked.
        Activity activeActivity = HomeFragment.getActiveActivity();
        if (activeActivity != null) {
            // First tries the store app itself, restricted to its package by setPackage.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + path));
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If the store app cannot be started, the same path is opened as a web page in the
            // browser.
            if (!startActivitySafely(activeActivity, intent)) {
                // Fall back to the web version of the store
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/" + path));
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivitySafely(activeActivity, webIntent);
            }
            // A suggestion entry is tracked as a recommendation, and its genre, if set, updates
            // the popular genre manager. Without an entry a plain store launch is tracked instead.
            if (entry != null) {
                if (!TextUtils.isEmpty(entry.mGenre)) {
                    PopularGenreManager genreManager = mGenreManager;
                    genreManager.updateGenre(entry.mGenre);
                }
                IddTracking.trackLaunch("search", getInputTracking(eventType),
                        new TrackingTarget("recommendation", entry.mLabel, entry.mPackageName,
                                "sony_recommendations", entry.mGenre, position));
                return;
            }
            IddTracking.trackLaunch("search", getInputTracking(eventType),
                    new TrackingTarget("google_play", position));
        }
    }

    /**
     * Close the app shortcut menu if it is open.
     */
    /* package */ final void closeAppShortcutMenu() {
        // Closes the menu without the flag that onBackButtonPressed passes as true.
        mAppContextMenuManager.closeMenuIfNeeded(false);
    }

    @Override
    protected int incrementTrackSessionAppStartCount() {
        // Static, so the count is shared by all presenters in the process. The pre-increment makes
        // the first launch return 1.
        return ++sSessionAppStartCount;
    }

    @Override
    public void onStop() {
        // The superclass stops first, then the view: item animations are turned off and content
        // changes are allowed again.
        super.onStop();
        mView.mIsItemAnimationsEnabled = false;
        // Content changes may have been paused in onClicked while an app launched in most used
        // mode. Stopping re-enables them.
        mView.setContentChangeEnabled(true);
        mView.onStop();
        // The search model is cleared on stop and prepared again by prepareSearchModelsForLaunch
        // in onStart.
        if (mSearchableModelsWrapper != null) {
            mSearchableModelsWrapper.mSearchAdapterHelper.clearModel();
        }

        if (mAppTraySearchView != null) {
            AppTraySearchView appTraySearchView = mAppTraySearchView;
            // The query is cleared only when an app was started from the local search results.
            // Layout animation is turned off first so the clearing does not animate.
            if (appTraySearchView.mAppStartedFromLocalSearchResults) {
                // Clear the search query after an app was started from the local results
                appTraySearchView.mSearchGridView.setLayoutAnimationEnabled(false);
                appTraySearchView.updateEditText("", true);
                appTraySearchView.mAppStartedFromLocalSearchResults = false;
            }
            // Ends the session started in onSearchShown.
            IddTracking.stopSessionForComponent("search");
        }
    }

    @Override
    public void onSearchItemLongClicked(int itemIndex, Rect rect, Bitmap icon) {
        // Long presses on search results that map to no item are ignored.
        Item item = getItemFromSearchId(itemIndex);
        if (item != null) {
            // A temporary component the size of the icon is centred on the pressed result.
            // Subtracting its world position turns the screen coordinates into positions within
            // the scene.
            final Component dragComponent = new Component(mScene);
            dragComponent.setSize(icon.getWidth(), icon.getHeight());
            mScene.addChild(dragComponent);
            dragComponent.setPosition(rect.centerX() - dragComponent.getWorldX(),
                    rect.centerY() - dragComponent.getWorldY());
            // Runs after the next draw. The transfer starts only if the finger is still down;
            // either way the temporary component is removed.
            mScene.addTaskAfterDraw(time -> {
                if (mTransferHandler.isTouching()) {
                    // Scales the drag to the tray icon size. For example, a tray icon size of 96
                    // and a bitmap width of 144 give a ratio of about 0.67.
                    float iconSizeRatio = (float) mAdapter.getIconSize() / icon.getWidth();
                    Transferable transferable =
                            new SearchTransferable(item, icon, dragComponent, iconSizeRatio);
                    mTransferHandler.startTransfer(
                            mAppTraySearchDragSource,
                            8,
                            transferable);
                    IddTracking.trackLaunch("search",
                            TrackingInput.create("gesture", "long_press"),
                            new TrackingTarget("desktop"));
                }
                mScene.removeChild(dragComponent);
                mScene.invalidate();
                return false;
            });
            mScene.invalidate();
        }
    }

    @Override
    public void onInteractionStart() {
        // Any new touch in the tray closes the context menu, cancels a running drop animation,
        // removes focus from the view and shows the page indicator if allowed.
        mAppContextMenuManager.closeMenuIfNeeded(false);

        mTransferHandler.cancelDropAnimationIfNeeded();

        mView.onDefocus();
        mPageIndicatorView.showPageIndicatorIfAllowed();
    }

    @Override
    public void onInteractionEnd() {
        // Focus comes back only while the view is visible. The indicator may hide again
        // afterwards.
        if (mView.isVisible()) {
            mView.focus();
        }
        mView.hidePageIndicatorConditionally();
    }

    @Override
    public void onClick() {
        // A click on the tray background takes focus away from the search bar.
        mAppTrayActionBar.clearSearchBarFocus();
    }

    @Override
    public void onClicked(PageItemView pageItemView) {
        // Stops here when the item click was not handled in normal mode.
        if (!handleItemViewClickInNormalMode(pageItemView, pageItemView.mItem)) {
            return;
        }
        // In most used mode, launching an app could reorder the tray, so content changes are
        // paused. onStop turns them back on.
        if (mAppTraySorter.getSortMode() == SortMode.MOST_USED) {
            // Stop content changes while the app is launched.
            mView.setContentChangeEnabled(false);
        }
    }

    @Override
    public void onLongPress(final PageItemView pageItemView) {
        PageView currentPageView = mPageViewGroup.getCurrentPageView();
        // Uses the top edge of the current page as the menu corner value. For example, world Y
        // 1000 and height 1600 give 200. With no current page the top display inset is used.
        final int cornerRadius =
                (currentPageView != null) ? (int) (currentPageView.getWorldY() - (
                        currentPageView.getHeight() / 2.0f)) : DisplayData.getTopInset();
        // View dragging is turned off only if the menu actually opens, and onMenuClosed turns it
        // back on.
        if (mAppContextMenuManager.openMenu(pageItemView, mGrid, new AppContextMenuView.MenuViewListener() {
            // The item is captured when the menu is created, so every action below acts on the
            // item that was long-pressed.
            private final Item mItem = pageItemView.mItem;

            @Override
            public void showAppInfo() {
                ShortcutUtils.startAppInfoActivity(mContext, mItem);
            }

            @Override
            public void renameFolder() {
                // Renaming applies only to folders. The menu is closed after the rename dialog is
                // shown.
                if (pageItemView instanceof FolderItemView) {
                    mFolderOpener.showRenameFolderDialog((FolderItemView) pageItemView);
                    mAppContextMenuManager.closeMenuIfNeeded(false);
                }
            }

            @Override
            public void uninstallApp() {
                handleUninstall(mItem);
                mAppContextMenuManager.closeMenuIfNeeded(false);
            }

            // Tray items offer no shortcut removal here.
            @Override
            public void removeAppShortcut() {
            }

            // Widget resizing does nothing in the tray.
            @Override
            public void resizeWidget() {
            }

            @Override
            public void addWidgets(UserPackage userPackage) {
                mAppContextMenuManager.closeMenuIfNeeded(false);
                // The menu closes before the widget menu for the package is opened.
                mFragmentHandler.openCuiWidgetsMenuForPackage(userPackage);
            }

            @Override
            public void closeMenu() {
                mAppContextMenuManager.closeMenuIfNeeded(false);
            }

            @Override
            public void onMenuClosed() {
                mView.setDragEnabled(true);
            }
        }, mPageViewGroup, mAddItemListener, mIsMultiWindowMode, cornerRadius)) {
            mView.setDragEnabled(false);
        }
        // A long press during an ongoing swipe snaps the view to the nearest page.
        if (mView.mIsInteracting) {
            mView.snapToClosestPage();
        }

        // No drag starts while a transfer is active, while search is visible, or in multi window
        // mode. Only multi window mode gives haptic feedback.
        if (mTransferHandler.isInTransfer() || mAppTraySearchView.mViewWrapper.isSetToVisible()
                || mIsMultiWindowMode) {
            if (mIsMultiWindowMode) {
                // Give haptic feedback on long press in multi window mode.
                HapticUtil.vibrate();
            }
            return;
        }

        // Items that are not draggable still get the menu but no drag.
        if (!pageItemView.isDraggable()) {
            return;
        }

        // The view's touch is cancelled so the view stops handling the gesture that has just
        // turned into a drag.
        mScene.cancelTouch(mView);
        // mAppTrayDragSource reads this reference to restore or drop the item when the transfer
        // ends.
        mDropTarget.mDraggedView = pageItemView;

        // Only own order mode leaves a hole, so only there is the source view hidden during the
        // drag.
        if (isOwnOrder()) {
            pageItemView.setVisible(false);
        }

        mTransferHandler.startTransfer(mAppTrayDragSource,
                12,
                new AppTrayTransferable(pageItemView));

        // The item's page and position are stored both as the current hole and as the original
        // spot. A cancel or failed drop can then return it there. The item is then taken out of
        // the paged list.
        if (isOwnOrder()) {
            // Pick up the item right away, leaving a hole at its original location.
            AppTrayAdapter adapter = mAdapter;
            Item item = pageItemView.mItem;
            adapter.mHolePage = item.mLocation.page;
            adapter.mHolePosition = item.mLocation.position;
            adapter.mOriginalPage = adapter.mHolePage;
            adapter.mOriginalPosition = adapter.mHolePosition;
            adapter.mPickedUpItem = item;
            adapter.mPagedList.remove(item);
            adapter.mObservable.notifyContentChanged();
        } else {
            // In other sort modes no original position is kept, so onTransferCompleted returns
            // early and the sorter keeps control of placement.
            mAdapter.clearOriginalPickupPosition();
        }
    }

    /**
     * Returns whether Back was consumed. Handlers are tried in order: the context menu, then an
     * open folder, then the multi window rule, then going back from search to the stored tray
     * page.
     */
    public boolean onBackButtonPressed() {
        boolean allow = mAppContextMenuManager.closeMenuIfNeeded(true);
        if (!allow && mFolderOpener != null) {
            allow = mFolderOpener.onBackButtonPressed();
        }
        if (mIsMultiWindowMode) {
            // In multi window mode the back button is always consumed.
            allow = true;
        }
        if (!allow) {
            // When search was opened from a tray page, Back jumps to that page and is consumed.
            if (mAppTrayPageWhenStartingSearch != NO_PAGE) {
                // We got back from Search and need to navigate back to the page the search was
                // started.
                String component = "apptray";
                TrackingInput trackingInput = TrackingInput
                                .create("system", "back_button");
                IddTracking.trackLaunch("search",
                        trackingInput,
                        new TrackingTarget(component));
                mView.jumpTo(mAppTrayPageWhenStartingSearch);
                allow = true;
            }
        }
        // When search is visible but Back was not consumed, only a launch to the desktop is
        // tracked. The method still returns false.
        if (!allow && mAppTraySearchView.mViewWrapper.isSetToVisible()) {
            TrackingInput trackingInput = TrackingInput
                    .create("system", "back_button");
            String endComponent = "desktop";
            IddTracking.trackLaunch("search",
                    trackingInput,
                    new TrackingTarget(endComponent));
        }
        return allow;
    }

    @Override
    public boolean onDoubleClick() {
        // A double tap on the search page is not handled. On tray pages it tries to lock the
        // screen, and the result of that attempt is returned.
        if (mView.isSearchPageActive()) {
            return false;
        }
        return HomeScreenLockManager.getInstance(mContext, mUserSettings).lockScreen();
    }

    public void onStart() {
        // Turns content changes and item animations back on after onStop turned animations off,
        // then prepares the search models that onStop cleared.
        mView.setContentChangeEnabled(true);
        mView.mIsItemAnimationsEnabled = true;

        prepareSearchModelsForLaunch();
    }

    /**
     * Resumes views of this container.
     */
    @Override
    public void onResume() {
        super.onResume();
        GaTracking.setScreen("Apptray");
        mView.onResume();
        mView.focus();
        // Resets the view to a fully interactive state: focus, content changes, animations and
        // touch on both the view and the scene.
        mView.setContentChangeEnabled(true);
        mView.mIsItemAnimationsEnabled = true;
        mView.setTouchEnabled(true);
        mScene.enableTouch();
        // Search bar focus is requested on resume only when the flag is set and the search page is
        // the active page.
        if (mShouldRequestSearchBarFocusOnResume) {
            if (mView.isSearchPageActive()) {
                mAppTrayActionBar.requestSearchBarFocus(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The view is torn down before the superclass.
        mView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the welcome screen request code, registered in the constructor, is handled.
        if (requestCode == REQUEST_CODE_WELCOME_SCREEN) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Accepting marks the screen as viewed and turns online suggestions on.
                    PrivacyPreferenceManager.getInstance(mContext).markWelcomeScreenAsViewed();
                    UserSettings
                            .writeValue(mContext, UserSettings.Setting.GET_ONLINE_SUGGESTIONS, UserSettings.Source.WELCOME_SCREEN,
                                    true);

                    SearchSuggestionsAdapter suggestionsAdapter = mAppTraySearchView.mSuggestionsAdapter;
                    if (suggestionsAdapter != null) {
                        // The online suggestions model is created only if it does not exist yet,
                        // then recommendations and the promotion are refreshed.
                        if (suggestionsAdapter.onlineSuggestionsModel == null) {
                            suggestionsAdapter.onlineSuggestionsModel = new OnlineSuggestionsModel(
                                    suggestionsAdapter.context, suggestionsAdapter.mSearchEntries,
                                    (NotifyContainerChanged) suggestionsAdapter,
                                    HomeApplication.getPackageHandler(suggestionsAdapter.context));
                        }
                        suggestionsAdapter.updateRecommendations();
                        suggestionsAdapter.tryToShowFacebookPromotion();
                    }
                    break;
                // Marks the screen as viewed and turns online suggestions off. A toast then points
                // to the setting that can turn recommendations back on.
                case -2:
                    // The welcome screen was declined
                    PrivacyPreferenceManager.getInstance(mContext).markWelcomeScreenAsViewed();
                    UserSettings
                            .writeValue(mContext, UserSettings.Setting.GET_ONLINE_SUGGESTIONS, UserSettings.Source.WELCOME_SCREEN,
                                    false);
                    String message = mContext.getString(
                            R.string.home_enable_app_recommendations_in_home_settings_hint_txt);
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for the two handled items, opening the sort mode dialog with the current
        // mode preselected or opening the settings. Any other item returns false.
        switch (item.getItemId()) {
            case R.id.app_tray_menu_option_sort_mode:
                AppTraySortModeDialogFragment appTraySortModeDialog =
                        AppTraySortModeDialogFragment.newInstance(mAppTraySorter.getSortMode(),
                                mContext);
                DialogFactory.showDialog(DialogFactory.Action.SET_SORT_MODE.mDialogTag,
                        appTraySortModeDialog);
                return true;
            case R.id.app_tray_menu_option_home_settings:
                HomeSettingsActivity.showHomeSettings(mContext, mIntentHandler);
                return true;
            default:
                return false;
        }
    }

    /* package */ final void handleSortModeItemClicked(SortMode selectedSortMode) {
        // Choosing the current mode again changes nothing and sends no tracking or announcement.
        SortMode oldSortMode = mAppTraySorter.getSortMode();
        boolean sortModeHasChanged = false;
        if (oldSortMode != selectedSortMode) {
            // Always make the mView animate change in sort mode
            int updateItemAnimationType = mView.mUpdateItemAnimationType;
            int addItemAnimationType = mView.mAddItemAnimationType;
            int deleteItemAnimationType = mView.mDeleteItemAnimationType;
            boolean isItemAnimationsEnabled = mView.mIsItemAnimationsEnabled;
            mView.mIsItemAnimationsEnabled = true;
            mView.mUpdateItemAnimationType = PageViewGroup.ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION;
            mView.mAddItemAnimationType = PageViewGroup.ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION;
            mView.mDeleteItemAnimationType = PageViewGroup.ItemAnimationType.ITEM_NO_ANIMATION;

            if (selectedSortMode != mAppTraySorter.getSortMode()) {
                AppTrayPreferenceManager preferences = mAppTraySorter.mPreferences;
                // The new mode is stored under the preferences lock. The changed flag is set only
                // when the stored mode actually differs.
                synchronized (preferences.mPreferenceLock) {
                    if (selectedSortMode != preferences.mSortMode) {
                        preferences.mHasChanged = true;
                    }
                    preferences.mSortMode = selectedSortMode;
                }
                AppTrayModel model = mAppTraySorter.mModel;
                // The preferences are written on the storage executor, off the calling thread.
                new AppTrayModel.WritePreferencesTask(model.mPreferences)
                        .executeOnExecutor(StorageManager.getStorageExecutor());
                // The adapter is notified only when sort reports that the order changed.
                if (mAppTraySorter.sort(mAppTraySorter.getSortMode())) {
                    mAppTraySorter.mAdapter.mObservable.notifyContentChanged();
                }
            }

            mView.mIsItemAnimationsEnabled = isItemAnimationsEnabled;
            mView.mUpdateItemAnimationType = updateItemAnimationType;
            mView.mAddItemAnimationType = addItemAnimationType;
            mView.mDeleteItemAnimationType = deleteItemAnimationType;
            sortModeHasChanged = true;
        }
        if (sortModeHasChanged) {
            String sortModeText = selectedSortMode.mText;
            GaTracking.sendEvent("ApptrayDrawer", "SortMode", sortModeText, 0L);

            // With accessibility enabled, the localized title of the new mode is announced. Own
            // order and any unknown mode share the own order title.
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                String sortMode;
                switch (selectedSortMode) {
                    case ALPHABETICAL:
                        sortMode = mAlphabeticalSortModeTitle;
                        break;
                    case MOST_USED:
                        sortMode = mMostUsedSortModeTitle;
                        break;
                    case RECENTLY_INSTALLED:
                        sortMode = mDownloadedSortModeTitle;
                        break;
                    case OWN_ORDER:
                    default:
                        sortMode = mOwnOrderSortModeTitle;
                        break;
                }
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, sortMode);
            }
        }
    }

    /**
     * Opens the search page of the App Tray.
     */
    public final void startSearchPage() {
        // Without an intent handler the search page is not opened at all.
        if (mIntentHandler != null) {
            mView.startOnSearchPage();
            // With the search pane enabled the indicator may stay visible and just hide
            // conditionally. Without the pane the indicator is always hidden.
            if (mSearchPaneEnabled) {
                mView.hidePageIndicatorConditionally();
            } else {
                mPageIndicatorView.setVisible(false);
            }

            AppTraySearchView appTraySearchView = mAppTraySearchView;
            // Results are scrolled back to the top, and any earlier query is restored if needed.
            appTraySearchView.mSearchGridView.scrollToPosition(0);
            appTraySearchView.restoreSearchQueryIfNeeded();
        }
    }

    /**
     * Called when the user try to open the search-page from the App Tray action bar.
     */
    /* package */ final void startSearchPageFromAppTray() {
        // The current page is stored before the search page opens. onBackButtonPressed jumps back
        // to it, and onSearchHidden clears it.
        mAppTrayPageWhenStartingSearch = mView.getCurrentPagePosition();
        startSearchPage();
    }

    /**
     * Checks if we have the app tray sorted in Own Order Mode.
     * @return True if we have the app tray sorted in Own Order Mode.
     */
    /* package */  final boolean isOwnOrder() {
        // A null sorter, for example before one is assigned, counts as not being in own order
        // mode.
        return mAppTraySorter != null && mAppTraySorter.getSortMode() == SortMode.OWN_ORDER;
    }

    public final boolean isShowingSearch() {
        // Reports whether the search view wrapper is set to visible, which is not the same as
        // whether it is fully shown.
        return mAppTraySearchView.mViewWrapper.isSetToVisible();
    }
}
