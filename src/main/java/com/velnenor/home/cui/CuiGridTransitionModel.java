/*
 * Lists each page-transition option from UserSettings.PageTransition as one grid cell in the grid
 * of type 6. The cell's highlight id is the option's enum ordinal, which getHighlightId reports.
 * Unlike the shortcut model, the icon and label bitmaps are made inside the worker task, so items
 * are complete when setLoaded() fires.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.settings.UserSettings;

import java.util.ArrayList;
import java.util.List;

public final class CuiGridTransitionModel extends CuiGridModel {

    public CuiGridTransitionModel(Context context, PackageHandler packageHandler) {
        super(context, CuiGridHandler.getGrid(6, context), packageHandler);
    }

    @Override
    public int getHighlightId(int index) {
        CuiGridItem item = getGridItem(index);
        // Cells made by load() are CuiGridHighlightItem; any other item falls back to the base
        // value, Integer.MAX_VALUE.
        return (item instanceof CuiGridHighlightItem)
                ? ((CuiGridHighlightItem) item).mHighlightId : super.getHighlightId(index);
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public boolean shouldGridItemIndexFollowRowPosition(boolean isInverted) {
        return false;
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {
            private final List<CuiGridItem> gridItems = new ArrayList<>();

            @Override
            public void onExecute() {
                Resources resources = mContext.getResources();
                for (UserSettings.PageTransition transition : UserSettings.PageTransition.values()) {
                    int resId = transition.mIconResId;
                    String label = resources.getString(transition.mTitleResId);
                    // The ordinal is the highlight id, so the third declared transition gives id
                    // 2.
                    int id = transition.ordinal();

                    Bitmap icon = ResourceUtils.getBitmap(mContext, resId);
                    Bitmap labelBitmap = createBitmapFromLabel(label, Typeface.BOLD);
                    CuiGridLabelAndIconResource resource =
                            new CuiGridLabelAndIconResource(labelBitmap, label, icon,
                                    null /* highlight */);

                    // Item type 12 marks a transition cell.
                    gridItems.add(new CuiGridHighlightItem(12, resource,
                            id));
                }
            }

            @Override
            public void onFinish() {
                mGridItems.addAll(gridItems);
                setLoaded();
            }
        });
    }
}
