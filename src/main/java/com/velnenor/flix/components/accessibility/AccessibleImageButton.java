package com.velnenor.flix.components.accessibility;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ImageButton;
import com.velnenor.flix.components.Scene;

/**
 * Accessible image button
 */
public class AccessibleImageButton extends ImageButton implements AccessibleButtonListener {

    /**
     * Constructor
     *
     * @param scene Scene to create the button in
     */
    public AccessibleImageButton(Scene scene) {
        super(scene);
    }

    /**
     * Constructor
     *
     * @param scene The Scene to create the component in
     * @param z Ignored; 0 is always passed on
     */
    public AccessibleImageButton(Scene scene, byte z) {
        super(scene, (byte)0);
    }

    @Override
    public final Button createInternalButton(Scene scene) {
        // setDescription casts mButton to AccessibleButton, so any override must still return an
        // AccessibleButton.
        return new AccessibleButton(scene);
    }

    /**
     * Sets the textual content description intended for accessibility
     *
     * @param text Content description
     */
    public final void setDescription(String text) {
        ((AccessibleButton)mButton).setDescription(text);
    }
}
