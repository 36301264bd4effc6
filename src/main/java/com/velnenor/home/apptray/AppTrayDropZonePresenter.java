/*
 * Shows and hides the apptray drop zone and turns drags over its drop area into a single listener
 * call. The constructor registers an inner drop target on the view's drop area. Entering or
 * hovering calls the listener with the transfer once, then a latch stays closed until the drag
 * exits; the show listener also holds it closed while the zone animates in. A drop completes at
 * once without placing anything. Closing either slides the zone up and hides it at the end, or
 * hides it straight away, after stopping any running show or close task.
 */
package com.velnenor.home.apptray;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;

/**
 * Presents the apptray drop zone and forwards drags entering it to a listener.
 */
public final class AppTrayDropZonePresenter {

    /**
     * Also read by the drop target for its desktop-full flag, which blocks listener calls while
     * the full message shows.
     */
    final AppTrayDropZoneView mDropZone;

    /* package. */ final ApptrayDropZoneTarget mDropTarget = new ApptrayDropZoneTarget();

    final Scene mScene;

    /* package */ AppTrayDropZoneListener mDropZoneListener;

    private ComponentAnimation mCloseAnimation = null;

    /* package */ ComponentAnimation mShowAnimation = null;

    /* package */ final int mTopOffset;

    public interface AppTrayDropZoneListener {
        void onEnterDropZone(Transferable transfer);
    }

    /* package. */ final class ApptrayDropZoneTarget implements DropTarget {

        /**
         * Latch for one listener call per visit: cleared on the first enter or over, set again by
         * exit and by the show listener's finish.
         */
        boolean mEnableDropZone = true;

        @Override
        public void over(Transferable transfer, TransferView source, TransferEvent event) {
            // Same guard as enter, so a drag that begins inside the area or arrives after the
            // latch reopens still triggers the listener, but only once.
            if (mEnableDropZone && mDropZoneListener != null && !mDropZone.mIsShowingDesktopFull) {
                mEnableDropZone = false;
                transfer.setIsCancellable();
                mDropZoneListener.onEnterDropZone(transfer);
            }
        }

        @Override
        public boolean yield(TransferEvent dragEvent) {
            return false;
        }

        @Override
        public void drop(Transferable transfer, int offset, Image dragOffsetIcon,
                DropCallback callback) {
            // Finishes the drop at once with 0 and null, so this zone never takes the item itself.
            callback.dropFinished(0, null);
        }

        @Override
        public void exit(Image dragOffsetIcon) {
            // Reopens the latch so the next entry notifies the listener again.
            mEnableDropZone = true;
        }

        @Override
        public boolean enter(Transferable transfer, Image dragOffsetIcon,
                DropTarget.TransferEvent event) {
            if (mEnableDropZone && mDropZoneListener != null &&
                    !mDropZone.mIsShowingDesktopFull) {
                mEnableDropZone = false;
                transfer.setIsCancellable();
                mDropZoneListener.onEnterDropZone(transfer);
            }
            // Accepts the drag even when no listener call was made, such as a closed latch, no
            // listener, or a full desktop.
            return true;
        }
    }

    /**
     * @param scene The scene.
     * @param dropZoneView The drop zone view this presenter controls.
     */
    public AppTrayDropZonePresenter(Scene scene, AppTrayDropZoneView dropZoneView) {
        mScene = scene;
        mDropZone = dropZoneView;
        // The drop area, not the whole view, carries the target, so drags are caught over its
        // larger area.
        mDropZone.mDropArea.setProperty("DropTarget.DropTarget", mDropTarget);
        // Always 0 here, so the close slide moves the zone up by exactly its own height.
        mTopOffset = 0;
    }

    /**
     * @param listener Told when a drag enters the drop zone, or null.
     */
    public void setDropZoneListener(AppTrayDropZoneListener listener) {
        mDropZoneListener = listener;
    }

    /**
     * Hides the drop zone.
     *
     * @param vertical True to slide the drop zone out upwards, false to hide it at once.
     */
    public void close(boolean vertical) {
        // Removes any show or close task first so two animations never drive the same Y at once.
        stopAnimationsIfNeeded();
        if (vertical) {
            mCloseAnimation = new ComponentAnimation(mDropZone, 200);
            // Example: at Y 0 with height 120, the zone slides from 0 to -120 in 200 ms.
            final float closeY = mDropZone.getY() - mDropZone.getHeight() - mTopOffset;
            mCloseAnimation.setY(mDropZone.getY(), closeY);
            mCloseAnimation.addListener(new Animation.Listener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish(Animation animation) {
                    // Hidden only when the slide ends, so the zone stays visible while it moves
                    // out.
                    mDropZone.setVisible(false);
                }
            });
            mCloseAnimation.setInterpolator(HomeAnimationUtils.getAccelerateInterpolator());
            mScene.addTask(mCloseAnimation);
        } else {
            mDropZone.setVisible(false);
        }
    }

    /**
     * Clears each reference after removing it, so a second call, or close after the tasks end,
     * does nothing to them.
     */
    final void stopAnimationsIfNeeded() {
        if (mCloseAnimation != null) {
            mScene.removeTask(mCloseAnimation);
            mCloseAnimation = null;
        }
        if (mShowAnimation != null) {
            mScene.removeTask(mShowAnimation);
            mShowAnimation = null;
        }
    }
}
