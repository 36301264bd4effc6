package com.velnenor.home.storage;

/**
 * Preferences for the one-time steps run after an upgrade of the app.
 */
public interface UpgradePreferences {

    /**
     * Reads the preferences from disk into memory.
     */
    void read();

    /**
     * Writes changed preferences to disk.
     */
    void store();

    boolean shouldCompressDesktopItems();

    /**
     * Marks the desktop items as compressed.
     */
    void setShouldCompressDesktopItems();

    boolean shouldAddSearchWidget();

    void completeAddSearchWidget();

    boolean shouldShiftDesktopItemsDownwards();

    void completeShiftDesktopItemsDownwards();
}
