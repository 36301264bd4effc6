package com.velnenor.home.desktop;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.R;
import com.velnenor.home.presenter.view.PageIndicatorView;

/**
 * Page indicator for the desktop, with optional home page and Google Now icons.
 */
public final class DesktopPageIndicatorView extends PageIndicatorView {
    private final Image mSelectedHomepage;

    private final Image mDeselectedHomepage;
    private final int mResIdDeselected;
    private final int mResIdSelected;

    /**
     * Marks that no home page index has been set yet.
     */
    private int mHomePageIndex = Integer.MIN_VALUE;
    private boolean mShowHomepage = false;

    private boolean mShowGoogleNowIndicatorIcon = false;

    public DesktopPageIndicatorView(Scene scene) {
        super(scene);
        mResIdDeselected = R.drawable.home_pagination_deselected_v2;
        mDeselectedHomepage = new Image(scene, R.drawable.home_pane_pagination_deselected);
        mResIdSelected = R.drawable.home_pagination_selected_v2;
        mSelectedHomepage = new Image(scene, R.drawable.home_pane_pagination_selected);
    }

    private void addHomepageIcon() {
        if (exists(mHomePageIndex)) {
            Image selected = (Image) mSelected.getChild(mHomePageIndex);
            selected.setBitmap(mSelectedHomepage.getBitmap());

            Image deselected = (Image) mDeselected.getChild(mHomePageIndex);
            deselected.setBitmap(mDeselectedHomepage.getBitmap());
        }
    }

    /**
     * Sets the homepage index used in the page indicator.
     * @param homePageIndex The homepage page position.
     */
    public void setHomePageIndex(int homePageIndex) {
        // The stored index counts indicator slots, not desktop pages. It already includes the
        // Google Now shift.
        if (mShowGoogleNowIndicatorIcon) {
            // The Google Now icon occupies the first position.
            homePageIndex++;
        }
        // Restores the template bitmaps at the old slot before moving, so only one slot shows the
        // home page icon.
        if (mShowHomepage) {
            // Remove the old homepage icon
            if (exists(mHomePageIndex)) {
                Image selected = (Image) mSelected.getChild(mHomePageIndex);
                selected.setBitmap(mSelectedTemplate.getBitmap());

                Image deselected = (Image) mDeselected.getChild(mHomePageIndex);
                deselected.setBitmap(mDeselectedTemplate.getBitmap());
            }
            mHomePageIndex = homePageIndex;
            addHomepageIcon();
            getScene().invalidateComponent(this);
        } else {
            // Only mark the page so it can be added during the next setNbrPages. This makes all
            // components align themselves correctly.
            mHomePageIndex = homePageIndex;
            mShowHomepage = true;
        }
    }

    @Override
    public void setIndicatorPosition(float position) {
        // Shifted by one so the desktop position lines up with the indicator slot after the Google
        // Now icon.
        if (mShowGoogleNowIndicatorIcon) {
            super.setIndicatorPosition(position + 1);
        } else {
            super.setIndicatorPosition(position);
        }
    }

    @Override
    public boolean setNbrPages(int nbrPages) {
        // Reserves one extra slot for the Google Now icon. The home page icon is reapplied only
        // when super reports that the count changed.
        if (super.setNbrPages(mShowGoogleNowIndicatorIcon ? nbrPages + 1 : nbrPages)) {
            if (mShowHomepage) {
                addHomepageIcon();
            }
            return true;
        }
        return false;
    }

    /**
     * Updates page indicator for the google now feature, home page indicator should be shifted by
     * one position.
     * @param isEnabled whether the Google Now is enabled.
     */
    public void updateGoogleNowPageIndicatorVisibility(boolean isEnabled) {

        // This only changes the flag and the first icon. The slot shift takes effect on the next
        // setNbrPages, setHomePageIndex or setIndicatorPosition call.
        mShowGoogleNowIndicatorIcon = isEnabled;

        if (mShowGoogleNowIndicatorIcon) {
            // The same drawable is used for both states, so the first slot looks the same whether
            // selected or not.
            setFirstIconDrawable(R.drawable.home_pagination_google,
                    R.drawable.home_pagination_google);
        } else {
            setFirstIconDrawable(mResIdDeselected, mResIdSelected);
        }
    }
}
