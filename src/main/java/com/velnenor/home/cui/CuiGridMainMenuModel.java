/*
 * Supplies the customization main menu. The constructor reads two flags once, the large-menu
 * resource and whether themes are enabled; load then posts a worker task whose onExecute builds
 * the items into a task-local list, and onFinish appends them to mGridItems and calls setLoaded.
 * Each entry pairs an icon bitmap with its string label and a label bitmap, and gets a distinct
 * grid item type number. The large menu always has six entries, with shortcuts taking the themes
 * slot when themes are off; the small menu has four or five.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.R;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.runtimeskinning.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid model that will take care of fetching the icons and labels to this grid.
 */
public final class CuiGridMainMenuModel extends CuiGridModel {

    /**
     * Read once in the constructor, so the menu shape of this instance stays fixed even if the
     * resource or theme setting changes later.
     */
    final boolean mEnableLargeMenu;

    final boolean mEnableThemes;

    /**
     * @param context The context.
     * @param packageHandler The package handler.
     */
    public CuiGridMainMenuModel(Context context, PackageHandler packageHandler) {
        // Grid type 1 makes CuiGridHandler use the main menu column, row and cell dimensions.
        super(context, CuiGridHandler.getGrid(1, context),
                packageHandler);

        mEnableLargeMenu = context.getResources().getBoolean(R.bool.cui_enable_large_main_menu);
        mEnableThemes = ThemeUtils.isThemesEnabled(context);
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {

            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();

            @Override
            public void onExecute() {
                // Items are added in cell order, so the order of these calls is the order the menu
                // shows.
                if (mEnableLargeMenu) {
                    addGridItem(R.drawable.cust_bar_large_widgets,
                            R.string.home_cui_menu_widgets_txt,
                            1);

                    addGridItem(R.drawable.cust_bar_large_wallpapers,
                            R.string.home_cui_menu_wallpapers_txt,
                            2);

                    if (mEnableThemes) {
                        addGridItem(R.drawable.cust_bar_large_themes,
                                R.string.home_cui_menu_themes_txt,
                                3);
                    } else {
                        // Only the large menu substitutes shortcuts (type 18) when themes are off,
                        // which keeps it at six entries.
                        addGridItem(R.drawable.cust_bar_large_shortcuts,
                                R.string.home_cui_menu_shortcuts_txt,
                                18);
                    }

                    addGridItem(R.drawable.cust_bar_large_transitions,
                            R.string.home_cui_main_menu_transitions_txt,
                            6);

                    // The grid-size entry (type 5) exists only in the large menu.
                    addGridItem(R.drawable.cust_bar_large_gridsize,
                            R.string.home_cui_main_menu_grid_txt,
                            5);

                    addGridItem(R.drawable.cust_bar_large_settings,
                            R.string.home_cui_main_menu_settings_txt,
                            4);
                } else {
                    addGridItem(R.drawable.cust_bar_widgets,
                            R.string.home_cui_menu_widgets_txt,
                            1);

                    addGridItem(R.drawable.cust_bar_wallpapers,
                            R.string.home_cui_menu_wallpapers_txt,
                            2);

                    // With themes off the small menu simply drops the entry and has four items.
                    if (mEnableThemes) {
                        addGridItem(R.drawable.cust_bar_themes,
                                R.string.home_cui_menu_themes_txt,
                                3);
                    }

                    addGridItem(R.drawable.cust_bar_transitions,
                            R.string.home_cui_main_menu_transitions_txt,
                            6);

                    addGridItem(R.drawable.cust_bar_settings,
                            R.string.home_cui_main_menu_settings_txt,
                            4);
                }
            }

            @Override
            public void onFinish() {
                // The list is copied into the shared mGridItems only here, once the whole set has
                // been built, and setLoaded follows.
                mGridItems.addAll(gridItems);
                setLoaded();
            }

            // Builds one 1 by 1 item with no bound Item and no secondary bitmap, loading both icon
            // and label from resources at call time.
            private void addGridItem(int iconRes, int stringId, int gridItemType) {
                Resources res = mContext.getResources();
                Bitmap icon = ResourceUtils.getBitmap(mContext, iconRes);
                String label = res.getString(stringId);
                Bitmap labelBitmap = createBitmapFromLabel(label, 1);
                CuiGridLabelAndIconResource labelAndIcon =
                        new CuiGridLabelAndIconResource(labelBitmap, label, icon, null);
                gridItems.add(new CuiGridItem(
                        gridItemType, labelAndIcon,
                        null, 1, 1));
            }
        });
    }

    @Override
    public boolean shouldGridItemIndexFollowRowPosition(boolean enteredPreviousGridModel) {
        // Always false for this menu, whatever the enteredPreviousGridModel argument is.
        return false;
    }
}
