package com.velnenor.home.mainview;

import android.os.Bundle;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.grid.Grid;
import com.velnenor.home.transfer.TransferView;

/**
 * A screen that lives inside MainView (the desktop or the app tray). MainView and HomeFragment
 * forward the activity's life cycle, input and configuration to the residents, and MainView lets
 * the current one hear the transfers of the drag view.
 */
public interface MainViewResident extends TransferView.TransferViewListener {

    Component getView();

    /** Lays the resident out, with the current resident as reference. */
    void layout(MainViewResident referenceView);

    void setPosition();

    default void onActivityCreated() {
    }

    void onActivityResume();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onDetach();

    void onAttachedToWindow();

    void onScreenOff();

    void onFocus();

    void onDefocus();

    void onMultiWindowModeChanged();

    void onPointerNavigationModeChanged(boolean enabled);

    void setWindowFocused(boolean hasFocus);

    void onHomeButtonPressed(boolean animate);

    boolean onBackButtonPressed();

    boolean onMenuButtonPressed();

    boolean onTouchEvent(MotionEvent event);

    void cancelOngoingDownSwipeTrackingIfNeeded();

    void cancelTouchOnTouchedItems();

    boolean focusView();

    Component getSpecialCaseFocusComponent(int direction);

    void updateConfiguration();

    void updateResources();

    void refreshViewContent();

    void hideWithFadeOutAnimation();

    void showWithFadeInAnimation();

    void setAllSubComponentsVisible(boolean visible);

    boolean isPreparedToShowGoogleNowPage();

    boolean isOnPageNextToGoogleNowPage();

    Grid getOpenFolderGrid();

    String getPageViewName();

    void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData);
}
