/*
 * Forwards package installs and removals to UdlUploadService.handlePackageManagementEvent, using
 * the Context given at construction. An added package passes true and a removed package passes
 * false. The suspension, availability, change, widget and shortcut callbacks do nothing.
 */
package com.velnenor.udl;

import android.content.Context;
import android.os.UserHandle;

import com.velnenor.home.model.OnPackageChangeListener;

import java.util.ArrayList;

public final class UdlPackageChangeListener implements OnPackageChangeListener {

	/**
	 * This Context is stored for the life of the listener and passed on to both upload-service
	 * calls.
	 */
	final Context context;
	public UdlPackageChangeListener(Context context) {
		this.context = context;
	}

	@Override
	public final void onPackagesSuspended(String[] packages, UserHandle user) {
	}

	@Override
	public final void onPackagesUnsuspended(String[] packages, UserHandle user) {
	}

	@Override
	public final void onPackagesAvailable(String[] packages, UserHandle user) {
	}

	@Override
	public final void onPackagesUnavailable(String[] packages, UserHandle user) {
	}

	@Override
	public final void onPackageChanged(String packageName, UserHandle user) {
	}

	@Override
	public final void onPackageAdded(String packageName, UserHandle user) {
		// The true flag marks this event as an installation.
		UdlUploadService.handlePackageManagementEvent(context, packageName, true);
	}

	@Override
	public final void onPackageRemoved(String packageName, UserHandle user) {
		// The false flag marks this event as a removal, so one handler serves both events and
		// tells them apart by this flag.
		UdlUploadService.handlePackageManagementEvent(context, packageName, false);
	}

	@Override
	public final void onWidgetsAdded(String packageName, UserHandle user) {
	}

	@Override
	public final void onShortcutsDeleted(ArrayList shortcuts) {
	}

}
