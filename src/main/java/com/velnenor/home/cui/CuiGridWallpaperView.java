package com.velnenor.home.cui;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;

/**
 * Parent {@link Component} which will hold the wallpaper grid and the buttons. With a horizontal
 * menu the buttons are placed side by side, otherwise they are stacked vertically.
 */
public final class CuiGridWallpaperView extends CuiGridApplyView {

    /**
     * The button used for selecting wallpapers.
     */
    public final CuiGridButton mSelectButton;
    /**
     * The button used for cancel in the wallpaper grid.
     */
    public final CuiGridButton mCancelButton;

    /**
     * Hold the fade tasks currently queued on the scene, or null when none are pending.
     */
    private ComponentAnimation mCancelButtonAnimation;
    private ComponentAnimation mSelectButtonAnimation;

    /**
     * @param scene the scene which this component will render
     * @param keyboardFocusManager the keyboard handler
     * @param isMenuHorizontal true if the buttons are placed side by side at the bottom,
     *        false if they are stacked vertically
     * @param applyButton the apply button
     * @param selectButton the button used for selecting wallpapers
     * @param cancelButton the button used for canceling
     * @param isInEditMode whether the select and cancel buttons are initially visible
     */
    public CuiGridWallpaperView(final Scene scene, final KeyboardFocusManager keyboardFocusManager,
                         final boolean isInEditModeAllowed, final boolean isMenuHorizontal,
                         final boolean hasAccessibilityFocus, final boolean isUsingPagedLayout,
                         final Component centerOn, final CuiGridButton applyButton,
                         final boolean usePageBasedScrolling, final CuiGridButton selectButton,
                         final CuiGridButton cancelButton, final boolean isInEditMode,
                         final int paddingMode, final float padding, final int anchor) {
        super(scene, keyboardFocusManager, isInEditModeAllowed, isMenuHorizontal, hasAccessibilityFocus,
                isUsingPagedLayout, centerOn, applyButton, usePageBasedScrolling, paddingMode, padding, anchor);

        mSelectButton = selectButton;
        // Laid out before being added. Initial visibility is set directly, without a fade.
        mSelectButton.layoutButton();
        addChild(mSelectButton);
        mSelectButton.setVisible(isInEditMode);

        mCancelButton = cancelButton;
        mCancelButton.layoutButton();
        addChild(mCancelButton);
        mCancelButton.setVisible(isInEditMode);
    }

    /**
     * Remove the cancel button animation if it has started
     *
     * @return true if it was started, otherwise false
     */
    private boolean removeCancelButtonAnimationIfNeeded() {
        if (mCancelButtonAnimation != null) {
            // Clears the field whether or not the scene still held the task. The scene's result
            // tells the caller if a fade was cut short.
            boolean removeTask = getScene().removeTask(mCancelButtonAnimation);
            mCancelButtonAnimation = null;
            return removeTask;
        }
        return false;
    }

    /**
     * Remove the select button animation if it has started
     *
     * @return true if it was started, otherwise false
     */
    private boolean removeSelectButtonAnimationIfNeeded() {
        if (mSelectButtonAnimation != null) {
            boolean removeTask = getScene().removeTask(mSelectButtonAnimation);
            mSelectButtonAnimation = null;
            return removeTask;
        }
        return false;
    }

    /**
     * Force focus to the select button.
     */
    public void focusSelectButton() {
        mKeyboardFocusManager.focus(mSelectButton);
    }

    @Override
    protected void layoutButtons(final float padding, final int paddingMode) {
        super.layoutButtons(padding, paddingMode);
        setButtonPadding(padding, paddingMode, mSelectButton);
        setButtonPadding(padding, paddingMode, mCancelButton);
        if (mIsMenuHorizontal) {
            // Place select button to the right and cancel button to the left
            float margin = (getWidth() - mSelectButton.getWidth() - mCancelButton.getWidth()) / 3 / getWidth();
            Layouter.place(mSelectButton, 1, 1, this, 1 - margin, 1, 2);
            Layouter.place(mCancelButton, 0, 1, this, 0 + margin, 1, 2);

        } else {
            // Vertical alignment
            Layouter.place(mCancelButton, 0.5f, 1f, this, 0.5f, 1f, 2);
            // Placed relative to the cancel button, not the view, so the stack stays together when
            // cancel moves.
            Layouter.place(mSelectButton, 0.5f, 1f, mCancelButton, 0.5f, 0f, 0);
        }
    }

    @Override
    public void onDestroy() {
        // Pending fades are taken off the scene before teardown so no task keeps running on this
        // view.
        removeSelectButtonAnimationIfNeeded();
        removeCancelButtonAnimationIfNeeded();
        super.onDestroy();
    }

    /**
     * Set buttons visible or not
     *
     * @param isApplyButtonVisible should the apply button be visible
     * @param isSelectButtonVisible should the select button be visible
     * @param isCancelButtonVisible should the cancel button be visible
     */
    public void setButtonsVisibility(final boolean isApplyButtonVisible,
                                     final boolean isSelectButtonVisible,
                                     final boolean isCancelButtonVisible) {
        setApplyButtonVisibility(isApplyButtonVisible);
        // Show and animate selection button
        boolean selectButtonAnimationIsActive = removeSelectButtonAnimationIfNeeded();
        if (isSelectButtonVisible) {
            if (!mSelectButton.isSetToVisible() || selectButtonAnimationIsActive) {
                mSelectButtonAnimation = createButtonFadeInAnimation(mSelectButton);
                getScene().addTask(mSelectButtonAnimation);
            }
        } else {
            if (mSelectButton.isSetToVisible() || selectButtonAnimationIsActive) {
                mSelectButtonAnimation = createButtonFadeOutAnimation(mSelectButton);
                getScene().addTask(mSelectButtonAnimation);
            }
        }

        // Show and animate cancel button
        boolean cancelButtonAnimationIsActive = removeCancelButtonAnimationIfNeeded();
        // The same rule as the select button: animate when the visibility changes or a fade was
        // interrupted.
        if (isCancelButtonVisible) {
            if (!mCancelButton.isSetToVisible() || cancelButtonAnimationIsActive) {
                mCancelButtonAnimation = createButtonFadeInAnimation(mCancelButton);
                getScene().addTask(mCancelButtonAnimation);
            }
        } else {
            if (mCancelButton.isSetToVisible() || cancelButtonAnimationIsActive) {
                mCancelButtonAnimation = createButtonFadeOutAnimation(mCancelButton);
                getScene().addTask(mCancelButtonAnimation);
            }
        }
    }
}
