package com.velnenor.home.folder;

import android.content.Context;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.util.FolderIconUtils;

/**
 * Holds what a folder hint is made of: one image that is reused for every hint, and the folder
 * icon generator that draws the folder preview into it.
 */
final class FolderHintCreator {

    final Scene mScene;

    final Context mContext;

    /** Generates the folder preview shown in the hint. */
    final FolderIconUtils mFolderIconUtils;

    /** The recycled image that shows the folder hint. */
    final Image mHintImage;

    FolderHintCreator(Scene scene) {
        mScene = scene;
        mContext = scene.getContext();
        mFolderIconUtils = FolderIconUtils.getInstance(mContext);
        mHintImage = new Image(scene);
        mHintImage.setName("FolderHint");
        // Leak detection would report the image while it is between two hints.
        if (scene.getRuntimeMemoryLeakDetector() != null) {
            scene.getRuntimeMemoryLeakDetector().ignore(mHintImage);
        }
    }
}
