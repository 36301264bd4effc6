/*
 * A button that consumes touch events and, as a scene life-cycle listener, keeps its size equal to
 * the scene's.
 */
package com.velnenor.home.folder;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Scene;

/**
 * A simple component for background that captures touch and does nothing.
 */
public class OpenFolderBackgroundView extends Button implements Scene.LifeCycleListener {

    public OpenFolderBackgroundView(Scene scene) {
        super(scene);
        setConsumeTouchEvents(true);
    }

    @Override
    public final void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight, int newWidth,
            int newHeight) {
        // Taking the new scene size keeps the button covering the whole scene after a resize.
        setSize(newWidth, newHeight);
    }

    @Override
    public final void onSceneCreated() {
    }
}
