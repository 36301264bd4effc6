/*
 * Shows a translucent overlay with a crop hint image, a centered text label and a button, used as
 * a hint while picking a wallpaper. The constructor creates the three children and then calls
 * updateLayout. updateLayout sizes the view to the scene, applies the display insets and stacks
 * the label under the image and the button under the label.
 */
package com.velnenor.home.desktop.preview;

import android.text.Layout;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.DisplayData;
import com.velnenor.home.R;
import com.velnenor.home.cui.CuiGridButton;

/**
 * Displays a hint when picking a wallpaper
 */
public final class WallpaperHintView extends Component {

     final Image mImage;
    public final CuiGridButton mButton;
     final Label mLabel;
    public final KeyboardFocusManager mKeyboardFocusManager;

    /**
     * Creates a view that displays a hint when picking a wallpaper.
     *
     * @param scene The scene to which this UI component belongs.
     * @param listener the listener that should get click and other events from the button.
     */
    public WallpaperHintView(Scene scene,
            CuiGridButton.CuiGridButtonListener listener,
            KeyboardFocusManager keyboardFocusManager) {
        super(scene);
        mKeyboardFocusManager = keyboardFocusManager;
        // ARGB color: alpha 0xCC (204 of 255, about 80% opaque) over black, so the content behind
        // stays faintly visible.
        setBackgroundColor(0xCC000000);

        mImage = new Image(mScene, R.drawable.wallpaper_crop_hint);
        addChild(mImage);

        mButton = new CuiGridButton(scene,
                0,
                listener, true,
                R.string.home_wallpaper_preview_hint_button_txt,
                    0.8f);
        mButton.setId(R.id.wallpaper_crop_hint_button);
        addChild(mButton);

        mLabel = new Label(scene);
        mLabel.setText(mScene.getContext().getResources(),
                R.string.home_wallpaper_preview_hint_text);
        mLabel.setTextMaxLines(3);
        mLabel.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        addChild(mLabel);

        // Runs once here; calling it again recomputes every size and position from the current
        // scene size and insets.
        updateLayout();
    }

    public void updateLayout() {
        setSizeTo(mScene);
        mButton.layoutButton();

        float rightInset = DisplayData.getRightInset();

        setInnerMargin(DisplayData.getLeftInset(), 0, rightInset, DisplayData.getBottomInset());

        // Twelve density-independent pixels rounded to whole pixels, e.g. density 2.75 gives 33.
        float margin = Math.round(mScene.getContext().getResources().getDisplayMetrics().density
                * 12);
        // Leaves one margin on each side so the wrapped text stays inside the view.
        mLabel.setTextMaxWidth(getWidth() -  2 * margin);
        mButton.setPadding(0, margin, 0, margin);

        Layouter.place(mImage, 1f, 0.5f, this, 1.1f, 0.4f);
        // Each place call positions a child against the previous one, so the image must be placed
        // before the label and the label before the button. Each following move adds a vertical
        // gap of two margins.
        Layouter.place(mLabel, Float.MIN_VALUE, 0f, mImage, Float.MIN_VALUE, 1f);
        mLabel.move(0, 2 * margin);
        Layouter.place(mButton, Float.MIN_VALUE, 0f, mLabel, Float.MIN_VALUE, 1f);
        mButton.move(0, 2 * margin);
    }

}
