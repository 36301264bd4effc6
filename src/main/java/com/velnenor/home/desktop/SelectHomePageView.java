package com.velnenor.home.desktop;

import android.content.res.Resources;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.home.R;

/**
 * The button in the corner of a desktop page in edit mode that makes the page the home page. It
 * shows whether the page already is the home page.
 */
public final class SelectHomePageView extends AccessibleImageButton {

    /**
     * The click listener the desktop view added last, so it can be replaced.
     */
    ButtonListener mListener;

    private boolean mIsHomePage;

    /**
     * @param scene The Scene that this component is created within.
     */
    public SelectHomePageView(Scene scene) {
        super(scene);
        setId(R.id.select_home_page_button);
        setName("SelectHomePage");
        // As the delete button: every transform scales the button and its images about the
        // top-left corner, where the button is pinned to the backplate.
        setPivotPoint(0, 0);
        getReleasedImage().setPivotPoint(0, 0);
        getPressedImage().setPivotPoint(0, 0);
        getButton().setPivotPoint(0, 0);
        setKeepUpdatedTransformMatrix(true);
        mIsHomePage = true;
        selectAsHomePage(false);
    }

    /**
     * Shows the page as the home page or as a page that can be made the home page.
     *
     * @param isHomePage True if the page is the home page.
     */
    public void selectAsHomePage(boolean isHomePage) {
        if (isHomePage == mIsHomePage) {
            return;
        }
        mIsHomePage = isHomePage;
        Resources res = getScene().getContext().getResources();
        setBitmap(isHomePage ? R.drawable.select_home_page_selected : R.drawable.select_home_page);
        setDescription(res.getString(isHomePage
                ? R.string.home_accessibility_desktop_home_pane
                : R.string.home_accessibility_desktop_select_home_pane));
    }
}
