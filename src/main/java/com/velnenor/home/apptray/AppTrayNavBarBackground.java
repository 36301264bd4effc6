/*
 * Builds the app tray's navigation bar background as a nine-patch image from a gradient drawable
 * and makes it visible as soon as it is constructed.
 */
package com.velnenor.home.apptray;

import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.R;

/**
 * Navigation bar background image for app tray.
 */
public class AppTrayNavBarBackground extends NinePatchImage {

    public AppTrayNavBarBackground(Scene scene) {
        super(scene, R.drawable.apptray_navbar_gradient);
        setVisible(true);
    }
}
