/*
 * Listens to the animation that takes the notification menu out of an app context menu and sets
 * the final layout when it ends. On start, it clips the notification view to the menu's outline
 * and hides the pointer arrow. On end, it hides the notification view, resizes and moves the menu
 * wrapper, and then pads and shows the arrow again. End and cancel both clear the menu's reference
 * to the running animation.
 */
package com.velnenor.home.shortcut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;

final class RemoveNotificationMenuAnimationListener extends AnimatorListenerAdapter {
    final AppContextMenuView appContextMenuView;
    final View notificationMenuView;
    final AppContextMenuOutlineProvider outlineProvider;
    final View shortcutMenuView;
    final ViewWrapper viewWrapper;
    final float newMenuHeight;
    final float distanceToMoveMenu;

    @Override
    public final void onAnimationCancel(Animator animator) {
        // Cancel only drops the reference, so the clipping and the hidden arrow set in
        // onAnimationStart stay in place.
        this.appContextMenuView.mRemoveNotificationMenuAnimation = null;
    }

    RemoveNotificationMenuAnimationListener(AppContextMenuView appContextMenuView, View notificationMenuView, AppContextMenuOutlineProvider appContextMenuOutlineProvider, View shortcutMenuView, ViewWrapper viewWrapper, float newMenuHeight, float distanceToMoveMenu) {
        this.appContextMenuView = appContextMenuView;
        this.notificationMenuView = notificationMenuView;
        this.outlineProvider = appContextMenuOutlineProvider;
        this.shortcutMenuView = shortcutMenuView;
        this.viewWrapper = viewWrapper;
        this.newMenuHeight = newMenuHeight;
        this.distanceToMoveMenu = distanceToMoveMenu;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // Restores the default background outline and turns off the clipping set at start before
        // the view is hidden.
        this.notificationMenuView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        this.notificationMenuView.setClipToOutline(false);
        this.notificationMenuView.setVisibility(View.GONE);
        this.shortcutMenuView.setTranslationY(0);
        // The height is rounded to whole pixels, so 240.6 becomes 241.
        this.viewWrapper.setHeight(Math.round(this.newMenuHeight));
        // The sign of the move follows the alignment: 1 moves by +distance and any other value by
        // -distance.
        if (this.appContextMenuView.mNotificationMenuAlignment == 1) {
            this.viewWrapper.move(0, this.distanceToMoveMenu);
        } else {
            this.viewWrapper.move(0, -this.distanceToMoveMenu);
        }
        Layouter.snapToPixel(this.viewWrapper);
        // The double negative means this branch runs only for placement 2 or 3.
        if (!(this.appContextMenuView.mContextMenuPlacement != 3 && this.appContextMenuView.mContextMenuPlacement != 2)) {
            // Offset the pointer arrow so it keeps pointing at its world position after the resize.
            float pointerToVerticalCenterDistance = (this.viewWrapper.getWorldY() + this.viewWrapper.getPointY(0.5f, 0)) - this.appContextMenuView.mPointerWorldPositionY;
            float absolutePointerDistance = Math.abs(pointerToVerticalCenterDistance);
            boolean isPointerPositionedAboveMenuCenter = pointerToVerticalCenterDistance < 0.0f;
            int topPadding;
            int bottomPadding;
            if (isPointerPositionedAboveMenuCenter) {
                // The padding is twice the distance so that content centred in the arrow view
                // shifts by the whole distance. For example, a centre at 100 and a pointer at 130
                // give -30, so the top padding is 60 and the bottom padding is 0.
                topPadding = Math.round(absolutePointerDistance) * 2;
                bottomPadding = 0;
            } else {
                bottomPadding = Math.round(absolutePointerDistance) * 2;
                topPadding = 0;
            }
            this.appContextMenuView.mPointerArrow.setPadding(this.appContextMenuView.mPointerArrow.getPaddingLeft(), topPadding, this.appContextMenuView.mPointerArrow.getPaddingRight(), bottomPadding);
            this.appContextMenuView.mPointerArrow.setVisibility(View.VISIBLE);
        }
        this.appContextMenuView.mPointerArrow.setVisibility(View.VISIBLE);
        this.appContextMenuView.updatePointerColor();
        // The alignment is reset only after the move above has read it.
        this.appContextMenuView.mNotificationMenuAlignment = 3;
        this.appContextMenuView.mRemoveNotificationMenuAnimation = null;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        // This clipping lasts for the whole animation and is undone in onAnimationEnd.
        this.notificationMenuView.setOutlineProvider(this.outlineProvider);
        this.notificationMenuView.setClipToOutline(true);
        this.appContextMenuView.mPointerArrow.setVisibility(View.INVISIBLE);
    }
}
