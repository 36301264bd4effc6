/*
 * Turns each action picked in an app context menu into calls on the desktop presenter for one
 * pressed page item view. Actions open the widget picker, a folder rename dialog, a resize frame,
 * app info or uninstall, and mostly close the menu through the presenter's context menu manager.
 * addWidgets and resizeWidget pass true to closeMenuIfNeeded, the others false. When the menu
 * reports it has closed, dragging is enabled in the desktop view.
 */
package com.velnenor.home.desktop;

import com.velnenor.home.data.Item;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.shortcut.AppContextMenuView;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.ui.pageview.PageItemView;

/**
 * Instance of this class handle the different actions on the Application Context Menu.
 */
final class DesktopPresenterAppMenuListener implements AppContextMenuView.MenuViewListener {

    final Item mItem;
    final DesktopPresenter presenter;
    final PageItemView pressedView;

    DesktopPresenterAppMenuListener(DesktopPresenter desktopPresenter, PageItemView itemView) {
        presenter = desktopPresenter;
        pressedView = itemView;
        // Read once here, so later actions act on the item the view held when the menu was
        // created.
        mItem = pressedView.mItem;
    }

    @Override
    public void addWidgets(UserPackage pi) {
        presenter.mAppContextMenuManager.closeMenuIfNeeded(true);
        presenter.mFragmentHandler.openCuiWidgetsMenuForPackage(pi);
    }

    @Override
    public void closeMenu() {
        presenter.mAppContextMenuManager.closeMenuIfNeeded(false);
    }

    @Override
    public void onMenuClosed() {
        presenter.mDesktopView.setDragEnabled(true);
    }

    @Override
    public void removeAppShortcut() {
        presenter.mAppContextMenuManager.closeMenuIfNeeded(false);
    }

    @Override
    public void renameFolder() {
        // Only folder views can be renamed; for any other view this does nothing and leaves the
        // menu open.
        if (pressedView instanceof FolderItemView) {
            presenter.mFolderOpener.showRenameFolderDialog((FolderItemView)pressedView);
            presenter.mAppContextMenuManager.closeMenuIfNeeded(false);
        }
    }

    @Override
    public void resizeWidget() {
        presenter.mAppContextMenuManager.closeMenuIfNeeded(true);
        // The view is looked up by the item's unique id instead of reusing pressedView, and the
        // frame goes on the item's page.
        PageItemView view = presenter.mDesktopView.getPageItem(mItem.mUniqueId);
        presenter.addResizeFrameToItemViewIfNeeded(view, mItem.mLocation.page);
    }

    @Override
    public void showAppInfo() {
        ShortcutUtils.startAppInfoActivity(presenter.mContext, mItem);
    }

    @Override
    public void uninstallApp() {
        presenter.handleUninstall(mItem);
        presenter.mAppContextMenuManager.closeMenuIfNeeded(false);
    }
}
