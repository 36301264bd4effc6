/*
 * A button that shows one of two graphic components depending on whether it is pressed. The
 * constructor adds an internal Button at child index 0, sized to this component, which handles
 * touch and reports to this class as a ButtonListener. On press and release, the released and
 * pressed graphics swap visibility and the component is invalidated through the scene. Size, alpha
 * and quality changes are passed on to the graphics, and a graphic shared by both states is set
 * only once.
 */
package com.velnenor.flix.components;

/**
 * Button with two alternate graphics depending on if the button is released or pressed.
 */
public class StateButton extends Component implements ButtonListener {

    protected Button mButton;

    protected Component mPressedComponent;
    protected Component mReleasedComponent;

    protected boolean mAutoSizeToGraphic;

    public StateButton(Scene scene, Component released, Component pressed) {
        super(scene);

        // createInternalButton runs inside this constructor, so an override must not rely on
        // fields that its own subclass has not yet initialized.
        Button button = createInternalButton(scene);

        // This branch acts only if mButton was already set before this point, for example by an
        // override of createInternalButton.
        if (mButton != null) {
            mButton.removeButtonListener(this);
            removeChild(mButton);
        }

        button.setSizeTo(this, true);
        button.addButtonListener(this);
        // Index 0 puts the button before the graphics, which are added later at higher indices.
        addChildAt(0, button);

        mButton = button;

        mAutoSizeToGraphic = true;

        // With a null pressed graphic both states use the same component, so updateGraphic never
        // changes visibility.
        if (pressed == null) {
            setGraphics(released, released); // set same state
        } else {
            setGraphics(released, pressed);
        }
    }

    public final void addButtonListener(ButtonListener listener) {
        mButton.addButtonListener(listener);
    }

    /**
     * Override this if the button should be replaced.
     * @param scene The scene to create the button in.
     * @return A new button.
     */
    public Button createInternalButton(Scene scene) {
        return new Button(scene);
    }

    public final Button getButton() {
        return mButton;
    }

    public Component getPressedGraphic() {
        return mPressedComponent;
    }

    public Component getReleasedGraphic() {
        return mReleasedComponent;
    }

    public final boolean isPressed() {
        return mButton.isPressed();
    }

    @Override
    public final void onClick() {
    }

    @Override
    public final void onLongLongPress() {
    }

    @Override
    public final void onLongPress() {
    }

    @Override
    public final void onPress() {
        updateGraphic(mButton.isPressed());
    }

    @Override
    public final void onRelease() {
        updateGraphic(mButton.isPressed());
    }

    public final void removeButtonListener(ButtonListener listener) {
        mButton.removeButtonListener(listener);
    }

    @Override
    public final void setAlpha(float alpha) {
        // The graphics always receive the alpha, but this component's own alpha is set only when
        // it has a paint.
        if (mPaint != null) {
            super.setAlpha(alpha);
        }
        mReleasedComponent.setAlpha(alpha);
        if (mPressedComponent != mReleasedComponent) {
            mPressedComponent.setAlpha(alpha);
        }
    }

    @Override
    public final void setHighQuality(boolean highQuality) {
        super.setHighQuality(highQuality);
        mReleasedComponent.setHighQuality(highQuality);
        if (mPressedComponent != mReleasedComponent) {
            mPressedComponent.setHighQuality(highQuality);
        }
    }

    @Override
    public final void setSize(float newWidth, float newHeight) {
        super.setSize(newWidth, newHeight);
        if (mButton != null) {
            mButton.setSize(newWidth, newHeight);
        }
        // Both the button and the graphics follow this component's size.
        mReleasedComponent.setSize(newWidth, newHeight);
        if (mPressedComponent != mReleasedComponent) {
            mPressedComponent.setSize(newWidth, newHeight);
        }
    }

    public final void setTouchPadding(float touchPadding) {
        mButton.setTouchPadding(touchPadding, touchPadding, touchPadding, touchPadding);
    }

    private void setGraphics(Component released, Component pressed) {
        // On the first call mReleasedComponent is null, so the graphic is added instead of
        // replaced.
        if (!replaceChild(mReleasedComponent, released)) {
            addChild(released);
        }

        // The old pressed graphic is removed only when it was a separate child from the old
        // released one.
        if (mPressedComponent != mReleasedComponent) {
            removeChild(mPressedComponent);
        }

        if (pressed != released) {
            addChild(pressed);
        }

        mReleasedComponent = released;
        mPressedComponent = pressed;

        // Sizes this component to the released graphic, which through setSize also resizes the
        // button and the pressed graphic.
        if (mAutoSizeToGraphic) {
            setSizeTo(mReleasedComponent, true);
        }

        updateGraphic(mButton.isPressed());
    }

    protected final void updateGraphic(boolean pressed) {
        // Visibility is toggled only when the two graphics differ; the component is invalidated
        // either way so that the change is redrawn.
        if (mPressedComponent != mReleasedComponent) {
            mReleasedComponent.setVisible(!pressed);
            mPressedComponent.setVisible(pressed);
        }
        if (mScene != null) {
            mScene.invalidateComponent(this);
        }
    }
}
