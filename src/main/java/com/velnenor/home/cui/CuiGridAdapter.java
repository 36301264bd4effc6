/*
 * Adapts a CuiGridModel to the grid view. The constructor registers a model listener that forwards
 * item changes, appends and full loads to the view observable. The adapter also computes the
 * grid's total extent from the model's item count and cell sizes.
 */
package com.velnenor.home.cui;

import com.velnenor.flix.components.Scene;

import java.util.List;

public final class CuiGridAdapter extends CuiGridViewBaseAdapter {

    final CuiGridModel mModel;
    CuiGridItemView.CuiGridItemEventListener mCuiGridItemEventListener;
    final Scene mScene;

    public CuiGridAdapter(Scene scene,
            CuiGridModel model, CuiGridItemView.CuiGridItemEventListener cuiGridItemEventListener) {
        mScene = scene;
        mModel = model;
        mCuiGridItemEventListener = cuiGridItemEventListener;

        mModel.addModelListener(new CuiGridModel.CuiGridModelListener() {
            @Override
            public void onModelItemChanged(int gridItemIndex) {
                mObservable.viewChanged(gridItemIndex);
            }

            @Override
            public void onModelItemsAppended(List<? extends CuiGridItem> newItems) {
                mObservable.notifyItemsAppended(newItems);
            }

            @Override
            public void onModelLoaded() {
                mObservable.notifyChanged();
            }
        });
    }

    public final float getTotalHeight() {
        // Rounds rows up: 10 items in 3 columns give 10 / 3 = 3 plus 1 for the remainder, so 4
        // rows times the cell height.
        int el = mModel.getGridItemCount() % mModel.getNumberOfColumns() > 0 ? 1 : 0;
        return (mModel.getGridItemCount() / mModel.getNumberOfColumns() + el)
                * mModel.getCellHeight();
    }

    public final float getTotalWidth() {
        // Same rounding by rows for a horizontal layout: 10 items in 4 rows give 2 + 1 = 3 columns
        // times the cell width.
        int el = mModel.getGridItemCount() % mModel.getNumberOfRows() > 0 ? 1 : 0;
        return (mModel.getGridItemCount() / mModel.getNumberOfRows() + el)
                * mModel.getCellWidth();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The listener is dropped after the base teardown so the adapter no longer holds it.
        mCuiGridItemEventListener = null;
    }

    public final boolean shouldGridItemIndexFollowRowPosition(boolean isPortrait) {
        return mModel.shouldGridItemIndexFollowRowPosition(isPortrait);
    }

}
