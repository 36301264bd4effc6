package com.velnenor.home.desktop;

/**
 * The stored page layout of a desktop: its pages and its home page.
 */
public interface DesktopPreferences {

    int getNumberOfPages();

    int getLeftPagePosition();

    int getHomePagePosition();
}
