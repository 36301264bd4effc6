/*
 * Handles drops onto the delete zone view. enter dims and tints the dragged image and the zone's
 * label and icon, then announces the target. drop deletes right away, or shows a confirmation
 * dialog first for a folder. exit restores the image and dismisses any open dialog. The mIsDropped
 * flag is cleared by enter and set by drop; exit plays the zone's exit animation only while it is
 * false, because after a drop the delete path or the dialog's cancel path plays that animation
 * instead.
 */
package com.velnenor.home.deletearea;

import android.graphics.Paint;
import android.view.accessibility.AccessibilityEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.R;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.folder.FolderDeleteDialogFragment;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;

// Drop target that deletes items dropped onto the delete area
public final class DeleteAreaDropTarget implements DropTarget {
    final DeleteDropZoneView mView;
    /**
     * Holds the same view as mView, assigned in the constructor; every method after the
     * constructor uses this field.
     */
    final DeleteDropZoneView mDeleteAreaView;
    final DialogHandler mDialogHandler;

    /**
     * Confirmation dialog for a pending folder drop; null when none is open, and cleared by onOk,
     * onCancel or exit.
     */
    FolderDeleteDialogFragment mFolderDeleteDialogFragment;

    /**
     * True from a drop until the next enter; while set, exit leaves the zone's exit animation to
     * the drop or cancel path.
     */
    private boolean mIsDropped;

    public DeleteAreaDropTarget(DeleteDropZoneView view, DialogHandler dialogHandler) {
        mView = view;
        mDialogHandler = dialogHandler;
        mDeleteAreaView = mView;
    }

    @Override
    public final void drop(final Transferable transferable, int inputMode,
            final Image transferImage, final DropCallback dropCallback) {
        final Component dropped = transferable.getComponent();
        mIsDropped = true;

        // Folders ask for confirmation unless input mode flag 8 is set
        if (transferable.getItem() instanceof FolderItem && (inputMode & 8) != 8) {
            // Kept in a field so that exit can dismiss the dialog while it is still waiting for an
            // answer.
            mFolderDeleteDialogFragment =
                    FolderDeleteDialogFragment.newInstance(new FolderDeleteDialogFragment.DialogListener() {
                        @Override
                        public void onOk() {
                            finishDeleteDrop(transferImage, dropCallback, dropped);
                            mFolderDeleteDialogFragment = null;
                        }

                        @Override
                        public void onCancel() {
                            // Cancel reports result 0 with no event and plays the zone's exit
                            // animation here, because mIsDropped is already true at this point.
                            dropCallback.dropFinished(0, null);
                            mDeleteAreaView.exit(null);
                            mFolderDeleteDialogFragment = null;
                        }
            }, mDialogHandler);

            // Shown under the dialog tag of the DELETE_FOLDER action.
            DialogFactory.showDialog(DialogFactory.Action.DELETE_FOLDER.mDialogTag,
                    mFolderDeleteDialogFragment);
        } else {
            // Reached for non-folders, or for folders when bit 8 of inputMode is set; for example
            // inputMode 9 gives 9 & 8 = 8, so the dialog is skipped.
            finishDeleteDrop(transferImage, dropCallback, dropped);
        }
    }

    @Override
    public final boolean enter(Transferable transferable, Image transferImage, TransferEvent event) {
        Paint paint = transferImage.getPaint();
        // Dims the dragged image to 136 of 255 alpha while it is over the zone.
        paint.setAlpha(136);
        // A color filter the image already has is kept; the zone's filter is applied only when the
        // image has none.
        if (paint.getColorFilter() == null) {
            paint.setColorFilter(mDeleteAreaView.getColorFilter());
        }

        mDeleteAreaView.mRemoveLabel.getPaint().setColorFilter(mDeleteAreaView.getColorFilter());
        mDeleteAreaView.mDeleteIcon.getPaint().setColorFilter(mDeleteAreaView.getColorFilter());

        // Cleared so that leaving without a drop plays the zone's exit animation.
        mIsDropped = false;
        // Announce that dropping here deletes the item
        Scene scene = mDeleteAreaView.getScene();
        Accessibility accessibility = scene.getAccessibility();
        if (accessibility.isEnabled()) {
            String description = scene.getContext().getString(R.string.home_accessibility_Drop_to_delete);
            accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, description);
        }
        return true;
    }

    @Override
    public final void over(Transferable transferable, TransferView transferView, TransferEvent event) {
    }

    @Override
    public final boolean yield(TransferEvent event) {
        return false;
    }

    @Override
    public final void exit(Image transferImage) {
        // Leaving the zone closes any pending folder confirmation and forgets it.
        if (mFolderDeleteDialogFragment != null) {
            mFolderDeleteDialogFragment.dismiss();
            mFolderDeleteDialogFragment = null;
        }

        Paint paint = transferImage.getPaint();
        // Restores full opacity and removes any color filter, including one the image carried
        // before enter.
        paint.setAlpha(255);
        if (paint.getColorFilter() != null) {
            paint.setColorFilter(null);
        }

        if (!mIsDropped) {
            mDeleteAreaView.exit(null);
        }
    }

    /**
     * Chains two animations: the zone's drop animation, then its exit animation, and only after
     * both finish reports result 1 with DropEvent(2) to the callback.
     */
    void finishDeleteDrop(final Image transferImage, final DropCallback dropCallback,
            final Component dropped) {
        // Only page item views get the trashed announcement, which includes the item's name.
        if (dropped instanceof PageItemView) {
            Scene scene = mDeleteAreaView.getScene();
            Accessibility accessibility = scene.getAccessibility();
            if (accessibility.isEnabled()) {
                String description = String.format(scene.getContext()
                        .getString(R.string.home_accessibility_item_trashed), dropped.getName());
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, description);
            }
        }
        mDeleteAreaView.dropItem(transferImage, new Animation.Listener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(Animation animation) {
                mDeleteAreaView.exit(new Animation.Listener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinish(Animation animation) {
                        dropCallback.dropFinished(1, new DropEvent(2));
                    }
                });
            }
        });
    }
}
