package com.velnenor.home.desktop;

import android.content.res.Resources;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.home.R;

/**
 * An AccessibleImageButton for visualizing the Delete Home Page button on the desktop.
 */
public final class DeletePageButton extends AccessibleImageButton {

    ButtonListener mListener;

    /**
     * @param scene The Scene that this component is created within.
     */
    public DeletePageButton(Scene scene) {
        super(scene);
        Resources res = scene.getContext().getResources();

        setBitmap(R.drawable.delete_pane);
        setId(R.id.delete_page_button);
        setName("DeleteHomePage");
        // All four pivots are set to the origin so that any transform scales or rotates the button
        // and its released and pressed images about the same point.
        setPivotPoint(0, 0);
        getReleasedImage().setPivotPoint(0, 0);
        getPressedImage().setPivotPoint(0, 0);
        getButton().setPivotPoint(0, 0);
        setKeepUpdatedTransformMatrix(true);

        int deletePaneDescription = R.string.home_accessibility_desktop_delete_pane;
        setDescription(res.getString(deletePaneDescription));
    }
}
