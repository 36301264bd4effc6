package com.velnenor.home.cui;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.DisplayData;
import com.velnenor.home.R;
import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * CUI grid view for grid views with an Apply button.
 */
public class CuiGridApplyView extends CuiGridView {

    private final boolean mIsPortrait;
    private final boolean mIsScrollable;
    public final CuiGridButton mApplyButton;
    private ComponentAnimation mApplyButtonFadeAnimation;
    public int mHighlightedItemId;

    /**
     * Creates a new CuiGridApplyView.
     * @param scene the scene this component will be added to.
     * @param keyboardFocusManager the KeyboardFocusManager used by the scene.
     * @param isPortrait whether or not the orientation is in portrait mode or not.
     * @param isMenu whether or not this grid is rendered from the options menu.
     * @param isScrollable whether or not this grid is scrollable.
     * @param isMenuHorizontal if optional menu is horizontal.
     * @param optionalMenu the optional menu for showing user action buttons.
     * @param applyButton the CuiGridButton Apply.
     * @param applyButtonVisible set button to be visible or not.
     * @param highlightedItemId the ID for the highlighted item.
     * @param optionalHeaderOffset the header offset in pixels.
     * @param numberOfRows number of rows of the grid we will render.
     */
    public CuiGridApplyView(Scene scene, KeyboardFocusManager keyboardFocusManager,
            boolean isPortrait, boolean isMenu, boolean isScrollable, boolean isMenuHorizontal,
            Component optionalMenu, CuiGridButton applyButton, boolean applyButtonVisible,
            int highlightedItemId, float optionalHeaderOffset, int numberOfRows) {
        super(scene, keyboardFocusManager, isPortrait, isMenu, isScrollable, isMenuHorizontal,
                optionalMenu, optionalHeaderOffset, numberOfRows);
        mHighlightedItemId = highlightedItemId;
        mApplyButton = applyButton;
        // Laid out before its height is read for the footer offset below.
        mApplyButton.layoutButton();
        mIsScrollable = isScrollable;
        mIsPortrait = isPortrait;

        addChild(mApplyButton);
        setId(R.id.cui_apply_view);
        if (isScrollable) {
            // Scrollable grids reserve a footer of twice the button height, and setButtonPadding
            // centers the button in it. For example, a 40 px button gives an 80 px footer and 20
            // px padding.
            mFooterOffset = mApplyButton.getHeight() * 2f;
        }
        mApplyButton.setVisible(applyButtonVisible);
    }

    /**
     * A 175 ms linear fade; the button is made visible when it starts.
     */
    protected static ComponentAnimation createButtonFadeInAnimation(CuiGridButton button) {
        ComponentAnimation animation = new ComponentAnimation(button);
        animation.setDuration(175L);
        animation.setAlpha(0f, 1f); //fade in
        animation.setDescendantAlpha(0f, 1f);
        animation.setVisibleOnStart();
        animation.setInterpolator(HomeAnimationUtils.getLinearInterpolator());
        return animation;
    }

    protected static ComponentAnimation createButtonFadeOutAnimation(CuiGridButton button) {
        ComponentAnimation animation = new ComponentAnimation(button);
        animation.setDuration(175L);
        animation.setAlpha(1f, 0f); //fade out
        animation.setDescendantAlpha(1f, 0f);
        animation.setVisibleOnStart();
        // The button becomes invisible only when the fade ends.
        animation.setInvisibleOnEnd(true);
        animation.setInterpolator(HomeAnimationUtils.getLinearInterpolator());
        return animation;
    }

    private void layoutButtons() {
        // Without an adapter, zero cell height and one row are used.
        layoutButtons(mAdapter != null ? mAdapter.mModel.getCellHeight() : 0f,
                mAdapter != null ? mAdapter.mModel.getNumberOfRows() : 1);
    }

    /**
     * Stops any planned or ongoing apply button animation.
     * @return true if any planned or ongoing animation was stopped, otherwise false.
     */
    private boolean removeApplyButtonAnimationIfNeeded() {
        boolean removed = false;
        if (mApplyButtonFadeAnimation != null) {
            // Only true if the scene still held the task, i.e. the fade had not finished.
            removed = getScene().removeTask(mApplyButtonFadeAnimation);
            mApplyButtonFadeAnimation = null;
        }
        return removed;
    }

    protected void layoutButtons(float availableHeight, int numberOfRows) {
        setInnerMargin(0f, 0f, DisplayData.getRightInset(), DisplayData.getBottomInset());
        setButtonPadding(availableHeight, numberOfRows, mApplyButton);
        // Place the button at the bottom center of this view
        Layouter.place(mApplyButton, 0.5f, 1f, this, 0.5f, 1f, 2);
    }

    @Override
    protected final void onContentChanged() {
        super.onContentChanged();
        layoutButtons();
    }

    @Override
    public void onDestroy() {
        // A pending fade is taken off the scene's tasks before the view is destroyed.
        removeApplyButtonAnimationIfNeeded();
        super.onDestroy();
    }

    @Override
    protected final void refreshItemOnPosition(CuiGridItemView item, int gridItemIndex) {
        if (item instanceof HighlightGridItemView) {
            boolean isHighlightedItem = false;
            if (mAdapter != null) {
                int id = mAdapter.mModel.getHighlightId(gridItemIndex);
                // Integer.MAX_VALUE marks an item without a highlight id. It never matches, even
                // if mHighlightedItemId is Integer.MAX_VALUE.
                if (id != Integer.MAX_VALUE && id == mHighlightedItemId) {
                    isHighlightedItem = true;
                }
            }
            ((HighlightGridItemView) item).enableHighlight(isHighlightedItem);
            if (isHighlightedItem) {
                // Scroll to the highlighted item
                setScrollPosition(gridItemIndex);
            }
        }
    }

    final void setApplyButtonVisibility(boolean visible) {
        // Any running fade is stopped first. If one was stopped, the button may be mid-fade, so a
        // new fade starts even when the visibility flag already matches.
        boolean animationWasStopped = removeApplyButtonAnimationIfNeeded();
        if (visible) {
            if (!mApplyButton.isSetToVisible() || animationWasStopped) {
                mApplyButtonFadeAnimation = createButtonFadeInAnimation(mApplyButton);
                getScene().addTask(mApplyButtonFadeAnimation);
            }
        } else {
            if (mApplyButton.isSetToVisible() || animationWasStopped) {
                mApplyButtonFadeAnimation = createButtonFadeOutAnimation(mApplyButton);
                getScene().addTask(mApplyButtonFadeAnimation);
            }
        }
    }

    protected final void setButtonPadding(float availableHeight, int numberOfRows,
            CuiGridButton applyButton) {
        float padding;
        // Grid type 4 uses a fixed container height instead of the height passed in.
        if (applyButton.getButtonGridType() == 4) {
            availableHeight = mScene.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.cui_wallpaper_button_container_height);
        }
        if (mIsPortrait) {
            padding = (availableHeight - applyButton.getHeight(1)) / 2f;
        } else {
            if (mIsMenuHorizontal) {
                // A horizontal menu in landscape keeps the button's current padding.
                return;
            }
            if (mIsScrollable) {
                padding = (mFooterOffset - applyButton.getHeight(1)) / 2f;
            } else {
                // Centers the button in the space left after header, footer and rows. Height 800,
                // header 100, footer 0, 3 rows of 200 and a 40 px button give (800-100-0-600-40)/2
                // = 30. The padding goes negative if the rows overflow.
                padding = (getHeight() - mHeaderOffset - mFooterOffset
                        - availableHeight * numberOfRows - applyButton.getHeight(1)) / 2f;
            }
        }
        applyButton.setPadding(0f, padding, 0f, padding);
    }

    /**
     * The id is stored even without an adapter. Only items currently returned by getItem are
     * refreshed.
     */
    public final void setHighlightedGridItemId(int optionItemId) {
        mHighlightedItemId = optionItemId;
        if (mAdapter == null) {
            return;
        }
        int itemCount = mAdapter.mModel.getGridItemCount();
        for (int i = 0; i < itemCount; i++) {
            CuiGridItemView item = getItem(i);
            if (item != null) {
                refreshItemOnPosition(item, i);
            }
        }
    }

    @Override
    public final void setSize(float width, float height) {
        super.setSize(width, height);
        // The button is re-placed after a size change because it is anchored to this view's bottom
        // center.
        layoutButtons();
    }
}
