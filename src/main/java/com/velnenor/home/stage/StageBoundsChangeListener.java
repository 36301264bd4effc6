/*
 * On each size change, gives the presenter's drop target the new width and double the height, then
 * re-places it through the presenter.
 */
package com.velnenor.home.stage;

import com.velnenor.flix.components.ComponentListeners;

final class StageBoundsChangeListener implements ComponentListeners.BoundsChangeListener {

    private final StagePresenter presenter;

    StageBoundsChangeListener(StagePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSizeChanged(float width, float height) {
        presenter.mDropTarget.setSize(width, height * 2);
        presenter.layoutDropTarget();
    }
}
