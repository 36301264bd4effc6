package com.velnenor.home;

/**
 * Base of the screens (the desktop and the app tray) that follow the life cycle of the home
 * activity. MainView forwards the life cycle calls to them through
 * {@link com.velnenor.home.mainview.MainViewResident}.
 */
public abstract class LifeCycleBase {
}
