/*
 * Owns one reusable open-folder popup and controls when it is shown over a scene. The constructor
 * builds the model, presenter, adapter, background view and folder view once and wires them
 * together: the presenter observes the adapter's data, drives the folder view and drop target, and
 * reports back through a presenter listener. open loads the folder into the model, copies its
 * items into the adapter, attaches both views to the scene and asks the presenter to open. close
 * only asks the presenter to close; removing views, unloading the model and the closed
 * notifications are in that listener's onClose, and mIsOpen keeps both paths from running twice.
 */
package com.velnenor.home.folder;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.accessibility.AccessibilityEvent;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.grid.CellSize;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.R;
import com.velnenor.home.apptray.AppTrayIconLabelViewValueCalculator;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.desktop.AddItemListener;
import com.velnenor.home.desktop.DesktopIconLabelViewValueCalculator;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.ui.pageview.PageItemViewUpdater;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The opener of folders. Handles the opening/closing of the folder view, as well as positioning and
 * setting the content of the folder.
 */
public final class FolderOpener {

    final Scene mScene;

    /**
     * Observers of open, close, drag and uninstall events; adding does not check for duplicates.
     */
    public final List<OpenFolderListener> mListeners;

    public OpenFolderView mView;
    public OpenFolderBackgroundView mBgView;
    public OpenFolderAdapter mAdapter;
    public OpenFolderModel mModel;
    public OpenFolderPresenter mPresenter;

    /**
     * Set at the end of open and cleared in the presenter listener's onClose.
     */
    public boolean mIsOpen = false;

    public final OpenFolderPresenter.OpenFolderPresenterListener mListener;

    /**
     * Listener interface for the {@link FolderOpener}.
     */
    public interface OpenFolderListener {
        /**
         * Called whenever a folder is opened.
         */
        void onFolderOpen();

        /**
         * Called whenever a folder item is long pressed for dragging.
         */
        void onFolderItemLongPressed(Item item);

        /**
         * Called whenever a folder is closed.
         *
         * @param withAnimation Whether the closing was done with an animation
         */
        void onFolderClosed(boolean withAnimation);

        /**
         * Called whenever an item inside a folder has been uninstalled.
         */
        void onUninstall(Item item);

        /**
         * {@link OpenFolderListener} that allows one to override just the interested method.
         */
        class Adapter implements OpenFolderListener {
            @Override
            public void onFolderOpen() {
            }

            @Override
            public void onFolderItemLongPressed(Item item) {
            }

            @Override
            public void onFolderClosed(boolean withAnimation) {
            }

            @Override
            public void onUninstall(Item item) {
            }
        }
    }

    /**
     * "apptray" gives 5, "desktop" and "stage" give 1; any other string throws
     * IllegalArgumentException, and null throws NullPointerException from the string switch.
     */
    public static int getOpenFolderNormalMode(String placement) {
        switch (placement) {
            case "apptray":
                return 5;
            case "desktop":
            case "stage":
                return 1;
            default:
                throw new IllegalArgumentException();
        }
    }

    public FolderOpener(Scene scene, Storage storage, PackageHandler packageHandler,
            BadgeManager badgeManager, FolderManager folderManager, ResourceHandler resourceHandler,
            StatisticsManager statisticsManager, DialogHandler dialogHandler,
            TransferHandler transferHandler, KeyboardFocusManager focusManager, ItemCreator itemCreator,
            UserSettings userSettings, FragmentHandler fragmentHandler, AppContextMenuManager shortcutMenuManager) {
        mScene = scene;
        mListeners = new ArrayList<>();
        Context context = mScene.getContext();
        mModel = new OpenFolderModel(context, storage, packageHandler, resourceHandler, badgeManager,
                folderManager, itemCreator);
        mPresenter = new OpenFolderPresenter(mScene, mModel, statisticsManager, dialogHandler,
                transferHandler, fragmentHandler, shortcutMenuManager);
        // The presenter is moved from any adapter it already observes onto this new one, so it
        // gets data changes only from the adapter it drives.
        mAdapter = new OpenFolderAdapter(mScene, mModel, mPresenter, userSettings);
        // Move the presenter's data observer registration over to the new adapter.
        if (mPresenter.mAdapter != null) {
            mPresenter.mAdapter.unregisterFolderDataObserver(mPresenter);
        }
        if (mAdapter != null) {
            mAdapter.registerFolderDataObserver(mPresenter);
        }
        mPresenter.mAdapter = mAdapter;
        // The background view covers the whole scene behind the folder; a click on it runs the
        // base handling and then closes with animation.
        mBgView = new OpenFolderBackgroundView(mScene) {
            @Override
            public void onClick(float x, float y) {
                super.onClick(x, y);
                // All clicks inside this view are actually outside the folder view.
                FolderOpener.this.close(true);
            }
        };
        LayoutUtils.enable3dDrawing(mBgView);
        mView = new OpenFolderView(mScene, focusManager);
        if (mView != null) {
            // Links presenter and view both ways, and makes the open_folder element the drop
            // target by tagging it with the presenter's drop target.
            mPresenter.mView = mView;
            mView.mListener = mPresenter.mOpenFolderViewListener;
            mPresenter.mDropTargetView = mPresenter.mView.findById(R.id.open_folder);
            mPresenter.mDropTargetView.setProperty("DropTarget.DropTarget", mPresenter.mDropTarget);
        }
        mListener = new OpenFolderPresenter.OpenFolderPresenterListener() {
            @Override
            public void onClose(boolean withAnimation) {
                // The flag check makes a repeated onClose do nothing. Listeners are called on a
                // copy, so they may add or remove listeners meanwhile; views and model go only
                // after all are told, and the scene is invalidated to redraw without the folder.
                if (mIsOpen) {
                    mIsOpen = false;
                    for (OpenFolderListener listener : new ArrayList<>(mListeners)) {
                        listener.onFolderClosed(withAnimation);
                    }
                    mView.removeFromScene();
                    mBgView.removeFromScene();
                    mModel.unload();
                    mScene.invalidate();
                }
            }

            @Override
            public void onFolderItemDragged(Item item) {
                // A drag start reaches observers as onFolderItemLongPressed.
                for (OpenFolderListener listener: mListeners) {
                    listener.onFolderItemLongPressed(item);
                }
            }

            @Override
            public void onFolderItemDropped() {
                for (OpenFolderListener listener: mListeners) {
                }
            }

            @Override
            public void onUninstall(Item item) {
                for (OpenFolderListener listener: mListeners) {
                    listener.onUninstall(item);
                }
            }
        };
        mPresenter.mListeners.add(mListener);
    }

    /**
     * Closes any open folder and unloads the folder model.
     */
    public void close(boolean withAnimation) {
        // A closed folder is left alone; otherwise the presenter closes it, and the teardown is in
        // mListener.onClose.
        if (mIsOpen) {
            mPresenter.close(withAnimation);
        }
    }

    public boolean onBackButtonPressed() {
        // Captured before closing, since closing can clear mIsOpen; the result tells the caller
        // whether an open folder consumed the press.
        boolean isOpen = mIsOpen;
        if (mIsOpen) {
            close(true);
        }
        return isOpen;
    }

    public void onTransferDropAnimationFinished() {
        // When a drop animation ends, the item the adapter held for it is cleared and passed to
        // onModelItemChanged; nothing happens when closed or when no item is pending.
        if (mIsOpen) {
            Item item = mAdapter.mDropAnimatedItem;
            if (item != null) {
                mAdapter.mDropAnimatedItem = null;
                mAdapter.onModelItemChanged(item);
            }
        }
    }

    public void open(FolderItemView folderItemView, int modes, Grid grid, String placement,
            AddItemListener additemListener) {
        // Skipped when a folder is already open, no view is given, or the presenter reports a
        // transfer in progress.
        if (mIsOpen || folderItemView == null) {
            return;
        }
        if (mPresenter.isInTransfer()) {
            return;
        }
        // Sizes are set for the placement before the items are loaded and bound.
        updateConfiguration(grid, placement);
        mPresenter.mAddItemListener = additemListener;
        // The view's item must be a FolderItem; any other type fails this cast.
        FolderItem folderItem = (FolderItem) folderItemView.mItem;
        mModel.load(folderItem);
        List<Item> items = mModel.getItems();
        // The adapter's list is replaced with the model's items and both positions reset to -1, so
        // nothing from an earlier opening carries over.
        mAdapter.mFolderItems.clear();
        mAdapter.mFolderItems.addAll(items);
        mAdapter.mHolePosition = -1;
        mAdapter.mOriginalPosition = -1;
        Scene scene = mScene;
        scene.findById(R.id.open_folder_layer).addChild(mBgView);
        mBgView.setSizeTo(mScene);
        mBgView.addChild(mView);
        mView.setAdapter(mAdapter);
        // The presenter keeps its own open flag; only when it is false are the modes stored, the
        // view opened from the tapped icon and, with accessibility enabled, an announcement sent.
        if (!mPresenter.mIsOpen) {
            mPresenter.mModes = modes;
            mPresenter.mView.open(folderItemView);
            mPresenter.mIsOpen = true;
            Accessibility accessibility = mPresenter.mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mPresenter.mContext.getString(R.string.home_accessibility_folder_opened));
            }
        }
        // Observers run on a copy of the list after mIsOpen is set, so they see the folder as
        // open.
        mIsOpen = true;
        for (OpenFolderListener listener: new ArrayList<>(mListeners)) {
            listener.onFolderOpen();
        }
    }

    public void addOpenFolderListener(OpenFolderListener listener) {
        // Null is ignored; a listener added twice is called twice.
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removeOpenFolderListener(OpenFolderListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    public void showRenameFolderDialog(FolderItemView folderItemView) {
        // Renaming is only offered while no folder is open and no transfer runs.
        if (mIsOpen || folderItemView == null || mPresenter.isInTransfer()) {
            return;
        }
        // If folder is closed, set the model folder item.
        // When folder is open then it is already set.
        if (!mModel.isLoaded()) {
            mModel.mClosedFolderItem = (FolderItem) folderItemView.mItem;
        }

        // Shown under the FOLDER_NAME tag with the folder's current name as starting text; the
        // dialog sends its result with the FOLDER_NAME action code.
        DialogFactory.showDialog(DialogFactory.Action.FOLDER_NAME.mDialogTag,
                FolderNameDialogFragment.newInstance(
                        DialogFactory.Action.FOLDER_NAME.mDialogActionCode,
                        folderItemView.getName()));
    }

    /**
     * Updates the folder item sizes and cell size from the grid and the placement.
     *
     * @param grid the grid
     * @param placement the placement
     */
    public void updateConfiguration(Grid grid, String placement) {
        if (mAdapter == null || mView == null) {
            return;
        }
        mAdapter.mGrid = grid;
        Resources resources = mAdapter.mContext.getResources();
        TypedValue value = new TypedValue();
        int textLines = resources.getInteger(R.integer.open_folder_item_text_lines);
        GridSizeSetting gridSize = mAdapter.mUserSettings.getGridSize();
        boolean landscapeScene = LayoutUtils.isLandscapeScene(mAdapter.mScene);
        int iconSize;
        int textSize;
        int maxTextSize;
        float iconLabelMargin;
        // Any placement other than "apptray" uses the desktop calculators and the user's desktop
        // grid data; the app tray uses the grid passed in. A null placement throws
        // NullPointerException.
        if (!placement.equals("apptray")) {
            // Only the desktop calculators take this flag, true when the resource allows more than
            // one text line.
            boolean multiLine = textLines > 1;
            GridData desktopGridData = mAdapter.mUserSettings.mDesktopGridData;
            int defaultIconSize = resources.getDimensionPixelSize(R.dimen.desktop_icon_image_size);
            int defaultTextSize = resources.getDimensionPixelSize(R.dimen.desktop_icon_label_text_size);
            // The calculated size is scaled by the user's icon scaling and rounded; for example 96
            // at 1.25 gives 120.
            iconSize = Math.round(DesktopIconLabelViewValueCalculator.getIconSize(desktopGridData, gridSize,
                    defaultIconSize, true, landscapeScene) * mAdapter.mUserSettings.mIconScaling);
            textSize = DesktopIconLabelViewValueCalculator.getTextSize(desktopGridData, gridSize,
                    defaultTextSize, multiLine, resources, landscapeScene);
            maxTextSize = DesktopIconLabelViewValueCalculator.getMaxTextSize(desktopGridData, gridSize,
                    multiLine, resources, landscapeScene);
            // The margin is read as a raw float, not converted to pixels, with references
            // resolved.
            resources.getValue(R.dimen.desktop_icon_label_margin, value, true);
            iconLabelMargin = value.getFloat();
        } else {
            int defaultIconSize = resources.getDimensionPixelSize(R.dimen.apptray_icon_image_size);
            int defaultTextSize = resources.getDimensionPixelSize(R.dimen.apptray_icon_label_text_size);
            iconSize = Math.round(AppTrayIconLabelViewValueCalculator.getIconSize(grid, gridSize,
                    defaultIconSize, landscapeScene) * mAdapter.mUserSettings.mIconScaling);
            textSize = AppTrayIconLabelViewValueCalculator.getTextSize(grid, gridSize, defaultTextSize,
                    resources, landscapeScene);
            maxTextSize = AppTrayIconLabelViewValueCalculator.getMaxTextSize(grid, gridSize, resources,
                    landscapeScene);
            resources.getValue(R.dimen.apptray_icon_label_margin, value, true);
            iconLabelMargin = value.getFloat();
        }
        int color = ContextCompat.getColor(mAdapter.mContext, R.color.open_folder_item_text_color);
        mAdapter.mPageItemViewUpdater.setIconLabelViewValues(textLines, textSize, maxTextSize, color, 0,
                iconSize, iconLabelMargin);

        // Cell size is derived from the icon and label values now set on the updater.
        PageItemViewUpdater updater = mAdapter.mPageItemViewUpdater;
        float cellIconSize = updater.mIconSize;
        // Width is 1.2 times the icon size; height is icon plus margin plus text size times 1.3
        // per line, all times 1.1, each truncated to an int. For icon 100, margin 8, text 30 and 2
        // lines: width 120, height 186 times 1.1 = 204.6, stored as 204.
        CellSize cellSize = new CellSize((int) (1.2f * cellIconSize),
                (int) ((cellIconSize + updater.mIconLabelMargin
                        + updater.mTextSize * 1.3 * updater.mTextLines) * 1.1f));
        mView.mGridView.updateConfiguration(cellSize);
    }
}
