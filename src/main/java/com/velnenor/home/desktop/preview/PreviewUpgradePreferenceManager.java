package com.velnenor.home.desktop.preview;

import android.content.Context;

import com.velnenor.home.storage.UpgradePreferenceManager;
import com.velnenor.home.storage.UpgradePreferences;

/**
 * A upgrade preference manager that does not do anything.
 * In practice, this only makes use of the {@link UpgradePreferences#shouldCompressDesktopItems}
 * method, but all others are blocked in order to not accidentally modify the upgrade options.
 */
public final class PreviewUpgradePreferenceManager implements UpgradePreferences {

    /**
     * The shared instance for the given context. It is only read, through
     * shouldCompressDesktopItems.
     */
    private final UpgradePreferenceManager mUpgradePreferences;

    public PreviewUpgradePreferenceManager(Context previewContext) {
        mUpgradePreferences = UpgradePreferenceManager.getInstance(previewContext);
    }

    @Override
    public boolean shouldCompressDesktopItems() {
        // The real value is used so the preview compacts items the same way as the desktop.
        return mUpgradePreferences.shouldCompressDesktopItems();
    }

    /**
     * With false here, the search widget upgrade never runs, and completeAddSearchWidget below
     * does nothing anyway.
     */
    @Override
    public boolean shouldAddSearchWidget() {
        // Do not allow injecting items in preview.
        return false;
    }

    @Override
    public boolean shouldShiftDesktopItemsDownwards() {
        // Do not allow injecting items in preview.
        return false;
    }

    /**
     * A no-op, so the real compress flag can never be set from the preview.
     */
    @Override
    public void setShouldCompressDesktopItems() {
        // Do not modify it in preview.
    }

    @Override
    public void read() {
        // Do not read anything.
    }

    @Override
    public void store() {
        // Do not store anything.
    }

    @Override
    public void completeAddSearchWidget() {
        // Do not store upgrades in preview.
    }

    @Override
    public void completeShiftDesktopItemsDownwards() {
        // Do not store upgrades in preview.
    }
}
