/*
 * Declares the callbacks raised by the customization UI: choosing and applying a grid size,
 * entering, leaving and switching menus, item and grid header clicks, picking, applying,
 * cancelling and externally choosing wallpapers, and choosing and applying page transitions. The
 * item click that takes coordinates also returns a boolean, and getZTransferCoordinate supplies a
 * depth value.
 */
package com.velnenor.home.desktop.cui;

import com.velnenor.home.cui.CuiWallpaperInfo;
import com.velnenor.home.data.Item;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;

import java.util.concurrent.Executor;

public interface CuiCallbackHandler {
  void onGridSizeClicked(GridSizeSetting setting);
  void onGridSizeApplyButtonClicked(GridSizeSetting setting);
  void onEnterCUIMenu();
  void onExitCUIMenu(boolean expectUserInput, Executor loadExecutor);
  void onMenuChanged(int menu);

  void onGridHeaderClicked();
  float getZTransferCoordinate();
  boolean onItemClicked(Item item, int x, int y);
  void onItemClicked(Item item);
  void onWallpaperClicked(CuiWallpaperInfo info);
  void onWallpaperApplyButtonClicked();
  void onWallpaperPhotoPicked(CuiWallpaperInfo wallpaperInfo);
  void onWallpaperCancelButtonClicked();
  void onWallpaperSelectButtonClicked();
  void onTransitionApplyButtonClicked(UserSettings.PageTransition selectedTransition);
  void onTransitionClicked(UserSettings.PageTransition transition);
  void onLiveWallpaperSet();
  void on3rdPartyWallpaperPickerStarted();
}
