/*
 * Builds the grid-size menu: load posts a worker task that walks every GridSizeSetting, keeps
 * those whose string equals an entry of the possible_sorted_grid_sizes array, and turns each into
 * a highlight item with the setting's drawable as background and a "columns x rows" label. Items
 * gather in a task-local list and are appended to mGridItems only in onFinish, after which
 * setLoaded is called. getHighlightId maps a grid position back to the setting's index, so a
 * chosen cell identifies its grid size.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.R;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.settings.GridSizeSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The grid model that will take care of fetching the icons and labels to this grid.
 */
public final class CuiGridGridSizeModel extends CuiGridModel {
    public CuiGridGridSizeModel(Context context, PackageHandler packageHandler) {
        // Grid type 5 makes CuiGridHandler size the grid from the length of the same string array
        // that filters the settings below.
        super(context, CuiGridHandler.getGrid(5, context),
                packageHandler);
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {

            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();

            @Override
            public void onExecute() {
                Resources res = mContext.getResources();
                String[] possibleSortedGridSizes = res.getStringArray(
                        R.array.possible_sorted_grid_sizes);
                // The outer loop runs over the settings, so cell order follows
                // GridSizeSetting.values() and the array only decides which settings appear.
                for (GridSizeSetting gridSize : GridSizeSetting.values()) {
                    for (String gridSizePlain : possibleSortedGridSizes) {
                        String gridSizeString = gridSize.getString(res);
                        // The break after a match adds each setting at most once, even if the
                        // array lists the same string twice; a setting with no match gets no cell.
                        if (gridSizeString.equals(gridSizePlain)) {
                            int iconRes = gridSize.mDrawableResId;
                            // A setting with 4 columns and 5 rows yields the text "4x5", formatted
                            // with the device locale.
                            String gridSizeTxt =
                                    String.format(Locale.getDefault(), "%dx%d",
                                            gridSize.mNumberOfColumns, gridSize.mNumberOfRows);
                            int id = gridSize.mIndex;
                            Bitmap background =
                                    ResourceUtils.getBitmap(mContext, iconRes);

                            Bitmap labelBitmap = createBitmapFromLabel(gridSizeTxt, 1);

                            CuiGridLabelAndIconResource res1 =
                                    new CuiGridLabelAndIconResource(labelBitmap, gridSizeTxt,
                                            background, null);

                            // The setting's index is kept as the highlight id so getHighlightId
                            // can report which size a cell stands for.
                            gridItems.add(new CuiGridHighlightItem(11, res1, id));
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                mGridItems.addAll(gridItems);
                setLoaded();
            }
        });
    }

    @Override
    public boolean shouldGridItemIndexFollowRowPosition(boolean enteredPreviousGridModel) {
        return false;
    }

    /**
     * @param position The position of the item.
     * @return The id which this grid size instance is associated with. If this view does not contain
     *         a highlight id, {@link Integer#MAX_VALUE} will be returned.
     */
    @Override
    public int getHighlightId(int position) {
        // The position must lie within mGridItems; List.get throws for any other value.
        CuiGridItem gridItem = mGridItems.get(position);
        if (gridItem instanceof CuiGridHighlightItem) {
            return ((CuiGridHighlightItem)gridItem).mHighlightId;
        }
        return Integer.MAX_VALUE;
    }
}
