package com.velnenor.home.apptray;

import com.velnenor.flix.util.Animation;

/**
 * Makes the drop zone visible and keeps it disabled while the show animation runs.
 */
final class AppTrayDropZoneShowListener implements Animation.Listener {

    final AppTrayDropZonePresenter presenter;

    /**
     * Constructor.
     *
     * @param presenter The presenter
     */
    AppTrayDropZoneShowListener(AppTrayDropZonePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onStart() {
        // Keeps the drop target from notifying the listener while the zone slides in. onFinish
        // turns it back on.
        presenter.mDropTarget.mEnableDropZone = false;
        presenter.mDropZone.setVisible(true);
    }

    @Override
    public void onFinish(Animation animation) {
        presenter.mDropTarget.mEnableDropZone = true;
    }
}
