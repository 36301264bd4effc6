/*
 * Base presenter for a home-screen page of app items, covering item clicks, uninstall and disable
 * requests, and the dialog results they lead to. A click goes to the registered app tray
 * listeners, to the folder opener, or to the item view's own click handling; a successful launch
 * is counted, and a sample of launches is sent to GaTracking. An uninstall request is sent to one
 * of several dialogs or to the system uninstall activity, depending on package state, permissions
 * and Android version. Before showing a dialog, the presenter registers itself with the
 * DialogHandler under that dialog's action code, so the user's choice comes back through
 * onDialogActionPerformed. Disabling an updated system app takes two steps: the system removes the
 * updates first, and a package-change listener, kept alive by a shared 30-second window, then
 * disables the package. Subclasses supply the folder grid and the session launch counter.
 */
package com.velnenor.home.presenter

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.UserHandle
import android.support.v4.content.ContextCompat
import android.util.ArrayMap
import android.util.Log
import android.widget.Toast

import com.velnenor.flix.components.Scene
import com.velnenor.grid.Grid
import com.velnenor.home.DialogActionResultHandler
import com.velnenor.home.DialogFactory
import com.velnenor.home.DialogFactory.Action
import com.velnenor.home.DialogHandler
import com.velnenor.home.DisableApplicationDialogFragment
import com.velnenor.home.ExternalStoragePreferenceManager
import com.velnenor.home.FragmentHandler
import com.velnenor.home.GoogleNowPage
import com.velnenor.home.IntentHandler
import com.velnenor.home.R
import com.velnenor.home.UninstallApplicationDialogFragment
import com.velnenor.home.data.ActivityItem
import com.velnenor.home.data.InternalFunctionItem
import com.velnenor.home.data.Item
import com.velnenor.home.data.ShortcutItem
import com.velnenor.home.desktop.AddItemListener
import com.velnenor.home.folder.FolderOpener
import com.velnenor.home.model.Model
import com.velnenor.home.model.OnPackageChangeListener
import com.velnenor.home.model.PackageHandler
import com.velnenor.home.model.ShortcutKey
import com.velnenor.home.presenter.view.FolderItemView
import com.velnenor.home.settings.UserSettings
import com.velnenor.home.shortcut.AppContextMenuManager
import com.velnenor.home.shortcut.ShortcutUtils
import com.velnenor.home.statistics.GaTracking
import com.velnenor.home.statistics.StatisticsManager
import com.velnenor.home.ui.pageview.PageItemView
import com.velnenor.home.ui.pageview.PageViewGroup
import com.velnenor.home.util.PackageManagerUtils

import java.util.ArrayList

/**
 * Callers must call setFolderOpener before any folder view can be clicked, because the folder
 * branch of the click handler dereferences mFolderOpener with !! and throws if it is unset.
 */
abstract class PageViewPresenter protected constructor(
    @JvmField protected val mScene: Scene,
    @JvmField protected val mModel: Model,
    @JvmField protected val mIntentHandler: IntentHandler,
    private val mDialogHandler: DialogHandler,
    @JvmField val mFragmentHandler: FragmentHandler,
    @JvmField protected val mPackageHandler: PackageHandler,
    @JvmField protected val mStatisticsManager: StatisticsManager,
    @JvmField val mUserSettings: UserSettings,
    @JvmField val mAppContextMenuManager: AppContextMenuManager) : DialogActionResultHandler.DialogActionListener {
    /**
     * Runs the delayed second disable and the 30-second listener timeout, and is passed to
     * addOnPackageChangeListener so package callbacks arrive on the main thread.
     */
    @JvmField protected val mMainThreadHandler: Handler = Handler(Looper.getMainLooper())
    @JvmField val mContext: Context = mScene.context
    /**
     * True only while the package-change listener for updated system apps is registered with
     * mPackageHandler; it stops the listener being added or removed twice.
     */
    var mListenerRegisteredForDisableUpdatedSystemApp: Boolean = false
    /**
     * Maps package name to class name for each updated system app waiting to be disabled. It is
     * created on the first such request, and an entry leaves it once the package is disabled or
     * the timeout clears it.
     */
    var mOngoingDisableUpdatedSystemApp: ArrayMap<String, String>? = null
    /**
     * Built on the first disable-updated-app request and reused for every later one, so the same
     * instance can be removed again.
     */
    var mOnPackageChangeListenerForDisableUpdatedSystemApp: OnPackageChangeListener? = null
    /**
     * Timeout that unregisters the listener and drops all pending entries; it is reposted on each
     * new request.
     */
    var mRemoveListenerRunnableForDisableUpdatedSystemApp: Runnable? = null

    /**
     * Notified in insertion order when an "apptray" internal function item is clicked; onDestroy
     * empties it.
     */
    private val mAppTrayButtonClickListeners = java.util.ArrayList<AppTrayButtonClickListener>()

    @JvmField protected var mPageViewGroup: PageViewGroup? = null
    /**
     * The item view of the last click its view handled, kept pressed until onResume or onStop
     * clears it.
     */
    private var mClickedView: PageItemView? = null

    @JvmField protected var mAddItemListener: AddItemListener? = null

    @JvmField protected var mOpenFolderListener: FolderOpener.OpenFolderListener? = null
    @JvmField var mFolderOpener: FolderOpener? = null
    /**
     * Incremented by every tracked uninstall or disable, including the ones reported from dialog
     * actions.
     */
    @JvmField var mTrackUninstallCount: Int = 0

    fun getPageViewGroup(): PageViewGroup? {
        return mPageViewGroup
    }

    fun getTrackingCategory(): String {
        return GaTracking.getTrackingCategory(mModel.getPageViewName())
    }

    /**
     * Releases the stay-pressed state and forgets the view, so a second call does nothing.
     */
    private fun clearViewPressedState() {
        if (mClickedView != null) {
            mClickedView!!.setStayPressed(false)
            mClickedView = null
        }
    }

    fun addAppTrayButtonClickListener(listener: AppTrayButtonClickListener) {
        mAppTrayButtonClickListeners.add(listener)
    }

    fun removeAppTrayButtonClickListener(listener: AppTrayButtonClickListener) {
        mAppTrayButtonClickListeners.remove(listener)
    }

    fun setPageViewGroup(parent: PageViewGroup?) {
        mPageViewGroup = parent
    }

    fun setAddItemListener(listener: AddItemListener?) {
        mAddItemListener = listener
    }

    protected fun setOpenFolderListener(listener: FolderOpener.OpenFolderListener?) {
        mOpenFolderListener = listener
    }

    fun setFolderOpener(folderOpener: FolderOpener) {
        mFolderOpener = folderOpener
    }

    abstract fun getOpenFolderGrid(): Grid

    /**
     * Increments the app start count of the tracking session.
     *
     * @return the count.
     */
    protected abstract fun incrementTrackSessionAppStartCount(): Int

    /**
     * Uses the model's resource label when there is one, and otherwise falls back to the item's
     * package name.
     */
    private fun createAppLabel(item: Item): String? {
        val resource = mModel.getResource(item)
        return if (resource != null) resource.label else item.packageName
    }

    /**
     * The listener is registered under the action code before the dialog is shown, so the
     * confirmation reaches onDialogActionPerformed with that same code.
     */
    private fun showCustomDeleteDialog(item: ActivityItem,
                                       action: DialogFactory.Action) {
        val appLabel = createAppLabel(item)
        val deleteApplicationDialogFragment = UninstallApplicationDialogFragment.newInstance(
                action.mDialogActionCode,
                appLabel,
                item.mPackageName,
                item.mClassName)
        mDialogHandler.addDialogActionListener(action.mDialogActionCode, this)
        DialogFactory.showDialog(action.mDialogTag, deleteApplicationDialogFragment)
    }

    /**
     * Same registration order as the delete dialog; the action passed in decides whether
     * confirming disables the app directly or first removes its updates.
     */
    private fun showDisableDialog(item: ActivityItem,
                                  action: DialogFactory.Action) {
        val appLabel = createAppLabel(item)
        val dialog = DisableApplicationDialogFragment.newInstance(
                action.mDialogActionCode,
                appLabel,
                item.mPackageName,
                item.mClassName)
        mDialogHandler.addDialogActionListener(action.mDialogActionCode, this)
        DialogFactory.showDialog(action.mDialogTag, dialog)
    }

    protected fun isGoogleNowPageDragged(): Boolean {
        return GoogleNowPage.getInstance(mContext).isDragged()
    }

    /**
     * Handles the click in normal mode
     *
     * @param view the view that was clicked
     * @param item the item associated with the view
     * @return true if a click was handled
     */
    protected fun handleItemViewClickInNormalMode(view: PageItemView, item: Item): Boolean {
        // Only a successful launch by the item view returns true. A folder open returns false even
        // though the folder opens.
        var clickHandled: Boolean
        if (item is InternalFunctionItem) {
            // Internal function items of any other type are left unhandled and return false.
            if ("apptray" == item.mType) {
                for (listener in mAppTrayButtonClickListeners) {
                    listener.onAppTrayButtonClicked()
                }
                clickHandled = true
            } else {
                clickHandled = false
            }
        } else if (view is FolderItemView) {
            // The open-folder listener is added again on each folder click, and the folder opens
            // with the normal-mode options for this page.
            val options = FolderOpener.getOpenFolderNormalMode(mModel.getPageViewName())
            mFolderOpener!!.addOpenFolderListener(mOpenFolderListener)
            mFolderOpener!!.open(view, options, getOpenFolderGrid(), mModel.getPageViewName(), mAddItemListener)
            clickHandled = false
        } else {
            // The view performs the launch itself; statistics and tracking run only when it
            // reports success.
            clickHandled = view.doHandleClick(mContext)
            if (clickHandled) {
                // Remember the view that the user clicked so we can remove the pressed state
                // when we resume.
                mClickedView = view
                mStatisticsManager.incrementStartCount(item)
                val appStartCount = incrementTrackSessionAppStartCount()
                val sampleRate = GaTracking.getSampleRateAppStart()
                // Only a sample of the launches is reported, weighted by the sample rate
                if (sampleRate > 0 && (appStartCount - 1) % sampleRate == 0L) {
                    val sampleRateValue = if (appStartCount <= 1) 1L else sampleRate
                    GaTracking.sendEvent(GaTracking.getTrackingCategory(
                            mModel.getPageViewName()),
                            "AppLaunched",
                            GaTracking.getTrackingName(item),
                            sampleRateValue)
                }
            }
        }
        return clickHandled
    }

    /**
     * Clears the pressed look kept from a launch once the user returns to the home screen.
     */
    open fun onResume() {
        clearViewPressedState()
    }

    open fun onStop() {
        clearViewPressedState()
    }

    /**
     * Cleans up the presenter prior to destruction.
     */
    open fun onDestroy() {
        // Only the app tray listeners are dropped here; the other listeners and handler callbacks
        // are left as they are.
        mAppTrayButtonClickListeners.clear()
    }

    /**
     * Shortcuts are turned into their launcher activity first; other item types, and shortcuts
     * that cannot be turned, return without doing anything. The checks then run in a fixed order:
     * the hasKddiAppStubPermission case, unloadable, uninstallable, then disableable. Only the
     * first one that matches acts, and an item matching none of them is ignored.
     */
    fun handleUninstall(item: Item) {
        val activityItem: ActivityItem
        when (item) {
            is ActivityItem -> {
                activityItem = item
            }
            is ShortcutItem -> {
                activityItem = ShortcutUtils.createLauncherActivityFromShortcutItem(item) ?: return
            }
            else -> return
        }
        if (PackageManagerUtils.hasKddiAppStubPermission(activityItem.mPackageName, mContext)) {
            showCustomDeleteDialog(activityItem, DialogFactory.Action.UNINSTALL_APP_UPDATES)
            return
        }

        // An unloadable app gets a dialog that carries the item's user, which
        // onDialogActionPerformed reads back to drop the package for that user.
        if (mPackageHandler.isActivityUnloadable(activityItem)) {
            val appLabel = createAppLabel(activityItem)
            val action = DialogFactory.Action.DELETE_UNLOADABLE_APP
            val dialog = DeleteUnloadableAppDialogFragment.newInstance(
                    action.mDialogActionCode,
                    appLabel,
                    activityItem.mPackageName,
                    activityItem.mUser)
            mDialogHandler.addDialogActionListener(action.mDialogActionCode, this)
            DialogFactory.showDialog(action.mDialogTag, dialog)
        } else if (mPackageHandler.isActivityUninstallable(activityItem)) {
            // The in-app uninstall dialog is used only below API 24 with DELETE_PACKAGES granted,
            // for a package that isOnExternalStorage reports as not external, and that is not a
            // work item, an active device manager or a profile or device owner. If any one of
            // these fails, the system uninstall activity is used.
            val BEFORE_VERSION_24 = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
            val hasDeletePermissionsPermission = ContextCompat.checkSelfPermission(mContext, "android.permission.DELETE_PACKAGES") == PackageManager.PERMISSION_GRANTED
            val isNotAdoptableStorageApp = !ExternalStoragePreferenceManager.getInstance(mContext).isOnExternalStorage(activityItem.mPackageName)
            val isWorkActivityItem = mPackageHandler.isWorkActivityItem(activityItem)
            val isActivated = mPackageHandler.isActivatedDeviceManagerApp(activityItem)
            val isProfileOrDeviceOwner = mPackageHandler.isProfileOrDeviceOwner(activityItem.mPackageName)
            if (BEFORE_VERSION_24 && hasDeletePermissionsPermission &&
                    isNotAdoptableStorageApp &&
                    !isWorkActivityItem &&
                    !isActivated &&
                    !isProfileOrDeviceOwner) {
                showCustomDeleteDialog(activityItem, DialogFactory.Action.UNINSTALL_APP)
            } else {
                // The class name becomes the URI fragment, giving a URI such as
                // "package:com.example#com.example.Main".
                var uri = Uri.fromParts("package",
                        activityItem.mPackageName,
                        activityItem.mClassName)
                val intent = Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri)
                intent.putExtra(Intent.EXTRA_USER, activityItem.mUser)
                intent.flags = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                // The listener compares against this code, so a result delivered for any other
                // request is not counted as an uninstall.
                val requestCode = mIntentHandler.generateUniqueRequestCode()
                mIntentHandler.addActivityResultListener(requestCode) { resultRequestCode, resultCode, _ ->
                    onSystemDeleteDialogResult(requestCode, activityItem, resultRequestCode, resultCode)
                }
                mIntentHandler.launchActivityForResult(intent, requestCode, "")
            }
        } else if (mPackageHandler.isActivityDisableable(activityItem)) {
            val resolveInfo = mPackageHandler.getActivityResolveInfo(activityItem)
            // An updated system app cannot be removed outright, so it gets the dialog that first
            // removes its updates and then disables it.
            if (resolveInfo.isUpdatedSystemApp()) {
                showDisableDialog(activityItem,
                        DialogFactory.Action.DISABLE_AND_UNINSTALL_UPDATED_APP)
            } else {
                showDisableDialog(activityItem, DialogFactory.Action.DISABLE_APP)
            }
        }
    }

    /**
     * Tracks the uninstall only when the result belongs to this request and the system activity
     * returned RESULT_OK; a cancelled dialog tracks nothing.
     */
    internal fun onSystemDeleteDialogResult(expectedRequestCode: Int,
                                            item: ActivityItem,
                                            requestCode: Int,
                                            resultCode: Int) {
        if (requestCode == expectedRequestCode && resultCode == Activity.RESULT_OK) {
            trackUninstallEvent(item.mPackageName, item.mClassName, item.mUser)
        }
    }

    /**
     * Sends "AppUninstalled" named "package/class", with the item's start count from the
     * statistics as the event value. A null package, class or user throws at the !! before
     * anything is sent, although the counter has already been incremented.
     */
    private fun trackUninstallEvent(packageName: String?, className: String?,
                                    user: UserHandle?) {
        mTrackUninstallCount++
        val category = GaTracking.getTrackingCategory(mModel.getPageViewName())
        val trackingName = packageName + "/" + className
        val startCount = StatisticsManager.getStartCount(packageName!!, className!!, user!!, mStatisticsManager.statisticsItems)
        GaTracking.sendEvent(category,
                "AppUninstalled", trackingName, startCount.toLong())
    }


    /**
     * Each branch reads "applicationPackageName" from the dialog's bundle. Wherever it is read,
     * "appName" fills the class-name slot of the URI or tracking name.
     */
    final override fun onDialogActionPerformed(actionCode: Int, args: Bundle) {
        if (actionCode == Action.UNINSTALL_APP.mDialogActionCode) {
            val appPackageName = args.getString("applicationPackageName")
            val appName = args.getString("appName")
            // The uninstall result is delivered as a broadcast with the
            // "com.velnenor.uninstall.action" action. The event is tracked as soon as the request
            // is sent, without waiting for that result.
            val pi = PendingIntent.getBroadcast(mContext,
                    0,
                    Intent("com.velnenor.uninstall.action"),
                    0)
            if (pi != null) {
                mContext.packageManager.packageInstaller.uninstall(appPackageName!!, pi.intentSender)
                trackUninstallEvent(appPackageName, appName, mPackageHandler.mMainUser)
            }
        } else if (actionCode == Action.DISABLE_APP.mDialogActionCode) {
            val packageName = args.getString(
                    "applicationPackageName")
            val className = args.getString("appName")
            // A plain disable is applied straight away, and it is tracked only if the package
            // manager call succeeds.
            disableDisableApp(packageName, className, true)
        } else if (actionCode == Action.DISABLE_AND_UNINSTALL_UPDATED_APP.mDialogActionCode) {
            val packageName = args.getString(
                    "applicationPackageName")
            val className = args.getString(
                    "appName")
            // Launches the system uninstall, which for an updated system app removes its updates;
            // the disable happens later, in the package-change listener.
            val uri = Uri.fromParts("package", packageName, className)
            val intent = Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            // Both objects are created together on the first request, and later requests reuse
            // them.
            if (mOnPackageChangeListenerForDisableUpdatedSystemApp == null ||
                    mRemoveListenerRunnableForDisableUpdatedSystemApp == null) {
                mListenerRegisteredForDisableUpdatedSystemApp = false
                mOnPackageChangeListenerForDisableUpdatedSystemApp = object : OnPackageChangeListener {
                    override fun onWidgetsAdded(packageName: String, user: UserHandle) {
                        // This is intentionally blank
                    }

                    override fun onPackageAdded(packageName: String, user: UserHandle) {
                        // This is intentionally blank
                    }

                    // Acts only for the main user, for a package still pending, and once the
                    // package is no longer reported as an updated system app, which means its
                    // updates are gone.
                    override fun onPackageChanged(packageName: String, user: UserHandle) {
                        if (mPackageHandler.mMainUser == user
                                && mOngoingDisableUpdatedSystemApp!!.containsKey(packageName)
                                && !mPackageHandler.isUpdatedSystemApp(packageName)) {
                            val className = mOngoingDisableUpdatedSystemApp!!.remove(packageName)

                            // The first disable is tracked; the one repeated 2000 ms later is not,
                            // so each app counts once.
                            disableDisableApp(packageName, className, true)

                            // Disable once more after a short delay, without tracking
                            mMainThreadHandler.postDelayed(Runnable { disableDisableApp(packageName, className, false) }, 2000)

                            // When the last pending package is handled, the timeout is cancelled
                            // and the listener removed early instead of waiting out the window.
                            if (mOngoingDisableUpdatedSystemApp!!.isEmpty() && mListenerRegisteredForDisableUpdatedSystemApp) {
                                mListenerRegisteredForDisableUpdatedSystemApp = false
                                mMainThreadHandler.removeCallbacks(
                                        mRemoveListenerRunnableForDisableUpdatedSystemApp!!
                                )
                                mPackageHandler.removeOnPackageChangeListener(
                                        mOnPackageChangeListenerForDisableUpdatedSystemApp!!)
                            }
                        }
                    }

                    override fun onPackageRemoved(packageName: String, user: UserHandle) {
                        // This is intentionally blank
                    }

                    override fun onPackagesAvailable(packageNames: Array<String>, user: UserHandle) {
                        // This is intentionally blank
                    }

                    override fun onPackagesUnavailable(packageNames: Array<String>, user: UserHandle) {
                        // This is intentionally blank
                    }

                    override fun onPackagesSuspended(packageNames: Array<String>, user: UserHandle) {
                        // This is intentionally blank
                    }

                    override fun onPackagesUnsuspended(packageNames: Array<String>, user: UserHandle) {
                        // This is intentionally blank
                    }

                    override fun onShortcutsDeleted(validProvider: ArrayList<ShortcutKey>) {
                        // This is intentionally blank
                    }
                }

                // Runs 30000 ms after the latest request. Any package whose updates were not
                // removed by then is dropped without being disabled.
                mRemoveListenerRunnableForDisableUpdatedSystemApp = Runnable {
                    // Stop waiting for package changes once the time window has passed
                    if (mListenerRegisteredForDisableUpdatedSystemApp) {
                        mListenerRegisteredForDisableUpdatedSystemApp = false
                        mPackageHandler.removeOnPackageChangeListener(
                                mOnPackageChangeListenerForDisableUpdatedSystemApp!!)
                        mOngoingDisableUpdatedSystemApp!!.clear()
                    }
                }
            }

            // Created lazily; it is never set back to null, only emptied.
            if (mOngoingDisableUpdatedSystemApp == null) {
                mOngoingDisableUpdatedSystemApp = ArrayMap()
            }
            // The first request registers the listener. A later request instead cancels the
            // pending timeout so the postDelayed below restarts the window: with requests at 0 s
            // and 20 s, both packages are waited on until 50 s.
            if (!mListenerRegisteredForDisableUpdatedSystemApp) {
                mPackageHandler.addOnPackageChangeListener(
                        mOnPackageChangeListenerForDisableUpdatedSystemApp!!, mMainThreadHandler)
                mListenerRegisteredForDisableUpdatedSystemApp = true
            } else {
                mMainThreadHandler.removeCallbacks(mRemoveListenerRunnableForDisableUpdatedSystemApp!!)
                // Refresh the time window
            }
            // The package is recorded before the system activity starts, so the change event it
            // causes cannot arrive before the entry exists.
            mOngoingDisableUpdatedSystemApp!!.put(packageName, className)
            mMainThreadHandler.postDelayed(
                    mRemoveListenerRunnableForDisableUpdatedSystemApp!!, 30000)
            mIntentHandler.launchActivity(intent)
        } else if (actionCode == Action.DELETE_UNLOADABLE_APP.mDialogActionCode) {
            // Only tells mPackageHandler that the package was removed for this user; no system
            // uninstall activity is launched.
            val appPackageName = args.getString("applicationPackageName")
            val user = args.getParcelable<UserHandle>("user")
            //user should be NotNull but if something gets wrong we shouldn't crash :)
            if (appPackageName != null && user != null) {
                mPackageHandler.packageRemoved(appPackageName, user)
            }
        } else if (actionCode == Action.UNINSTALL_APP_UPDATES.mDialogActionCode) {
            // Starts the system uninstall with no result listener, so this path tracks no event.
            val uri = Uri.fromParts("package",
                    args.getString("applicationPackageName"),
                    args.getString("appName"))
            val intent = Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri)
            mIntentHandler.launchActivity(intent)
        }
    }

    /**
     * Sets the package to DISABLED_USER. An IllegalArgumentException from the package manager is
     * logged and skips tracking, but a null package name throws at the !! before the try can catch
     * anything.
     */
    internal fun disableDisableApp(packageName: String?, className: String?, trackGaEvent: Boolean) {
        try {
            mContext.packageManager.setApplicationEnabledSetting(packageName!!, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0)
            if (trackGaEvent) {
                trackUninstallEvent(packageName, className, mPackageHandler.mMainUser)
            }
        } catch (iae: IllegalArgumentException) {
            Log.w("PageViewPresenter", "Disable app failed", iae)
        }

    }

    /**
     * Any failure to start the activity, including from building the launch animation, is caught;
     * the error handling is posted to the main thread with the model's label, which may be null.
     */
    protected fun launchApplication(activityItem: ActivityItem, sourceBounds: Rect) {
        try {
            val options = HomeAnimationUtils.makeLaunchAnimation(mScene, sourceBounds)
            mPackageHandler.startMainActivity(activityItem, sourceBounds, options)
        } catch (e: Exception) {
            mMainThreadHandler.post(Runnable {
                val resource = mModel.getResource(activityItem)
                val label = resource?.label
                handleActivityNotFound(mContext, activityItem.mPackageName, label)
            })
        }

    }

    /**
     * Notified each time an "apptray" internal function item is clicked in normal mode.
     */
    interface AppTrayButtonClickListener {
        fun onAppTrayButtonClicked()
    }

    companion object {
        @JvmStatic
        fun handleActivityNotFound(context: Context, packageName: String?, label: String?) {
            if (packageName != null && ExternalStoragePreferenceManager.getInstance(context).isOnExternalStorage(packageName)) {
                val title = String.format(
                        context.getString(R.string.home_app_on_sd_card_dialog_title_txt),
                        if (label != null) label else packageName)
                DialogFactory.showDialog(DialogFactory.Action.APP_ON_EXTERNAL_STORAGE.mDialogTag,
                        OnExternalStorageDialog.newInstance(title))
            } else {
                Toast.makeText(context,
                        R.string.home_error_activity_not_found_txt,
                        Toast.LENGTH_SHORT).show()
            }
        }
    }
}
