/*
 * Drives the launcher desktop as a state machine over the integer mState (normal, edit, CUI menus,
 * wallpaper preview and cropping), where setState runs leave-state cleanup, enter-state setup,
 * zoom changes and listener callbacks in a fixed order. Requests from the desktop view, the CUI
 * presenter, the transfer handler and user settings become calls on DesktopModel, and the model's
 * page and grid size callbacks come back here to animate DesktopView and the page indicator.
 * Wallpaper previews load on the wallpaper executor through AsyncTasks tracked by a home/lock type
 * bitmask. Scroll changes become wallpaper offsets posted to the wallpaper worker's handler.
 * onDestroy unregisters the model, settings and widget-exception listeners added in the
 * constructor.
 */
package com.velnenor.home.desktop;

import android.annotation.SuppressLint;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.Size;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.DeletePageDialogFragment;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.GoogleNowPage;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeWallpaperManager;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.R;
import com.velnenor.home.bitmap.BitmapUtils;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.cui.CuiGridApplyView;
import com.velnenor.home.cui.CuiGridButton;
import com.velnenor.home.cui.CuiGridGridSizeModel;
import com.velnenor.home.cui.CuiGridMainMenuModel;
import com.velnenor.home.cui.CuiGridShortcutModel;
import com.velnenor.home.cui.CuiGridTransitionModel;
import com.velnenor.home.cui.CuiGridView;
import com.velnenor.home.cui.CuiGridWallpaperModel;
import com.velnenor.home.cui.CuiGridWallpaperView;
import com.velnenor.home.cui.CuiGridWidgetFirstLevelModel;
import com.velnenor.home.cui.CuiGridWidgetSecondLevelModel;
import com.velnenor.home.cui.CuiWallpaperInfo;
import com.velnenor.home.cui.LiveWallpaperProvider;
import com.velnenor.home.cui.WallpaperProvider;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.deletearea.screenwrapper.DeleteDropZoneScreenWrapper;
import com.velnenor.home.desktop.cui.CuiCallbackHandler;
import com.velnenor.home.desktop.cui.CuiMenu;
import com.velnenor.home.desktop.cui.CuiPresenter;
import com.velnenor.home.desktop.cui.CuiPresenterListener;
import com.velnenor.home.desktop.preview.CropInfo;
import com.velnenor.home.desktop.preview.PreviewDesktopModel;
import com.velnenor.home.desktop.preview.WallpaperHintView;
import com.velnenor.home.desktop.preview.WallpaperPreviewView;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.itemorganizer.GroupItemMoveManager;
import com.velnenor.home.itemorganizer.ItemMoveManager;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.policy.HomeScreenLockManager;
import com.velnenor.home.presenter.PageViewPresenter;
import com.velnenor.home.presenter.view.AdvWidgetItemView;
import com.velnenor.home.presenter.view.AppWidgetItemView;
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector;
import com.velnenor.home.presenter.view.TipItemView;
import com.velnenor.home.search.HomeSearchManager;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.tip.TipManager;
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
import com.velnenor.home.ui.pageview.PageViewSelectionListener;
import com.velnenor.home.ui.widget.AdvWidgetException;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.AdvWidgetExceptionObserver;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.ui.widget.WidgetAutoAdvanceManager;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HapticUtil;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.wallpaperprovider.WallpaperContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Presenter for the desktop.
 */
public final class DesktopPresenter extends PageViewPresenter implements
        ScaleGestureDetector.OnScaleGestureListener, AddItemListener, DeletePageListener,
        DesktopModel.GridSizeChangeListener, DesktopModel.PageChangeListener,
        DesktopModel.UpdateAppWidgetIdsListener, DesktopView.DesktopItemViewChangeListener,
        DesktopViewTouchListener, ResizableFrameListener, SelectHomePageListener,
        CuiCallbackHandler, PageItemViewListener, PageViewGroupListener, PageViewInteractionListener,
        PageViewSelectionListener, AdvWidgetExceptionObserver {

    /**
     * The state that the desktop is in: 1 normal, 2 edit, 3 main CUI menu, 4 CUI sub menu,
     * 5 CUI preview sub menu, 6 to 8 wallpaper preview (home screen, lock screen, both) and
     * 9 to 11 wallpaper cropping (home screen, lock screen, both).
     */
    public int mState = 1;

    /**
     * The real desktop model. During a grid size preview the adapter shows a PreviewDesktopModel
     * instead, so code that must reach the model on screen goes through getActiveModel or
     * mAdapter.mModel, while writes and page changes still target this one.
     */
    public final DesktopModel mDesktopModel;

    /**
     * Assigned outside the constructor. Most methods dereference it without a check;
     * updateWallpaperOffsets tests it for null first, which matters because the constructor
     * reaches that method through updateConfiguration before the view exists.
     */
    DesktopView mDesktopView;

    /**
     * Set true in onResume. It gates showing the status bar in setState, the down-up swipe
     * detector, the start of scale gestures and the focus restore in onInteractionEnd.
     */
    boolean mIsOpen;

    /**
     * Its mModel switches between mDesktopModel and a grid size preview model. mPickedUpItem and
     * mDropAnimatedItem mark the item being dragged and the item animating back after a cancelled
     * drag.
     */
    public DesktopAdapter mAdapter;

    /**
     * Read once from the show_loading_progress boolean resource at the end of the constructor.
     */
    boolean mShowLoadingProgress;

    /**
     * Owns the CUI menu stack and its buttons, and calls back into this presenter through the
     * CuiCallbackHandler methods such as onMenuChanged, onExitCUIMenu and the wallpaper and grid
     * size button callbacks.
     */
    final CuiPresenter mCuiPresenter;

    /**
     * Told whether the user is interacting: true on entering the CUI menu, false after leaving it,
     * and the inverse of desktop view focus through DesktopViewFocusListener.
     */
    final Desktop.ItemLocationManager mItemLocationManager;

    /**
     * Created in the constructor after updateConfiguration has run, which is why
     * updateConfiguration checks it for null. Its visibility is recomputed whenever the state or
     * the page count changes.
     */
    DesktopPageIndicatorView mPageIndicatorView;

    /**
     * Holds the tip items shown on the desktop. Entering any CUI state removes the tip returned by
     * mTipItems.get(0), and removeTipItem keeps this collection in step with the model.
     */
    private final TipManager mTipManager;

    final HomeWallpaperManager mHomeWallpaperManager;

    final TransferHandler mTransferHandler;

    final HomeSearchManager mHomeSearchManager;

    /**
     * Kept in a field so onDestroy can unregister the same instance that the constructor
     * registered.
     */
    private final UserSettings.UserSettingsListener mUserSettingsListener;

    /**
     * This presenter adds itself to the handler's observers in the constructor and removes itself
     * in onDestroy, so onCaughtException and onUncaughtException reach it only in between.
     */
    private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;

    /**
     * Passed to the wallpaper hint view so the hint button can take keyboard focus when the hint
     * is shown.
     */
    private final KeyboardFocusManager mKeyboardFocusManager;

    /**
     * Set by updateConfiguration. setupAutoMoveManager does nothing while it is null, and it
     * bounds resize checks in resizeItemViewIfNeeded and serves as the open folder grid.
     */
    Grid mGrid;

    /**
     * Whether the scene is taller than it is wide.
     */
    private boolean mIsPortrait = true;

    /**
     * Whether the CUI menu may only be opened in portrait orientation.
     */
    boolean mCuiLockedToPortrait;

    /**
     * State to enter when closing the CUI menu (12 finishes the activity).
     */
    private int mCuiExitState = 2;

    /**
     * Guards enterTransferMode and exitTransferMode against repeated calls, so listeners hear at
     * most one enter per exit.
     */
    private boolean mInTransferMode;

    public final DesktopDropTarget mDropTarget;

    /**
     * Wallpaper last clicked for the home screen preview in the current wallpaper flow, or null
     * while the preview shows the wallpaper already set. Apply uses it, and leaving the preview
     * states resets it.
     */
    CuiWallpaperInfo mClickedHomeScreenWallpaperInfo;

    /**
     * Lock screen counterpart of mClickedHomeScreenWallpaperInfo. When both refer to equal infos,
     * apply sets the wallpaper once with type 3.
     */
    CuiWallpaperInfo mClickedLockScreenWallpaperInfo;

    /**
     * Assigned outside the constructor. enterTransferMode and updateTopComponentsVisibility call
     * it without a null check.
     */
    DeleteDropZoneScreenWrapper mDeleteDropZoneScreenWrapper;

    /**
     * Integer.MAX_VALUE means the page count is not known yet, and isAllowedToShowPageIndicator
     * then allows the indicator. updateNbrOfPages replaces it.
     */
    private int mNumberOfPages = Integer.MAX_VALUE;

    /**
     * Index of the page where an ongoing page switch started, or -1.
     */
    private int mPageSwitchStartPageIndex;

    /**
     * Flag that is true if a wallpaper was applied in the wallpaper selection flow.
     */
    private boolean mWallpaperApplied;
    /**
     * Home preview to restore when a crop flow started from a clicked wallpaper is cancelled. Null
     * makes the restore path reload the wallpaper that is currently set.
     */
    private CuiWallpaperInfo mHomeScreenWallpaperToRestoreAfterCancellation;
    /**
     * Lock screen counterpart of mHomeScreenWallpaperToRestoreAfterCancellation, read when state 8
     * is entered from 7, 10 or 11.
     */
    private CuiWallpaperInfo mLockScreenWallpaperToRestoreAfterCancellation;
    /**
     * Set when a wallpaper is clicked in state 6 or 7 and when a crop state is entered, and
     * cleared by the select button. setState restores an earlier preview on returning to 6 or 8
     * only while this is true.
     */
    private boolean mRestorePreviewWallpaperAfterCancellation;
    /**
     * Set by the select button. On entering state 8 it lets the lock preview copy the clicked home
     * wallpaper when a live wallpaper is set and no lock wallpaper was chosen.
     */
    private boolean mWallpaperSelectButtonClicked;
    /**
     * Preview load for a clicked wallpaper. Its wallpaperType bitmask lets a new click cancel only
     * the task that covers the same screens, and the task clears this field itself when it ends if
     * it is still the tracked one.
     */
    private WallpaperPreviewTask<Void, Void, Void> mSetWallpaperPreviewTask;
    /**
     * Load of the currently set wallpapers, tracked and cancelled the same way as
     * mSetWallpaperPreviewTask.
     */
    private WallpaperPreviewTask<Point, Void, Void> mWallpaperPreviewLoadTask;
    /**
     * Created on the first photo pick that needs a hint and reused afterwards. It is added to and
     * removed from the scene each time.
     */
    private WallpaperHintView mWallpaperHintView;
    /**
     * Checksum of the home preview recorded when the user clicked it in state 8. A clicked
     * wallpaper with a different checksum enables the select button.
     */
    private long mOriginalHomeScreenWallpaperChecksum;
    private long mOriginalLockScreenWallpaperChecksum;
    /**
     * Non-null only while the hint fade-out is running. Its onFinish sets it back to null.
     */
    private ComponentAnimation mWallpaperHintHideAnimation;

    /**
     * Scroll bounds last used for the wallpaper offset. Float.MAX_VALUE marks them unset, so the
     * first updateWallpaperOffsets call adopts the current bounds.
     */
    private float mPreviousMinScrollPosition = Float.MAX_VALUE;
    private float mPreviousMaxScrollPosition = Float.MAX_VALUE;

    /**
     * Variable keeping track of how many apps that have been started during a session.
     */
    private static int sSessionAppStartCount;

    /**
     * Notified of state changes, drags, transfer mode and grid size changes. Cleared in onDestroy.
     */
    final ArrayList<DesktopPresenterListener> mListeners = new ArrayList<>();

    /**
     * The auto move manager to use when items are moved, through drag and drop, between cells or
     * pages.
     */
    ItemMoveManager mAutoMoveManager;
    /**
     * Snapshot of the resized item's cell bounds taken on frame press. On release it decides
     * whether the model is written to storage.
     */
    private final GridRect mResizedItemOriginalCellBounds = new GridRect();

    /**
     * Each item the auto move manager shifts gets an adapter change notification, so its view
     * moves to the new cell.
     */
    private final ItemMoveManager.AutoMoveEventListener mAutoMoveEventListener =
            new ItemMoveManager.AutoMoveEventListener() {
                @Override
                public final void onItemsAutoMoved(List<Item> items) {
                    for (Item item : items) {
                        mAdapter.notifyPageItemChanged(item.mUniqueId);
                    }
                }
            };

    /**
     * The item update animation type of the desktop view to restore when the grid size preview
     * model is removed.
     */
    private int mUpdateItemAnimationTypeToRestoreAfterPreview =
            PageViewGroup.ItemAnimationType.ITEM_TRANSLATE_ANIMATION;

    private final DragSource mDragSource = new DragSource() {
        // Returns a cancelled drag to the model. It first reserves the item's old cell rectangle,
        // packing other items if needed, and otherwise takes the first vacant spot of the same
        // size on the old page. It returns a drop location only when the animation back can be
        // shown.
        @Override
        public DropLocation onTransferCanceled(Transferable transferable) {
            transferable.getComponent().setVisible(true);
            Item item = transferable.getItem();

            DropLocation dropLocation = null;
            boolean itemAdded = false;
            // Try to reserve desired location or at least the desired page
            GridRect reservedRect = mDesktopModel.reserveLocationAndPackItems(item);
            // Null means the old rectangle could not be reserved, so only the page and the spans
            // of the old location are kept.
            if (reservedRect == null) {
                GridRect desiredRect = item.mLocation.grid;
                itemAdded = mDesktopModel.addItemAtFirstVacantLocation(item, desiredRect.colSpan,
                        desiredRect.rowSpan, item.mLocation.page);
            } else {
                // The reserved rectangle can differ from the old one after packing, so it is
                // written into the item before the add.
                item.mLocation.grid.set(reservedRect);
                itemAdded = mDesktopModel.addItemToDesktop(item);
            }

            // A drop animation is prepared only when the item landed on the visible page and the
            // transfer handler is ready. Otherwise the returned location stays null and the item
            // just appears in place.
            if (itemAdded
                    && mDesktopView.getCurrentPagePosition() == item.mLocation.page
                    && mTransferHandler.isPreparedForDropAnimation()) {
                dropLocation = mPageViewGroup.getDropLocation(item.mUniqueId);
                if (dropLocation != null) {
                    // Marking the item before onModelItemChanged lets the adapter animate it from
                    // the drag position instead of placing it at once.
                    mAdapter.mDropAnimatedItem = item;
                    mAdapter.onModelItemChanged(item);
                }
            }
            // Both drag markers are cleared whatever the outcome, so later adds are not treated as
            // the picked-up item.
            mDropTarget.mDragItem = null;
            mAdapter.mPickedUpItem = null;
            return dropLocation;
        }

        // Only runs its body for non-local drops, that is drops handled outside the desktop; local
        // drops are handled by the drop target. The drag markers are cleared in every case.
        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent event) {
            // Only handle transfers that were dropped outside the desktop
            if (event != null && !event.isLocal && transferable != null) {
                Item item = transferable.getItem();
                Component component = transferable.getComponent();
                if (component instanceof PageItemView) {
                    ((PageItemView) component).remove();
                }

                // When the target actions contain flag 2 the item is deleted from the model;
                // otherwise it is only removed. updateModel then gets the single item either way.
                if (HomeUtils.hasFlag(event.targetActions, 2)) {
                    mDesktopModel.deleteItem(item);
                } else {
                    mDesktopModel.removeItem(item);
                }
                mDesktopModel.updateModel(Collections.singletonList(item));
                // Apps, shortcuts and folders are tracked as ItemRemoved and both widget kinds as
                // WidgetRemoved. Other item types send no event.
                if (item instanceof ActivityItem
                        || item instanceof ShortcutItem
                        || item instanceof FolderItem) {
                    GaTracking.sendEvent(getTrackingCategory(), "ItemRemoved",
                            GaTracking.getTrackingName(item), 0L);
                } else if (item instanceof AdvWidgetItem
                        || item instanceof WidgetItem) {
                    GaTracking.sendEvent(getTrackingCategory(), "WidgetRemoved",
                            GaTracking.getTrackingName(item), 0L);
                }
            }
            mDropTarget.mDragItem = null;
            mAdapter.mPickedUpItem = null;
        }
    };

    /**
     * Posted with a 200 ms delay by updateTopComponentsVisibility. It checks the state, the folder
     * and the transfer again when it runs, because any of them may change during the delay.
     */
    private final Runnable mShowStatusBarRunnable = new Runnable() {
        @Override
        public void run() {
            if (isInNormalState() && !mFolderOpener.mIsOpen && !mTransferHandler.isInTransfer()) {
                mFragmentHandler.showStatusBar(true);
            }
        }
    };

    /**
     * One-shot callback that onPageDeleted runs and clears after the next delete animation.
     * deleteEmptyPagesAddedOnPageSwitchIfNeeded uses it to delete a second page only after the
     * first one is gone.
     */
    DesktopView.DeletePageAnimationFinishedListener mDeletePageAnimationFinishedListener = null;

    public DesktopPresenter(Scene scene, DesktopModel desktopModel,
            StatisticsManager statisticsManager, TransferHandler transferHandler,
            PackageHandler packageHandler, Grid grid, Component desktopComponent,
            DialogHandler dialogHandler, ItemCreator itemCreator,
            KeyboardFocusManager keyboardFocusManager,
            TipManager tipManager,
            AdvWidgetExceptionHandler advWidgetExceptionHandler, UserSettings userSettings,
            IntentHandler intentHandler, FragmentHandler fragmentHandler,
            AppContextMenuManager appContextMenuManager,
            Desktop.ItemLocationManager itemLocationManager,
            HomeWallpaperManager homeWallpaperManger) {
        // Order matters below: mDropTarget and mCuiPresenter must exist before updateConfiguration
        // writes into them, and mDesktopView and mAdapter are not set yet, which
        // updateWallpaperOffsets, getActiveModel and isPreviewModelActive tolerate.
        super(scene, desktopModel, intentHandler, dialogHandler, fragmentHandler,
                packageHandler, statisticsManager, userSettings, appContextMenuManager);
        mDesktopModel = desktopModel;
        mDesktopModel.mPageChangeListeners.addListener(this);
        mDesktopModel.addGridSizeChangeListener(this);

        mHomeWallpaperManager = homeWallpaperManger;
        ShortcutManager shortcutManager = StorageManager.getShortcutManager(mContext,
                packageHandler);
        mTipManager = tipManager;
        // The inherited add-item listener points back to this presenter, so adds from outside
        // reach onAddItem and the 1x1 placement path.
        mAddItemListener = this;
        mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
        mAdvWidgetExceptionHandler.mAdvWidgetExceptionObservers.add(this);
        mHomeSearchManager = new HomeSearchManager(mContext);
        mUserSettingsListener = new UserSettings.UserSettingsListener() {
            @Override
            public void onUserSettingsLoaded() {
            }
            @Override
            public void onIconPackChanged() {
            }

            @Override
            public void onIconSizeChanged() {
            }

            @Override
            public void onIconBackPlateChanged() {
            }

            // Icon scaling is the only appearance callback acted on here. It recomputes label
            // values in the adapter and then tells observers that the content changed.
            @Override
            public void onIconScalingChanged() {
                mAdapter.updateIconLabelViewValues();
                mAdapter.mObservable.notifyContentChanged();
            }

            @Override
            public void onPageTransitionChanged(UserSettings.PageTransition pageTransition) {
            }

            @Override
            public void onShowLabelsInStageChanged() {
            }

            @Override
            public void onGridSizeChanged() {
                // Deferred until the model is loaded. The desktop is relaid out only in the normal
                // state, because other states set their own zoom and layout.
                mDesktopModel.addOnLoadedRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (isInNormalState()) {
                            mDesktopView.layoutDesktop(true);
                        }
                    }
                });
            }

            @Override
            public void onAutoArrangeItemsChanged() {
                // Rebuilds the auto move manager, which picks GroupItemMoveManager or the plain
                // desktop manager from the current auto-pack setting.
                setupAutoMoveManager();
            }

            @Override
            public void onAllowRotateChanged() {
            }

            @Override
            public void onGoogleNowPageOnDesktopChanged(final boolean enabled,
                    boolean reloadPages) {
                // Also deferred until the model is loaded, since the indicator visibility depends
                // on the page count the model reports.
                mDesktopModel.addOnLoadedRunnable(new Runnable() {
                    @Override
                    public void run() {
                        mPageIndicatorView.updateGoogleNowPageIndicatorVisibility(enabled);
                        updatePageIndicatorVisibility();
                    }
                });
            }

            @Override
            public void onOnlineSuggestionsStatusChanged(boolean isEnabled) {
            }

            @Override
            public void onHideAppTrayIconChanged(boolean hideAppTrayIcon) {
            }

            @Override
            public void onResourcesChanged() {
            }
        };
        mUserSettings.addUserSettingsListener(mUserSettingsListener);

        // Confirmations from the delete page dialog shown by onDeletePageClicked come back through
        // this listener.
        dialogHandler.addDialogActionListener(DialogFactory.Action.DELETE_PAGE.mDialogActionCode,
                new DesktopPresenterDeletePageListener(this));

        setOpenFolderListener(new DesktopOpenFolderListener());
        // Read from a boolean resource. canOpenCuiMenu and openCuiMenuIfIsAllowed use it to block
        // or force portrait for the CUI menu.
        mCuiLockedToPortrait = mContext.getResources().getBoolean(R.bool.cui_menu_locked_to_portrait);
        mCuiPresenter = new CuiPresenter(mContext, mScene, this, packageHandler, transferHandler,
                desktopComponent, keyboardFocusManager, shortcutManager, userSettings,
                intentHandler, mDesktopModel.getPageViewName(), dialogHandler);
        // Runs when an item in a CUI menu is long-pressed. In landscape the first page switch of
        // the drag waits the long duration, and the CUI menus are then hidden.
        mCuiPresenter.addListener(new CuiPresenterListener() {
            @Override
            public void onLongPressItem() {
                if (!mIsPortrait) {
                    // Make sure that we use a longer duration than the minimum
                    mDropTarget.mCurrentPageSwitchDuration = mDropTarget.mFirstPageSwitchLongWaitDuration;
                    mDropTarget.mUseLongDurationOnFirstPageSwitch = true;
                }
                mCuiPresenter.hide();
            }
        });
        mKeyboardFocusManager = keyboardFocusManager;
        mTransferHandler = transferHandler;

        mDropTarget = new DesktopDropTarget(mContext, scene, grid, desktopModel, itemCreator,
                transferHandler, appContextMenuManager, this);

        // Called before the page indicator and desktop view exist. The state is still 1, so no CUI
        // menus are recreated, and the wallpaper offset update returns early without a view.
        updateConfiguration(grid, true);

        mPageIndicatorView = new DesktopPageIndicatorView(mScene);
        mPageIndicatorView.setName("DesktopPageIndicatorView");
        // The indicator for the extra page is shown only when the setting is on and GoogleNowPage
        // reports itself available; onGoogleNowPageOnDesktopChanged updates it later.
        boolean showGoogleNowPageIndicator = mUserSettings.isGoogleNowPageOnDesktopEnabled()
                && GoogleNowPage.getInstance(mContext).isAvailable();
        mPageIndicatorView.updateGoogleNowPageIndicatorVisibility(showGoogleNowPageIndicator);
        mPageIndicatorView.mAutoHide = mContext.getResources().getBoolean(
                R.bool.desktop_page_indicator_autohide);
        updatePageIndicatorVisibility();
        // The drop target shares this indicator so it can reflect page switches during a drag.
        mDropTarget.mPageIndicatorView = mPageIndicatorView;
        mItemLocationManager = itemLocationManager;

        mShowLoadingProgress = mContext.getResources().getBoolean(R.bool.show_loading_progress);
    }

    /**
     * Adds the specified item to the desktop, into an empty cell of the current page or of the
     * closest page that has room, adding a page if the desktop is full.
     *
     * @param item the item to add
     * @param spanX the horizontal span of the item
     * @param spanY the vertical span of the item
     * @param addResizeFrame if set to true then a resize frame is added to the item view
     * @return true if and only if the operation was successful
     */
    private boolean addItemToDesktop(final Item item, int spanX, int spanY,
            final boolean addResizeFrame) {
        // Assigned once on every path. It is true when a vacant location was found and the add was
        // started or scheduled after a page scroll.
        final boolean success;
        if (item != null && mDesktopModel.isLoaded()) {
            int currentPage = mDesktopView.getCurrentPagePosition();
            // Expand-bounds pages sit one step outside the real pages and cannot hold items, so
            // the search starts on the neighbouring real page. With left position 0, current page
            // -1 becomes 0.
            if (isLeftExpandBoundsPage(currentPage)) {
                currentPage++;
            } else if (isRightExpandBoundsPage(currentPage)) {
                currentPage--;
            }
            int[] pagePositions = mDesktopModel.getPagePositions();
            int columnSpan = mDesktopModel.getColumnSpan();
            int rowSpan = mDesktopModel.getRowSpan();
            ItemLocation location = null;
            if (pagePositions != null) {
                // Searches from the current page outward in the DISTANCE iterator order for an
                // empty spanX by spanY area.
                location = SearchUtil.getFirstVacantLocation(spanX, spanY,
                        mDesktopModel.getItems(),
                        currentPage, pagePositions, columnSpan, rowSpan,
                        SearchUtil.PageIteratorType.DISTANCE);
            }
            // No room anywhere, so one new page is added on the nearer edge and searched.
            if (location == null) {
                if (pagePositions != null) {
                    int newPagePosition;
                    int distanceToLeftExpandBoundsPage = currentPage
                            - mDesktopModel.getLeftPagePosition();
                    int distanceToRightExpandBoundsPage = mDesktopModel.getRightPagePosition()
                            - currentPage;
                    // Example: current 1, left 0, right 3 gives distances 1 and 2, so a page is
                    // prepended; on a tie, or when the extra-page setting is on, a page is
                    // appended instead.
                    if (distanceToLeftExpandBoundsPage < distanceToRightExpandBoundsPage
                            && !mUserSettings.isGoogleNowPageOnDesktopEnabled()) {
                        newPagePosition = mDesktopModel.prependPage();
                    } else {
                        newPagePosition = mDesktopModel.appendPage();
                    }
                    // Integer.MAX_VALUE from prependPage or appendPage means no page was created,
                    // and the search is then skipped so the desktop-full toast shows.
                    if (newPagePosition != Integer.MAX_VALUE) {
                        pagePositions = mDesktopModel.getPagePositions();
                        if (pagePositions != null) {
                            location = SearchUtil.getFirstVacantLocation(spanX, spanY,
                                    mDesktopModel.getItems(),
                                    newPagePosition, pagePositions, columnSpan, rowSpan,
                                    SearchUtil.PageIteratorType.DISTANCE);
                        }
                    }
                }
            }
            if (location != null) {
                item.setLocation(location);
                item.setPageViewName(mDesktopModel.getPageViewName());
                // When the target page is not the visible one, touch is disabled during the scroll
                // and the add runs in onFinish, so the item appears only once its page is visible.
                if (location.page != mDesktopView.getCurrentPagePosition()) {
                    mScene.disableTouch();
                    mDesktopView.setCurrentPage(location.page, new Animation.Listener.Adapter() {
                        @Override
                        public void onFinish(Animation animation) {
                            // The boolean overload does the model add and, if asked, attaches the
                            // resize frame, which needs the page to be current. The expand pages
                            // are then dropped if the 20-page cap was reached.
                            addItemToDesktop(item, addResizeFrame);
                            removeExpandBoundsPagesIfNeeded();
                            mScene.enableTouch();
                            Accessibility accessibility = mScene.getAccessibility();
                            if (accessibility.isEnabled()) {
                                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                        mContext.getString(
                                                R.string.home_accessibility_added_to_home_screen));
                            }
                        }
                    });
                } else {
                    // Same steps as the animated branch, run at once because the item's page is
                    // already visible and touch was never disabled.
                    addItemToDesktop(item, addResizeFrame);
                    removeExpandBoundsPagesIfNeeded();
                    Accessibility accessibility = mScene.getAccessibility();
                    if (accessibility.isEnabled()) {
                        accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                mContext.getString(R.string.home_accessibility_added_to_home_screen));
                    }
                }
                success = true;
            } else {
                // Shown when neither the existing pages nor one new page had room.
                Toast.makeText(mContext,
                        R.string.home_error_desktop_full_txt, Toast.LENGTH_SHORT)
                        .show();
                success = false;
            }
        } else {
            // Reached when the item is null or the model is not loaded yet.
            Log.e("DesktopPresenter", "Adding item " + item + " with spanX " + spanX + " spanY " + spanY
                    + " to the desktop failed due to model loaded is " + mDesktopModel.isLoaded());
            success = false;
        }
        return success;
    }

    /**
     * Adds the specified item to the desktop, into an empty cell in the page specified by the user.
     *
     * @param item the item to add
     * @return true if operation succeeded, false otherwise.
     */
    private boolean addItemToDesktop(Item item) {
        // Plain items take one cell and never get a resize frame.
        return addItemToDesktop(item, 1, 1, false);
    }

    /**
     * Add a resize frame to the item view if possible and desired.
     */
    final void addResizeFrameToItemViewIfNeeded(Component component, int page) {
        // Error check the input item.
        if (!(component instanceof PageItemView)) {
            // Only page item views can carry the frame.
            return;
        }

        PageItemView itemView = (PageItemView) component;
        if (!itemView.mItem.isResizable()) {
            return;
        }

        // Not while the user is interacting with the desktop.
        if (mDesktopView.mIsInteracting) {
            return;
        }

        // Is the item on the current page?
        if (mDesktopView.getCurrentPagePosition() != page) {
            return;
        }

        PageView pageView = mDesktopView.findPage(page);
        if (pageView == null) {
            return;
        }

        // Then try and use it on that item.
        boolean update = false;
        // The view owns one shared frame. Detaching it first moves it off whatever page it was on
        // before it is attached to this one.
        ResizableFrame resizableFrame = mDesktopView.mResizableFrame;
        PageItemView.ResizeInfo info = itemView.getResizeInfo();
        if (info != null) {
            if (PageItemView.isPossibleToResize(itemView.mItem.mLocation, info,
                    resizableFrame.mGrid)) {
                // Detach from an existing page (if any)
                resizableFrame.detach();
                // Also ensure correct info is in place.
                resizableFrame.mResizeInfo = info;

                // The frame becomes a child of the page so it scrolls with the item.
                pageView.addChild(resizableFrame);

                // Add the touch delegate components to the scene.
                Component mainContainer = resizableFrame.getScene().findById(
                        R.id.main_view_container);
                // The touch delegate is inserted at the cui_fab's index, so it comes just before
                // that button in the main container's child order.
                Component topComponent = resizableFrame.getScene().findById(R.id.cui_fab);
                mainContainer.addChildAt(topComponent.getIndexInParent(),
                        resizableFrame.mTouchDelegate);
                // The hasChild check keeps override delegates from being added twice when the
                // frame is reused for another item.
                for (Component touchOverrideDelegate : resizableFrame.mTouchOverrideDelegates) {
                    if (!mainContainer.hasChild(touchOverrideDelegate)) {
                        mainContainer.addChild(touchOverrideDelegate);
                    }
                }

                resizableFrame.mPageItemView = itemView;

                resizableFrame.mDefaultPadding.set(itemView.getDefaultPadding());
                // Every handle image is set back to full opacity before the frame is shown.
                for (int i = 0; i < resizableFrame.mHandles.getNbrChildren(); i++) {
                    Component image = resizableFrame.mHandles.getChild(i).findByName("HandleImage");
                    if (image != null) {
                        image.setAlpha(1.0f);
                    }
                }

                resizableFrame.setVisible(true);
                GridRect cellBounds = resizableFrame.mPageItemView.mItem.mLocation.grid;
                // Frame edges come from the item's grid cells. Example: col 1, colSpan 2,
                // cellWidth 100 gives left 100 and right 300, so the frame is 200 wide.
                resizableFrame.mFrameLeft = cellBounds.col * resizableFrame.mGrid.mCellWidth;
                resizableFrame.mFrameTop = cellBounds.row * resizableFrame.mGrid.mCellHeight;
                resizableFrame.mFrameRight = (cellBounds.col + cellBounds.colSpan)
                        * resizableFrame.mGrid.mCellWidth;
                resizableFrame.mFrameBottom = (cellBounds.row + cellBounds.rowSpan)
                        * resizableFrame.mGrid.mCellHeight;
                resizableFrame.setSize(resizableFrame.mFrameRight - resizableFrame.mFrameLeft,
                        resizableFrame.mFrameBottom - resizableFrame.mFrameTop);

                resizableFrame.setPosition(itemView.getX(), itemView.getY());
                // Mode bit 1 allows horizontal resizing, bit 2 vertical resizing
                resizableFrame.mHandleLeft.setVisible((resizableFrame.mResizeInfo.mode & 1) != 0);
                resizableFrame.mHandleTop.setVisible((resizableFrame.mResizeInfo.mode & 2) != 0);
                resizableFrame.mHandleRight.setVisible((resizableFrame.mResizeInfo.mode & 1) != 0);
                resizableFrame.mHandleBottom.setVisible((resizableFrame.mResizeInfo.mode & 2) != 0);
                resizableFrame.mCellBounds.set(cellBounds);
                // Called only after mCellBounds has been set from the item's location just above.
                resizableFrame.updateAllowedCellBounds();
                update = true;
            }
        }

        // Invalidate render tree if something has updated.
        if (update) {
            // The scene is invalidated only when the frame was actually attached.
            mDesktopView.getScene().invalidate();
        }
    }

    private void applyWallpaper(CuiWallpaperInfo wallpaperInfo, int wallpaperType) {
        // The activity window stops showing the wallpaper here. onExitCUIMenu adds
        // FLAG_SHOW_WALLPAPER back, after a 300 ms delay when it finds it cleared.
        mFragmentHandler.getActivityContext().getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);

        Log.i("CuiPresenter", "setWallpaper:  " + wallpaperInfo);
        // Without crop info the URI is set as it is; otherwise the crop task applies the stored
        // crop. Both run on the shared wallpaper executor, so they queue behind preview loads.
        if (wallpaperInfo.cropInfo == null) {
            new WallpaperProvider.SetWallpaperTask(mCuiPresenter.mContext, wallpaperType)
                    .executeOnExecutor(HomeWallpaperManager.getWallpaperExecutor(),
                            new Uri[]{wallpaperInfo.uri});
        } else {
            new WallpaperProvider.CropWallpaperTask(mCuiPresenter.mContext, wallpaperInfo, wallpaperType)
                    .executeOnExecutor(HomeWallpaperManager.getWallpaperExecutor());
        }
        // Leaving the preview states then skips reloading the blurred system wallpaper, because a
        // new one is being set.
        mWallpaperApplied = true;

        // Album photos, wallpaper type 17, are tracked under a fixed label rather than their URI
        // path; the event value is the wallpaper type bitmask.
        GaTracking.sendEvent("CUI", "WallpaperChangedByClick",
                wallpaperInfo.type == 17
                ? "user_wallpaper" : wallpaperInfo.uri.getPath(), wallpaperType);
    }

    /**
     * Back one level or close.
     */
    private void backCustomizeMode() {
        // Outside the CUI menu states, that is in states 1, 2 and 12, nothing happens. Action code
        // 0 is passed together with whether the desktop is cropping.
        if (isCuiMenuState(mState)) {
            mCuiPresenter.showExitDialogOrHandleCloseAction(0, isWallpaperCroppingState(mState));
        }
    }

    private static void cancelAsyncTaskIfNeeded(AsyncTask<?, ?, ?> task) {
        // Null and finished tasks are skipped. cancel(true) may interrupt the worker thread, and
        // the task's onCancelled then clears its tracking field if it is still the tracked one.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    /**
     * Maps the current scroll position linearly from the range between the minimum and maximum
     * scroll position onto the range between <code>wallpaperOffsetToCenter</code> and 1. If the
     * minimum and maximum scroll positions are equal, 0.5 is used before clamping.
     *
     * @return the wallpaper X offset, clamped to [wallpaperOffsetToCenter, 1]
     */
    private static float calculateWallpaperXOffset(float currentScrollPosition,
            float minScrollPosition, float maxScrollPosition, float wallpaperOffsetToCenter) {
        float wallpaperXOffset;

        // With a single scroll position there is no range to map, so 0.5 is used before clamping.
        if (Utils.equals(maxScrollPosition, minScrollPosition)) {
            wallpaperXOffset = 0.5f;
        } else {
            // Example: min 0, max 4, current 2 and center 0.25 give 0.25 + 0.75 × 2 / 4 = 0.625.
            wallpaperXOffset = wallpaperOffsetToCenter +
                    (1.0f - wallpaperOffsetToCenter) *
                            (currentScrollPosition - minScrollPosition) /
                            (maxScrollPosition - minScrollPosition);
        }
        // The clamp also lifts the single-position 0.5 to the center value when the center is
        // above 0.5, and stops overscroll from leaving the range.
        return Utils.clamp(wallpaperXOffset, wallpaperOffsetToCenter, 1.0f);
    }

    /**
     * Get the wallpaper Y offset for the given orientation.
     * @param isPortrait the GUI orientation reference.
     * @return the wallpaper Y offset.
     */
    public static float calculateWallpaperYOffset(boolean isPortrait) {
        // Portrait uses the top of the wallpaper and landscape its vertical middle.
        return isPortrait ? 0.0f : 0.5f;
    }

    private void cancelSetWallpaperPreviewTaskIfNeeded(int wallpaperType) {
        // Cancels only on overlapping screens: a tracked task of type 2 survives a cancel with 1,
        // because 2 & 1 is 0, but not one with 3.
        if (mSetWallpaperPreviewTask != null
                && (mSetWallpaperPreviewTask.wallpaperType & wallpaperType) != 0) {
            cancelAsyncTaskIfNeeded(mSetWallpaperPreviewTask.asyncTask);
            mSetWallpaperPreviewTask = null;
        }
    }

    private void cancelWallpaperPreviewLoadTaskIfNeeded(int wallpaperType) {
        // Same bitmask rule as cancelSetWallpaperPreviewTaskIfNeeded.
        if (mWallpaperPreviewLoadTask != null
                && (mWallpaperPreviewLoadTask.wallpaperType & wallpaperType) != 0) {
            cancelAsyncTaskIfNeeded(mWallpaperPreviewLoadTask.asyncTask);
            mWallpaperPreviewLoadTask = null;
        }
    }

    private Bitmap createCroppedPreviewBitmap(CropInfo cropInfo) {
        if (!isWallpaperCroppingState(mState)) {
            // Cropping reads from a preview view that only exists in the cropping states 9 to 11.
            throw new IllegalStateException("Attempt to create cropping preview bitmap in wrong state");
        }
        // State 10 crops the lock screen preview; states 9 and 11 crop the home screen preview.
        WallpaperPreviewView previewView = (mState == 10)
                ? mDesktopView.mLockScreenWallpaperPreviewView
                : mDesktopView.mDesktopWallpaperPreviewView;
        // Output height is capped at half the wallpaper manager's desired minimum height, which
        // matches the downscale factor of 2 that the callers pass with the bitmap.
        int maxBitmapHeight = mHomeWallpaperManager.mWallpaperManager.getDesiredMinimumHeight() / 2;
        return BitmapUtils.createCroppedBitmap(previewView.mWallpaperImage.getBitmap(),
                cropInfo, maxBitmapHeight);
    }

    /**
     * Creates and initializes a Grid instance for screen placement of desktop items.
     * @param context the context of the GridView
     * @param gridData the container of data used to create the grid.
     * @return a desktop grid.
     */
    public static Grid createDesktopGrid(Context context, GridData gridData) {
        Grid grid;
        // Column and row counts are the same in both orientations; only the cell size changes.
        if (LayoutUtils.isLandscapeOrientation(context)) {
            grid = new Grid(gridData.columns, gridData.rows, gridData.cellWidthLand,
                    gridData.cellHeightLand);
        } else {
            grid = new Grid(gridData.columns, gridData.rows, gridData.cellWidthPort,
                    gridData.cellHeightPort);
        }
        return grid;
    }

    /**
     * Enables or disables widget auto advance.
     * @param enabled true if enabled, false otherwise.
     */
    static void enableWidgetAutoAdvance(final boolean enabled) {
        HomeAppWidgetManager homeAppWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        // With no app widget manager created yet the call does nothing.
        if (homeAppWidgetManager != null) {
            WidgetAutoAdvanceManager autoAdvanceManager =
                    homeAppWidgetManager.mWidgetAutoAdvanceManager;
            autoAdvanceManager.mIsEnabled = enabled;
            autoAdvanceManager.updateRunning();
        }
    }

    private static void enableWidgetInternalTouchEvents(PageItemView itemView, boolean enabled) {
        // Other item types are left alone. With internal events disabled the widget view consumes
        // touches itself, so the widget content does not react.
        if (itemView instanceof AppWidgetItemView || itemView instanceof AdvWidgetItemView) {
            itemView.setConsumeTouchEvents(!enabled);
        }
    }

    /**
     * This method enables/disables the touch events that internal to widgets.
     *
     * @param enabled
     *            true to enable the touch events, false otherwise
     */
    private void enableWidgetInternalTouchEvents(boolean enabled) {
        // Covers only the item views that exist now. Views added later are handled in
        // onPageItemViewAdded.
        for (final PageView pageView : mDesktopView.getPageIterator()) {
            for (PageItemView itemView : pageView.mPageItems.getTypedIterator()) {
                enableWidgetInternalTouchEvents(itemView, enabled);
            }
        }
    }

    /**
     * Get the model the desktop is currently using. If currently using a preview model
     * it returns the preview model.
     *
     * @return the model the desktop is currently using
     */
    private DesktopModel getActiveModel() {
        // Before the adapter is set, which is the case during construction, the real model is
        // returned.
        if (mAdapter != null) {
            return mAdapter.mModel;
        }
        return mDesktopModel;
    }

    /**
     * @return the index of the (if any) page that is set as the home page in the indicator view's
     * pages
     */
    private int getIndicatorHomePageIndex() {
        // Maps the home page position to its index in the indicator. Example: positions [-1, 0, 1,
        // 2] with home 0 give index 1.
        int[] pagePositions = mAdapter.mModel.getPagePositions();
        if (pagePositions != null) {
            int homePagePosition = mAdapter.mModel.getHomePagePosition();
            for (int i = 0; i < pagePositions.length; i++) {
                if (pagePositions[i] == homePagePosition) {
                    return i;
                }
            }
        }
        // Integer.MIN_VALUE means no page matches the home position.
        return Integer.MIN_VALUE;
    }

    /**
     * Gets the desktop zoom level for the given desktop state.
     *
     * @param state
     *        one of the available desktop states
     * @param isLandscape
     *        if set to true a landscape zoom level is returned and if false a portrait zoom level
     *        is returned
     * @return
     *        a DesktopZoomLevel instance
     */
    private DesktopView.DesktopZoomLevel getZoomLevelFromState(int state, boolean isLandscape) {
        switch (state) {
            case 2:
                return DesktopView.DesktopZoomLevel.LOW;
            case 3:
                // The main menu zooms out further when the menu is large or when landscape uses
                // the portrait layout.
                if (mCuiPresenter.mHasLargeMainMenu) {
                    return DesktopView.DesktopZoomLevel.HIGH;
                } else {
                    if (isLandscape && LayoutUtils.usePortraitLayoutInLandscapeOrientation(mContext)) {
                        return DesktopView.DesktopZoomLevel.HIGH;
                    }
                    return DesktopView.DesktopZoomLevel.LOW;
                }
            case 4:
            case 5:
                return DesktopView.DesktopZoomLevel.HIGH;
            case 6:
                return DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW;
            case 7:
            case 8:
                return DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW;
            // State 10, lock screen cropping, keeps the two-wallpaper layout, while states 9 and
            // 11 use the single crop layout.
            case 10:
                return DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW;
            case 9:
            case 11:
                return DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW;
            // State 1 and any other value, including 12, use the normal zoom level.
            default:
                return DesktopView.DesktopZoomLevel.NORMAL;
        }
    }

    /**
     * Both paths end the same way: the hint is hidden, taken out of the scene and focus moves to
     * the wallpaper select button.
     */
    private void hideWallpaperHint(boolean animate) {
        if (mWallpaperHintView != null) {
            if (animate) {
                if (mWallpaperHintHideAnimation != null) {
                    // Restart an ongoing hide animation
                    mScene.removeTask(mWallpaperHintHideAnimation);
                }

                // The finish listener is attached only when a new animation object is made, so a
                // restarted animation keeps a single listener.
                if (mWallpaperHintHideAnimation == null) {
                    mWallpaperHintHideAnimation = new ComponentAnimation(mWallpaperHintView);
                    mWallpaperHintHideAnimation.addListener(new Animation.Listener.Adapter() {
                        @Override
                        public void onFinish(Animation animation) {
                            mWallpaperHintHideAnimation = null;
                            mScene.removeChild(mWallpaperHintView);
                            mCuiPresenter.focusWallpaperSelectButton();
                        }
                    });
                }
                // The same animation object is reset and queued again, so a second hide restarts
                // the fade over the full 500 ms.
                mWallpaperHintHideAnimation.reset();
                mWallpaperHintHideAnimation.setDuration(500L);
                mWallpaperHintHideAnimation.setDescendantAlpha(1.0f, 0.0f);
                mWallpaperHintHideAnimation.setInvisibleOnEnd(true);
                mScene.addTask(mWallpaperHintHideAnimation);
            } else {
                mWallpaperHintView.setVisible(false);
                mScene.removeChild(mWallpaperHintView);
                mCuiPresenter.focusWallpaperSelectButton();
            }
        }
    }

    private boolean isActionOngoing() {
        // if a dialog is shown we use this to block ui interaction
        return mFragmentHandler.hasOpenDialog() || mIntentHandler.isRequestPending();
    }

    /**
     * Determine if the page indicator is allowed to be shown in the current state.
     * @return whether or not the desktop page indicators are allowed to be display.
     */
    private boolean isAllowedToShowPageIndicator() {
        // Only the normal and edit states may show the indicator.
        boolean isAllowed = mState == 1 || mState == 2;
        if (isAllowed) {
            if (mNumberOfPages == Integer.MAX_VALUE) {
                // Number of pages not yet known
                isAllowed = true;
            } else {
                // Don't show the page indicator if there is only one desktop page and no Google
                // Now Page
                boolean onlyGoogleNowPage =
                        (!mUserSettings.isGoogleNowPageOnDesktopEnabled() && (mNumberOfPages == 1));
                isAllowed = !onlyGoogleNowPage;
            }
        }
        return isAllowed;
    }

    /**
     * @return Whether a given state corresponds to a CUI menu state
     */
    public static boolean isCuiMenuState(int state) {
        // Covers states 3 to 11, wallpaper preview and cropping included. States 1, 2 and 12 are
        // not CUI menu states.
        return state == 3
                || state == 4
                || state == 5
                || isWallpaperPreviewState(state);
    }

    private static boolean isCuiState(int state) {
        // Edit mode, state 2, counts as a CUI state but not as a CUI menu state.
        return isCuiMenuState(state) || state == 2;
    }

    private boolean isPreviewModelActive() {
        // check if DesktopAdapter uses a grid size preview model for views on the desktop
        return mAdapter != null && mAdapter.mModel instanceof PreviewDesktopModel;
    }

    private static boolean isWallpaperCroppingState(int state) {
        // States 9 to 11 are the cropping states, a subset of the preview states 6 to 11 below.
        return state == 9
                || state == 10
                || state == 11;
    }

    private static boolean isWallpaperPreviewState(int state) {
        return state == 6
                || state == 7
                || state == 8
                || state == 9
                || state == 10
                || state == 11;
    }

    /**
     * Callers that also need the real model to re-apply the grid size do that themselves after
     * this returns.
     */
    private void removePreviewModel() {
        if (!isPreviewModelActive()) {
            return;
        }
        DesktopModel previewModel = mAdapter.mModel;
        // The observer and grid size listener are detached before onDestroy, so the dying preview
        // model cannot call back into the adapter or this presenter.
        previewModel.removeModelObserver(mAdapter);
        previewModel.removeGridSizeChangeListener(this);
        previewModel.onDestroy();
        // switch back to displaying original desktop model
        mAdapter.mModel = mDesktopModel;
        // Restores the animation type saved in onGridSizeClicked.
        mDesktopView.mUpdateItemAnimationType = mUpdateItemAnimationTypeToRestoreAfterPreview;
    }

    /**
     * Removes TipItem and updates corresponding PageView and storage.
     *
     * @param tipItem The TipItem to remove
     */
    private void removeTipItem(TipItem tipItem) {
        mDesktopModel.removeItemAndUpdate(tipItem);
        // The lookup is by value. An index below 0 means the tip was not tracked, and only the
        // model removal happens.
        int index = mTipManager.mTipItems.indexOfValue(tipItem);
        if (index >= 0) {
            mTipManager.mTipItems.removeAt(index);
        }
    }

    private void resizeItemViewIfNeeded(PageItemView itemView, ResizableFrame resizableFrame) {
        // Check if the new bounds are occupied by other items.
        int page = mDesktopView.getCurrentPagePosition();
        // The collision list is a copy, so removing the resized item from it leaves the model's
        // page list unchanged.
        List<Item> collisionItems = new ArrayList<>(mDesktopModel.getItemsOnPage(page));
        Item item = itemView.mItem;
        collisionItems.remove(item);
        ItemLocation desired = new ItemLocation(page, -1);
        desired.grid.set(new GridRect(resizableFrame.mCellBounds));

        Grid grid = mGrid;
        // Bounds check example: 4 columns and colSpan 2 give maxCol 2, so a frame starting at
        // column 3 is rejected.
        int maxCol = grid.mCols - desired.grid.colSpan;
        int maxRow = grid.mRows - desired.grid.rowSpan;
        boolean valid = true;
        if (desired.grid.col < 0 || desired.grid.col > maxCol || desired.grid.row < 0
                || desired.grid.row > maxRow) {
            valid = false;
        }

        // Do a new collision detection (to ensure that we don't move the
        // item onto a collision).
        if (valid && Model.isVacant(desired, collisionItems)) {
            // Item animations are off only around the layout and model update, so the resized view
            // snaps to its new size.
            mDesktopView.mIsItemAnimationsEnabled = false;
            resizableFrame.updateAllowedCellBounds();
            itemView.onResizeLayout(desired.grid.colSpan, desired.grid.rowSpan);
            item.mLocation.grid.set(desired.grid);
            mAdapter.notifyPageItemChanged(item.mUniqueId);
            mDesktopView.mIsItemAnimationsEnabled = true;
        }
    }

    private void sendWallpaperCommand(String action, int x, int y) {
        sendWallpaperCommand(action, x, y, null);
    }

    private void sendWallpaperCommand(String action, int x, int y, Bundle extras) {
        // Without a window token the command is dropped, for example while the view is detached.
        IBinder windowToken = mScene.getView() == null ? null : mScene.getView().getWindowToken();
        if (windowToken != null) {
            Handler handler = mHomeWallpaperManager.mWallpaperWorker.lazilyInitializeHandler();
            // Message code 3 with CommandAsyncParams is the command message for the wallpaper
            // worker.
            handler.sendMessage(handler.obtainMessage(3,
                    new WallpaperWorker.CommandAsyncParams(windowToken, action, x, y, extras)));
        }
    }

    /**
     * Sets the state that the desktop is in.
     */
    private void setState(int newState, boolean animate) {
        final int oldState = mState;
        // Re-entering the current state does nothing and notifies no listeners.
        if (newState == oldState) {
            return;
        }
        // Operations that should be done before CUI menu exit
        if (isCuiMenuState(oldState) && !isCuiMenuState(newState)) {
            // Leaving the CUI menus unlocks the orientation and drops every menu without waiting
            // for running animations.
            mFragmentHandler.lockOrientationToPortrait(false);
            mCuiPresenter.cancelAnimations();
            mCuiPresenter.cancelOngoingOpenCloseAnimations();
            mCuiPresenter.removeAllMenus(true);
        }

        if (isWallpaperPreviewState(oldState) && !isWallpaperPreviewState(newState)) {
            // Stop any ongoing wallpaper preview loading
            cancelWallpaperPreviewLoadTaskIfNeeded(3);
            cancelSetWallpaperPreviewTaskIfNeeded(3);
            mDesktopView.removeHomeScreenWallpaperPreview();
            mDesktopView.removeLockScreenWallpaperPreview();
            // Undoes what entering the preview did: page clipping, the content fade, sorting and
            // the disabled item touch.
            mDesktopView.clipPages(false);
            mDesktopView.removeFadeScrollableContentAnimationIfNeeded();
            mDesktopView.getScrollableContent().setDescendantAlpha(1.0f);
            mDesktopView.getScrollableContent().setVisible(true);
            mDesktopView.setSortingEnabled(false);
            setPageViewTouchEnabled(true);
            // If no wallpaper was applied during this wallpaper selection flow and a home screen
            // wallpaper was clicked then reload the blurred version of the system wallpaper.
            if (!mWallpaperApplied && mClickedHomeScreenWallpaperInfo != null) {
                mHomeWallpaperManager.loadSystemWallpaperBlurred();
            }
            mClickedHomeScreenWallpaperInfo = null;
            mClickedLockScreenWallpaperInfo = null;
            mWallpaperApplied = false;

            // Leaving the two-preview states jumps to the exit animation's start zoom. The
            // setZoomLevel call later in this method then animates from there to the new state's
            // level.
            switch (oldState) {
                case 7:
                case 8:
                    mDesktopView.setZoomLevel(
                            DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW_EXIT_ANIMATION_START,
                            false);
                    break;
                default:
                    break;
            }
        }

        // Cleanup specific to the state being left, run before the new state's setup.
        switch (oldState) {
            case 1:
                mTrackUninstallCount = 0;
                break;
            case 5:
                // If the grid size menu is left with a preview still active, the preview is
                // dropped and the real model re-applies its own grid size.
                if (isPreviewModelActive()) {
                    removePreviewModel();
                    mDesktopModel.updateGridSize(false, true, true);
                }
                mDesktopView.disableGridDividersIfNeeded();
                setPageViewTouchEnabled(true);
                break;
            case 7:
                // Undoes the drag lock set on entering state 7.
                mDesktopView.setDragEnabled(true);
                break;
            case 9:
            case 10:
            case 11: {
                // Cropping states give back the crop view, re-enable drag, show the CUI grid items
                // again and remove any hint without animation.
                cancelSetWallpaperPreviewTaskIfNeeded(3);
                if (mDesktopView.mDesktopWallpaperPreviewView != null) {
                    mDesktopView.mDesktopWallpaperPreviewView.enableCropping(false, true);
                }
                if (mDesktopView.mLockScreenWallpaperPreviewView != null) {
                    mDesktopView.mLockScreenWallpaperPreviewView.enableCropping(false, true);
                }
                mDesktopView.setDragEnabled(true);
                // Force grid item view container to show
                CuiGridView cuiGridView = mCuiPresenter.getGridViewAtTopOfMenuStack();
                if (cuiGridView != null) {
                    cuiGridView.showGridItemContainer();
                }
                hideWallpaperHint(false);
                break;
            }
            default:
                break;
        }

        // Update general desktop state
        if (isCuiState(newState)) {
            if (mIsOpen) {
                mFragmentHandler.showStatusBar(false);
            }
            final TipItem removedItem = mTipManager.mTipItems.get(0);
            if (removedItem != null) {
                removeTipItem(removedItem);
            }
            mDesktopView.updateEditButtonsVisibility();

            enableWidgetInternalTouchEvents(false);
        }
        if (isWallpaperPreviewState(newState)) {
            // First entry into the preview states fades the content to 5% over 500 ms and loads
            // both current wallpapers with initial setup. That load's onPostExecute brings the
            // content back when the previews are ready.
            if (!isWallpaperPreviewState(oldState)) {
                mDesktopView.fadeScrollableContent(1.0f, 0.05f, 500L);
                showPreviewOfCurrentlySetWallpaper(3, newState, true);
                setPageViewTouchEnabled(false);
                mDesktopView.setSortingEnabled(true);
                mClickedHomeScreenWallpaperInfo = null;
                mClickedLockScreenWallpaperInfo = null;
                mWallpaperApplied = false;
            } else {
                // Moving between preview states repositions the lock preview only where separate
                // lock previews exist, then sets the home preview visibility and zoom for the
                // target state.
                if (CompatUtils.hasNougatOrHigher()) {
                    updateLockScreenWallpaperPreviewPositions(newState, animate);
                }
                switch (newState) {
                    case 6:
                        mDesktopView.setDesktopWallpaperPreviewVisible(true);
                        mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW, animate);
                        break;
                    case 7:
                        mDesktopView.setDesktopWallpaperPreviewVisible(false);
                        mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW, animate);
                        break;
                    case 8:
                        mDesktopView.setDesktopWallpaperPreviewVisible(true);
                        mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW, animate);
                        break;
                    case 9:
                        mDesktopView.setDesktopWallpaperPreviewVisible(true);
                        mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW, animate);
                        break;
                    // State 11 jumps to the one-preview zoom and then animates to the crop zoom.
                    case 11:
                        mDesktopView.setDesktopWallpaperPreviewVisible(true);
                        mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW, false);
                        mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW, true);
                        break;
                    default:
                        break;
                }
            }
        }

        // Update any view visibilities that may have changed during state transition
        if (shouldStateShowSelectAndCancelButtons(newState)) {
            mCuiPresenter.setButtonsVisibility(false, true, true);
        } else if (shouldStateShowSelectAndCancelButtons(oldState)) {
            mCuiPresenter.setButtonsVisibility(true, false, false);
        }
        // Returning from a state with these buttons to a preview state without them gives keyboard
        // focus to the first item of the top menu.
        if (isWallpaperPreviewState(newState) && shouldStateShowSelectAndCancelButtons(oldState)
                && !shouldStateShowSelectAndCancelButtons(newState)) {
            // Focus the first item of the top menu
            CuiGridView topGridView = mCuiPresenter.getGridViewAtTopOfMenuStack();
            if (topGridView != null && topGridView.hasItems()) {
                mCuiPresenter.mKeyboardFocusManager.focus(topGridView.getItem(0));
            }
        }

        // Uses the scene's orientation now. Both orientations are stored further down for later
        // rotations.
        final DesktopView.DesktopZoomLevel zoomLevel =
                getZoomLevelFromState(newState, LayoutUtils.isLandscapeScene(mScene));

        // Update zoom level dependent on state
        switch (newState) {
            case 2:
            case 3:
            case 4:
                // Edit and CUI menu states turn off item click sounds and, on the first entry,
                // enable the edit buttons and expand-bounds pages.
                setPageViewClickSoundEnabled(false);
                if (!mDesktopView.mEnableEditButtons) {
                    // 20 pages is the cap: with 20 pages no expand page is enabled, so no further
                    // page can be added from edit mode.
                    boolean maxPagesReached = mDesktopModel.getPageCount() == 20;
                    mDesktopView.mEnableBackplate = true;
                    // The left expand page is also kept off when the extra-page setting is on.
                    boolean enableLeftBound = !maxPagesReached
                            && !mUserSettings.isGoogleNowPageOnDesktopEnabled();
                    boolean enableRightBound = !maxPagesReached;
                    boolean contentChanged = false;
                    if (!mDesktopView.mEnableEditButtons) {
                        mDesktopView.mEnableEditButtons = true;
                        contentChanged = true;
                    }
                    if (!mDesktopView.mEnableExpandLeftBoundPage && enableLeftBound) {
                        mDesktopView.mEnableExpandLeftBoundPage = true;
                        contentChanged = true;
                    }
                    if (!mDesktopView.mEnableExpandRightBoundPage && enableRightBound) {
                        mDesktopView.mEnableExpandRightBoundPage = true;
                        contentChanged = true;
                    }
                    // Content is rebuilt only if one of the flags actually changed.
                    if (contentChanged) {
                        mDesktopView.onContentChanged();
                    }
                    mDesktopView.removePageTransitionPreview(true);
                }
                mDesktopView.setZoomLevel(zoomLevel, true);
                break;
            case 5:
                // The preview submenu blocks item touch and leaves edit mode while keeping the
                // backplate.
                setPageViewTouchEnabled(false);
                mDesktopView.mEnableBackplate = true;
                mDesktopView.disableEditMode();
                mDesktopView.setZoomLevel(zoomLevel, true);
                break;
            case 6:
                // Where separate lock previews exist, the clicked home wallpaper is remembered for
                // cancel-restore and select stays off until a crop is entered.
                if (CompatUtils.hasNougatOrHigher()) {
                    mHomeScreenWallpaperToRestoreAfterCancellation = mClickedHomeScreenWallpaperInfo;
                    // Selection can never be enabled when in wallpaper preview mode.
                    mCuiPresenter.enableWallpaperSelectButton(false);
                } else {
                    // Older platforms restore on return from crop state 9 only if the crop was
                    // cancelled: the earlier clicked wallpaper, or the current one when none was
                    // clicked.
                    if (oldState == 9) {
                        if (mRestorePreviewWallpaperAfterCancellation) {
                            if (mHomeScreenWallpaperToRestoreAfterCancellation != null) {
                                showPreviewOfClickedWallpaper(
                                        mHomeScreenWallpaperToRestoreAfterCancellation, 1);
                            } else {
                                showPreviewOfCurrentlySetWallpaper(1, newState, false);
                            }
                        }
                        mHomeScreenWallpaperToRestoreAfterCancellation = null;
                        mRestorePreviewWallpaperAfterCancellation = false;
                        mWallpaperSelectButtonClicked = false;
                    }
                }
                break;
            case 7:
                // Remembered for cancel-restore; drag stays off until state 7 is left.
                mLockScreenWallpaperToRestoreAfterCancellation = mClickedLockScreenWallpaperInfo;
                mCuiPresenter.enableWallpaperSelectButton(false);
                mDesktopView.setDragEnabled(false);
                break;
            case 8:
                // Coming from 7 or 10 after a cancelled crop restores the lock preview. Coming
                // from 6, 9 or 11 after a cancel restores the home preview, plus the lock preview
                // when leaving 11.
                if (oldState != 6 && oldState != 9 && oldState != 11) {
                    if ((oldState == 7 || oldState == 10) && mRestorePreviewWallpaperAfterCancellation) {
                        if (mLockScreenWallpaperToRestoreAfterCancellation != null) {
                            showPreviewOfClickedWallpaper(
                                    mLockScreenWallpaperToRestoreAfterCancellation, 2);
                        } else {
                            showPreviewOfCurrentlySetWallpaper(2, newState, false);
                        }
                    }
                } else if (mRestorePreviewWallpaperAfterCancellation) {
                    if (mHomeScreenWallpaperToRestoreAfterCancellation != null) {
                        showPreviewOfClickedWallpaper(
                                mHomeScreenWallpaperToRestoreAfterCancellation, 1);
                    } else {
                        showPreviewOfCurrentlySetWallpaper(1, newState, false);
                    }
                    if (oldState == 11) {
                        if (mLockScreenWallpaperToRestoreAfterCancellation != null) {
                            showPreviewOfClickedWallpaper(
                                    mLockScreenWallpaperToRestoreAfterCancellation, 2);
                        } else {
                            showPreviewOfCurrentlySetWallpaper(2, newState, false);
                        }
                    }
                } else if (mWallpaperSelectButtonClicked
                        && mHomeWallpaperManager.isLiveWallpaperCurrentlySet()
                        && mDesktopView.mLockScreenWallpaperPreviewView.mWallpaperId == -1
                        && mClickedHomeScreenWallpaperInfo != null
                        && mClickedLockScreenWallpaperInfo == null) {
                    // The lock screen wallpaper preview needs to be updated to match the home
                    // screen preview.
                    showPreviewOfClickedWallpaper(mClickedHomeScreenWallpaperInfo, 2);
                }
                // Every entry into state 8 clears the restore bookkeeping, so a later cancel
                // cannot restore stale previews.
                mHomeScreenWallpaperToRestoreAfterCancellation = null;
                mLockScreenWallpaperToRestoreAfterCancellation = null;
                mRestorePreviewWallpaperAfterCancellation = false;
                mWallpaperSelectButtonClicked = false;
                break;
            case 9:
                showCuiWallpaperCropHomeScreen();
                break;
            case 10:
                // Lock screen cropping enables the crop view, hides the lock preview view and the
                // CUI grid items, and marks the flow for restore if cancelled.
                mDesktopView.enableLockScreenWallpaperPreviewCropping();
                mDesktopView.mLockScreenWallpaperPreviewView.setVisible(false);
                mCuiPresenter.hideGridItemViewContainer();
                mCuiPresenter.focusWallpaperSelectButton();
                mRestorePreviewWallpaperAfterCancellation = true;
                break;
            case 11:
                showCuiWallpaperCropHomeScreen();
                break;
            default:
                // Normal state, and any other value such as 12, resets the CUI exit state to edit
                // mode and restores sounds, widget touch and the status bar.
                setPageViewClickSoundEnabled(true);
                mCuiExitState = 2;
                if (mIsOpen) {
                    mFragmentHandler.showStatusBar(true);
                }
                enableWidgetInternalTouchEvents(true);
                mDesktopView.removeExpandBoundsPages();
                mDesktopView.snapToClosestPage();
                mDesktopView.removePageTransitionPreview(false);
                // The backplate and edit mode are dropped only when the zoom animation ends, so
                // they stay visible while the desktop zooms back.
                mDesktopView.setZoomLevel(zoomLevel, animate, new DynamicsTask.Listener.Adapter() {
                    @Override
                    public void onFinish() {
                        mDesktopView.mEnableBackplate = false;
                        mDesktopView.disableEditMode();
                    }
                });
                break;
        }

        // Track desktop zoom level changes for orientation change which are not related to
        // state changes
        mDesktopView.mLandscapeZoomLevel = getZoomLevelFromState(newState, true);
        mDesktopView.mPortraitZoomLevel = getZoomLevelFromState(newState, false);

        GaTracking.setScreen(GaTracking.getDesktopScreen(newState));
        // mState is assigned only after the steps above, so updatePageIndicatorVisibility and
        // updateSwipeDetectorState below see the new state, while the helpers above see the old
        // one.
        mState = newState;
        updatePageIndicatorVisibility();
        updateSwipeDetectorState();

        // Forward any state changes to listeners
        for (DesktopPresenterListener listener : mListeners) {
            listener.onStateChanged(oldState, newState, animate);
        }
    }

    /**
     * @param state the state to check
     * @return whether or not the desktop should show the cancel and wallpaper select buttons in
     * the specified desktop state
     */
    private static boolean shouldStateShowSelectAndCancelButtons(int state) {
        // With separate lock previews, states 6 and 7 also show the buttons; otherwise only the
        // cropping states 9 to 11 do.
        if (CompatUtils.hasNougatOrHigher()) {
            return state == 6 ||
                    state == 7 ||
                    isWallpaperCroppingState(state);
        } else {
            return isWallpaperCroppingState(state);
        }
    }

    private void showCuiWallpaperCropHomeScreen() {
        int homePagePosition = mDesktopModel.getHomePagePosition();
        // Cropping happens over the home page, so the view jumps there without animation.
        if (homePagePosition != mDesktopView.getCurrentPagePosition()) {
            mDesktopView.jumpTo(homePagePosition);
        }
        mDesktopView.enableHomeScreenWallpaperPreviewCropping();
        // Item content is hidden while cropping, and the cancel-restore flag is set so cancelling
        // brings back the earlier preview.
        mDesktopView.getScrollableContent().setVisible(false);
        mCuiPresenter.hideGridItemViewContainer();
        mCuiPresenter.focusWallpaperSelectButton();
        mRestorePreviewWallpaperAfterCancellation = true;
    }

    @SuppressLint("StaticFieldLeak")
    private void showPreviewOfClickedWallpaper(final CuiWallpaperInfo wallpaperInfo,
            final int wallpaperType) {
        // Bit 1 updates the home screen preview and bit 2 the lock screen preview; 3 updates both.
        final boolean updateHomeScreen = HomeUtils.hasFlag(wallpaperType, 1);
        // A separate lock screen wallpaper is only supported from Nougat
        final boolean updateLockScreen = HomeUtils.hasFlag(wallpaperType, 2)
                && CompatUtils.hasNougatOrHigher();
        // The click is recorded before the load starts, so apply and later clicks compare against
        // it even while the load is pending.
        if (updateHomeScreen) {
            mClickedHomeScreenWallpaperInfo = wallpaperInfo;
        }
        if (updateLockScreen) {
            mClickedLockScreenWallpaperInfo = wallpaperInfo;
        }
        // Only a running set-preview task for overlapping screens is cancelled. A lock-only task
        // survives a home-only click.
        cancelSetWallpaperPreviewTaskIfNeeded(wallpaperType);
        final CuiWallpaperInfo previewWallpaperInfo = new CuiWallpaperInfo(wallpaperInfo);
        AsyncTask<Void, Void, Void> setWallpaperPreviewTask = new AsyncTask<Void, Void, Void>() {
            // Type 17 marks an album photo here. A photo without crop info enters the crop flow
            // with a progress bar.
            private final boolean mIsAlbumPhoto = previewWallpaperInfo.type == 17;
            private final boolean mEnterCropMode = mIsAlbumPhoto && previewWallpaperInfo.cropInfo == null;
            // Default downscale of 2 matches the half-size previews. The uncropped photo path
            // below sets 1 when it loads its own sized bitmap.
            private int mDownScalingFactor = 2;
            private Bitmap mWallpaperPreviewBitmap;
            private Bitmap mPreviewBackgroundBitmap;
            private int mDegreesRotation = 0;

            private long mWallpaperChecksum;

            @Override
            protected Void doInBackground(Void... params) {
                if (mIsAlbumPhoto) {
                    // An already cropped photo is rebuilt from its crop, capped at half the
                    // desired wallpaper height.
                    if (previewWallpaperInfo.cropInfo != null) {
                        mWallpaperPreviewBitmap = BitmapUtils.createCroppedBitmap(
                                mContext,
                                previewWallpaperInfo.uri,
                                previewWallpaperInfo.cropInfo,
                                0,
                                mHomeWallpaperManager.mWallpaperManager.getDesiredMinimumHeight() / 2);
                    } else {
                        Size imageSize = BitmapUtils.getImageSize(mContext, wallpaperInfo.uri);
                        // Returning without a bitmap makes onPostExecute skip every preview
                        // update.
                        if (imageSize == null) {
                            return null;
                        }
                        Size size = HomeWallpaperManager.calculateWallpaperDimensions(mContext);
                        int width = size.getWidth();
                        int height = size.getHeight();
                        // Outside the tablet layout the target size is scaled by 1.8. Example:
                        // 1080 × 1920 becomes 1944 × 3456.
                        if (!HomeApplication.useTabletLayout()) {
                            float magicScaling = 1.8f;
                            width = Math.round(width * magicScaling);
                            height = Math.round(height * magicScaling);
                        }

                        size = new Size(width, height);
                        float imageScaleToFitPictureSize = Utils.calculateScalingToFit(
                                imageSize.getWidth(),
                                imageSize.getHeight(),
                                size.getWidth(),
                                size.getHeight(),
                                false);
                        // Example: a fit scale of 0.4 gives ceil(2.5) = 3, so the photo is decoded
                        // at one third of its size.
                        int tmpDownScalingFactor = (int) Math.ceil(1.0f / imageScaleToFitPictureSize);

                        mWallpaperPreviewBitmap = BitmapUtils.loadDownsampledBitmap(mContext, wallpaperInfo.uri,
                                tmpDownScalingFactor, true);
                        if (mWallpaperPreviewBitmap != null) {
                            Point displaySize = DisplayData.getDisplaySizeIncludingBars();
                            // The background bitmap matches the display divided by the home
                            // wallpaper scaling; onPostExecute blurs it for the home background.
                            float homeScreenWallpaperScaling = mHomeWallpaperManager.mScaling;
                            mPreviewBackgroundBitmap = IconUtilities.createScaledAndCroppedBitmap(
                                    mWallpaperPreviewBitmap,
                                    Math.round(displaySize.x / homeScreenWallpaperScaling),
                                    Math.round(displaySize.y / homeScreenWallpaperScaling));
                            mDownScalingFactor = 1;
                        }
                    }
                    // Rotation comes from the photo only when a bitmap was loaded.
                    if (mWallpaperPreviewBitmap != null) {
                        mDegreesRotation = BitmapUtils.getRotationInDegreesFromPhotoUri(mContext, wallpaperInfo.uri);
                    }
                } else {
                    // Bundled wallpapers are decoded at half size.
                    mWallpaperPreviewBitmap = BitmapUtils.loadDownsampledBitmap(mContext,
                            wallpaperInfo.uri, 2, false);
                }
                mWallpaperChecksum = BitmapUtils.computeBitmapChecksum(mWallpaperPreviewBitmap);
                return null;
            }

            private void enableButtonsAndHideProgressBar() {
                mDesktopView.hideProgressBar();
                mCuiPresenter.enableWallpaperCancelButton(true);
            }

            @Override
            protected void onCancelled() {
                // A cancelled load still re-enables the cancel button and hides the progress bar.
                // The field is cleared only if no newer task has replaced this one.
                enableButtonsAndHideProgressBar();
                if (mSetWallpaperPreviewTask != null && mSetWallpaperPreviewTask.asyncTask == this) {
                    mSetWallpaperPreviewTask = null;
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                // With no bitmap the previews are left untouched, but the buttons and progress bar
                // are still restored below.
                if (mWallpaperPreviewBitmap != null) {
                    boolean enableWallpaperSelectButton = false;

                    if (updateHomeScreen) {
                        // A photo's background bitmap is blurred for the home background;
                        // otherwise the preview bitmap is handed over with its downscale factor.
                        if (mPreviewBackgroundBitmap != null) {
                            mHomeWallpaperManager.notifyBlurredWallpaperLoaded(
                                    mHomeWallpaperManager.createBlurredBitmap(mPreviewBackgroundBitmap),
                                    mHomeWallpaperManager.mScaling);
                        } else {
                            mHomeWallpaperManager.setWallpaperPreview(
                                    mWallpaperPreviewBitmap, mDownScalingFactor);
                        }
                        // If a new wallpaper was clicked then enable the select button
                        mDesktopView.setHomeScreenWallpaperPreview(mWallpaperPreviewBitmap,
                                mWallpaperChecksum, mDownScalingFactor, mDegreesRotation, !mEnterCropMode, false);
                        // Select is enabled only if the clicked image differs from the checksum
                        // recorded when the user picked this preview.
                        if (mWallpaperChecksum != mOriginalHomeScreenWallpaperChecksum) {
                            enableWallpaperSelectButton = true;
                        }
                        if (mEnterCropMode) {
                            mDesktopView.getScrollableContent().setVisible(true);
                            performCropModeEnterAnimation();
                        }
                    }
                    if (updateLockScreen) {
                        // The progress bar stays on the lock preview only when a photo is cropped
                        // for the lock screen alone.
                        boolean showProgressBar = mEnterCropMode && !updateHomeScreen;
                        mDesktopView.setLockScreenWallpaperPreview(mWallpaperPreviewBitmap,
                                mWallpaperChecksum, mDownScalingFactor, mDegreesRotation, !showProgressBar, false);
                        if (mWallpaperChecksum != mOriginalLockScreenWallpaperChecksum) {
                            enableWallpaperSelectButton = true;
                        }
                        if (showProgressBar) {
                            mDesktopView.mLockScreenWallpaperPreviewView.setVisible(true);
                            performCropModeEnterAnimation();
                        }
                    }
                    mCuiPresenter.enableWallpaperSelectButton(enableWallpaperSelectButton);
                    // Apply is enabled when either preview now differs from what was set.
                    boolean enableApply = mDesktopView.mDesktopWallpaperPreviewView.hasWallpaperChanged()
                            || mDesktopView.mLockScreenWallpaperPreviewView.hasWallpaperChanged();
                    mCuiPresenter.enableApplyButton(enableApply);
                    mScene.invalidate();
                }
                enableButtonsAndHideProgressBar();
                if (mSetWallpaperPreviewTask != null && mSetWallpaperPreviewTask.asyncTask == this) {
                    mSetWallpaperPreviewTask = null;
                }
            }

            private void performCropModeEnterAnimation() {
                // Jump to the start zoom level first, then animate to the crop preview zoom level.
                mDesktopView.setZoomLevel(
                        DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW_ENTER_ANIMATION_START, false);
                mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW, true);
            }

            @Override
            protected void onPreExecute() {
                // Select and cancel stay disabled while a photo for cropping loads; they are
                // restored in onPostExecute or onCancelled.
                if (mEnterCropMode) {
                    mDesktopView.showProgressBar();
                    mCuiPresenter.enableWallpaperSelectButton(false);
                    mCuiPresenter.enableWallpaperCancelButton(false);
                }
            }
        };
        // Tracked before it starts, so a click during the load can cancel it through the bitmask.
        mSetWallpaperPreviewTask = new WallpaperPreviewTask<>(
                setWallpaperPreviewTask, wallpaperType);
        setWallpaperPreviewTask.executeOnExecutor(HomeWallpaperManager.getWallpaperExecutor());
    }

    @SuppressLint("StaticFieldLeak")
    private void showPreviewOfCurrentlySetWallpaper(final int wallpaperType, final int desktopState,
                                                    final boolean doInitialSetupOfWallpaperPreviews) {
        final boolean updateHomeScreen = HomeUtils.hasFlag(wallpaperType, 1);
        // Lock wallpaper handling needs platform support for separate lock wallpapers; without it
        // only the home screen is loaded.
        final boolean updateLockScreen = HomeUtils.hasFlag(wallpaperType, 2)
                && CompatUtils.hasNougatOrHigher();
        cancelWallpaperPreviewLoadTaskIfNeeded(wallpaperType);
        AsyncTask<Point, Void, Void> loadWallpaperTask =
                new AsyncTask<Point, Void, Void>() {
            private Bitmap mHomeScreenWallpaper;
            private Bitmap mLockScreenWallpaper;
            private int mLockScreenWallpaperId = -1;
            private int mHomeScreenWallpaperId = -1;
            private long mLockScreenWallpaperChecksum;
            private long mHomeScreenWallpaperChecksum;

            @Override
            protected Void doInBackground(Point... params) {
                if (updateLockScreen) {
                    // A lock wallpaper id is read only when a separate lock bitmap exists.
                    mLockScreenWallpaper = Build.VERSION.SDK_INT >= 24
                            ? mHomeWallpaperManager.loadWallpaper(2, 2) : null;
                    if (mLockScreenWallpaper != null) {
                        mLockScreenWallpaperId = mHomeWallpaperManager.getCurrentWallpaperId(2);
                    }
                }
                // Without a separate lock screen wallpaper the home screen wallpaper is shown
                boolean useHomeScreenWallpaperForLockScreen =
                        updateLockScreen && mLockScreenWallpaper == null;
                if (updateHomeScreen || useHomeScreenWallpaperForLockScreen) {
                    final WallpaperInfo wallpaperInfo = mHomeWallpaperManager.mLiveWallpaperInfo;
                    Point displaySize = params[0];
                    // Live wallpaper previews are limited to half the display. Example: 1080 ×
                    // 2400 gives 540 × 1200.
                    int maxBitmapWidth = displaySize.x / 2;
                    int maxBitmapHeight = displaySize.y / 2;
                    if (wallpaperInfo != null) {
                        LiveWallpaperProvider.WallpaperPreview wallpaperPreview =
                                LiveWallpaperProvider.getWallpaperPreviewFromSkin(mContext,
                                        wallpaperInfo.getPackageName(), maxBitmapWidth, maxBitmapHeight);
                        // Without a preview from the skin, the live wallpaper's thumbnail is
                        // scaled to fit instead.
                        if (wallpaperPreview == null) {
                            Drawable drawable = wallpaperInfo.loadThumbnail(mContext.getPackageManager());
                            if (drawable != null) {
                                wallpaperPreview = new LiveWallpaperProvider.WallpaperPreview(
                                        LiveWallpaperProvider.createBitmapFromDrawableAndScaleToFit(
                                                drawable, maxBitmapWidth, maxBitmapHeight), null);
                            }
                        }
                        if (wallpaperPreview != null) {
                            mHomeScreenWallpaper = wallpaperPreview.homeScreenBitmap;
                            // A skin preview that also has a lock bitmap replaces the home
                            // fallback for the lock screen.
                            if (updateLockScreen && wallpaperPreview.lockScreenBitmap != null) {
                                mLockScreenWallpaper = wallpaperPreview.lockScreenBitmap;
                                mLockScreenWallpaperId = mHomeWallpaperManager.getCurrentWallpaperId(2);
                                useHomeScreenWallpaperForLockScreen = false;
                            }
                        } else {
                            // With no preview at all, a half-display bitmap filled with
                            // translucent white, alpha 38 of 255, stands in for the live
                            // wallpaper.
                            int color = Math.round(38.25f) << 24 | 0x00FFFFFF;
                            Bitmap bitmap = Bitmap.createBitmap(maxBitmapWidth, maxBitmapHeight,
                                    Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            canvas.drawColor(color);
                            mHomeScreenWallpaper = bitmap;
                        }
                    }
                    // No live wallpaper, or no bitmap from it: the system wallpaper is loaded with
                    // its id. Live wallpaper previews keep id -1.
                    if (mHomeScreenWallpaper == null) {
                        mHomeScreenWallpaper = mHomeWallpaperManager.loadCurrentSystemWallpaper(2);
                        mHomeScreenWallpaperId = mHomeWallpaperManager.getCurrentWallpaperId(1);
                    }
                }
                // Copying the home id lets updateWallpaperOffsets move both previews together when
                // they show the same wallpaper.
                if (useHomeScreenWallpaperForLockScreen) {
                    mLockScreenWallpaper = mHomeScreenWallpaper;
                    mLockScreenWallpaperId = mHomeScreenWallpaperId;
                }
                mLockScreenWallpaperChecksum =
                        BitmapUtils.computeBitmapChecksum(mLockScreenWallpaper);
                mHomeScreenWallpaperChecksum =
                        BitmapUtils.computeBitmapChecksum(mHomeScreenWallpaper);
                return null;
            }

            @Override
            protected void onCancelled() {
                if (mWallpaperPreviewLoadTask != null && mWallpaperPreviewLoadTask.asyncTask == this) {
                    mWallpaperPreviewLoadTask = null;
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                boolean enableApplyButton = false;
                // Initial setup runs on first entry into the preview states; otherwise the
                // existing previews are refreshed in place.
                if (doInitialSetupOfWallpaperPreviews) {
                    // Add wallpaper previews
                    if (updateHomeScreen && mHomeScreenWallpaper != null) {
                        mDesktopView.mEnableBackplate = false;
                        mDesktopView.disableEditMode();
                        mDesktopView.clipPages(true);
                        mDesktopView.setHomeScreenWallpaperPreview(mHomeScreenWallpaper,
                                mHomeScreenWallpaperChecksum, 2, 0, true, true);
                        mDesktopView.updateWallpaperStagePreview();
                        mDesktopView.mDesktopWallpaperPreviewView.mWallpaperId = mHomeScreenWallpaperId;
                        // Clicks on the previews switch between states 8, 6 and 7 through these
                        // handlers.
                        mDesktopView.mDesktopWallpaperPreviewView.mClickListener =
                                () -> onHomeScreenWallpaperPreviewClicked();
                        mClickedHomeScreenWallpaperInfo = null;
                    }
                    if (updateLockScreen && mLockScreenWallpaper != null) {
                        mDesktopView.setLockScreenWallpaperPreview(mLockScreenWallpaper,
                                mLockScreenWallpaperChecksum, 2.0f, 0, true, true);
                        mDesktopView.mLockScreenWallpaperPreviewView.mWallpaperId = mLockScreenWallpaperId;
                        mDesktopView.mLockScreenWallpaperPreviewView.mClickListener =
                                () -> onLockScreenWallpaperPreviewClicked();
                        mClickedLockScreenWallpaperInfo = null;
                    }
                    // Offsets are applied before the previews are shown, and the fade started by
                    // setState is cancelled so the content comes back at full opacity.
                    updateWallpaperOffsets();
                    mDesktopView.removeFadeScrollableContentAnimationIfNeeded();
                    mDesktopView.getScrollableContent().setDescendantAlpha(1.0f);
                    mDesktopView.getScrollableContent().setVisible(true);
                    if (mDesktopView.mDesktopWallpaperPreviewView != null) {
                        mDesktopView.mDesktopWallpaperPreviewView.setVisible(true);
                    }
                    if (mDesktopView.mLockScreenWallpaperPreviewView != null) {
                        mDesktopView.mLockScreenWallpaperPreviewView.setVisible(true);
                    }
                    DesktopView.DesktopZoomLevel enterZoomLevel;
                    DesktopView.DesktopZoomLevel previewZoomLevel;
                    // Only entry into state 8 or 6 is accepted; any other desktopState throws
                    // IllegalStateException.
                    switch (desktopState) {
                        case 8:
                            enterZoomLevel =
                                    DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW_ENTER_ANIMATION_START;
                            previewZoomLevel = DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW;
                            break;
                        case 6:
                            enterZoomLevel =
                                    DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW_ENTER_ANIMATION_START;
                            previewZoomLevel = DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW;
                            break;
                        default:
                            throw new IllegalStateException("Invalid desktop state");
                    }
                    // Jump to the start zoom level first, then animate to the actual zoom level.
                    mDesktopView.setZoomLevel(enterZoomLevel, false);
                    mDesktopView.setZoomLevel(previewZoomLevel, true);
                } else {
                    // Just update existing wallpaper previews
                    if (updateHomeScreen && mHomeScreenWallpaper != null) {
                        mDesktopView.setHomeScreenWallpaperPreview(mHomeScreenWallpaper,
                                mHomeScreenWallpaperChecksum, 2, 0, true, false);
                        // Apply follows whether the refreshed home preview differs from what is
                        // set; the lock check only runs if home did not already enable it.
                        enableApplyButton = mDesktopView.mDesktopWallpaperPreviewView.hasWallpaperChanged();
                        mDesktopView.mDesktopWallpaperPreviewView.mWallpaperId = mHomeScreenWallpaperId;
                        // The wallpaper manager gets the refreshed home bitmap with downscale
                        // factor 2.
                        mHomeWallpaperManager.setWallpaperPreview(mHomeScreenWallpaper, 2);
                        mClickedHomeScreenWallpaperInfo = null;
                    }
                    if (updateLockScreen && mLockScreenWallpaper != null) {
                        mDesktopView.setLockScreenWallpaperPreview(mLockScreenWallpaper,
                                mLockScreenWallpaperChecksum, 2.0f, 0, true, false);
                        if (!enableApplyButton) {
                            // If the apply button was not enabled by a change of the home screen
                            // wallpaper, then enable it if the lock screen wallpaper changed.
                            enableApplyButton = mDesktopView.mLockScreenWallpaperPreviewView.hasWallpaperChanged();
                        }
                        mDesktopView.mLockScreenWallpaperPreviewView.mWallpaperId = mLockScreenWallpaperId;
                        mClickedLockScreenWallpaperInfo = null;
                    }
                    mCuiPresenter.enableApplyButton(enableApplyButton);
                    mScene.invalidate();
                }
                // Cleared only if this task is still the tracked one, so a newer load keeps its
                // entry.
                if (mWallpaperPreviewLoadTask != null && mWallpaperPreviewLoadTask.asyncTask == this) {
                    mWallpaperPreviewLoadTask = null;
                }
            }
        };
        mWallpaperPreviewLoadTask = new WallpaperPreviewTask<>(loadWallpaperTask, wallpaperType);
        // The display size including bars goes in as params[0] for the half-size limits.
        loadWallpaperTask.executeOnExecutor(HomeWallpaperManager.getWallpaperExecutor(),
                DisplayData.getDisplaySizeIncludingBars());
    }

    /**
     * Sets the visibility of the desktop page indicators depending on the current state.
     */
    final void updatePageIndicatorVisibility() {
        if (mPageIndicatorView != null) {
            // The flag is stored first so the indicator's own show calls respect it. An allowed
            // indicator is shown and then hidden again if auto-hide is on.
            boolean allowedToShowPageIndicator = isAllowedToShowPageIndicator();
            mPageIndicatorView.mShowAllowed = allowedToShowPageIndicator;
            if (allowedToShowPageIndicator) {
                mPageIndicatorView.showPageIndicatorIfAllowed();
                mPageIndicatorView.hidePageIndicatorIfAutoHidingIsEnabled();
            } else {
                // A duration of 0 hides it at once.
                mPageIndicatorView.hidePageIndicator(0L);
            }
        }
    }

    private void updateSwipeDetectorState() {
        // The down-up swipe works only in the normal state while the desktop is open.
        mDesktopView.mDownUpSwipeGestureDetector.setEnabled(isInNormalState() && mIsOpen);
    }

    /**
     * Adds the specified item to the desktop at its current location.
     *
     * @param item the item to add
     * @param addResizeFrame true to add a resize frame to the item view
     * @return true if operation succeeded, false otherwise.
     */
    public final boolean addItemToDesktop(Item item, boolean addResizeFrame) {
        // The item must already carry its location. The frame is attached only if the add
        // succeeded and the item's page is the current page view.
        boolean success = mDesktopModel.addItemToDesktop(item);
        if (success && addResizeFrame) {
            // Add resize frame if needed
            PageView currentPageView = mDesktopView.getCurrentPageView();
            if (currentPageView != null) {
                addResizeFrameToItemViewIfNeeded(
                        currentPageView.getItemView(item),
                        item.mLocation.page);
            }
        }
        return success;
    }

    /**
     * This method should be called by the fragment when he receives a back button press event.
     * @return True if presenter wants to consume the button press event, otherwise false.
     */
    public final boolean backButtonPressed() {
        // An open app context menu takes the press first.
        if (mAppContextMenuManager.closeMenuIfNeeded(true)) {
            return true;
        }

        mTransferHandler.cancelDropAnimationIfNeeded();
        mDesktopView.hideResizableFrame();

        // Outside the normal state the press is always consumed: folder back, then the preview on
        // states 6 and 7 goes back to 8, CUI menus go back one level, and edit mode returns to
        // normal.
        if (!isInNormalState()) {
            if (mFolderOpener.mIsOpen) {
                mFolderOpener.onBackButtonPressed();
            } else if (CompatUtils.hasNougatOrHigher() && (mState == 6 || mState == 7)) {
                setState(8, true);
            } else if (isCuiMenuState(mState)) {
                backCustomizeMode();
            } else {
                setState(1, true);
            }
            return true;
        }
        // In the normal state the folder opener decides whether the press is consumed.
        return mFolderOpener.onBackButtonPressed();
    }

    /**
     * Checks if user is allowed to open CUI menu. Device orientation might make this action
     * unavailable.
     * @return true of opening CUI menu is allowed, false otherwise.
     */
    public final boolean canOpenCuiMenu() {
        // False only when the menu is locked to portrait and the device is in landscape.
        return !mCuiLockedToPortrait || !LayoutUtils.isLandscapeOrientation(mScene.getContext());
    }

    public final void cancelDelayedStatusBarChanges() {
        mMainThreadHandler.removeCallbacks(mShowStatusBarRunnable);
    }

    /**
     * Deletes empty pages added when performing a page switch during an ongoing
     * drag-and-drop operation
     */
    public final void deleteEmptyPagesAddedOnPageSwitchIfNeeded() {
        // Integer.MAX_VALUE marks no page added on that side.
        boolean emptyPageAddedDuringDrag =
                mDropTarget.mLeftMostPageAddedOnPageSwitch != Integer.MAX_VALUE
                || mDropTarget.mRightMostPageAddedOnPageSwitch != Integer.MAX_VALUE;
        // Pages are not deleted while the user still touches the desktop.
        if (emptyPageAddedDuringDrag && !mDropTarget.mDesktopView.mIsInteracting) {
            // Kept in a local because the fields are reset below, before the callback runs.
            final int leftMostPageAddedOnPageSwitch = mDropTarget.mLeftMostPageAddedOnPageSwitch;
            PageView rightmostEmptyPageView = mDropTarget.getEmptyPageViewAddedOnPageSwitch(mDropTarget.mRightMostPageAddedOnPageSwitch);
            if (rightmostEmptyPageView != null) {
                // Delete the leftmost added page once the rightmost one has been deleted
                mDropTarget.mDesktopPresenter.mDeletePageAnimationFinishedListener = () -> {
                    PageView leftmost = mDropTarget.getEmptyPageViewAddedOnPageSwitch(
                            leftMostPageAddedOnPageSwitch);
                    if (leftmost != null) {
                        mDropTarget.mDesktopPresenter.deletePage(leftmost);
                    }
                };
                mDropTarget.mDesktopPresenter.deletePage(rightmostEmptyPageView);
            } else {
                PageView leftmost = mDropTarget.getEmptyPageViewAddedOnPageSwitch(leftMostPageAddedOnPageSwitch);
                if (leftmost != null) {
                    mDropTarget.mDesktopPresenter.deletePage(leftmost);
                }
            }
            // Reset at once, even though the leftmost deletion may still be pending.
            mDropTarget.mLeftMostPageAddedOnPageSwitch = Integer.MAX_VALUE;
            mDropTarget.mRightMostPageAddedOnPageSwitch = Integer.MAX_VALUE;
        }
    }

    /**
     * Deletes the page with specified view.
     *
     * @param view view for the page to delete
     */
    public final void deletePage(PageView view) {
        int pagePositionOfView = view.mPosition;
        // The view updates arrive later through onPageDeleted.
        mDesktopModel.deletePage(pagePositionOfView);
    }

    /**
     * Called to begin transfer mode on the desktop, which transforms the GUI accordingly.
     */
    public final void enterTransferMode() {
        if (mInTransferMode) {
            return;
        }
        mInTransferMode = true;

        // Listeners hear of transfer mode only in the normal state. The flag is set in every
        // state, so a later exit stays balanced.
        if (isInNormalState()) {
            if (mDeleteDropZoneScreenWrapper.isVisible()) {
                // Hide the status bar while the delete drop zone is shown
                mFragmentHandler.showStatusBar(false);
            }
            for (DesktopPresenterListener listener : mListeners) {
                listener.onTransferModeEnter();
            }
        }
    }

    /**
     * Called to end transfer mode on the desktop, which transforms the GUI accordingly.
     */
    public final void exitTransferMode() {
        if (!mInTransferMode) {
            return;
        }

        mInTransferMode = false;

        if (isInNormalState()) {
            for (DesktopPresenterListener listener : mListeners) {
                listener.onTransferModeExit();
            }
        }
    }

    @Override
    public final Grid getOpenFolderGrid() {
        return mGrid;
    }

    @Override
    public final float getZTransferCoordinate() {
        return mDesktopView.getScrollableContent().getWorldZ();
    }

    /**
     * This is the method which primarily handles the home button click behaviour.
     */
    public final void homeButtonPressed(boolean animated) {
        // Closing a folder counts as closing a window and is followed by the edit-to-normal step
        // below.
        boolean windowClosed = false;
        if (mFolderOpener.mIsOpen) {
            mFolderOpener.close(animated);
            windowClosed = true;
        } else if (mAppContextMenuManager.closeMenuIfNeeded(animated)) {
            if (animated) {
                return;
            }
        }

        // Any drop animation and resize frame are cancelled before the state is looked at.
        mTransferHandler.cancelDropAnimationIfNeeded();
        mDesktopView.hideResizableFrame();

        if (isCuiMenuState(mState)) {
            // An animated press may show the exit dialog; otherwise the close action runs at once,
            // both with action code 1.
            if (animated) {
                mCuiPresenter.showExitDialogOrHandleCloseAction(1, isWallpaperCroppingState(mState));
            } else {
                mCuiPresenter.handleCloseAction(1, false);
            }
        } else {
            // After closing a folder, or in edit mode, a non-normal desktop returns to normal.
            if (windowClosed || mState == 2) {
                // If desktop is not in normal state, exit customize state.
                if (!isInNormalState()) {
                    setState(1, animated);
                }
            } else if (animated) {
                // If currently displayed page is not the home page, then snap to home page
                int homePagePosition = mDesktopModel.getHomePagePosition();
                // An animated press on another page scrolls to the home page, with drag disabled
                // for the length of the scroll.
                if (homePagePosition != mDesktopView.getCurrentPagePosition()) {
                    mDesktopView.setCurrentPage(homePagePosition, new Animation.Listener() {
                        @Override
                        public void onStart() {
                            mDesktopView.setDragEnabled(false);
                        }
                        @Override
                        public void onFinish(Animation animation) {
                            mDesktopView.setDragEnabled(true);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected final int incrementTrackSessionAppStartCount() {
        // The counter is static, so it is shared by every presenter instance in the process.
        sSessionAppStartCount++;
        return sSessionAppStartCount;
    }

    /**
     * @return <code>true</code> if the desktop is in the CUI preview sub menu state, else
     * <code>false</code>.
     */
    public final boolean isInCuiPreviewSubMenuState() {
        return mState == 5;
    }

    /**
     * @return <code>true</code> if the desktop is in edit mode, else <code>false</code>.
     */
    public final boolean isInEditMode() {
        return mState == 2;
    }

    /**
     * @return <code>true</code> if the desktop is in normal state, else <code>false</code>.
     */
    public final boolean isInNormalState() {
        return mState == 1;
    }

    /**
     * Checks whether or not a given page position corresponds to the left side expand bounds
     * page.
     * @param pagePosition
     *     the page position to check
     * @return If found left side expand bounds page
     *     true, otherwise false
     */
    public final boolean isLeftExpandBoundsPage(int pagePosition) {
        // Example: with left page 0, position -1 is the left expand page.
        return pagePosition == mDesktopModel.getLeftPagePosition() - 1;
    }

    /**
     * Checks whether or not a given page position corresponds to the right side expand bounds
     * page.
     * @param pagePosition
     *     the page position to check
     * @return If found right side expand bounds page
     *     true, otherwise false
     */
    public final boolean isRightExpandBoundsPage(int pagePosition) {
        // Example: with right page 3, position 4 is the right expand page.
        return pagePosition == mDesktopModel.getRightPagePosition() + 1;
    }

    /**
     * Checks if the user is interacting with the visible desktop, e.g. in the CUI menus, during
     * a drag operation or with an open folder.
     *
     * @return <code>true</code> if user is interacting, else <code>false</code>
     */
    public final boolean isUserInteracting() {
        // Every condition counts only while the desktop view is visible.
        return ((isCuiState(mState)
                || mDesktopView.isZoomed()
                || isCuiMenuState(mState)
                || mInTransferMode
                || mFolderOpener.mIsOpen
                || isActionOngoing()
                || (mDesktopView.isVisible() && mDesktopView.isResizableFrameShown()))
                && mDesktopView.isVisible());
    }

    @Override
    public final void on3rdPartyWallpaperPickerStarted() {
        // Third-party pickers leave the CUI menu without animation.
        onExitCUIMenu(false, null);
    }

    /**
     * Home screen wallpaper preview click listener.
     */
    private void onHomeScreenWallpaperPreviewClicked() {
        // Without platform support for separate lock wallpapers, the home preview is not
        // clickable.
        if (!CompatUtils.hasNougatOrHigher()) {
            return;
        }
        if (mState == 8) {
            // The current preview's checksum becomes the baseline that clicked wallpapers are
            // compared with.
            mOriginalHomeScreenWallpaperChecksum =
                    mDesktopView.mDesktopWallpaperPreviewView.mWallpaperChecksum;
            setState(6, true);
        }
    }

    /**
     * Lock screen wallpaper preview click listener.
     */
    private void onLockScreenWallpaperPreviewClicked() {
        if (mState == 8) {
            mOriginalLockScreenWallpaperChecksum =
                    mDesktopView.mLockScreenWallpaperPreviewView.mWallpaperChecksum;
            setState(7, true);
        }
    }

    @Override
    public final void onAddItem(Item item) {
        addItemToDesktop(item);
    }

    @Override
    public final void onCaughtException(Throwable exception, UUID widgetUuid) {
        // An unknown widget UUID is rethrown at once.
        AdvWidgetItem widgetItem = mDesktopModel.findAdvWidgetItemWithUuid(widgetUuid);
        if (widgetItem == null) {
            // Throw and let the (possibly) uncaught exception handler(s) handle it
            throw new AdvWidgetException(exception);
        }

        String errorToastText = mContext.getString(R.string.home_error_unknown_widget);
        HomeAdvWidgetManager homeAdvWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (homeAdvWidgetManager != null) {
            HomeAdvWidget homeAdvWidget = homeAdvWidgetManager.mRegisteredWidgets.get(widgetUuid);
            String widgetLabel =
                    homeAdvWidget != null ?
                            homeAdvWidget.mAdvWidgetProviderInfo.label : null;
            // The toast names the widget when its label is known and uses a generic text
            // otherwise.
            if (widgetLabel != null) {
                errorToastText = mContext.getString(R.string.home_error_running_widget, widgetLabel);
                Toast.makeText(mContext, errorToastText, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, errorToastText, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(mContext, errorToastText, Toast.LENGTH_LONG).show();
        }

        String desc = AdvWidgetExceptionHandler.buildWidgetDescription(mContext, widgetItem.mPackageName,
                widgetItem.mClassName);
        Log.e("DesktopPresenter", "Caught adv widget exception: " + desc);
        final String fDesc = desc;
        final Throwable fException = exception;
        // The exception is rethrown only after the item's deletion is written, so the widget is
        // gone from storage when it propagates.
        mDesktopModel.deleteItem(widgetItem, new OnWriteCompletedCallback() {
            @Override
            public void onWriteCompleted() {
                throw new AdvWidgetException(fDesc, fException);
            }
        });
    }

    @Override
    public final void onClick(float x, float y) {
        switch (mState) {
            // In the normal state a tap goes to the wallpaper as a tap command at the touch point.
            case 1:
                final String command = WallpaperManager.COMMAND_TAP;
                sendWallpaperCommand(command, (int) x, (int) y);
                break;

            // When the desktop is in a CUI sub menu state, clicking brings the desktop back one
            // level
            case 4:
            case 5:
                backCustomizeMode();
                break;

            // States 6 and 7 go back to 8 where separate lock previews exist; state 8 ignores
            // taps.
            case 6:
            case 7:
                if (CompatUtils.hasNougatOrHigher()) {
                    setState(8, true);
                }
                break;
            case 8:
                break;

            // Edit, main menu and cropping states return to normal.
            default:
                setState(1, true);
                break;
        }
    }

    @Override
    public final void onClicked(PageItemView itemView) {
        // Tips are removed when clicked, in every state.
        if (itemView instanceof TipItemView) {
            Item item = itemView.mItem;
            if (item instanceof TipItem) {
                removeTipItem((TipItem) item);
            }
            return;
        }
        if (isInCuiPreviewSubMenuState() || isWallpaperPreviewState(mState)) {
            return; // Ignore clicks in the preview mode
        }

        // Normal state opens the item; other states show the resize frame on resizable items or go
        // back one level.
        Item item = itemView.mItem;
        if (item == null) {
            return;
        }

        if (isInNormalState()) {
            handleItemViewClickInNormalMode(itemView, item);
        } else {
            // If we support resizing, just show the resize frame.
            boolean isReady = itemView.supportResizing();
            if (isReady) {
                addResizeFrameToItemViewIfNeeded(itemView, itemView.mItem.mLocation.page);
            }
            // Otherwise, go back one level
            if (!isReady) {
                backCustomizeMode();
            }
        }
    }

    @Override
    public final void onDeletePageClicked(PageView view) {
        int clickedPageIndex = view.mPosition;
        int currentPageIndex = mDesktopView.getCurrentPagePosition();
        // Deleting another page than the current one is refused, and the desktop returns to
        // normal.
        if (currentPageIndex != clickedPageIndex) {
            // We are not on the page we want to delete so ignore that action
            setState(1, true);
            return;
        }

        // The last page cannot be deleted. Empty pages go at once; pages with items first ask for
        // confirmation, which comes back through the listener registered in the constructor.
        if (mDesktopModel.getPageCount() > 1) {
            if (mDesktopModel.isPageEmpty(clickedPageIndex)) {
                deletePage(view);
            } else {
                DialogFactory.showDialog(DialogFactory.Action.DELETE_PAGE.mDialogTag,
                        DeletePageDialogFragment.newInstance(
                                DialogFactory.Action.DELETE_PAGE.mDialogActionCode, clickedPageIndex));
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Preview tasks are cancelled before the view is destroyed, so their callbacks do not
        // touch a dead view.
        cancelWallpaperPreviewLoadTaskIfNeeded(3);
        cancelSetWallpaperPreviewTaskIfNeeded(3);
        mDesktopView.removeProperty("DropTarget.DropTarget");
        mDesktopView.onDestroy();
        mDesktopView.mItemViewChangeListener = null;
        mDesktopModel.mPageChangeListeners.removeListener(this);
        mDesktopModel.removeGridSizeChangeListener(this);
        if (mCuiPresenter.mSkinChangeReceiver != null) {
            // IllegalArgumentException from unregisterReceiver means the receiver was not
            // registered. It is tracked as non-fatal, and the reference is cleared either way.
            try {
                mCuiPresenter.mContext.unregisterReceiver(mCuiPresenter.mSkinChangeReceiver);
            } catch (IllegalArgumentException e) {
                Log.w("CuiPresenter", "Could not unregister broadcast receiver from context");
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            }
            mCuiPresenter.mSkinChangeReceiver = null;
        }
        // A null token removes every pending callback and message on the CUI handler.
        mCuiPresenter.mMainThreadHandler.removeCallbacksAndMessages(null);
        mCuiPresenter.removeAllMenus(true);
        mCuiPresenter.mListeners.clear();
        mListeners.clear();
        if (mAutoMoveManager != null) {
            mAutoMoveManager.onDestroy();
        }
        mAdvWidgetExceptionHandler.mAdvWidgetExceptionObservers.remove(this);
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
        // The superclass cleanup runs last, after every reference above is released.
        super.onDestroy();
    }

    @Override
    public final boolean onDoubleClick() {
        // Only the normal state handles a double tap; it returns the lock manager's result.
        if (mState == 1) {
            // Try to lock the screen
            return HomeScreenLockManager.getInstance(mContext, mUserSettings).lockScreen();
        }
        return false;
    }

    @Override
    public final void onEnterCUIMenu() {
        mItemLocationManager.setUserInteracting(true);
    }

    @Override
    public final void onExitCUIMenu(final boolean animate, final Executor executor) {
        final Window window = mFragmentHandler.getActivityContext().getWindow();
        // Exit state 12 finishes the activity. The wallpaper flag is restored right away and
        // finish is posted to the main thread.
        if (mCuiExitState == 12) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            // Finish the activity when this menu exit is finished
            final Runnable finish = new Runnable() {
                public void run() {
                    mFragmentHandler.finish();
                }
            };
            if (executor != null) {
                // With an executor, finish is posted from that executor, so it runs after whatever
                // the executor runs before this runnable.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mMainThreadHandler.post(finish);
                    }
                });
            } else {
                mMainThreadHandler.post(finish);
            }
        } else {
            // If applyWallpaper cleared the wallpaper flag, the flag and the state change wait 300
            // ms; otherwise the change is immediate.
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) == 0) {
                // Show the wallpaper again before changing state after a short delay
                mMainThreadHandler.postDelayed(new Runnable() {
                    public void run() {
                        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
                        setState(mCuiExitState, animate);
                        mItemLocationManager.setUserInteracting(false);
                    }
                }, 300L);
            } else {
                setState(mCuiExitState, animate);
                mItemLocationManager.setUserInteracting(false);
            }
        }
    }

    @Override
    public final void onGridHeaderClicked() {
        // Handled the same way as a back button press.
        backButtonPressed();
    }

    @Override
    public final void onGridSizeApplyButtonClicked(GridSizeSetting newGridSize) {
        // Does nothing unless the grid size preview is showing.
        if (!isPreviewModelActive()) {
            return;
        }
        // Nothing is written when the size is unchanged. The preview model is removed first, and
        // item animations are off only while writeValue runs; the saved type is restored right
        // after. With the preview gone, leaving the grid size state no longer updates the model,
        // so it takes the new size here.
        if (mUserSettings.getGridSize() != newGridSize) {
            removePreviewModel();
            mDesktopView.mUpdateItemAnimationType =
                    PageViewGroup.ItemAnimationType.ITEM_NO_ANIMATION;
            String str = newGridSize.getString(mContext.getResources());
            UserSettings.writeValue(mContext, UserSettings.Setting.GRID_SIZE, UserSettings.Source.USER, str);
            mDesktopModel.updateGridSize(false, true, true);
            mDesktopView.mUpdateItemAnimationType = mUpdateItemAnimationTypeToRestoreAfterPreview;
        }
    }

    /**
     * Called when the desktop grid size changes.
     */
    @Override
    public final void onGridSizeChanged() {
        // Also runs for the preview model, which registers this presenter in onGridSizeClicked.
        for (DesktopPresenterListener listener : mListeners) {
            listener.onGridSizeChanged();
        }

        // Layout desktop so that page indicator is updated
        mDesktopView.layoutDesktop(true);
    }

    @Override
    public final void onGridSizeClicked(GridSizeSetting newGridSize) {
        // The first click creates the preview model, points the adapter at it and saves the
        // animation type to restore later.
        if (!isPreviewModelActive()) {
            PreviewDesktopModel previewModel = new PreviewDesktopModel(mContext, mUserSettings,
                    mPackageHandler, mDesktopModel.getResourceHandler(),
                    mDesktopModel.getFolderManager(), mDesktopModel.getItemCreator(),
                    mDesktopModel.mAppUpdateChecker, mDesktopModel.mLateCustomizationHandler);
            previewModel.addModelObserver(mAdapter);
            // switch to displaying the preview model
            mAdapter.mModel = previewModel;
            previewModel.addGridSizeChangeListener(this);
            mUpdateItemAnimationTypeToRestoreAfterPreview = mDesktopView.mUpdateItemAnimationType;
            mDesktopView.mUpdateItemAnimationType =
                    PageViewGroup.ItemAnimationType.ITEM_TRANSLATE_AND_SCALE_ANIMATION;
        }
        // Every click reloads the preview from the real model's items, preferences and grid data,
        // then applies the clicked size.
        PreviewDesktopModel previewModel = (PreviewDesktopModel) mAdapter.mModel;
        previewModel.loadPreviewModel(mDesktopModel.getItems(),
                mDesktopModel.getPreferences(), mDesktopModel.getGridData(), newGridSize);
        previewModel.updateGridSize(newGridSize.mNumberOfColumns, newGridSize.mNumberOfRows, false,
                true, false, true);
        // Apply is enabled only when the clicked size differs from the saved one.
        mCuiPresenter.enableApplyButton(
                mUserSettings.getGridSize() != newGridSize);

        final CuiGridView cuiGridView = mCuiPresenter.getGridViewAtTopOfMenuStack();
        // While item update animations are running, block the grid size menu
        if (!mPageViewGroup.mOngoingUpdateAnimations.isEmpty() && mDesktopModel.getCount() != 0
                && cuiGridView != null) {
            mDesktopView.disableGridDividersIfNeeded();
            cuiGridView.mTouchAreaEnabled = false;
            // When the animations have finished, restore the menu on the main thread
            mPageViewGroup.mUpdateItemAnimationListener = () -> mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDesktopView.enableGridDividersIfNeeded();
                    cuiGridView.mTouchAreaEnabled = true;
                }
            });
        }
    }

    @Override
    public final void onInteractionEnd() {
        // Focus comes back only while the desktop is shown and the extra page is neither visible
        // nor being dragged.
        if (mDesktopView.isVisible() && mIsOpen) {
            GoogleNowPage googleNowPage = GoogleNowPage.getInstance(mContext);
            if (!googleNowPage.isVisible() && !googleNowPage.isDragged()) {
                mDesktopView.onFocus();
                mScene.invalidate();
            }
        }
        mPageIndicatorView.hidePageIndicatorIfAutoHidingIsEnabled();

        // If drag-and-drop is no longer in progress, if any page(s) has been added due to a
        // page switch during drag-and-drop, these page(s) should be deleted if still empty
        if (!mTransferHandler.isInTransfer()) {
            deleteEmptyPagesAddedOnPageSwitchIfNeeded();
        }
        // -1 means no page switch was recorded. The bundle carries relative page indices and the
        // page count.
        if (mPageSwitchStartPageIndex != -1) {
            int switchFromPage = mPageSwitchStartPageIndex;
            int switchToPage = mDesktopView.getCurrentPagePosition() -
                    mDesktopView.getLeftmostPagePosition();
            int pageCount = mDesktopView.getPageCount();
            Bundle extras = new Bundle();
            extras.putInt("switch_from_page", switchFromPage);
            extras.putInt("switch_to_page", switchToPage);
            extras.putInt("page_count", pageCount);
            sendWallpaperCommand("com.velnenor.home.wallpaper.command.SWITCH_PAGE", -1, -1, extras);
        }
        mPageSwitchStartPageIndex = -1;
    }

    @Override
    public final void onInteractionStart() {
        // If an app context menu is open close it
        mAppContextMenuManager.closeMenuIfNeeded(false);

        // If an item is currently animated to a drop target, cancel that animation
        mTransferHandler.cancelDropAnimationIfNeeded();
        // Dismiss keyboard focus
        mDesktopView.onDefocus();
        mPageIndicatorView.showPageIndicatorIfAutoHidingIsEnabled();
        // Only the first start of an interaction records the relative start index, current page
        // minus leftmost page; onInteractionEnd resets it.
        if (mPageSwitchStartPageIndex == -1) {
            mPageSwitchStartPageIndex = mDesktopView.getCurrentPagePosition() -
                    mDesktopView.getLeftmostPagePosition();
        }
    }

    @Override
    public final void onItemClicked(Item item) {
        addItemToDesktop(item);
    }

    @Override
    public final boolean onItemClicked(Item widgetItem, int spanX, int spanY) {
        // Widgets are placed with their own spans and get a resize frame.
        return addItemToDesktop(widgetItem, spanX, spanY, true);
    }

    @Override
    public final void onLiveWallpaperSet() {
        onExitCUIMenu(false, null);
    }

    /**
     * Handle long press on the desktop background.
     */
    @Override
    public final boolean onLongPress() {
        if (mDesktopView.isSetToVisible() && !isGoogleNowPageDragged()) {
            // If an item is currently animated to a drop target, cancel that animation
            mTransferHandler.cancelDropAnimationIfNeeded();
            HapticUtil.vibrate();

            // Long press outside normal returns to normal. In normal it opens the main CUI menu
            // with exit and alternative state 2.
            if (mState != 1) {
                setState(1, true);
            } else {
                openCuiMenuIfIsAllowed(1, 2);
                // The event is tracked only when the menu could open in this orientation.
                if (canOpenCuiMenu()) {
                    GaTracking.sendEvent("CUI", "EnteredByLongPress", "", 0L);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final void onLongPress(final PageItemView itemView) {
        // Outside CUI states the app context menu opens, anchored to the current page in
        // landscape. Desktop drag is off while it shows.
        if (!isCuiState(mState) && mFragmentHandler.isDesktopShown()) {
            Component sceneReference = LayoutUtils.isLandscapeScene(mScene)
                    ? getPageViewGroup().getCurrentPageView() : mDesktopView.getScene();
            boolean showing = mAppContextMenuManager.openMenu(
                    itemView, mGrid, new DesktopPresenterAppMenuListener(this, itemView),
                    sceneReference, this, false, DisplayData.getTopInset());
            if (showing) {
                mDesktopView.setDragEnabled(false);
            }
        }

        if (mDesktopView.isSetToVisible() && !mTransferHandler.isInTransfer()
                && !isGoogleNowPageDragged()) {
            // A running scroll snaps first, so the drag starts from a settled page.
            if (mDesktopView.mIsInteracting) {
                mDesktopView.snapToClosestPage();
            }
            // A tip long-pressed in normal state opens the CUI menu instead of dragging.
            if (itemView.mItem instanceof TipItem) {
                if (isInNormalState()) {
                    HapticUtil.vibrate();
                    openCuiMenuIfIsAllowed(1, 2);
                }
            } else {
                // Draggable items are removed from the model before the transfer starts. The drag
                // source puts them back on cancel or finishes them on drop.
                if (itemView.isDraggable()) {
                    // Cancel touch and let the desktop handle the item drag
                    mScene.cancelTouch(mDesktopView);
                    // Hide item and start drag
                    itemView.setVisible(false);
                    // Let the desktop pick up the item that is currently being dragged
                    mDesktopModel.removeItem(itemView.mItem);
                    mAdapter.mPickedUpItem = itemView.mItem;
                    mDropTarget.mDragItem = itemView;
                    mTransferHandler.startTransfer(mDragSource, 4,
                            new PageItemViewTransferable(itemView));
                    for (DesktopPresenterListener listener : mListeners) {
                        listener.onItemDragged();
                    }
                }
            }
        }
    }

    @Override
    public final void onMenuChanged(int nextMainMenu) {
        // Main menu maps to 3; wallpaper to 8, or to 6 without separate lock previews; grid size
        // and transition to 5; everything else to 4.
        switch (nextMainMenu) {
            case 1:
                setState(3, true);
                break;
            case 4:
                // Wallpaper menu
                if (CompatUtils.hasNougatOrHigher()) {
                    setState(8, true);
                    break;
                }
                setState(6, true);
                break;
            case 5:
                // Grid size menu
                setState(5, true);
                mDesktopView.enableGridDividersIfNeeded();
                break;
            case 6:
                // Transition menu
                setState(5, true);
                break;
            default:
                setState(4, true);
                break;
        }
    }

    @Override
    public final void onNbrPagesChanged(int nbrPages, float desktopScrollPosition) {
        // Equal counts are ignored.
        if (nbrPages != mNumberOfPages) {
            updateNbrOfPages(nbrPages, desktopScrollPosition);
        }
    }

    @Override
    public final void onPageAdded(final int newPagePosition) {
        updateWallpaperOffsets();
        // The new page counts as expanding only when it lands where an enabled expand page was.
        boolean expandingNeeded =
                (mDesktopView.mEnableExpandLeftBoundPage
                        && newPagePosition == mDesktopView.getLeftmostPagePosition()) ||
                        (mDesktopView.mEnableExpandRightBoundPage
                                && newPagePosition == mDesktopView.getRightmostPagePosition());
        // If the page was added at an expand bounds page then animate the expansion
        if (expandingNeeded) {
            // Content changes pause during the add animation. Touch, disabled by
            // onPageViewSelected, comes back in onFinish.
            mDesktopView.setContentChangeEnabled(false);
            mDesktopView.runAddPageAnimation(newPagePosition, new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    if (newPagePosition != Integer.MAX_VALUE) {
                        if (newPagePosition != mDesktopView.getCurrentPagePosition()) {
                            // Snap to the just added page.
                            mDesktopView.setCurrentPage(newPagePosition, new Animation.Listener.Adapter() {
                                @Override
                                public void onFinish(Animation animation) {
                                    // Once the new page is current, the expand pages are removed
                                    // if the cap of 20 is reached.
                                    removeExpandBoundsPagesIfNeeded();
                                }
                            });
                        } else {
                            removeExpandBoundsPagesIfNeeded();
                        }
                        GaTracking.sendEvent("CUI", "PageAdded", "", newPagePosition);
                    }
                    mDesktopView.onContentChanged();
                    mDesktopView.setContentChangeEnabled(true);
                    mScene.enableTouch();
                }
            });
        } else {
            // Ordinary adds rebuild content and jump to the new page without animation.
            mDesktopView.onContentChanged();
            mDesktopView.setCurrentPage(newPagePosition, null);
        }
    }

    @Override
    public final void onPageDeleted(final int pagePosition) {
        updateWallpaperOffsets();
        mDesktopView.setContentChangeEnabled(false);
        mDesktopView.runDeletePageAnimation(pagePosition,
                new DesktopView.DeletePageAnimationFinishedListener() {
            @Override
            public void onAnimationFinished() {
                // The one-shot follow-up runs first and is cleared.
                if (mDeletePageAnimationFinishedListener != null) {
                    mDeletePageAnimationFinishedListener.onAnimationFinished();
                    mDeletePageAnimationFinishedListener = null;
                }
                // In normal state the expand pages go; otherwise both are re-enabled, the left one
                // only when the extra-page setting is off.
                if (isInNormalState()) {
                    mDesktopView.removeExpandBoundsPages();
                } else {
                    boolean enableLeftBound = !isInNormalState() && !mUserSettings.isGoogleNowPageOnDesktopEnabled();
                    boolean enableRightBound = !isInNormalState();
                    boolean contentChanged = false;
                    if (enableLeftBound && !mDesktopView.mEnableExpandLeftBoundPage) {
                        mDesktopView.mEnableExpandLeftBoundPage = true;
                        contentChanged = true;
                    }
                    if (enableRightBound && !mDesktopView.mEnableExpandRightBoundPage) {
                        mDesktopView.mEnableExpandRightBoundPage = true;
                        contentChanged = true;
                    }
                    if (contentChanged) {
                        mDesktopView.onContentChanged();
                    }
                }
                mDesktopView.onContentChanged();
                mDesktopView.setContentChangeEnabled(true);
                GaTracking.sendEvent("CUI", "PageRemoved", "", pagePosition);
            }
        });
    }

    @Override
    public final void onPageItemViewAdded(PageItemView itemView) {
        // New views outside normal state get internal widget touch disabled, matching what
        // setState did to existing views.
        if(!isInNormalState()) {
            enableWidgetInternalTouchEvents(itemView, false);
        }
    }

    /**
     * Called when a page view is selected.
     *
     * @param pagePosition of the selected page
     */
    @Override
    public final void onPageViewSelected(int pagePosition) {
        if (isCuiState(mState)) {
            // In CUI states, selecting the current expand page adds a page on that side with touch
            // disabled; onPageAdded re-enables it.
            if (mDesktopView.getCurrentPagePosition() == pagePosition
                    && (isLeftExpandBoundsPage(pagePosition)
                    || isRightExpandBoundsPage(pagePosition))) {
                // Disable touch events while expanding bounds page
                mScene.disableTouch();
                if (isLeftExpandBoundsPage(pagePosition)) {
                    mDesktopModel.prependPage();
                } else if (isRightExpandBoundsPage(pagePosition)) {
                    mDesktopModel.appendPage();
                }
            } else {
                // Selecting any other page leaves the CUI states for normal.
                setState(1, true);
            }
        }
    }

    @Override
    public final void onResizableFrameCellBoundsChanged(ResizableFrame resizableFrame,
            PageItemView itemView, GridRect cellBounds) {
        // Prepare model for check
        int page = mDesktopView.getCurrentPagePosition();
        ItemLocation desired = new ItemLocation(page, -1);
        desired.grid.set(cellBounds);
        // The auto move manager is told first, so it can clear the new area before the vacancy
        // check.
        mAutoMoveManager.onResizeFrameResized(desired);
        resizeItemViewIfNeeded(itemView, resizableFrame);
    }

    @Override
    public final void onResizableFrameExited() {
        mScene.invalidate();
    }

    @Override
    public final void onResizableFramePressed(PageItemView itemView) {
        // Record start state
        int page = mDesktopView.getCurrentPagePosition();
        Item item = itemView.mItem;
        // Starts the auto move session for this item and page.
        mAutoMoveManager.onResizeFramePressed(item, page);
        mResizedItemOriginalCellBounds.set(item.mLocation.grid);
    }

    @Override
    public final void onResizableFrameReleased(ResizableFrame resizableFrame, PageItemView itemView) {
        // Store record about if the auto-move caused any changes.
        boolean movedItemSinceLastPress = mAutoMoveManager.hasMovedItems();
        // The move record is read before reset clears it.
        mAutoMoveManager.reset();

        // Ensure a clean state once the user has finished changing the bounds.
        resizeItemViewIfNeeded(itemView, resizableFrame);
        Item item = itemView.mItem;
        // Example: a 2 × 2 item grown to 3 × 2 differs from the snapshot, so the model is written.
        boolean itemChanged = !item.mLocation.grid.equals(mResizedItemOriginalCellBounds);

        // Persist the item change.
        if (movedItemSinceLastPress || itemChanged) {
            mDesktopModel.writeModelToStorage();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Set before the swipe detector update, so the detector turns on in the normal state.
        mIsOpen = true;
        updateSwipeDetectorState();
        mDesktopView.onResume();
        mDesktopView.onFocus();
        GaTracking.setScreen(GaTracking.getDesktopScreen(mState));

        enableWidgetAutoAdvance(true);
        if (isInNormalState()) {
            if (!mTransferHandler.isInTransfer() && !mFolderOpener.mIsOpen) {
                mFragmentHandler.showStatusBar(true);
            }
            // The widgets internal touch events must be enabled in the normal state.
            enableWidgetInternalTouchEvents(true);
        }

        // Force the CUI menu to be portrait if it is currently shown
        if (isCuiMenuState(mState) && mCuiLockedToPortrait) {
            // An open CUI menu is locked to portrait again after resume.
            mFragmentHandler.lockOrientationToPortrait(true);
        }
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {

        // A pinch in of more than 1% opens the CUI menu from normal; a pinch out, 1.010101 being
        // about 1 / 0.99, returns to normal.
        if (detector.getScaleFactor() < 0.99f) {
            mDesktopView.snapToClosestPage();
            if (isInNormalState()) {
                openCuiMenuIfIsAllowed(1, 2);
            }
            mScene.cancelTouch();
            GaTracking.sendEvent("CUI", "EnteredByPinch", "", 0L);
        } else if (detector.getScaleFactor() > 1.010101f) {
            mDesktopView.snapToClosestPage();
            setState(1, true);
            mScene.cancelTouch();
        }
        // Say that no scale operation have been performed
        return false;
    }

    /**
     * Called when the scale op starts.
     * @return true to continue, false to prevent the event from being handled.
     */
    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {

        DownUpSwipeGestureDetector gestureDetector = mDesktopView.mDownUpSwipeGestureDetector;
        if (gestureDetector != null) {
            // An ongoing down-up swipe is cancelled so the two gestures do not both act.
            gestureDetector.cancelOngoingTrackingIfNeeded();
        }
        // Begin a scale operation if HOME is open and we are not transferring etc.
        return mIsOpen && !mTransferHandler.isInTransfer()
                && !mFolderOpener.mIsOpen && !isWallpaperPreviewState(mState);
    }

    /**
     * Called when the scale op ends.
     */
    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Method to be called when a screen off event is dispatched. This method will close open
     * things (CUI menus etc.).
     */
    public final void onScreenOff() {
        if (isCuiState(mState)
                && !isActionOngoing()
                && mCuiExitState != 12) {
            mFolderOpener.close(false);
            setState(1, true);
        }
    }

    /**
     * This method is called when the desktop scrolls which also updates the page indicator visuals.
     *
     * @param desktopScrollPosition
     *   the position that will be used to update the desktop page indicator
     * @param nbrColumnsVisible
     *        subtracted from the scroll position for the indicator position
     */
    @Override
    public final void onScroll(final float desktopScrollPosition, final float nbrColumnsVisible) {
        updateWallpaperOffsets();

        final float indicatorPosition;
        // Adjust the indicator position if the left expand bounds page is shown
        if (mDesktopView.mEnableExpandLeftBoundPage) {
            indicatorPosition = desktopScrollPosition - nbrColumnsVisible - 1;
        } else {
            indicatorPosition = desktopScrollPosition - nbrColumnsVisible;
        }
        mPageIndicatorView.setIndicatorPosition(indicatorPosition);
    }

    @Override
    public final void onSecondaryClick(float x, float y) {
        if (isInNormalState()) {
            final String command = WallpaperManager.COMMAND_SECONDARY_TAP;
            sendWallpaperCommand(command, (int) x, (int) y);
        }
    }

    @Override
    public final void onSelectAsHomePageClicked(int pageIndex) {
        // Setting another page than the current one is refused and returns to normal.
        if (mDesktopView.getCurrentPagePosition() != pageIndex) {
            // We are not on the page we want to set as home so ignore that action
            setState(1, true);
            return;
        }
        int current = mDesktopModel.getHomePagePosition();
        if (current != pageIndex) {
            mDesktopModel.setHomePagePosition(pageIndex);
            // The indicator gets the new index, looked up from the model's page positions.
            mPageIndicatorView.setHomePageIndex(getIndicatorHomePageIndex());
            mDesktopView.setHomePagePosition(pageIndex);
            GaTracking.sendEvent("CUI", "HomePageChanged", "", pageIndex);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        updateSwipeDetectorState();
        mDesktopView.onStop();
        // A pending third-party wallpaper picker start is reported once, which leaves the CUI
        // menu.
        if (mCuiPresenter.m3rdPartyWallpaperSetterStarted) {
            mCuiPresenter.m3rdPartyWallpaperSetterStarted = false;
            mCuiPresenter.mCuiCallbackHandler.on3rdPartyWallpaperPickerStarted();
        }
    }

    @Override
    public final void onTransitionApplyButtonClicked(UserSettings.PageTransition newPageTransition) {
        UserSettings.writeValue(mContext, UserSettings.Setting.PAGE_TRANSITION,
                UserSettings.Source.USER, newPageTransition.name());
    }

    @Override
    public final void onTransitionClicked(UserSettings.PageTransition newPageTransition) {
        // Only previews the transition; apply writes the setting.
        mDesktopView.setPreviewPageTransition(newPageTransition);
    }

    /**
     * Handle uncaught exceptions by searching for advanced widgets in the package that caused it
     * and deleting them.
     * @param exception the thrown exception that wasn't handled anywhere else
     */
    @Override
    public final void onUncaughtException(Throwable exception) {
        // Every advanced widget from the package behind the exception is deleted, not only one.
        List<Item> problemItems =
                mDesktopModel.getAllAdvWidgetItemsInPackageCausingException(exception);
        if (!problemItems.isEmpty()) {
            Item firstItem = problemItems.get(0);
            if (firstItem instanceof AdvWidgetItem) {
                AdvWidgetItem widgetItem = (AdvWidgetItem) firstItem;
                Log.e("DesktopPresenter", "Uncaught adv widget exception in " + AdvWidgetExceptionHandler
                        .buildWidgetDescription(mContext, widgetItem.mPackageName, widgetItem.mClassName));
            }

            mDesktopModel.deleteItems(problemItems);
            // Called after the deletion so storage work is waited for before returning.
            StorageManager.waitForStorage();
        }
    }

    @Override
    public final void onUpdateWidgetIdsStarted() {
        // Item animations stay off until resizeItemViewIfNeeded turns them on again.
        mDesktopView.mIsItemAnimationsEnabled = false;
    }

    @Override
    public final void onWallpaperApplyButtonClicked() {
        // Equal clicked infos for both screens are applied once with type 3.
        if (mClickedHomeScreenWallpaperInfo != null
                && mClickedHomeScreenWallpaperInfo.equals(mClickedLockScreenWallpaperInfo)) {
          applyWallpaper(mClickedHomeScreenWallpaperInfo, 3);
        } else {
            if (mClickedHomeScreenWallpaperInfo != null) {
                applyWallpaper(mClickedHomeScreenWallpaperInfo, 1);
            }
            if (mClickedLockScreenWallpaperInfo != null) {
                applyWallpaper(mClickedLockScreenWallpaperInfo, 2);
            }
        }
    }

    @Override
    public final void onWallpaperCancelButtonClicked() {
        // On Nougat and above go back to the home and lock screen preview, else to the home
        // screen preview.
        int returnDesktopState = CompatUtils.hasNougatOrHigher() ? 8 : 6;
        setState(returnDesktopState, true);
    }

    @Override
    public final void onWallpaperClicked(CuiWallpaperInfo wallpaperInfo) {
        switch (mState) {
            case 6:
                // Home and lock clicks preview only new wallpapers and mark the flow for
                // cancel-restore.
                if (!wallpaperInfo.equals(mClickedHomeScreenWallpaperInfo)) {
                    mRestorePreviewWallpaperAfterCancellation = true;
                    showPreviewOfClickedWallpaper(wallpaperInfo, 1);
                }
                break;
            case 7:
                if (!wallpaperInfo.equals(mClickedLockScreenWallpaperInfo)) {
                    mRestorePreviewWallpaperAfterCancellation = true;
                    showPreviewOfClickedWallpaper(wallpaperInfo, 2);
                }
                break;
            case 8:
                // State 8 previews on both screens unless both already show this wallpaper.
                if (!wallpaperInfo.equals(mClickedLockScreenWallpaperInfo) ||
                        !wallpaperInfo.equals(mClickedHomeScreenWallpaperInfo)) {
                    showPreviewOfClickedWallpaper(wallpaperInfo, 3);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onWallpaperPhotoPicked(CuiWallpaperInfo wallpaperInfo) {
        // Save clicked wallpapers to be able to restore them if the crop flow is cancelled.
        switch (mState) {
            case 6:
            case 7:
            case 8:
                mHomeScreenWallpaperToRestoreAfterCancellation = mClickedHomeScreenWallpaperInfo;
                mLockScreenWallpaperToRestoreAfterCancellation = mClickedLockScreenWallpaperInfo;
                break;
            default:
                break;
        }

        // Previews the photo first, then enters the matching crop state: 6 to 9, 7 to 10, 8 to 11.
        onWallpaperClicked(wallpaperInfo);

        switch (mState) {
            case 6:
                setState(9, true);
                break;
            case 7:
                setState(10, true);
                break;
            case 8:
                setState(11, true);
                break;
            default:
                break;
        }

        // While the hint shows, buttons and crop stay locked until its button is clicked.
        if (mDesktopModel.isWallpaperHintNeeded()) {
            mCuiPresenter.setButtonsVisibility(false, false, false);
            CuiGridButton.CuiGridButtonListener onHintDismissed =
                    new CuiGridButton.CuiGridButtonListener() {
                @Override
                public void onCuiGridButtonClicked(int gridItemId, int gridType) {
                    mDesktopModel.setWallpaperHintNeeded();
                    mDesktopView.lockWallpaperPreviewCropping(false);
                    hideWallpaperHint(true);
                    mCuiPresenter.setButtonsVisibility(false, true, true);
                }
            };

            // The listener passed at creation is the one the reused view keeps.
            if (mWallpaperHintView == null) {
                // Hint view
                mWallpaperHintView = new WallpaperHintView(mScene, onHintDismissed, mKeyboardFocusManager);
            }
            mScene.addChild(mWallpaperHintView);

            mDesktopView.lockWallpaperPreviewCropping(true);
            mWallpaperHintView.setVisible(true);
            mWallpaperHintView.mKeyboardFocusManager.focus(mWallpaperHintView.mButton);
        }
    }

    @Override
    public final void onWallpaperSelectButtonClicked() {
        // Selecting ends the cancel-restore for this flow.
        mRestorePreviewWallpaperAfterCancellation = false;
        mWallpaperSelectButtonClicked = true;
        switch (mState) {
            case 9:
                // Stores the crop and rotation on the clicked info; a null crop leaves the preview
                // unchanged.
                CropInfo homeScreenCropInfo = mDesktopView.getHomeScreenWallpaperPreviewCropInfo();
                mClickedHomeScreenWallpaperInfo.cropInfo = homeScreenCropInfo;
                mClickedHomeScreenWallpaperInfo.degreesRotation = mDesktopView.getHomeScreenWallpaperPreviewRotation();
                if (homeScreenCropInfo == null) {
                    // No cropping done => no image set
                    break;
                }
                // The home preview and the wallpaper manager preview both get the cropped bitmap.
                Bitmap bitmap = createCroppedPreviewBitmap(homeScreenCropInfo);
                long checkSum = BitmapUtils.computeBitmapChecksum(bitmap);
                mDesktopView.setHomeScreenWallpaperPreview(bitmap, checkSum,
                        2, mClickedHomeScreenWallpaperInfo.degreesRotation, true, false);
                mHomeWallpaperManager.setWallpaperPreview(bitmap, 2);
                break;
            case 10:
                CropInfo lockScreenCropInfo = null;
                if (mDesktopView.mLockScreenWallpaperPreviewView != null) {
                    lockScreenCropInfo = mDesktopView.mLockScreenWallpaperPreviewView.getCropInfo();
                }
                mClickedLockScreenWallpaperInfo.cropInfo = lockScreenCropInfo;
                mClickedLockScreenWallpaperInfo.degreesRotation = mDesktopView.getLockScreenWallpaperPreviewRotation();
                if (lockScreenCropInfo == null) {
                    break;
                }
                // The lock crop updates only the lock preview.
                bitmap = createCroppedPreviewBitmap(lockScreenCropInfo);
                checkSum = BitmapUtils.computeBitmapChecksum(bitmap);
                mDesktopView.setLockScreenWallpaperPreview(bitmap, checkSum,
                        2.0f, mClickedLockScreenWallpaperInfo.degreesRotation, true,
                        false);
                break;
            case 11:
                // The home crop is used for both screens in state 11.
                CropInfo cropInfo = mDesktopView.getHomeScreenWallpaperPreviewCropInfo();
                mClickedHomeScreenWallpaperInfo.cropInfo = cropInfo;
                mClickedLockScreenWallpaperInfo.cropInfo = cropInfo;

                mClickedHomeScreenWallpaperInfo.degreesRotation = mDesktopView.getHomeScreenWallpaperPreviewRotation();
                mClickedLockScreenWallpaperInfo.degreesRotation = mDesktopView.getLockScreenWallpaperPreviewRotation();
                if (cropInfo == null) {
                    // No cropping done => no image set
                    break;
                }
                Bitmap tmpBitmap = createCroppedPreviewBitmap(cropInfo);
                long tmpChecksum = BitmapUtils.computeBitmapChecksum(tmpBitmap);
                mDesktopView.setHomeScreenWallpaperPreview(tmpBitmap, tmpChecksum,
                        2, mClickedHomeScreenWallpaperInfo.degreesRotation, true, false);
                mDesktopView.setLockScreenWallpaperPreview(tmpBitmap, tmpChecksum,
                        2.0f, mClickedLockScreenWallpaperInfo.degreesRotation, true,
                        false);
                mHomeWallpaperManager.setWallpaperPreview(tmpBitmap, 2);
                break;
            default:
                break;
        }
        // Returning to 8 lets setState sync the lock preview with the home one when a live
        // wallpaper is set.
        int revertToState = CompatUtils.hasNougatOrHigher() ? 8 : 6;
        // Go back to the state where the user can choose a wallpaper.
        setState(revertToState, true);
    }

    /**
     * Opens a CUI menu if the current orientation allows it.
     * @param menuType
     *            The menu type to open.
     * @param openUiExitState
     *            The state to enter when the CUI menu is closed (0 keeps the current one).
     * @param openUiAlternativeState
     *            Alternative state to enter when the menu may not be opened (0 does not change
     *            the state).
     * @param userPackage
     *            package filter for the widget menu
     * @param force
     *            True to open the menu regardless of the orientation and lock it to portrait.
     */
    public final void openCuiMenuIfIsAllowed(final int menuType, final int openUiExitState,
            final int openUiAlternativeState, final UserPackage userPackage,
            boolean force) {
        // Close context menu if it is currently visible
        mAppContextMenuManager.closeMenuIfNeeded(false);

        // When not allowed and force is false, the alternative state is entered, if non-zero, and
        // no menu opens.
        if (!canOpenCuiMenu() && !force) {
            if (openUiAlternativeState != 0) {
                setState(openUiAlternativeState, true);
            }
            return;
        }

        if (openUiExitState != 0) {
            mCuiExitState = openUiExitState;
        }
        // Portrait lock happens when forced or when locked in portrait.
        if ((!LayoutUtils.isLandscapeOrientation(mContext) && mCuiLockedToPortrait)
                || force) {
            mFragmentHandler.lockOrientationToPortrait(true);
        }
        // Any existing menus are removed before the new one is added.
        if (!mCuiPresenter.mMenuStack.isEmpty()) {
            mCuiPresenter.removeAllMenus(true);
        }
        switch (menuType) {
            case 1:
                mCuiPresenter.addMenuAtTop(1,
                        new CuiGridMainMenuModel(mCuiPresenter.mContext,
                                mCuiPresenter.mPackageHandler));
                // Only the main menu reports CUI entry to the location manager.
                mCuiPresenter.mCuiCallbackHandler.onEnterCUIMenu();
                break;
            case 2:
                mCuiPresenter.addMenuAtTop(2,
                        new CuiGridWidgetFirstLevelModel(mCuiPresenter.mContext,
                                mCuiPresenter.mPackageHandler,
                                mCuiPresenter.mDesktopGridData, userPackage));
                break;
            case 3:
                mCuiPresenter.addMenuAtTop(3,
                        new CuiGridShortcutModel(mCuiPresenter.mContext,
                                mCuiPresenter.mPackageHandler));
                break;
            case 4:
                mCuiPresenter.addMenuAtTop(4,
                        new CuiGridWallpaperModel(mCuiPresenter.mContext,
                                mCuiPresenter.mPackageHandler));
                break;
            case 5:
                mCuiPresenter.addMenuAtTop(
                        5,
                        new CuiGridGridSizeModel(mCuiPresenter.mContext,
                                        mCuiPresenter.mPackageHandler),
                        true, true, mCuiPresenter.getInitialHighlightId(5),
                        false);
                break;
            case 6:
               mCuiPresenter.addMenuAtTop(
                       6,
                       new CuiGridTransitionModel(mCuiPresenter.mContext,
                                       mCuiPresenter.mPackageHandler),
                       true, true,
                       mCuiPresenter.getInitialHighlightId(6),
                       false);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the main CUI menu if allowed.
     * @param openUiExitState
     *            The state to enter when the CUI menu is closed.
     * @param openUiAlternativeState
     *            Alternative state to enter when the menu may not be opened.
     * @see #openCuiMenuIfIsAllowed(int, int, int, UserPackage, boolean)
     */
    public final void openCuiMenuIfIsAllowed(int openUiExitState, int openUiAlternativeState) {
        openCuiMenuIfIsAllowed(1, openUiExitState, openUiAlternativeState,
                null, false);
    }

    /**
     * Removes both left and right expand bounds page when the maximum number of pages is reached.
     */
    public final void removeExpandBoundsPagesIfNeeded() {
        int pageCount = mDesktopModel.getPageCount();
        // 20 pages is the cap; below it the expand pages stay.
        if (pageCount >= 20) {
            mDesktopView.removeExpandBoundsPages();
        }
    }

    /**
     * Set desktop state.
     */
    public final void setState(int newState) {
        setState(newState, true);
    }

    final void setupAutoMoveManager() {
        // Needs a grid and a loaded model, and skips while a preview model is active.
        if (mGrid == null || !mDesktopModel.isLoaded() || isPreviewModelActive()) {
            return;
        }
        if (mAutoMoveManager != null) {
            mAutoMoveManager.onDestroy();
        }
        DesktopAutoMoveManager desktopAutoMoveManager =
                new DesktopAutoMoveManager(mContext, mGrid, mDesktopModel);
        // With auto-pack on, a group manager wraps the desktop manager.
        if (UserSettings.isAutoPackItemsEnabled()) {
            mAutoMoveManager = new GroupItemMoveManager(mContext, mDesktopModel, desktopAutoMoveManager);
        } else {
            mAutoMoveManager = desktopAutoMoveManager;
        }
        mAutoMoveManager.registerListener(mAutoMoveEventListener);
        // The drop target shares the same manager.
        mDropTarget.mAutoMoveManager = mAutoMoveManager;
    }

    /**
     * Sets the page view click sound to be enabled or disabled.
     *
     * @param enabled
     *            true to enabled, else false
     */
    private void setPageViewClickSoundEnabled(boolean enabled) {
        for (final PageView pageView : mDesktopView.getPageIterator()) {
            for (PageItemView itemView : pageView.mPageItems.getTypedIterator()) {
                itemView.enableClickSoundIfNeeded(enabled);
            }
        }
    }

    /**
     * Sets the page view touch to be enabled or disabled.
     *
     * @param enabled
     *            true to enabled, else false
     */
    private void setPageViewTouchEnabled(boolean enabled) {
        for (final PageView pageView : mDesktopView.getPageIterator()) {
            for (PageItemView itemView : pageView.mPageItems.getTypedIterator()) {
                // Touch, click sound and click animation are switched together.
                itemView.setTouchEnabled(enabled);
                itemView.enableClickSoundIfNeeded(enabled);
                itemView.mAnimateClick = enabled;
            }
        }
    }

    /**
     * Updates position of lock screen wallpaper preview depending on current desktop state.
     *
     * @param newState the new desktop state
     * @param animate if the update should be animated or not.
     */
    final void updateLockScreenWallpaperPreviewPositions(int newState, boolean animate) {
        switch (newState) {
            // State 6 places the lock preview, then falls through to hide it like state 11.
            case 6:
                mDesktopView.setLockScreenWallpaperPreviewPosition(
                        DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW,
                        0.0f,
                        animate);
                // Fall through to hide lock screen wallpaper preview
            case 11:
                mDesktopView.setLockScreenWallpaperPreviewVisible(false);
                break;
            case 7:
                // States 7 and 10 show the lock preview at their own zoom positions.
                mDesktopView.setLockScreenWallpaperPreviewPosition(
                        DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW,
                        1.0f,
                        animate);
                mDesktopView.setLockScreenWallpaperPreviewVisible(true);
                break;
            case 8:
                if (mDesktopView.mLockScreenWallpaperPreviewView != null) {
                    mDesktopView.mLockScreenWallpaperPreviewView.updatePosition(
                            mDesktopView.getLockScreenWallpaperPreviewPosition(
                                    DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW),
                            animate);
                }
                mDesktopView.setLockScreenWallpaperPreviewVisible(true);
                break;
            case 10:
                mDesktopView.setLockScreenWallpaperPreviewPosition(
                        DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW,
                        1.0f,
                        animate);
                mDesktopView.setLockScreenWallpaperPreviewVisible(true);
                break;
            default:
                break;
        }
    }

    final void updateNbrOfPages(int nbrPages, float indicatorPosition) {
        // Indicator visibility is recomputed only when the count changed.
        boolean maxNbrOfPagesChanged = (nbrPages != mNumberOfPages);
        mNumberOfPages = nbrPages;
        if (maxNbrOfPagesChanged) {
            updatePageIndicatorVisibility();
        }
        mPageIndicatorView.setHomePageIndex(getIndicatorHomePageIndex());
        mPageIndicatorView.setNbrPages(nbrPages);
        mPageIndicatorView.setIndicatorPosition(indicatorPosition);
        mDesktopView.layoutDesktop(false);
        // Set wallpaper offset steps dependent on number of pages
        float wallpaperOffsetStep = nbrPages == 1 ? 1 : (1f / (float) (nbrPages - 1));
        Handler handler = mHomeWallpaperManager.mWallpaperWorker.lazilyInitializeHandler();
        // Message code 2 carries the offset steps.
        handler.sendMessage(handler.obtainMessage(2,
                new WallpaperWorker.OffsetStepsAsyncParams(wallpaperOffsetStep)));
        updateWallpaperOffsets();
    }

    public final void updateTopComponentsVisibility(boolean showDeleteDropZone, boolean animate) {
        // Any pending status bar show is cancelled first.
        cancelDelayedStatusBarChanges();
        if (showDeleteDropZone) {
            mDeleteDropZoneScreenWrapper.show(animate);
        } else if (mDeleteDropZoneScreenWrapper.isVisible()) {
            mDeleteDropZoneScreenWrapper.hide();
            // Restore status bar after hiding the delete item drop zone (only if we are in
            // normal state and no folder is open)
            if (isInNormalState() && !mFolderOpener.mIsOpen) {
                // The status bar comes back 200 ms after the drop zone hides.
                mMainThreadHandler.postDelayed(mShowStatusBarRunnable, 200L);
            }
        }
    }

    /**
     * Updates the wallpaper offsets to match the desktop scroll position.
     */
    final void updateWallpaperOffsets() {
        View view = mScene.getView();
        IBinder windowToken = view != null ? view.getWindowToken() : null;
        // Needs a window token and a desktop view; without either nothing is sent.
        if (windowToken == null || mDesktopView == null) {
            return;
        }
        float minScrollPosition = getActiveModel().getLeftPagePosition();
        float maxScrollPosition = getActiveModel().getRightPagePosition();
        float currentScrollPosition = mDesktopView.getScrollPosition();
        // The center offset depends on the extra-page setting.
        float wallpaperOffsetToCenter = WallpaperContentProvider.getWallpaperOffset(
                mUserSettings.isGoogleNowPageOnDesktopEnabled() ? 1 : 0);

        if (mPreviousMinScrollPosition == Float.MAX_VALUE) {
            mPreviousMinScrollPosition = minScrollPosition;
        }
        if (mPreviousMaxScrollPosition == Float.MAX_VALUE) {
            mPreviousMaxScrollPosition = maxScrollPosition;
        }

        float wallpaperXOffset = 0;
        // Unchanged bounds, or a single old page, map with the current bounds.
        if ((Utils.equals(mPreviousMinScrollPosition, minScrollPosition)
                && Utils.equals(mPreviousMaxScrollPosition, maxScrollPosition))
                || (Utils.equals(mPreviousMinScrollPosition, mPreviousMaxScrollPosition))) {
            // The scroll bounds are unchanged
            wallpaperXOffset = calculateWallpaperXOffset(currentScrollPosition,
                    minScrollPosition, maxScrollPosition, wallpaperOffsetToCenter);
        } else {
            // The scroll bounds have changed. Keep using the previous bounds as long as the
            // offset stays inside the valid range.
            wallpaperXOffset = calculateWallpaperXOffset(currentScrollPosition,
                    mPreviousMinScrollPosition, mPreviousMaxScrollPosition, wallpaperOffsetToCenter);
            // Example: old bounds 0 to 3, new 0 to 4, center 0. At 2 the old mapping gives 0.667
            // and stays; at 3 it reaches 1, so the new bounds give 0.75.
            if (wallpaperXOffset <= wallpaperOffsetToCenter || wallpaperXOffset >= 1.0f) {
                wallpaperXOffset = calculateWallpaperXOffset(currentScrollPosition, minScrollPosition,
                        maxScrollPosition, wallpaperOffsetToCenter);
                mPreviousMinScrollPosition = minScrollPosition;
                mPreviousMaxScrollPosition = maxScrollPosition;
            }
        }
        float wallpaperYOffset = calculateWallpaperYOffset(mIsPortrait);
        // Listeners hear the offset before it is sent to the worker.
        int nbrListeners = mHomeWallpaperManager.mListeners.size();
        for (int i = 0; i < nbrListeners; i++) {
            mHomeWallpaperManager.mListeners.get(i).onWallpaperOffsetChange(wallpaperXOffset,
                    wallpaperYOffset);
        }
        // Set wallpaper offset on the wallpaper worker thread
        WallpaperWorker wallpaperWorker = mHomeWallpaperManager.mWallpaperWorker;
        Handler handler = wallpaperWorker.lazilyInitializeHandler();
        WallpaperWorker.OffsetAsyncParams params =
                wallpaperWorker.mOffsetAsyncParamsPool.mOffsetAsyncParamsPool.acquire();
        if (params == null) {
            params = new WallpaperWorker.OffsetAsyncParams();
        }
        params.winToken = windowToken;
        params.xOffset = wallpaperXOffset;
        params.yOffset = wallpaperYOffset;
        // Message code 1 carries the offset.
        handler.sendMessage(handler.obtainMessage(1, params));
        mHomeWallpaperManager.mXOffset = wallpaperXOffset;
        // Notify preview views of the updated wallpaper offsets
        if (mDesktopView.mDesktopWallpaperPreviewView != null) {
            mDesktopView.mDesktopWallpaperPreviewView.updateWallpaperOffsets(wallpaperXOffset,
                    wallpaperYOffset);
            // The lock preview follows only when it shows the same wallpaper id, 0 or more, as the
            // home preview.
            if (mDesktopView.mLockScreenWallpaperPreviewView != null
                    && mDesktopView.mDesktopWallpaperPreviewView.mWallpaperId >= 0
                    && mDesktopView.mDesktopWallpaperPreviewView.mWallpaperId
                    == mDesktopView.mLockScreenWallpaperPreviewView.mWallpaperId) {
                mDesktopView.mLockScreenWallpaperPreviewView.updateWallpaperOffsets(wallpaperXOffset,
                        wallpaperYOffset);
            }
        }
    }

    /**
     * Updates the desktop using the specified configuration.
     *
     * @param grid
     *            the specified grid
     * @param recreateCuiMenus
     *            true to recreate open CUI menus for the new configuration
     */
    public final void updateConfiguration(Grid grid, boolean recreateCuiMenus) {
        Resources res = mContext.getResources();

        // The drop target gets the grid first.
        mDropTarget.mGrid = grid;
        mGrid = grid;

        // Set isPortrait flag according to scene dimensions.
        mIsPortrait = mScene.getHeight() >= mScene.getWidth();
        mCuiPresenter.mIsPortrait = mIsPortrait;
        // Update hint view if active
        if (mWallpaperHintView != null) {
            mWallpaperHintView.updateLayout();
        }

        // Update the CUI grid data
        boolean isCuiMenuState = isCuiMenuState(mState);
        // CUI grid data come from the active model, which is the preview during a grid size
        // preview.
        GridData desktopGridData = getActiveModel().getGridData();
        mCuiPresenter.readConfiguration();
        mCuiPresenter.mDesktopGridData = desktopGridData;
        if (isCuiMenuState && recreateCuiMenus) {
            // Recreate the open CUI menus, keeping the state of their buttons
            @SuppressWarnings("unchecked")
            Stack<CuiMenu> menus = (Stack<CuiMenu>) mCuiPresenter.mMenuStack.clone();
            mCuiPresenter.removeAllMenus(false);
            for (CuiMenu menu : menus) {
                if (menu.model instanceof CuiGridMainMenuModel) {
                    mCuiPresenter.addMenuAtTop(1,
                            new CuiGridMainMenuModel(mCuiPresenter.mContext, mCuiPresenter.mPackageHandler),
                            false, false);
                } else if (menu.model instanceof CuiGridShortcutModel) {
                    mCuiPresenter.addMenuAtTop(3,
                            new CuiGridShortcutModel(mCuiPresenter.mContext, mCuiPresenter.mPackageHandler),
                            false, false);
                } else if (menu.model instanceof CuiGridWallpaperModel) {
                    boolean applyEnabled;
                    boolean applyVisible;
                    boolean selectEnabled;
                    boolean selectVisible;
                    boolean gridItemContainerVisible;
                    // Wallpaper menus keep their button states when the view is a wallpaper view;
                    // otherwise defaults are used.
                    if (menu.view instanceof CuiGridWallpaperView) {
                        CuiGridWallpaperView wallpaperView = (CuiGridWallpaperView) menu.view;
                        applyVisible = wallpaperView.mApplyButton.isSetToVisible();
                        selectVisible = wallpaperView.mSelectButton.isSetToVisible();
                        applyEnabled = wallpaperView.mApplyButton.mEnabled;
                        selectEnabled = wallpaperView.mSelectButton.mEnabled;
                        gridItemContainerVisible = wallpaperView.isGridItemContainerSetToVisible();
                    } else {
                        applyEnabled = false;
                        applyVisible = true;
                        selectEnabled = false;
                        selectVisible = false;
                        gridItemContainerVisible = true;
                    }
                    mCuiPresenter.addMenuAtTop(4,
                            new CuiGridWallpaperModel(mCuiPresenter.mContext, mCuiPresenter.mPackageHandler),
                            false, false, Integer.MAX_VALUE, applyEnabled, applyVisible, selectEnabled,
                            selectVisible, gridItemContainerVisible);
                } else if (menu.model instanceof CuiGridWidgetFirstLevelModel) {
                    UserPackage packageAndUserFilter =
                            ((CuiGridWidgetFirstLevelModel) menu.model).mPackageAndUserFilter;
                    mCuiPresenter.addMenuAtTop(2,
                            new CuiGridWidgetFirstLevelModel(mCuiPresenter.mContext,
                                    mCuiPresenter.mPackageHandler, mCuiPresenter.mDesktopGridData,
                                    packageAndUserFilter), false, false);
                } else if (menu.model instanceof CuiGridGridSizeModel) {
                    boolean applyEnabled;
                    int highlightedItemId;
                    // Grid size and transition menus keep the highlight and apply state.
                    if (menu.view instanceof CuiGridApplyView) {
                        CuiGridApplyView applyView = (CuiGridApplyView) menu.view;
                        highlightedItemId = applyView.mHighlightedItemId;
                        applyEnabled = applyView.mApplyButton.mEnabled;
                    } else {
                        highlightedItemId = Integer.MAX_VALUE;
                        applyEnabled = false;
                    }
                    mCuiPresenter.addMenuAtTop(5,
                            new CuiGridGridSizeModel(mCuiPresenter.mContext, mCuiPresenter.mPackageHandler),
                            false, false, highlightedItemId, applyEnabled);
                } else if (menu.model instanceof CuiGridWidgetSecondLevelModel) {
                    mCuiPresenter.addMenuAtTop(2,
                            new CuiGridWidgetSecondLevelModel(mCuiPresenter.mContext,
                                    ((CuiGridWidgetSecondLevelModel) menu.model).mGroupItem,
                                    mCuiPresenter.mPackageHandler, mCuiPresenter.mDesktopGridData),
                            false, false);
                } else if (menu.model instanceof CuiGridTransitionModel) {
                    boolean applyEnabled;
                    int highlightedItemId;
                    if (menu.view instanceof CuiGridApplyView) {
                        CuiGridApplyView applyView = (CuiGridApplyView) menu.view;
                        highlightedItemId = applyView.mHighlightedItemId;
                        applyEnabled = applyView.mApplyButton.mEnabled;
                    } else {
                        highlightedItemId = Integer.MAX_VALUE;
                        applyEnabled = false;
                    }
                    mCuiPresenter.addMenuAtTop(6,
                            new CuiGridTransitionModel(mCuiPresenter.mContext, mCuiPresenter.mPackageHandler),
                            false, false, highlightedItemId, applyEnabled);
                }
            }
            // Keep the top menu hidden during an ongoing transfer
            if (mCuiPresenter.mTransferHandler.isInTransfer()) {
                CuiMenu topMenu;
                if (mCuiPresenter.mMenuStack.empty()) {
                    topMenu = null;
                } else {
                    topMenu = mCuiPresenter.mMenuStack.lastElement();
                }
                if (topMenu != null) {
                    topMenu.view.setVisible(false);
                }
            }
        }

        // Update page switch margins
        mDropTarget.mPageSwitchMarginLeft =
                res.getDimensionPixelOffset(R.dimen.desktop_page_switch_margin_left);
        mDropTarget.mPageSwitchMarginRight =
                res.getDimensionPixelOffset(R.dimen.desktop_page_switch_margin_right);
        mDropTarget.mPageSwitchMarginRightCui =
                res.getDimensionPixelOffset(R.dimen.desktop_cui_page_switch_margin_right);
        mDropTarget.mPageSwitchNudgeOffset =
                res.getDimensionPixelOffset(R.dimen.desktop_page_switch_nudge_offset);

        // Update constants
        mDropTarget.mMinPageSwitchDuration =
                res.getInteger(R.integer.desktop_min_page_switch_duration);
        mDropTarget.mFirstPageSwitchShortWaitDuration =
                res.getInteger(R.integer.desktop_first_page_switch_wait_duration);
        mDropTarget.mFirstPageSwitchLongWaitDuration =
                res.getInteger(R.integer.desktop_first_page_switch_long_wait_duration);
        // The page switch duration is reset to the short wait.
        mDropTarget.mCurrentPageSwitchDuration =
                mDropTarget.mFirstPageSwitchShortWaitDuration;

        if (mPageIndicatorView != null) {
            // Update the page indicator auto-hide property
            boolean autoHide = res.getBoolean(R.bool.desktop_page_indicator_autohide);
            // Auto-hide is applied with a visibility update only when the indicator is allowed.
            if (isAllowedToShowPageIndicator()) {
                mPageIndicatorView.setAutoHideAndUpdateVisibility(autoHide);
            } else {
                // Set the new autoHide variable.
                mPageIndicatorView.mAutoHide = autoHide;
            }
        }

        // Offsets and the auto move manager are rebuilt for the new grid.
        updateWallpaperOffsets();
        setupAutoMoveManager();
    }

    private final class DesktopOpenFolderListener implements FolderOpener.OpenFolderListener {
        @Override
        public void onFolderClosed(boolean folderFilled) {
            mFolderOpener.removeOpenFolderListener(mOpenFolderListener);
            // A filled folder in the visible desktop enters transfer mode.
            if (folderFilled && mDesktopView.isVisible()) {
                enterTransferMode();
            }
            if (isInNormalState() && !mTransferHandler.isInTransfer()) {
                mFragmentHandler.showStatusBar(true);
            }
        }

        @Override
        public void onFolderItemLongPressed(Item item) {
            // The drop zone shows only for removable items.
            updateTopComponentsVisibility(item.isRemovable(), false /*animate*/);
        }

        @Override
        public void onFolderOpen() {
            mFragmentHandler.showStatusBar(false);
        }

        @Override
        public void onUninstall(Item item) {
            handleUninstall(item);
        }
    }

    final class DesktopViewFocusListener implements DesktopView.DesktopFocusListener {
        DesktopViewFocusListener() {
        }

        @Override
        public void onFocusChange(boolean hasFocus) {
            // Focus loss counts as user interaction.
            mItemLocationManager.mDesktopViewHasFocus = hasFocus;
            new StringBuilder("desktop view now has ").append(hasFocus).append(" focus");
            mItemLocationManager.setUserInteracting(!hasFocus);
        }
    }

    /**
     * Wraps an {@link android.os.AsyncTask}, specifying the wallpaper type that it handles.
     * Is primarily created to be able to execute wallpaper preview tasks for different wallpaper
     * types simultaneously.
     */
    private static final class WallpaperPreviewTask<Params, Progress, Result> {
        public final AsyncTask<Params, Progress, Result> asyncTask;
        /**
         * Bitmask: 1 home, 2 lock, 3 both. The cancel helpers match it with &.
         */
        public final int wallpaperType;

        public WallpaperPreviewTask(AsyncTask<Params, Progress, Result> asyncTask,
                                    int wallpaperType) {
            this.asyncTask = asyncTask;
            this.wallpaperType = wallpaperType;
        }

        @Override
        public String toString() {
            return "asyncTask: " + asyncTask + ", wallpaper type: " +  wallpaperType;
        }
    }

    /**
     * Interface for listeners to Presenter events.
     */
    public interface DesktopPresenterListener {
        /**
         * Called when the state changes.
         *
         * @param oldState the old (previous) state
         * @param newState the new (current) state
         * @param animate true if the change should be animated, else false
         */
        void onStateChanged(int oldState, int newState, boolean animate);

        /**
         * Called when an item is dragged.
         */
        void onItemDragged();

        /**
         * Called when tranfer mode is entered.
         */
        void onTransferModeEnter();

        /**
         * Called when transfer mode is exited.
         */
        void onTransferModeExit();

        /**
         * Called when the desktop grid size changes.
         */
        void onGridSizeChanged();
    }
}
