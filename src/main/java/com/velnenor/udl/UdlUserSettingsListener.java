/*
 * Keeps UdlUploadService logging in line with the online-suggestions setting. When settings finish
 * loading, it reads the static UserSettings.isOnlineSuggestionsEnabled() value. On each later
 * status change, it passes the new flag instead. Both calls hand initLogging the stored Context.
 * The other setting callbacks do nothing.
 */
package com.velnenor.udl;

import android.content.Context;

import com.velnenor.home.settings.UserSettings;

public final class UdlUserSettingsListener implements UserSettings.UserSettingsListener {

	final UserSettings userSettings;
	/**
	 * This Context is handed to initLogging on both the load path and the change path.
	 */
	final Context context;
	public UdlUserSettingsListener(UserSettings userSettings, Context context) {
		this.userSettings = userSettings;
		this.context = context;
	}

	@Override
	public final void onAllowRotateChanged() {
	}

	@Override
	public final void onAutoArrangeItemsChanged() {
	}

	@Override
    public final void onHideAppTrayIconChanged(boolean hideAppTrayIcon) {
    }

	@Override
	public final void onOnlineSuggestionsStatusChanged(boolean isOnline) {
		// The value comes from the callback argument and is not read back from UserSettings, so
		// logging follows the newly reported status directly.
		UdlUploadService.initLogging(isOnline, context);
	}

	@Override
	public final void onPageTransitionChanged(UserSettings.PageTransition previousValue) {
	}

	@Override
	public final void onResourcesChanged() {
	}

	@Override
	public final void onShowLabelsInStageChanged() {
	}

	@Override
	public final void onUserSettingsLoaded() {
		// Logging is set up from the loaded setting here, so it matches the stored preference even
		// if the online status is never changed afterwards.
		UdlUploadService.initLogging(UserSettings.isOnlineSuggestionsEnabled(), context);
	}

	@Override
	public final void onGoogleNowPageOnDesktopChanged(boolean hadPageBeforeSetting,
			boolean userRequestedSetting) {
	}

	@Override
	public final void onIconPackChanged() {

	}

	@Override
	public final void onGridSizeChanged() {
	}

	@Override
	public final void onIconScalingChanged() {
	}

	@Override
	public final void onIconBackPlateChanged() {
	}

	@Override
	public final void onIconSizeChanged() {
	}

}
