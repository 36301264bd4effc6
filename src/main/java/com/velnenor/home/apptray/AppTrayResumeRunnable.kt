/*
 * Finishes showing the app tray: resumes it, focuses the tray view instead of search, and makes
 * the window opaque.
 */
package com.velnenor.home.apptray

class AppTrayResumeRunnable(private val mAppTray: AppTray) : Runnable {

    override fun run() {
        mAppTray.let {
            it.onResume()
            it.initFocus(false)
            it.mFragmentHandler.setWindowOpaque(true)
        }
    }
}
