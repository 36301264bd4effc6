/*
 * Shows an internal function item as an icon-and-label page view. Long press follows whether such
 * items are movable, and a click runs the item's action and always reports it as handled.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.R;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * An IconLabelView for InternalFunctionItems
 */
public final class InternalFunctionView extends IconLabelView {

    public InternalFunctionView(Scene scene, InternalFunctionItem item, boolean useExternalBitmap,
            PageItemViewListener listener) {
        super(scene, item, useExternalBitmap, listener);
        setLongPressEnabled(InternalFunctionItem.isMovable());
        // An item of type "apptray" gets a fixed view id, name and localized description so that
        // it can be found and announced. mType must not be null here.
        if(item.mType.equals("apptray")) {
            setId(R.id.app_tray_button);
            setName("AppTrayButton");
            setContentDescription(scene.getContext().getString(R.string.home_accessibility_apptray_button));
        }
    }

    @Override
    public boolean doHandleClick(Context context) {
        InternalFunctionItem.doAction();
        return true;
    }

}
