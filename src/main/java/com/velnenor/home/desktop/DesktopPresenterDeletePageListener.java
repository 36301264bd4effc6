/*
 * Deletes a desktop page when a delete-page dialog reports its result, taking the page position
 * from the dialog's bundle.
 */
package com.velnenor.home.desktop;

import android.os.Bundle;

import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.ui.pageview.PageView;

/**
 * Instance of this class delete pages from the desktop when it receives result of dialogs.
 */
final class DesktopPresenterDeletePageListener implements DialogActionResultHandler.DialogActionListener {

    private final DesktopPresenter mPresenter;

    DesktopPresenterDeletePageListener(DesktopPresenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void onDialogActionPerformed(int action, Bundle data) {
        int action2 = action;
        Bundle extras = data;

        DesktopPresenter desktopPresenter = mPresenter;
        // Other dialog actions, and results without extras, are ignored.
        if (action2 == DialogFactory.Action.DELETE_PAGE.mDialogActionCode && extras != null) {
            // Integer.MIN_VALUE marks a missing pagePosition key, so a bundle without it deletes
            // nothing.
            int position = extras.getInt("pagePosition", Integer.MIN_VALUE);
            if (position != Integer.MIN_VALUE) {
                PageView pageView = desktopPresenter.mDesktopView.findPage(position);
                // No page is deleted if the desktop view has no page at that position.
                if (pageView != null) {
                    desktopPresenter.deletePage(pageView);
                }
            }
        }
    }
}
