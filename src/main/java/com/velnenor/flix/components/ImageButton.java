package com.velnenor.flix.components;

import android.graphics.Bitmap;

import com.velnenor.home.R;

/**
 * A button implemented using {@link Image}s.
 * <p>
 * In order for this button to look like anything, its bitmaps must be set, for
 * instance with {@link #setBitmap(android.graphics.Bitmap)} or
 * {@link #setBitmap(int)}.
 */
public class ImageButton extends StateButton implements ButtonListener {

    /**
     * Creates a new {@link ImageButton} button for the specified
     * {@link Scene}, with no bitmaps set.
     *
     * @param scene
     *            The scene that the button belongs to.
     */
    public ImageButton(Scene scene) {
        // Two distinct Image objects are created, so pressed and released bitmaps can differ.
        super(scene, createDefaultImage(scene), createDefaultImage(scene));

        // Set the button bitmaps to null
        setBitmaps(null, null);
    }

    /**
     * Creates a new {@link ImageButton} instance, with a default visual representation.
     *
     * @param scene
     *            The scene that owns the component.
     * @param defaultImage
     *            A value specifying the default image to use.
     */
    public ImageButton(Scene scene, byte defaultImage) {
        // The defaultImage value is not read. The close drawable is always used, with no pressed
        // bitmap.
        super(scene, createDefaultImage(scene), createDefaultImage(scene));

        // We only support the close default image for now.
        setBitmapResources(R.drawable.close, 0);
    }

    private static Image createDefaultImage(Scene scene) {
        return new Image(scene);
    }

    /**
     * Updates the pressed and released graphics in the button to the specified
     * bitmaps.
     *
     * @param releasedImage The bitmap to use as the released button image.
     * @param pressedImage The bitmap to use as the pressed button image, or null for none.
     */
    private void setBitmaps(Bitmap releasedImage, Bitmap pressedImage) {
        // These casts rely on both state components being Images, as created by the constructors
        // here.
        Image releasedImageComponent = (Image) mReleasedComponent;
        Image pressedImageComponent = (Image) mPressedComponent;
        releasedImageComponent.setBitmap(releasedImage);
        // The guard handles one component shared by both states, where the second call would
        // overwrite the released bitmap.
        if (pressedImageComponent != releasedImageComponent) {
            pressedImageComponent.setBitmap(pressedImage);
        }
        if (mAutoSizeToGraphic) {
            // Sizing happens after both bitmaps are set, so the button matches the released
            // graphic.
            setSizeTo(releasedImageComponent, true);
        }
        // This re-applies the graphic for the current pressed state so the change shows at once.
        updateGraphic(isPressed());
    }

    /**
     * Updates the pressed and released graphics in the {@link ImageButton} to the specified
     * resources.
     *
     * @param releasedImageResource The resource ID for the image to use as the released button
     *                              image.
     * @param pressedImageResource The resource ID for the image to use as the pressed button
     *                             image, or zero for none.
     */
    private void setBitmapResources(int releasedImageResource, int pressedImageResource) {
        Image releasedImageComponent = (Image) mReleasedComponent;
        Image pressedImageComponent = (Image) mPressedComponent;
        // Resource ID 0 clears the bitmap, as in Image.setBitmap(int).
        releasedImageComponent.setBitmap(releasedImageResource);
        if (pressedImageComponent != releasedImageComponent) {
            pressedImageComponent.setBitmap(pressedImageResource);
        }
        if (mAutoSizeToGraphic) {
            setSizeTo(releasedImageComponent, true);
        }
        updateGraphic(isPressed());
    }

    /**
     * Gets the {@link Image} component that is shown when the
     * {@link ImageButton} is being pressed by the user.
     *
     * @return The 'pressed' graphic component.
     */
    public final Image getPressedImage() {
        return (Image) super.getPressedGraphic();
    }

    /**
     * Gets the {@link Image} component that is shown when the
     * {@link ImageButton} is not being pressed by the user.
     *
     * @return The 'released' graphic component.
     */
    public final Image getReleasedImage() {
        return (Image) super.getReleasedGraphic();
    }

    /**
     * Sets the bitmap for both the 'released' and 'pressed' graphic components
     * to a resource. See {@link Image#setBitmap(int)} for implications of
     * bitmap caching. If auto-sizing to the graphic is enabled, the button is
     * resized to the 'released' graphic.
     *
     * @param resId
     *            The resource ID for the new bitmap.
     * @see #setBitmap(Bitmap)
     */
    public final void setBitmap(int resId) {
        // The same resource is loaded twice. The second load comes from the scene cache only if
        // the bitmap fits the auto-cache size and a cache is set up.
        setBitmapResources(resId, resId);
    }

    /**
     * Sets the bitmap for both the 'released' and 'pressed' graphic components
     * to a bitmap. If auto-sizing to the graphic is enabled, the button is
     * resized to the 'released' graphic.
     *
     * @param bitmap
     *            The new bitmap.
     * @see #setBitmap(int)
     */
    public final void setBitmap(Bitmap bitmap) {
        // Both components share the same Bitmap object.
        setBitmaps(bitmap, bitmap);
    }
}
