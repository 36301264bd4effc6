package com.velnenor.home.stage;

import android.content.Context;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.stage.dynamic.DynamicStageAdapter;
import com.velnenor.home.stage.dynamic.DynamicStageHintPositionCalculator;
import com.velnenor.home.stage.dynamic.DynamicStageView;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.transfer.TransferView;

/**
 * The stage, the dock under the desktop pages. It joins the application's stage model to its
 * presenter, adapter, view and drop target. The desktop adds {@link #mStageView} to the scene.
 */
public final class Stage {

    public final StageModel mStageModel;
    public final StagePresenter mStagePresenter;
    public final StageAdapter mStageAdapter;
    public final DynamicStageView mStageView;

    private final Scene mScene;
    private final UserSettings mUserSettings;

    /**
     * The stage grid, shared by the view, adapter and presenter; the view picks its values.
     */
    private final Grid mGrid;

    private final StageBoundsChangeListener mBoundsChangeListener;

    public Stage(Scene scene, Context applicationContext, PackageHandler packageHandler,
            ResourceHandler resourceHandler, StatisticsManager statisticsManager, Grid grid,
            TransferView transferView, ItemCreator itemCreator, FolderOpener folderOpener,
            UserSettings userSettings, IntentHandler intentHandler, DialogHandler dialogHandler,
            FragmentHandler fragmentHandler, DownUpSwipeGestureDetector downUpSwipeGestureDetector,
            AppContextMenuManager appContextMenuManager) {
        mScene = scene;
        mUserSettings = userSettings;
        mGrid = grid;

        HomeApplication application = (HomeApplication) applicationContext;
        application.createStageModels();
        mStageModel = application.mStageModel;
        mStageModel.setResourceHandler(resourceHandler);

        mStagePresenter = new StagePresenter(scene, mStageModel, statisticsManager, grid,
                transferView, itemCreator, packageHandler, intentHandler, dialogHandler,
                fragmentHandler, userSettings, appContextMenuManager);
        mStagePresenter.setFolderOpener(folderOpener);

        mStageAdapter = new DynamicStageAdapter(userSettings, mStageModel, scene,
                mStagePresenter, grid);
        mStageModel.addModelObserver(mStageAdapter);

        mStageView = new DynamicStageView(scene, grid, userSettings, downUpSwipeGestureDetector);
        mStageView.setAdapter(mStageAdapter);

        // Connect the presenter and its drop target to the view and the adapter.
        mStagePresenter.mStageView = mStageView;
        mStagePresenter.mAdapter = mStageAdapter;
        mStagePresenter.setPageViewGroup(mStageView);
        StageDropTarget dropTarget = mStagePresenter.mDropTarget;
        dropTarget.mStageView = mStageView;
        dropTarget.mAdapter = mStageAdapter;
        dropTarget.mStageHintPositionCalculator =
                new DynamicStageHintPositionCalculator(mStageAdapter);
        // The drop target follows the stage: as wide, twice as tall, and placed on it whenever
        // the stage changes size.
        mStageView.addChild(dropTarget);
        mBoundsChangeListener = new StageBoundsChangeListener(mStagePresenter);
        mStageView.getListeners().addListener(mBoundsChangeListener);
    }

    /**
     * Fits the stage to the desktop grid.
     *
     * @param desktopGrid The grid of the desktop pages, also used by folders opened from the
     *        stage.
     * @param gridData The desktop grid data the stage aligns its icons to.
     */
    public void updateConfiguration(Grid desktopGrid, GridData gridData) {
        mStageView.mDesktopGrid = gridData;
        mGrid.set(StageGridHandler.getDefaultStageGrid(mScene, gridData));
        mStagePresenter.mOpenFolderGrid = desktopGrid;
        mStageAdapter.updateConfiguration(mGrid);
        mStagePresenter.updateConfiguration(mGrid);
        mStageView.updateConfiguration(mGrid);
        mStagePresenter.layoutDropTarget();
    }

    /**
     * Shows or hides the stage at once, ending any fade that runs.
     *
     * @param visible True to show the stage.
     */
    public void setAlwaysVisible(boolean visible) {
        if (visible) {
            mStagePresenter.show(false);
        } else {
            mStagePresenter.hide(false);
        }
    }

    public void onDetach() {
        mStageView.onDetach();
    }

    /**
     * Lets go of the model, which outlives the stage in the application.
     */
    public void onDestroy() {
        mStagePresenter.stopAnimationsIfNeeded();
        mStageView.getListeners().removeListener(mBoundsChangeListener);
        mStageModel.removeModelObserver(mStageAdapter);
        mUserSettings.removeUserSettingsListener(mStageAdapter.mUserSettingsListener);
        mStageView.setAdapter(null);
        mStagePresenter.onDestroy();
    }
}
