/*
 * Builds the grid view that fits a view id. Id 4 gets a wallpaper view with apply, select and
 * cancel buttons, ids 5 and 6 get a view with only an apply button, and any other id gets a plain
 * CuiGridView. Every branch passes on the scene, focus manager, header and footer flags, scroll
 * bar flag, scroll time and view id.
 */
package com.velnenor.home.cui;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.home.R;

public final class CuiGridViewFactory {

    public static CuiGridView createCuiGridView(Scene scene, KeyboardFocusManager focusManager,
            CuiGridButton.CuiGridButtonListener gridButtonListener, boolean initScroll,
            boolean hasHeader,
            boolean hasFooter, Component grid, int gridItemCount, boolean applyEnabled,
            boolean applyVisible, boolean selectEnabled, boolean selectVisible,
            boolean hasScrollBar, int viewId, float scrollTime) {
        switch (viewId) {
            case 4: {

                // The last constructor argument is 0.8f for the apply button and 0.4f for the
                // select and cancel buttons.
                CuiGridButton applyButton = new CuiGridButton(scene, viewId, gridButtonListener,
                        applyEnabled, R.string.home_cui_grid_size_apply_button_txt,
                        0.8f);
                applyButton.setId(R.id.cui_view_apply_button);

                CuiGridButton selectButton = new CuiGridButton(scene, viewId, gridButtonListener,
                        selectEnabled, R.string.home_cui_wallpaper_select_button_txt,
                        0.4f);
                selectButton.setId(R.id.cui_view_select_button);
                // Select and cancel are laid out first so their widths can be compared.
                selectButton.layoutButton();

                CuiGridButton cancelButton = new CuiGridButton(scene, viewId, gridButtonListener,
                        true, R.string.home_cui_wallpaper_cancel_button_txt,
                        0.4f);
                cancelButton.setId(R.id.cui_view_cancel_button);
                cancelButton.layoutButton();

                // Equal widths make cancel the primary button, and the padding is then 0.
                boolean bigSelect = selectButton.getWidth() > cancelButton.getWidth();

                CuiGridButton primarySelectButton = bigSelect ? selectButton : cancelButton;
                CuiGridButton secondarySelectButton = bigSelect ? cancelButton : selectButton;
                // Half the width difference: select at 300 px and cancel at 200 px gives 50, added
                // to cancel's vertical margin.
                float smallButtonPadding =
                        (primarySelectButton.getWidth() - secondarySelectButton.getWidth()) / 2.0f;
                secondarySelectButton.mVerticalMargin += smallButtonPadding;
                // Laid out again so the larger margin takes effect.
                secondarySelectButton.layoutButton();

                // Select and cancel are passed in their fixed order, whichever one got the extra
                // margin.
                return new CuiGridWallpaperView(scene, focusManager, initScroll, hasHeader,
                        hasFooter, hasScrollBar, grid, applyButton, applyVisible, selectButton,
                        cancelButton, selectVisible, gridItemCount, scrollTime, viewId);
            }
            // Both ids share the single apply-button layout.
            case 5:
            case 6: {
                CuiGridButton applyButton = new CuiGridButton(scene, viewId, gridButtonListener,
                        applyEnabled, R.string.home_cui_grid_size_apply_button_txt,
                        0.8f);
                applyButton.setId(R.id.cui_view_apply_button);
                return new CuiGridApplyView(scene, focusManager, initScroll, hasHeader, hasFooter,
                        hasScrollBar, grid, applyButton, applyVisible,
                        gridItemCount, scrollTime, viewId);
            }
            default:
                // No buttons are created for other ids, so the enabled and visible flags are
                // unused here.
                return new CuiGridView(scene, focusManager, initScroll, hasHeader, hasFooter,
                        hasScrollBar,
                        grid, scrollTime, viewId);
        }
    }
}
