package com.velnenor.home.desktop;

/**
 * Told when the select home page button of a desktop page is clicked.
 */
public interface SelectHomePageListener {

    /**
     * @param pagePosition The position of the page whose button was clicked.
     */
    void onSelectAsHomePageClicked(int pagePosition);
}
