/*
 * Manages a stack of CUI grid menus shown over the desktop. Each addMenuAtTop call loads a
 * CuiGridModel, builds a sized and placed CuiGridView for it and pushes a CuiMenu onto mMenuStack.
 * The new menu is either shown at once or kept hidden until the model loads, and then animated in
 * while the previous top fades out. Clicks, long presses and button presses in those views come
 * back through the anonymous listeners, which open deeper menus, start drags through
 * mTransferHandler, launch activities or forward choices to mCuiCallbackHandler. removeMenuAtTop
 * pops and tears down the top menu, restores focus to the one below and reports an exit once the
 * stack is empty. Desktop zoom callbacks and wallpaper dialog results feed into the same state
 * through mCurrentCuiZoomType and handleCloseAction.
 */
package com.velnenor.home.desktop.cui;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.ActivityResultHandler;
import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.HomeWallpaperManager;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.cui.CuiGridAdapter;
import com.velnenor.home.cui.CuiGridApplyView;
import com.velnenor.home.cui.CuiGridButton;
import com.velnenor.home.cui.CuiGridGridSizeModel;
import com.velnenor.home.cui.CuiGridHighlightItem;
import com.velnenor.home.cui.CuiGridItem;
import com.velnenor.home.cui.CuiGridItemView;
import com.velnenor.home.cui.CuiGridModel;
import com.velnenor.home.cui.CuiGridShortcutModel;
import com.velnenor.home.cui.CuiGridTransitionModel;
import com.velnenor.home.cui.CuiGridView;
import com.velnenor.home.cui.CuiGridViewFactory;
import com.velnenor.home.cui.CuiGridWallpaperItem;
import com.velnenor.home.cui.CuiGridWallpaperModel;
import com.velnenor.home.cui.CuiGridWallpaperView;
import com.velnenor.home.cui.CuiGridWidgetFirstLevelModel;
import com.velnenor.home.cui.CuiGridWidgetGroupItem;
import com.velnenor.home.cui.CuiGridWidgetLeafItem;
import com.velnenor.home.cui.CuiGridWidgetSecondLevelModel;
import com.velnenor.home.cui.CuiWallpaperInfo;
import com.velnenor.home.cui.CuiWidgetLoadHelper;
import com.velnenor.home.cui.HeaderView;
import com.velnenor.home.cui.WallpaperProvider;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.CuiShortcutItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.DesktopView;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.HomeSettingsActivity;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropLocation;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Presenter for CUI menus.
 */
public final class CuiPresenter implements DialogActionResultHandler.DialogActionListener,
        DesktopView.ZoomListener {

    /** Context. */
    public final Context mContext;

    /**
     * Starts the create-shortcut flow for shortcut items clicked in the shortcut menu; the result
     * arrives in mOnShortcutEventListener.
     */
    final ShortcutManager mShortcutManager;

    /* package */ ComponentAnimation mCloseAnimation;

    /** The scene. */
    public final Scene mScene;

    /** Handler for CUI callbacks. */
    public final CuiCallbackHandler mCuiCallbackHandler;

    /**
     * Whether the Cui menu opened with device in landscape or portrait is currently in portrait or landscape.
    */
    public boolean mIsPortrait;

    /** Grid data of the desktop page the cui was opened from. */
    public GridData mDesktopGridData;

    /** Zoom state of the zoom driven open animation: 0 none, 1 zoom ongoing, 2 zoom expected. */
    int mCurrentCuiZoomType = 0;

    /**
     * Read from resources in readConfiguration. When true, landscape also lays menus out along the
     * bottom edge, which changes isMenuHorizontal and every size choice in addMenuAtTop.
     */
    private boolean mHasHorizontalMenuInLandscape;
    /**
     * Read from resources; chooses mGridViewHeightLarge over mGridViewHeightSmall for the main
     * menu in portrait.
     */
    public boolean mHasLargeMainMenu;

    /** A stack for the opened CUI grid views */
    public final Stack<CuiMenu> mMenuStack = new Stack<CuiMenu>();

    /**
     * Menu thickness in pixels, set by readConfiguration as a resource dimension plus the bottom
     * inset for horizontal menus or the right inset otherwise. Each value is 0 until
     * readConfiguration runs, which the constructor does.
     */
    private float mGridViewHeightSmall = 0.0f;
    private float mGridViewHeightLarge = 0.0f;
    /**
     * Thickness used instead of the large height for menu type 4, the menu that the wallpaper item
     * opens.
     */
    private float mGridViewHeightWallpaper = 0.0f;
    /**
     * Header icon size in pixels, read only when mShowGridHeader is true and otherwise left at 0.
     */
    private int mGridHeaderIconWidth = 0;
    private int mGridHeaderIconHeight = 0;
    /**
     * When true, addMenuAtTop builds a HeaderView with an icon and title for each non-main menu;
     * the main menu always gets a null header.
     */
    private boolean mShowGridHeader = false;

    /**
     * Full duration in milliseconds of the main menu slide-in and of hide. Closing fades in
     * removeMenuAtTop and AnimationModelListener use half of it. readConfiguration overwrites it
     * from resources.
     */
    public long mCuiOpenGridViewTransitionDuration = 200;

    /**
     * Drag source passed with every transfer started in onGridItemLongPressed. A cancelled
     * transfer gives no drop location; a completed one may send a tracking event and then an
     * accessibility announcement.
     */
    final DragSource mDragSource = new DragSource() {
        @Override
        public DropLocation onTransferCanceled(Transferable transferable) {
            return null;
        }

        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent dropEvent) {
            // Transfers started here always carry the CuiTransferable built in
            // onGridItemLongPressed, so the cast holds.
            CuiGridItem cuiGridItem = ((CuiTransferable)transferable).mGridItem;
            if (cuiGridItem != null) {
                Item item = cuiGridItem.mItem;
                // Every branch ends in the same announcement; widget leaf and shortcut drops send
                // a tracking event first, named after the dragged item.
                switch(cuiGridItem.mGridItemType) {
                    case 8:
                        if (item != null && item instanceof CuiGridWidgetLeafItem) {
                            GaTracking.sendEvent("CUI",
                                    "WidgetAddedByDrag",
                                    GaTracking.getTrackingName(item), (long) 0);
                        }
                        announceItemAddedToDesktop();
                        break;
                    case 10:
                        if (item instanceof ShortcutItem) {
                            GaTracking.sendEvent("CUI",
                                    "ShortcutAddedByDrag",
                                    GaTracking.getTrackingName(item), (long) 0);
                        }
                        announceItemAddedToDesktop();
                        break;
                    default:
                        announceItemAddedToDesktop();
                        break;
                }
            }
        }

        // Sends the added-to-home-screen announcement only while accessibility is enabled;
        // otherwise nothing is sent.
        private void announceItemAddedToDesktop() {
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mContext.getString(R.string.home_accessibility_added_to_home_screen));
            }
        }
    };

    /**
     * Runs drag and drop; onGridItemLongPressed hands it mDragSource and the transferable.
     */
    public final TransferHandler mTransferHandler;
    /* package */ final IntentHandler mIntentHandler;
    /**
     * Set after a third-party wallpaper setter activity is launched from the wallpaper menu;
     * nothing in this class resets it.
     */
    public boolean m3rdPartyWallpaperSetterStarted;
    public final PackageHandler mPackageHandler;

    /**
     * Moves keyboard focus between grid items. Each menu's focused item is saved in its CuiMenu
     * when another menu is pushed, and restored when that menu is popped.
     */
    public final KeyboardFocusManager mKeyboardFocusManager;
    /**
     * Kept so cancelAnimations can remove a running show animation from the scene.
     */
    public ComponentAnimation mShowAnimation;
    /**
     * Set by hide and cleared when the hide animation finishes or is cancelled.
     */
    ComponentAnimation mHideAnimation;
    /**
     * The slide-in animation of the main menu. It is kept with mCloseAnimation so
     * cancelOngoingOpenCloseAnimations can stop a running one before the next transition starts.
     */
    ComponentAnimation mOpenAnimation;
    /**
     * Supplies the stored grid size for the initial highlight of the grid size menu.
     */
    private final UserSettings mUserSettings;

    /**
     * Receives taps and long presses from every adapter built in addMenuAtTop; the grid item type
     * chooses the action.
     */
    private final CuiGridItemView.CuiGridItemEventListener mGridItemEventListener =
            new CuiGridItemView.CuiGridItemEventListener() {

        @Override
        public void onGridItemClicked(CuiGridItem cuiGridItem) {
            // Only a type 2 tap, which opens the wallpaper menu below, marks a zoom as expected.
            // addMenuAtTop reads this to choose the zoom-driven open, and any other tap clears it.
            mCurrentCuiZoomType = cuiGridItem.mGridItemType == 2 ? 2 : 0;
            Item item = cuiGridItem.mItem;
            switch (cuiGridItem.mGridItemType) {
                case 1:
                    // In safe mode widgets cannot be added, so a toast is shown and no widget menu
                    // opens.
                    if (mPackageHandler.mIsSafeMode) {
                        Toast.makeText(mContext, R.string.home_widgets_disabled_in_safe_mode,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        addMenuAtTop(2,
                                new CuiGridWidgetFirstLevelModel(mContext, mPackageHandler,
                                        mDesktopGridData));
                        GaTracking.sendEvent("CUI",
                                "ItemClicked",
                                "Widgets", (long) 0);
                    }
                    break;
                case 2:
                    addMenuAtTop(4, new CuiGridWallpaperModel(mContext, mPackageHandler));
                    GaTracking.sendEvent("CUI", "ItemClicked",
                            "Wallpapers", (long) 0);
                    break;
                case 4:
                    HomeSettingsActivity.showHomeSettings(mContext, mIntentHandler);
                    GaTracking.sendEvent("CUI", "ItemClicked",
                            "Settings", (long) 0);
                    break;
                case 3:
                    mIntentHandler.launchActivity(ThemeUtils.THEME_PICKER_INTENT);
                    GaTracking.sendEvent("CUI", "ItemClicked",
                            "Themes", (long) 0);
                    break;
                case 7:
                    // A widget group opens a second-level widget menu for that group, under the
                    // same menu type 2 as the first level.
                    if (item instanceof CuiGridWidgetGroupItem) {
                        CuiGridWidgetGroupItem groupItem = (CuiGridWidgetGroupItem) item;
                        addMenuAtTop(2,
                                new CuiGridWidgetSecondLevelModel(mContext, groupItem,
                                        mPackageHandler, mDesktopGridData));
                    }
                    break;
                case 8:
                    if (item instanceof CuiGridWidgetLeafItem) {
                        final CuiGridWidgetLeafItem leafItem = (CuiGridWidgetLeafItem) item;
                        // Widget type 2 goes through the advanced widget manager and type 1
                        // through the app widget manager. Any other type breaks out before the
                        // tracking event.
                        if (leafItem.mWidgetType == 2) {
                            final String packageName = leafItem.mPackageName;
                            final String className = leafItem.mClassName;
                            final int spanX = leafItem.mSpanX;
                            final int spanY = leafItem.mSpanY;

                            // With no advanced widget manager the click adds nothing, but the
                            // tracking event after the branch is still sent.
                            final HomeAdvWidgetManager homeAdvWidgetManager =
                                    HomeWidgetManagerFactory.sHomeAdvWidgetManager;
                            if (homeAdvWidgetManager != null) {
                                try {
                                    // The widget is loaded asynchronously under a fresh random
                                    // UUID, and the callbacks are delivered through
                                    // mMainThreadHandler.
                                    homeAdvWidgetManager.loadWidgetAsync(packageName, className,
                                            UUID.randomUUID(), new HomeAdvWidgetManager.OnLoadListener() {
                                        @Override
                                        public void onAdvWidgetLoaded(HomeAdvWidget homeAdvWidget) {
                                            AdvWidgetItem advWidgetItem = new AdvWidgetItem(
                                                    homeAdvWidget.getPackageName(), homeAdvWidget.getClassName(),
                                                    homeAdvWidget.mId);
                                            advWidgetItem.setPageViewName(mDesktopPageViewName);

                                            // If the callback handler does not accept the widget,
                                            // the just-loaded instance is removed again so it does
                                            // not stay registered without a desktop item.
                                            final boolean accepted = mCuiCallbackHandler.onItemClicked(
                                                    advWidgetItem, spanX, spanY);
                                            if (!accepted) {
                                                homeAdvWidgetManager.removeWidget(advWidgetItem.mAdvWidgetId);
                                            }
                                        }

                                        @Override
                                        public void onAdvWidgetLoadingFailed() {
                                            Toast.makeText(mContext,
                                                    mContext.getString(R.string.home_error_adding_widget),
                                                    Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onAdvWidgetLoadingFailedSilent() {
                                            // Do nothing
                                        }
                                    }, mMainThreadHandler);
                                } catch (IllegalArgumentException e) {
                                    // An IllegalArgumentException from loadWidgetAsync is shown to
                                    // the user as an add error and logged with the widget's
                                    // package and class.
                                    Toast.makeText(mContext,
                                            mContext.getString(R.string.home_error_adding_widget),
                                            Toast.LENGTH_LONG).show();
                                    AdvWidgetExceptionHandler.logAndTrackException(mContext,
                                            packageName, className,
                                            "Failed to add advanced widget item", e);
                                }
                            }
                        } else if (leafItem.mWidgetType == 1) {
                            final String packageName = leafItem.mPackageName;
                            final String className = leafItem.mClassName;
                            final UserHandle userHandle = leafItem.mUser;

                            final HomeAppWidgetManager homeAppWidgetManager =
                                    HomeWidgetManagerFactory.sHomeAppWidgetManager;
                            if (homeAppWidgetManager != null) {
                                // Registration is asynchronous. The new app widget id arrives in
                                // onAppWidgetRegistered, and the leaf's user and span are passed
                                // along.
                                homeAppWidgetManager.registerAppWidgetAsync(packageName, className,
                                        userHandle, new HomeAppWidgetManager.AppWidgetRegisteredCallback() {
                                    @Override
                                    public void onAppWidgetRegistered(ComponentName componentName,
                                            int appWidgetId) {
                                        final WidgetItem widget = new WidgetItem(
                                                appWidgetId, packageName, className, userHandle);
                                        widget.setPageViewName(mDesktopPageViewName);

                                        // A rejected widget has its freshly registered app widget
                                        // id removed, in the same way as the advanced widget path.
                                        if (!mCuiCallbackHandler.onItemClicked(widget,
                                                leafItem.mSpanX, leafItem.mSpanY)) {
                                            homeAppWidgetManager.removeAppWidget(
                                                    widget.mAppWidgetId);
                                        }
                                    }

                                    @Override
                                    public void onAppWidgetRegistrationFailed(boolean failFast) {
                                        // A fail-fast failure is silent; only other failures show
                                        // the loading error toast.
                                        if (!failFast) {
                                            Toast.makeText(mContext, R.string.home_error_loading_widget,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, mMainThreadHandler, leafItem.mSpanX, leafItem.mSpanY);
                            }
                        } else {
                            // Unknown widget types leave the switch here, so no WidgetAddedByClick
                            // event is sent.
                            break;
                        }
                        GaTracking.sendEvent("CUI",
                                "WidgetAddedByClick",
                                GaTracking.getTrackingName(cuiGridItem.mItem), (long) 0);
                        }
                    break;
                case 9:
                // Types 9 and 18 both open the shortcut menu as menu type 3.
                case 18:
                    addMenuAtTop(3,
                        new CuiGridShortcutModel(mContext, mPackageHandler));
                    GaTracking.sendEvent("CUI",
                            "ItemClicked", "Shortcuts",
                            (long) 0);
                    break;
                case 10:
                    if (item != null && item instanceof CuiShortcutItem) {
                        CuiShortcutItem shortcutItem = (CuiShortcutItem) item;

                        // The created shortcut reaches mOnShortcutEventListener on the main
                        // thread, which forwards it to the callback handler.
                        mShortcutManager.launchCreateShortcutIntent(
                                shortcutItem, mOnShortcutEventListener, mMainThreadHandler);
                        GaTracking.sendEvent("CUI",
                                "ShortcutAddedByClick",
                                GaTracking.getTrackingName(shortcutItem), (long) 0);
                    }
                    break;
                case 5:
                    // Grid size and transition menus open with the current setting highlighted
                    // through getInitialHighlightId, and do not save the selection.
                    addMenuAtTop(5,
                            new CuiGridGridSizeModel(mContext, mPackageHandler),
                            true, true, getInitialHighlightId(5),
                            false);
                    GaTracking.sendEvent("CUI",
                            "ItemClicked", "Grid", (long) 0);
                    break;
                case 6:
                    addMenuAtTop(6,
                            new CuiGridTransitionModel(mContext, mPackageHandler),
                            true, true, getInitialHighlightId(6),
                            false);
                    GaTracking.sendEvent("CUI",
                            "ItemClicked", "Transitions",
                            (long) 0);
                    break;
                case 12:
                    // Transition taps act only when the top menu is an apply view, since that view
                    // holds the highlight and the apply button.
                    CuiGridView gridView = getGridViewAtTopOfMenuStack();
                    if (!(gridView instanceof CuiGridApplyView)) {
                        break;
                    }

                    if (cuiGridItem instanceof CuiGridHighlightItem) {
                        CuiGridHighlightItem highlightItem = (CuiGridHighlightItem) cuiGridItem;
                        int highlightId = highlightItem.mHighlightId;
                        CuiGridApplyView gridApplyItemView = (CuiGridApplyView) gridView;
                        gridApplyItemView.setHighlightedGridItemId(highlightItem.mHighlightId);
                        // The highlight id is used as an index into PageTransition.values(), so
                        // transition item ids follow the enum order. The apply button is enabled
                        // only while the choice differs from the stored transition.
                        UserSettings.PageTransition pageTransition = UserSettings.PageTransition.values()[highlightId];
                        mCuiCallbackHandler.onTransitionClicked(pageTransition);
                        enableApplyButton(UserSettings.getPageTransition()
                                != pageTransition);
                    }
                    break;
                case 11:
                    gridView = getGridViewAtTopOfMenuStack();
                    if (!(gridView instanceof CuiGridApplyView)) {
                        break;
                    }

                    if (cuiGridItem instanceof CuiGridHighlightItem) {
                        CuiGridHighlightItem highlightItem = (CuiGridHighlightItem) cuiGridItem;
                        CuiGridApplyView gridApplyItemView = (CuiGridApplyView) gridView;
                        // Tapping the grid size that is already highlighted does nothing. A
                        // different size is highlighted and reported through onGridSizeClicked.
                        if (gridApplyItemView.mHighlightedItemId != highlightItem.mHighlightId) {
                            int highlightId = highlightItem.mHighlightId;
                            gridApplyItemView.setHighlightedGridItemId(highlightId);
                            GridSizeSetting gridSize = GridSizeSetting.fromIndex(highlightId);
                            mCuiCallbackHandler.onGridSizeClicked(gridSize);
                        }
                    }
                    break;
                case 13:
                    if (cuiGridItem instanceof CuiGridWallpaperItem) {
                        CuiGridWallpaperItem wallpaperItem = (CuiGridWallpaperItem) cuiGridItem;
                        if (wallpaperItem.mItem != null) {
                            // Only wallpaper items that carry an Item start the setter, and the
                            // flag records that an outside setter was launched.
                            WallpaperProvider.startWallpaperSetter(mIntentHandler, wallpaperItem);
                            m3rdPartyWallpaperSetterStarted = true;
                        }
                    }
                    break;
                case 14:
                    if (cuiGridItem instanceof CuiGridWallpaperItem) {
                        CuiGridWallpaperItem wallpaperItem = (CuiGridWallpaperItem) cuiGridItem;
                        CuiWallpaperInfo wallpaperInfo = wallpaperItem.mWallpaperInfo;
                        mCuiCallbackHandler.onWallpaperClicked(wallpaperInfo);
                    }
                    break;
                case 16:
                    // Swaps the show-more button for third-party setter entries, but only when the
                    // top menu's model is the wallpaper model.
                    CuiMenu cuiMenu = mMenuStack.isEmpty() ? null : mMenuStack.peek();
                    if (cuiMenu != null && cuiMenu.model instanceof CuiGridWallpaperModel) {
                        ((CuiGridWallpaperModel) cuiMenu.model).replaceShowMoreButtonWith3rdPartyWallpaperSetters();
                    }
                    break;
                case 15:
                    if (cuiGridItem instanceof CuiGridWallpaperItem) {
                        // The live wallpaper item's package and class form the component named in
                        // the change request.
                        final ActivityItem liveWallpaperItem = (ActivityItem) cuiGridItem.mItem;
                        final Intent baseIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        baseIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                new ComponentName(
                                        liveWallpaperItem.mPackageName,
                                        liveWallpaperItem.mClassName));
                        // The result listener is keyed by a fresh request code, so only this
                        // launch's result can trigger onLiveWallpaperSet, and only on RESULT_OK.
                        final int requestCode = mIntentHandler.generateUniqueRequestCode();
                        mIntentHandler.addActivityResultListener(requestCode, new ActivityResultHandler.ActivityResultListener() {
                            @Override
                            public void onActivityResult(int requestCodeActivityResult, int resultCode, Intent data) {
                                if (requestCodeActivityResult == requestCode) {
                                    if (resultCode == Activity.RESULT_OK) {
                                        // Live wallpaper has been set
                                        mCuiCallbackHandler.onLiveWallpaperSet();
                                    }
                                }
                            }
                        });
                        mIntentHandler.launchActivityForResult(baseIntent, requestCode, "");
                    }
                    break;
                case 17:
                    // The picked photo is handed straight to the callback handler's
                    // onWallpaperPhotoPicked.
                    WallpaperProvider.startPhotoPicker(mContext, mIntentHandler, mPackageHandler,
                            mCuiCallbackHandler::onWallpaperPhotoPicked);
                    break;
                default:
                    break;
            }
        }

        // Starts a drag for shortcut (10), widget leaf (8) and wallpaper (14) items. Other types
        // build no transferable and the long press does nothing.
        @Override
        public void onGridItemLongPressed(CuiGridItemView cuiGridItemView) {
            Item item;
            Item dragSourceInfo;
            final boolean drawBitmap;
            Bitmap dropBitmap = null;
            CuiGridItem cuiGridItem = cuiGridItemView.getCuiGridItem();
            // The item's row and column span become the drop size in desktop cells.
            int numRows = cuiGridItem.mRowSpan;
            int numColumns = cuiGridItem.mColSpan;
            item = cuiGridItem.mItem;
            float zTransferCoordinate = mCuiCallbackHandler.getZTransferCoordinate();
            CuiTransferable transferable = null;
            switch (cuiGridItem.mGridItemType) {
                case 10:
                    CuiShortcutItem shortcutItem = (CuiShortcutItem) item;
                    // A new CuiShortcutItem built from the shortcut is dragged rather than the
                    // menu's own item, together with the icon's bitmap.
                    dragSourceInfo = new CuiShortcutItem(shortcutItem);
                    drawBitmap = true;
                    dropBitmap = cuiGridItemView.getIcon().getBitmap();
                    transferable = new CuiTransferable(cuiGridItemView, dragSourceInfo, dropBitmap,
                            drawBitmap, numRows, numColumns, cuiGridItem, zTransferCoordinate);
                    break;
                case 8:
                    CuiGridWidgetLeafItem widgetLeafItem = (CuiGridWidgetLeafItem) item;
                    // The preview size is the desktop cell size times the span, minus 8 dp. At
                    // density 2 with 100 px cells and a two-column, one-row span, padding is 16,
                    // so the preview is 184 by 84 pixels.
                    int padding = Math.round(mDensity * 8);
                    int width = mDesktopGridData.getCellWidth(mContext) * numColumns - padding;
                    int height = mDesktopGridData.getCellHeight(mContext) * numRows - padding;
                    dropBitmap = CuiWidgetLoadHelper.getWidgetPreviewBitmap(mContext, mContext.getPackageManager(),
                            width, height, widgetLeafItem, mPackageHandler.mMainUser);
                    // App widgets are dragged as a WidgetItem with id 0 and the leaf's user; other
                    // widget types are dragged as an AdvWidgetItem with a fresh UUID.
                    if (widgetLeafItem.mWidgetType == 1) {
                        dragSourceInfo = new WidgetItem(0, item.getPackageName(), item.getClassName(), widgetLeafItem.mUser);
                    } else {
                        dragSourceInfo = new AdvWidgetItem(item.getPackageName(), item.getClassName(), UUID.randomUUID());
                    }
                    drawBitmap = true;
                    transferable = new CuiTransferable(cuiGridItemView, dragSourceInfo, dropBitmap,
                            drawBitmap, numRows, numColumns, cuiGridItem, zTransferCoordinate);
                    break;
                case 14:
                    // Drag a twice as large copy of the wallpaper icon
                    Image dragImage = cuiGridItemView.getIcon();
                    Bitmap dragBitmap = dragImage.getBitmap();
                    // Without an icon bitmap there is nothing to drag and no transfer starts. A 60
                    // by 40 icon becomes a 120 by 80 drag image, with no Item attached and
                    // drawBitmap false.
                    if (dragBitmap != null) {
                        float zoomLevel = 2.0f;
                        int w = (int) (dragBitmap.getWidth() * zoomLevel);
                        int h = (int) (dragBitmap.getHeight() * zoomLevel);
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(dragBitmap, w, h, true);
                        transferable = new CuiTransferable(cuiGridItemView, null, resizedBitmap,
                                false, numRows, numColumns, cuiGridItem, zTransferCoordinate);
                    }
                    break;
                default:
                    break;
            }
            if (transferable != null) {
                // Listeners hear about the long press only after a transfer has actually started.
                mTransferHandler.startTransfer(mDragSource, 16, transferable);
                for (CuiPresenterListener listener : mListeners) {
                    listener.onLongPressItem();
                }
            }
        }
    };

    private final HeaderView.CuiHeaderViewEventListener mGridHeaderEventListener =
            new HeaderView.CuiHeaderViewEventListener() {
                @Override
                public void onHeaderClicked() {
                    // Header taps are passed on unchanged; the header exists only when
                    // mShowGridHeader is true.
                    mCuiCallbackHandler.onGridHeaderClicked();
                }
    };

    /**
     * Handles the apply, cancel and select buttons of the top grid view. Any id other than cancel
     * or select is treated as apply, and the type tells which setting to commit.
     */
    private final CuiGridButton.CuiGridButtonListener mCuiGridButtonListener = new CuiGridButton.CuiGridButtonListener() {
        @Override
        public void onCuiGridButtonClicked(int buttonId, int type) {
            switch (buttonId) {
                default:
                    CuiGridView gridItemView = getGridViewAtTopOfMenuStack();
                    if (gridItemView instanceof CuiGridApplyView) {
                        // The highlighted id is read before the switch, so grid size and
                        // transition commit what is currently shown as selected.
                        int highlightId = ((CuiGridApplyView) gridItemView).mHighlightedItemId;
                        Executor onExitCallbackExecutor = null;
                        switch (type) {
                            case 4:
                                mCuiCallbackHandler.onWallpaperApplyButtonClicked();
                                // Only the wallpaper apply passes the wallpaper executor to
                                // onExitCUIMenu; the others pass null.
                                onExitCallbackExecutor = HomeWallpaperManager.getWallpaperExecutor();
                                break;
                            case 5:
                                GridSizeSetting gridSize = GridSizeSetting.fromIndex(highlightId);
                                mCuiCallbackHandler.onGridSizeApplyButtonClicked(gridSize);
                                break;
                            case 6:
                                UserSettings.PageTransition pageTransition = UserSettings.PageTransition.values()[highlightId];
                                mCuiCallbackHandler.onTransitionApplyButtonClicked(pageTransition);
                                break;
                        }
                        // After any apply the whole CUI is exited. Focus moves to the app tray
                        // button in a posted runnable, which runs after this click handling has
                        // returned.
                        mCuiCallbackHandler.onExitCUIMenu(true, onExitCallbackExecutor);
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mKeyboardFocusManager.focus(mScene.findById(R.id.app_tray_button));
                            }
                        });
                    }
                    break;
                case R.id.cui_view_cancel_button:
                    // Cancel and select act only in the wallpaper menu type 4 and are ignored for
                    // other types.
                    if (type == 4) {
                        mCuiCallbackHandler.onWallpaperCancelButtonClicked();
                    }
                    break;
                case R.id.cui_view_select_button:
                    if (type == 4) {
                        mCuiCallbackHandler.onWallpaperSelectButtonClicked();
                    }
                    break;
            }
        }
    };

    /**
     * Notified on long presses that start a drag; entries are added through addListener and never
     * removed in this class.
     */
    public final List<CuiPresenterListener> mListeners = new ArrayList<>();

    /* package */ final Component mLayer;

    /* package */ final String mDesktopPageViewName;

    /**
     * Returns the top view only when its model has loaded and its type uses the zoom-driven open.
     * Zoom callbacks therefore leave other menus and still-loading models alone.
     */
    private CuiGridView getGridViewWithZoomDrivenOpenAnimationAtTopOfMenuStack() {
        CuiMenu topOfMenuStack = mMenuStack.isEmpty() ? null : mMenuStack.peek();
        if (topOfMenuStack != null && topOfMenuStack.view != null
                && topOfMenuStack.model != null && topOfMenuStack.model.isLoaded()
                && useZoomDrivenOpenAnimation(topOfMenuStack.model.getType())) {
            return topOfMenuStack.view;
        }
        return null;
    }

    /**
     * Screen density, used to turn the 8 dp widget preview padding into pixels.
     */
    final float mDensity;

    /**
     * Forwards successfully created shortcuts to the callback handler; a failed creation is
     * ignored.
     */
    final ShortcutManager.OnShortcutCreatedListener mOnShortcutEventListener =
            new ShortcutManager.OnShortcutCreatedListener() {

        @Override
        public void onShortcutCreated(ShortcutItem shortcut) {
            mCuiCallbackHandler.onItemClicked(shortcut);
        }

        @Override
        public void onShortcutFailed() {
        }
    };
    /**
     * Created and registered only below Oreo, so it stays null on newer systems.
     */
    public SkinChangeReceiver mSkinChangeReceiver;
    /**
     * Built on the main looper, so widget and shortcut callbacks and posted focus changes run on
     * the UI thread.
     */
    public final Handler mMainThreadHandler;

    public CuiPresenter(Context context,
            Scene scene,
            CuiCallbackHandler cuiCallbackHandler,
            PackageHandler packageHandler,
            TransferHandler transferHandler,
            Component layer,
            KeyboardFocusManager keyboardFocusManager,
            ShortcutManager shortcutManager,
            UserSettings userSettings,
            IntentHandler intentHandler,
            String desktopPageViewName,
            DialogHandler dialogHandler) {
        mContext = context;
        mScene = scene;
        mCuiCallbackHandler = cuiCallbackHandler;
        mPackageHandler = packageHandler;
        mKeyboardFocusManager = keyboardFocusManager;
        mShortcutManager = shortcutManager;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        // Starts in portrait. isMenuHorizontal and the insets chosen in readConfiguration depend
        // on this value.
        mIsPortrait = true;
        mUserSettings = userSettings;
        mIntentHandler = intentHandler;
        mDesktopPageViewName = desktopPageViewName;

        // Runs after mIsPortrait is set, because it picks the bottom or right inset through
        // isMenuHorizontal.
        readConfiguration();
        // Both wallpaper dialogs report back to this presenter in onDialogActionPerformed.
        dialogHandler.addDialogActionListener(
                DialogFactory.Action.DISCARD_CROPPED_WALLPAPER.mDialogActionCode, this);
        dialogHandler.addDialogActionListener(
                DialogFactory.Action.APPLY_WALLPAPER_ON_EXIT_DIALOG.mDialogActionCode, this);

        mLayer = layer;
        mTransferHandler = transferHandler;
        mDensity = LayoutUtils.getScreenDensity(mContext);
        // The skin change receiver is registered only before Oreo. A failed registration is logged
        // and tracked as non-fatal instead of failing construction.
        if (!CompatUtils.hasOreoOrHigher()) {
            mSkinChangeReceiver = new SkinChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.velnenor.runtimeskinning.intent.SKIN_CHANGED");
            try {
                mContext.registerReceiver(mSkinChangeReceiver, intentFilter);
            } catch (IllegalArgumentException e) {
                Log.w("CuiPresenter", "Could not register broadcast receiver to context");
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            }
        }
    }

    /**
     * Only menu type 4 opens through the zoom-driven animation.
     */
    private static boolean useZoomDrivenOpenAnimation(int type) {
        return type == 4;
    }

    private void notifyMenuChanged(int menu) {
        mCuiCallbackHandler.onMenuChanged(menu);
    }

    /**
     * Moves a view to its resting place: anchored bottom centre to the scene's bottom centre when
     * the flag is true, and right middle to right middle otherwise. Callers pass isMenuHorizontal
     * as the flag.
     */
    private void placeGridViewInsideScreen(final CuiGridView gridView,
            final boolean isSubMenuVisible) {
        if (isSubMenuVisible) {
            Layouter.place(gridView, 0.5f, 1f, mScene, 0.5f, 1f);
        } else {
            Layouter.place(gridView, 1f, 0.5f, mScene, 1f, 0.5f);
        }
    }

    /**
     * Pops the top menu and destroys its model. Its view is removed at once, or after a fade-out
     * while the menu below is shown again. Returns whether the stack is now empty; on an already
     * empty stack it only notifies and resets the zoom state.
     */
    private boolean removeMenuAtTop(boolean animate, boolean shouldNotify, boolean shouldResetHighlight) {
        if (!mMenuStack.isEmpty()) {
            CuiMenu topOfMenuStack = mMenuStack.pop();
            final CuiGridView closeGridView = topOfMenuStack.view;
            // Integer.MAX_VALUE is the same value addMenuAtTop uses when no item should start
            // highlighted.
            if (shouldResetHighlight && closeGridView instanceof CuiGridApplyView) {
                ((CuiGridApplyView) closeGridView).setHighlightedGridItemId(Integer.MAX_VALUE);
            }
            CuiGridModel closeModel = topOfMenuStack.model;
            closeModel.onDestroy();

            if (animate) {
                // Touch stays off until the close fade finishes, so taps cannot reach a view that
                // is being torn down.
                mScene.disableTouch();

                final CuiGridView openGridView;
                if (!mMenuStack.isEmpty()) {
                    openGridView = mMenuStack.peek().view;
                    // Focus returns to the item saved in the lower menu when this menu was pushed,
                    // or to the app tray button when no menu remains.
                    mKeyboardFocusManager.focus(mMenuStack.peek().mFocusedItem);
                } else {
                    openGridView = null;
                    mKeyboardFocusManager.focus(mScene.findById(R.id.app_tray_button));
                }

                Animation.Listener listener = new Animation.Listener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinish(Animation source) {
                        // The closing view is removed from the layer and destroyed only after its
                        // fade ends.
                        mLayer.removeChild(closeGridView);
                        closeGridView.onDestroy();
                        mScene.enableTouch();
                    }
                };
                // Closing uses half the transition duration, so 200 ms gives a 100 ms fade. The
                // lower view passes through the open path again so it is placed and shown.
                openCloseGridViewMenu(openGridView, closeGridView, listener,
                        mCuiOpenGridViewTransitionDuration / 2);
            } else {
                // Without animation the view is dropped immediately and touch is turned back on.
                mLayer.removeChild(topOfMenuStack.view);
                topOfMenuStack.view.onDestroy();
                mScene.enableTouch();
            }
            mScene.invalidate();
        }

        // With an empty stack the whole CUI exit is reported; otherwise listeners learn the type
        // of the menu now on top.
        if (shouldNotify) {
            if (mMenuStack.isEmpty()) {
                mCuiCallbackHandler.onExitCUIMenu(animate, null);
            } else {
                notifyMenuChanged(mMenuStack.peek().model.getType());
            }
        }
        // A pop always clears any pending zoom state.
        mCurrentCuiZoomType = 0;
        return mMenuStack.isEmpty();
    }

    /**
     * @param listener the listener to add
     */

    public void addListener(CuiPresenterListener listener) {
        // Listeners receive onLongPressItem when a drag starts.
        mListeners.add(listener);
    }

    /**
     * @param menuType the menu type
     * @param model the grid model to use
     */
    public void addMenuAtTop(int menuType, CuiGridModel model) {
        // Animates and notifies, with no initial highlight.
        addMenuAtTop(menuType, model, true, true);
    }

    /**
     * @param menuType the menu type
     * @param model the grid model to use
     * @param shouldAnimate if {@code true} an animation will be played
     * @param shouldNotify whether to send listener callbacks
     */
    public void addMenuAtTop(int menuType, CuiGridModel model, boolean shouldAnimate, boolean shouldNotify) {
        // Starts with no item highlighted and without saving the selection.
        addMenuAtTop(menuType, model, shouldAnimate, shouldNotify, Integer.MAX_VALUE,
                false);
    }

    public void addMenuAtTop(int menuType, CuiGridModel model, boolean shouldAnimate, boolean shouldNotify,
                      int defaultSelectedItemId, boolean shouldSaveSelection) {
        // Defaults to a scrollable grid that does not wrap its content or scroll to the last item
        // and is anchored to the screen height.
        addMenuAtTop(menuType, model, shouldAnimate, shouldNotify, defaultSelectedItemId,
                shouldSaveSelection, true, false, false, true);
    }

    /**
     * Builds and pushes a menu. The view is sized from the menu type and orientation and placed at
     * its resting spot. It is then either shown with its adapter at once, or kept hidden until the
     * model reports loaded, when AnimationModelListener attaches the adapter and runs the
     * transition. The old top's focused item is saved before the push so removeMenuAtTop can
     * restore it.
     */
    public void addMenuAtTop(int menuType, CuiGridModel model, boolean shouldAnimate, boolean shouldNotify,
                      int defaultSelectedItemId, boolean shouldSaveSelection, boolean isScrollable,
                      boolean wrapContent, boolean scrollToLastItem, boolean anchorToScreenHeight) {
        // Loading may finish later; the model listeners added below react in onModelLoaded.
        model.load();
        final CuiGridView gridItemView;
        float width;
        float height;
        HeaderView header = null;

        if (mShowGridHeader) {
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cust_bar_back);

            // Create header icon
            Bitmap iconBitmap = null;

            switch (menuType) {
                case 3:
                    iconBitmap = IconUtilities.createIconBitmap(mContext, mGridHeaderIconWidth, mGridHeaderIconHeight,
                            mContext.getResources().getDrawable(R.drawable.cust_bar_apps));
                    break;
                case 2:
                    iconBitmap = IconUtilities.createIconBitmap(mContext, mGridHeaderIconWidth, mGridHeaderIconHeight,
                            mContext.getResources().getDrawable(R.drawable.cust_bar_widgets));
                    break;
                case 4:
                    iconBitmap = IconUtilities.createIconBitmap(mContext, mGridHeaderIconWidth, mGridHeaderIconHeight,
                            mContext.getResources().getDrawable(R.drawable.cust_bar_wallpapers));
                    break;
            }

            // Create header text
            String headerText = null;
            Resources resources = mContext.getResources();
            switch (menuType) {
                case 3:
                    headerText = resources.getString(R.string.home_cui_title_shortcuts);
                    break;
                case 4:
                    headerText = resources.getString(R.string.home_cui_title_wallpapers);
                    break;
                case 2:
                    // A second-level widget menu shows its group's label as the title instead of
                    // the general widgets title.
                    if (model instanceof CuiGridWidgetSecondLevelModel) {
                        CuiGridWidgetSecondLevelModel widgetModel = (CuiGridWidgetSecondLevelModel) model;
                        headerText = widgetModel.mGroupItem.mLabel;
                    } else {
                        headerText = resources.getString(R.string.home_cui_title_widgets);
                    }
                    break;
            }

            header = new HeaderView(mScene, mGridHeaderEventListener, iconBitmap, bitmap, headerText);
        }

        // Menu type 1 is the main menu
        if (menuType != 1) {
            // Non-main menus span the full scene width when horizontal or the full height when
            // vertical. Type 4 uses the wallpaper thickness and others the large one.
            if (isMenuHorizontal()) {
                width = mScene.getWidth();
                height = menuType == 4
                        ? mGridViewHeightWallpaper : mGridViewHeightLarge;
            } else {
                width = menuType == 4
                        ? mGridViewHeightWallpaper : mGridViewHeightLarge;
                height = mScene.getHeight();
            }

            // This works out to height minus cell height times rows. A 300 px menu with 100 px
            // cells and 2 rows gives 300 - 100 + 100 * (1 - 2) = 100.
            float yPadding = height - model.getCellHeight() + model.getCellHeight() * (1 - model.getNumberOfRows());
            gridItemView = CuiGridViewFactory.createCuiGridView(mScene,
                    mKeyboardFocusManager, mCuiGridButtonListener,
                    mIsPortrait, mHasHorizontalMenuInLandscape, true, header,
                    defaultSelectedItemId, shouldSaveSelection, isScrollable, wrapContent, scrollToLastItem, anchorToScreenHeight, menuType, yPadding);

        } else {
            // In portrait the main menu uses the large or small thickness per mHasLargeMainMenu.
            // In landscape it is horizontal with the large thickness or vertical with the small
            // one.
            if (mIsPortrait) {
                width = mScene.getWidth();
                height = mHasLargeMainMenu ? mGridViewHeightLarge : mGridViewHeightSmall;
            } else {
                if (mHasHorizontalMenuInLandscape) {
                    width = mScene.getWidth();
                    height = mGridViewHeightLarge;

                } else {
                    width = mGridViewHeightSmall;
                    height = mScene.getHeight();
                }
            }
            float yPadding = height - model.getCellHeight() + model.getCellHeight() * (1 - model.getNumberOfRows());

            gridItemView = CuiGridViewFactory.createCuiGridView(mScene, mKeyboardFocusManager,
                    mCuiGridButtonListener, mIsPortrait, mHasHorizontalMenuInLandscape, false, null,
                    defaultSelectedItemId, shouldSaveSelection, isScrollable, wrapContent, scrollToLastItem, anchorToScreenHeight, menuType, yPadding);
        }

        // Kept hidden until a show path below makes it visible, so it does not draw before it is
        // sized and placed.
        gridItemView.setVisible(false);
        mLayer.addChild(gridItemView);
        gridItemView.setSize(width, height);
        final boolean menuHorizontal = isMenuHorizontal();
        if (menuHorizontal) {
            Layouter.place(gridItemView, 0.5f, 1f, mScene, 0.5f, 1f);
        } else {
            Layouter.place(gridItemView, 1f, 0.5f, mScene, 1f, 0.5f);
        }
        final CuiGridAdapter adapter = new CuiGridAdapter(mScene, model, mGridItemEventListener);

        // The zoom-driven path applies only to menu type 4 right after a wallpaper item tap has
        // set mCurrentCuiZoomType to 2.
        final boolean useZoomDrivenOpenAnimation =
                useZoomDrivenOpenAnimation(menuType)
                        && mCurrentCuiZoomType == 2;

        // Without any animation every existing menu is hidden and the new one is shown directly;
        // its first item gets focus when the model reports loaded.
        if (!shouldAnimate && !useZoomDrivenOpenAnimation) {
            for (CuiMenu menu : mMenuStack) {
                menu.view.setVisible(false);
            }
            gridItemView.setAdapter(adapter);
            gridItemView.setVisible(true);
            model.addModelListener(new CuiGridModel.CuiGridModelListener() {
                @Override
                public void onModelItemChanged(int position) {
                }
                @Override
                public void onModelLoaded() {
                    if (gridItemView.hasItems()) {
                        mKeyboardFocusManager.focus(gridItemView.getItem(0));
                        mScene.invalidate();
                    }
                }
                @Override
                public void onModelItemsAppended(List<? extends CuiGridItem> items) {
                }
            });
        } else {
            // The current top is read before the push, so it becomes the view to close.
            final CuiGridView closeGridItemView = getGridViewAtTopOfMenuStack();
            final AnimationModelListener animationModelListener;
            // On the zoom path the old top fades out over 500 ms right away and the new view waits
            // for zoom callbacks, so its model listener has no view to close. Otherwise the close
            // runs together with the open once the model loads.
            if (useZoomDrivenOpenAnimation) {
                openCloseGridViewMenu(null, closeGridItemView, null, 500);
                animationModelListener = new AnimationModelListener(gridItemView, adapter, null);
            } else {
                animationModelListener =
                        new AnimationModelListener(gridItemView, adapter, closeGridItemView);
            }
            model.addModelListener(animationModelListener);
            // Touch is re-enabled by handleOpenGridViewAnimationFinished when the open completes.
            mScene.disableTouch();
        }

        final CuiMenu oldMenu = mMenuStack.isEmpty() ? null : mMenuStack.peek();
        if (oldMenu != null) {
            // The lower menu keeps its focused item so focus can return to it after this menu is
            // popped.
            oldMenu.mFocusedItem = mKeyboardFocusManager.getFocused();
        }
        CuiMenu newMenu = new CuiMenu(gridItemView, model);
        mMenuStack.push(newMenu);

        if (shouldNotify) {
            notifyMenuChanged(menuType);
        }
    }

    /**
     * Removes show and hide animations from the scene. A cancelled hide still leaves its view
     * invisible, as a finished hide would.
     */
    public void cancelAnimations() {
        if (mShowAnimation != null) {
            mScene.removeTask(mShowAnimation);
            mShowAnimation = null;
        }
        if (mHideAnimation != null) {
            mScene.removeTask(mHideAnimation);
            mHideAnimation.getComponent().setVisible(false);
            mHideAnimation = null;
        }
    }

    /**
     * Cancels ongoing open/close grid view animations.
     */
    public void cancelOngoingOpenCloseAnimations() {
        // Only animations still scheduled on the scene are stopped.
        if (mCloseAnimation != null && mScene.hasTask(mCloseAnimation)) {
            mCloseAnimation.stop();
        }
        if (mOpenAnimation != null && mScene.hasTask(mOpenAnimation)) {
            mOpenAnimation.stop();
        }
    }

    /**
     * Enable the apply button
     */
    public void enableApplyButton(boolean enable) {
        // Does nothing unless the top view is an apply view.
        CuiGridView view = getGridViewAtTopOfMenuStack();
        if (view instanceof CuiGridApplyView) {
            CuiGridApplyView gridApplyItemView = (CuiGridApplyView) view;
            gridApplyItemView.mApplyButton.enableButton(enable);
        }
    }

    /**
     * Enable the cancel button in wallpaper grid view
     */
    public void enableWallpaperCancelButton(boolean enable) {
        // Does nothing unless the top view is a wallpaper view; the same holds for the select
        // button and focus methods below.
        CuiGridView view = getGridViewAtTopOfMenuStack();
        if (view instanceof CuiGridWallpaperView) {
            CuiGridWallpaperView gridWallPaperItemView = (CuiGridWallpaperView) view;
            gridWallPaperItemView.mCancelButton.enableButton(enable);
        }
    }

    /**
     * Enable the select button in wallpaper grid view
     */
    public void enableWallpaperSelectButton(boolean enable) {
        CuiGridView view = getGridViewAtTopOfMenuStack();
        if (view instanceof CuiGridWallpaperView) {
            CuiGridWallpaperView gridWallPaperItemView = (CuiGridWallpaperView) view;
            gridWallPaperItemView.mSelectButton.enableButton(enable);
        }
    }

    public void focusWallpaperSelectButton() {
        CuiGridView view = getGridViewAtTopOfMenuStack();
        if (view instanceof CuiGridWallpaperView) {
            CuiGridWallpaperView gridWallPaperItemView = (CuiGridWallpaperView) view;
            gridWallPaperItemView.focusSelectButton();
        }
    }

    /**
     * Returns null when the stack is empty.
     */
    public CuiGridView getGridViewAtTopOfMenuStack() {
        return (mMenuStack.isEmpty() ? null : mMenuStack.peek()) != null ?
                mMenuStack.peek().view : null;
    }

    /**
     * Gives the item to highlight when the grid size menu (5) or transition menu (6) opens. That
     * is the stored grid size index or the transition ordinal; a missing grid size and any other
     * type give Integer.MAX_VALUE.
     */
    public int getInitialHighlightId(int type) {
        switch (type) {
            case 5:
                GridSizeSetting gridSize = mUserSettings.getGridSize();
                if (gridSize != null) {
                    return gridSize.mIndex;
                } else {
                    return Integer.MAX_VALUE;
                }
            case 6:
                return UserSettings.getPageTransition().ordinal();
            default:
                return Integer.MAX_VALUE;
        }
    }

    public void handleCloseAction(int closingAction, boolean animate) {
        // Action 0 pops only the top menu with notification and highlight reset; any other value
        // exits the whole CUI.
        if (closingAction == 0) {
            removeMenuAtTop(animate, true, true);
        } else {
            mCuiCallbackHandler.onExitCUIMenu(animate, null);
        }
    }

    /**
     * Animates the top menu out of the screen.
     */
    public void hide() {
        // lastElement is the same menu as the stack top.
        CuiMenu openMenu = mMenuStack.empty() ? null : mMenuStack.lastElement();
        if (openMenu != null) {
            cancelAnimations();
            // Runs for the full transition duration with no delay, decelerates, and hides the view
            // at the end.
            mHideAnimation = new ComponentAnimation(openMenu.view, mCuiOpenGridViewTransitionDuration, 0L);
            mHideAnimation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            mHideAnimation.setInvisibleOnEnd(true);
            // Slides from the centred position to the bottom edge, or to the right edge for
            // vertical menus. A 300 px tall view on a 1000 px scene moves Y from 350 to 1000.
            if (isMenuHorizontal()) {
                mHideAnimation.setY(mScene.getHeight() / 2F - openMenu.view.getHeight() / 2F,
                        mScene.getHeight());
            } else {
                mHideAnimation.setX(mScene.getWidth() / 2F - openMenu.view.getWidth() / 2F, mScene.getWidth());
            }
            mHideAnimation.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation source) {
                    mHideAnimation = null;
                }
            });
            mScene.addTask(mHideAnimation);
        }
    }

    /**
     * Hides grid item view container
     */
    public void hideGridItemViewContainer() {
        // Does nothing when no menu is open.
        if (getGridViewAtTopOfMenuStack() != null) { getGridViewAtTopOfMenuStack().hideGridItemContainer(); }
    }

    /**
     * Menus are horizontal in portrait and, when the resource flag is set, in landscape too.
     */
    public boolean isMenuHorizontal() {
        return mIsPortrait || mHasHorizontalMenuInLandscape;
    }

    /**
     * Receives the results of the two wallpaper dialogs registered in the constructor. The bundle
     * carries the closing action and, for the apply dialog, whether to apply first; a null bundle
     * is ignored.
     */
    @Override
    public void onDialogActionPerformed(int dialogActionCode, Bundle data) {
        if (dialogActionCode == DialogFactory.Action.DISCARD_CROPPED_WALLPAPER.mDialogActionCode) {
            if (data != null) {
                int closingAction = data.getInt("closingAction");
                // For the discard dialog, action 0 cancels the wallpaper edit and action 1 exits
                // the CUI; other values do nothing.
                if (closingAction == 0) {
                    mCuiCallbackHandler.onWallpaperCancelButtonClicked();
                } else if (closingAction == 1) {
                    handleCloseAction(1, true);
                }
            }
        } else if (dialogActionCode == DialogFactory.Action.APPLY_WALLPAPER_ON_EXIT_DIALOG.mDialogActionCode) {
            if (data != null) {
                int closingAction = data.getInt("closingAction");
                boolean applyingWallpaper = data.getBoolean("apply");
                // The apply callback runs before the close, so the wallpaper is applied even when
                // the close exits the CUI.
                if (applyingWallpaper) {
                    mCuiCallbackHandler.onWallpaperApplyButtonClicked();
                }
                handleCloseAction(closingAction, true);
            }
        }
    }

    @Override
    public void onZoomFinished(int type) {
        // Only zooms whose type carries flag 32 are handled; others are ignored.
        if (HomeUtils.hasFlag(type, 32)) {
            // Once the zoom ends the state resets, and the waiting wallpaper menu gets focus and
            // touch as after a finished open.
            mCurrentCuiZoomType = 0;
            CuiGridView gridItemView = getGridViewWithZoomDrivenOpenAnimationAtTopOfMenuStack();
            if (gridItemView != null) {
                handleOpenGridViewAnimationFinished(gridItemView);
            }
        }
    }

    @Override
    public void onZoomStarted(int type) {
        if (HomeUtils.hasFlag(type, 32)) {
            // When the zoom starts, the hidden menu becomes visible so onZoomUpdated can fade it
            // in.
            mCurrentCuiZoomType = 1;
            CuiGridView gridItemView = getGridViewWithZoomDrivenOpenAnimationAtTopOfMenuStack();
            if (gridItemView != null) {
                gridItemView.setVisible(true);
            }
        }
    }

    @Override
    public void onZoomUpdated(float value, int type) {
        if (!HomeUtils.hasFlag(type, 32)) {
            return;
        }

        CuiGridView gridItemView = getGridViewWithZoomDrivenOpenAnimationAtTopOfMenuStack();
        if (gridItemView == null) {
            return;
        }

        // Alpha follows the zoom progress through Utils.linear. The item container moves with the
        // same progress from an offset of 20% of the scene width or height toward 0.
        gridItemView.setDescendantAlpha(Utils.linear(0f, 1f, value));
        final float offset = 0.2f;
        // Horizontal menus slide along X and vertical menus along Y.
        if (gridItemView.isMenuHorizontal()) {
            gridItemView.setGridItemViewsContainerPositionX(Utils.linear(
                    mScene.getWidth() * offset, 0f, value));
        } else {
            gridItemView.setGridItemViewsContainerPositionY(Utils.linear(
                    mScene.getHeight() * offset, 0f, value));
        }
    }

    /**
     * Focuses the first item unless focus is already inside the view, then re-enables touch.
     * Returns whether focus moved, which openCloseGridViewMenu passes to animateOpen.
     */
    boolean handleOpenGridViewAnimationFinished(CuiGridView openView) {
        boolean result = false;
        if (openView.hasItems()) {
            Component focused = mKeyboardFocusManager.getFocused();
            if (focused == null || !openView.hasDescendant(focused)) {
                result = mKeyboardFocusManager.focus(openView.getItem(0));
            }
        }
        mScene.enableTouch();
        return result;
    }

    /**
     * Opens a grid view and closes another one.
     *
     * @param openView the view to open
     * @param closeView the view to close
     * @param listener Animation listener for the animation that closes the closeView
     * @param closeAnimationDuration the duration of the animation that closes the closeView
     */
    void openCloseGridViewMenu(final CuiGridView openView, final CuiGridView closeView,
            final Animation.Listener listener, long closeAnimationDuration) {
        // Any running transition is stopped first so two animations do not drive the same views.
        cancelOngoingOpenCloseAnimations();
        final boolean menuHorizontal = isMenuHorizontal();

        if (openView != null) {
            // The main menu (type 1) slides in: it is first placed just past the bottom or right
            // edge, then moved back by its own height or width while its content fades in.
            if (openView.getType() == 1) {
                if (menuHorizontal) {
                    Layouter.place(openView, 0.5f, 0f, mScene, 0.5f, 1f);
                } else {
                    Layouter.place(openView, 0f, 0.5f, mScene, 1f, 0.5f);
                }

                final float y = openView.getY();
                final float x = openView.getX();

                mOpenAnimation = new ComponentAnimation(openView, mCuiOpenGridViewTransitionDuration);
                mOpenAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
                mOpenAnimation.setDescendantAlpha(0f, 1f);
                mOpenAnimation.setVisibleOnStart();
                mOpenAnimation.setDelayedFinish(false);

                if (menuHorizontal) {
                    // A 300 px tall view placed below a 1000 px scene moves Y from 1000 to 700.
                    mOpenAnimation.setY(y, y - openView.getHeight());
                } else {
                    mOpenAnimation.setX(x, x - openView.getWidth());
                }

                mOpenAnimation.addListener(new Animation.Listener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinish(Animation source) {
                        handleOpenGridViewAnimationFinished(openView);
                    }
                });
                mScene.addTask(mOpenAnimation);
            } else {
                // While a zoom is expected the view stays hidden. With no zoom it is finished at
                // once at full alpha, and during a running zoom the zoom callbacks finish it.
                if (useZoomDrivenOpenAnimation(openView.getType())) {
                    placeGridViewInsideScreen(openView, menuHorizontal);
                    if (mCurrentCuiZoomType == 2) {
                        openView.setVisible(false);
                    } else {
                        openView.setVisible(true);
                    }

                    if (mCurrentCuiZoomType == 0) {
                        openView.setDescendantAlpha(1f);
                        handleOpenGridViewAnimationFinished(openView);
                    }
                } else {
                    // Other menus appear in place at full alpha and play their own open animation,
                    // told whether focusing the first item succeeded.
                    placeGridViewInsideScreen(openView, menuHorizontal);
                    openView.setVisible(true);
                    openView.setDescendantAlpha(1f);
                    boolean stopScrolling = handleOpenGridViewAnimationFinished(openView);
                    openView.animateOpen(stopScrolling);
                }
            }
        }

        if (closeView != null) {
            // The closing view is moved to its resting place first, so it fades where a menu
            // normally sits.
            placeGridViewInsideScreen(closeView, menuHorizontal);
            mCloseAnimation = new ComponentAnimation(closeView, closeAnimationDuration);
            if (listener != null) {
                // The caller's listener is added before the one that clears mCloseAnimation.
                mCloseAnimation.addListener(listener);
            }
            mCloseAnimation.setDescendantAlpha(1f, 0f);
            mCloseAnimation.setInvisibleOnEnd(true);
            mCloseAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
            mCloseAnimation.setDelayedFinish(false);
            mCloseAnimation.addListener(new Animation.Listener() {

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish(Animation source) {
                    // Removes itself and clears the field, so cancelOngoingOpenCloseAnimations no
                    // longer sees a finished animation.
                    source.removeListener(this);
                    mCloseAnimation = null;
                }
            });
            mScene.addTask(mCloseAnimation);
        }
        mScene.invalidate();
    }

    /**
     * Reloads the layout flags, menu thicknesses, header settings and transition duration from
     * resources. The insets depend on mIsPortrait at the time of the call.
     */
    public void readConfiguration() {
        Resources resources = mContext.getResources();
        mHasLargeMainMenu = resources.getBoolean(R.bool.cui_enable_large_main_menu);
        mHasHorizontalMenuInLandscape = resources.getBoolean(R.bool.cui_menu_horizontal_in_landscape);

        // With a 56 px small height and a 48 px bottom inset on a horizontal menu,
        // mGridViewHeightSmall becomes 104.
        int systemInsetRightOrBottom = isMenuHorizontal() ? DisplayData.getBottomInset() : DisplayData.getRightInset();
        mGridViewHeightSmall = resources.getDimension(R.dimen.cui_grid_height_small) + systemInsetRightOrBottom;
        mGridViewHeightLarge = resources.getDimension(R.dimen.cui_grid_height_large) + systemInsetRightOrBottom;
        mGridViewHeightWallpaper = resources.getDimension(R.dimen.cui_grid_height_wallpaper) + systemInsetRightOrBottom;

        mShowGridHeader = resources.getBoolean(R.bool.cui_grid_show_header);
        mCuiOpenGridViewTransitionDuration = resources.getInteger(R.integer.cui_open_gridview_transition_duration);

        if (mShowGridHeader) {
            mGridHeaderIconWidth = resources.getDimensionPixelSize(R.dimen.cui_grid_header_icon_width);
            mGridHeaderIconHeight = resources.getDimensionPixelSize(R.dimen.cui_grid_header_icon_height);
        }
    }

    /**
     * Pops every menu without animation or notification, and resets highlights only when exiting.
     */
    public void removeAllMenus(boolean isExiting) {
        while (!mMenuStack.isEmpty()) {
            removeMenuAtTop(false, false, isExiting);
        }
    }

    /**
     * Hides or shows the buttons in the wallpaper grid view
     */
    public void setButtonsVisibility(boolean hideCancel, boolean hideSelect, boolean animate) {
        CuiGridView view = getGridViewAtTopOfMenuStack();
        if (view instanceof CuiGridWallpaperView) {
            CuiGridWallpaperView gridWallPaperItemView = (CuiGridWallpaperView) view;
            gridWallPaperItemView.setButtonsVisibility(hideCancel, hideSelect, animate);
        }
    }

    /**
     * Shows an exit dialog if a cropped wallpaper would be discarded or a wallpaper can still be
     * applied, otherwise handles the close action.
     *
     * @param action the closing action
     * @param hasCroppedWallpaper true if a cropped wallpaper would be discarded
     * @return true if action is handled otherwise false
     */
    public boolean showExitDialogOrHandleCloseAction(int action, boolean hasCroppedWallpaper) {
        // A cropped wallpaper takes precedence: the discard dialog is shown and false is returned,
        // and the close then happens in onDialogActionPerformed.
        if (hasCroppedWallpaper) {
            DialogFactory.showDialog(DialogFactory.Action.DISCARD_CROPPED_WALLPAPER.mDialogTag,
                    DiscardCroppedWallpaperDialogFragment.newInstance(action));
            return false;
        }

        CuiGridView view = getGridViewAtTopOfMenuStack();
        // The apply dialog appears only for an apply view of wallpaper type 4 whose apply button
        // is enabled.
        boolean showApplyingWallpaperDialog =
                        (view instanceof CuiGridApplyView)
                                && (((CuiGridApplyView) view).mApplyButton.mEnabled)
                                && (view.getType() == 4);
        if (showApplyingWallpaperDialog) {
            DialogFactory.showDialog(DialogFactory.Action.APPLY_WALLPAPER_ON_EXIT_DIALOG.mDialogTag,
                    ApplyWallpaperWhenExitingCUIDialogFragment.newInstance(action));
            return false;
        }
        // With no dialog needed, the close action runs at once with animation.
        handleCloseAction(action, true);
        return true;
    }

    /**
     * Listener for skin change events so that cui menu can be closed.
     */
    public final class SkinChangeReceiver extends BroadcastReceiver {
        SkinChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A skin change exits the CUI only while a menu is open and its view is visible.
            if ("com.velnenor.runtimeskinning.intent.SKIN_CHANGED".equals(intent.getAction())) {
                CuiMenu openMenu = mMenuStack.empty() ? null : mMenuStack.lastElement();
                boolean menuVisible = (openMenu != null) && openMenu.view.isVisible();
                if (menuVisible) {
                    mCuiCallbackHandler.onExitCUIMenu(true, null);
                }
            }
        }
    }

    /**
     * Defers the open transition until the model has loaded, then attaches the adapter and runs
     * openCloseGridViewMenu with half the transition duration.
     */
    private final class AnimationModelListener implements CuiGridModel.CuiGridModelListener {
        private final CuiGridView mOpenGridView;
        private final CuiGridAdapter mAdapter;
        private final CuiGridView mCloseGridView;

        public AnimationModelListener(CuiGridView openGridItemView, CuiGridAdapter adapter, CuiGridView closeGridView) {
            mOpenGridView = openGridItemView;
            mAdapter = adapter;
            mCloseGridView = closeGridView;
        }

        @Override
        public void onModelItemChanged(int position) {
        }

        @Override
        public void onModelLoaded() {
            // The adapter check stops a repeated onModelLoaded from attaching the adapter and
            // animating a second time.
            if (mOpenGridView.getAdapter() != mAdapter) {
                mOpenGridView.setAdapter(mAdapter);
                openCloseGridViewMenu(mOpenGridView, mCloseGridView, null, mCuiOpenGridViewTransitionDuration / 2);
            }
        }

        @Override
        public void onModelItemsAppended(List<? extends CuiGridItem> items) {
        }
    }
}
