package com.velnenor.home.model;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.stage.StageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the user setting that hides a function icon (the app tray icon) to the models: a hidden
 * icon is removed from the stage and the desktop, and an icon that is shown but missing is put
 * back at the center of the stage.
 */
public final class FunctionIconHandler {

    private FunctionIconHandler() {
    }

    /**
     * Applies the setting of a function icon on the stage and desktop models.
     *
     * @param desktopModel the desktop model.
     * @param functionType the type of the function icon, e.g. "apptray".
     * @param application the application, which holds the stage model.
     * @param onStartup true when called while home starts and the models may still be loading;
     *        the setting is then applied once they are loaded. Otherwise it is applied at once.
     * @param hide true if the icon is to be hidden.
     */
    public static void applyFunctionItemUserSettingOnModels(final DesktopModel desktopModel,
            final String functionType, final HomeApplication application, boolean onStartup,
            final boolean hide) {
        final StageModel stageModel = application.mStageModel;
        final List<Model> models = new ArrayList<>(2);
        if (stageModel != null) {
            models.add(stageModel);
        }
        if (desktopModel != null) {
            models.add(desktopModel);
        }
        if (models.isEmpty()) {
            return;
        }

        Runnable apply = () -> {
            if (hide) {
                for (Model model : models) {
                    if (!model.mIsDestroyed) {
                        model.removeFunctionIcon(functionType);
                    }
                }
            } else if (stageModel != null && !stageModel.mIsDestroyed) {
                InternalFunctionItem functionItem =
                        new InternalFunctionItem(functionType, application);
                for (Model model : models) {
                    if (model.existsInItemListOrInFolder(functionItem)) {
                        return;
                    }
                }
                // A full stage first folds two of its items into a folder to make room.
                List<Item> removedItems = stageModel.compressModelForAddingApptrayIcon();
                functionItem.setLocation(new ItemLocation(0, 0));
                boolean added = stageModel.addInternalFunctionAtCenterPosition(functionItem);
                if (added) {
                    stageModel.loadItemResource(functionItem);
                }
                if (added || !removedItems.isEmpty()) {
                    stageModel.updateModel(new ArrayList<>(removedItems));
                }
            }
        };

        if (onStartup) {
            Model.waitForModelsToBeLoaded(models, apply);
        } else {
            apply.run();
        }
    }
}
