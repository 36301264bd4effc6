/*
 * Closes the app tray without animation: stops the presenter, resets it through onClose, hides the
 * view and restores full alpha.
 */
package com.velnenor.home.apptray

class AppTrayCloseRunnable(private val mAppTray: AppTray) : Runnable {
    override fun run() {
        mAppTray.let {
            it.mAppTrayPresenter.onStop()
            it.onClose()
            it.mAppTrayView.setVisible(false)
            it.mAppTrayView.setDescendantAlpha(1.0f)
        }
    }
}
