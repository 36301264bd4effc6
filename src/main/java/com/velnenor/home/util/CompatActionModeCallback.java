/*
 * Accepts action mode creation and preparation, removes the platform share-text item from the menu
 * on each prepare, and handles no item clicks itself.
 */
package com.velnenor.home.util;

import android.annotation.TargetApi;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Action mode callback that removes the share item from the menu.
 */
public final class CompatActionModeCallback implements ActionMode.Callback {

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    @TargetApi(23)
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Runs on every prepare, so the item stays removed if the menu is refreshed.
        menu.removeItem(android.R.id.shareText);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // False means this callback does not handle the click.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
    }

}
