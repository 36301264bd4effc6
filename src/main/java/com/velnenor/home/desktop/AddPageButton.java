package com.velnenor.home.desktop;

import android.content.res.Resources;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.home.R;

/**
 * Button used for adding a home page.
 */
public final class AddPageButton extends AccessibleImageButton {

    ButtonListener mListener;

    /**
     * Instantiate a new add page button.
     *
     * @param scene The scene.
     */
    public AddPageButton(Scene scene) {
        // The bitmap, name and accessibility description are fixed here. The description is read
        // from resources once, at construction.
        super(scene);
        Resources res = scene.getContext().getResources();
        setBitmap(R.drawable.add_pane);
        setName("AddHomePage");
        setKeepUpdatedTransformMatrix(true);
        setDescription(res.getString(R.string.home_accessibility_desktop_add_pane));
    }
}
