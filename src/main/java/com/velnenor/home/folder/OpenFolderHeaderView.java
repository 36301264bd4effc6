/*
 * Shows the folder name as a pressable header drawn from a two-part nine-patch background, a
 * stretchable left piece and a right piece kept at its bitmap width, with a hidden pressed copy of
 * each. The label text is laid out in an off-screen TextView and drawn into a bitmap that an Image
 * component shows. setLabel measures the new text and calls setSize, which sizes and places the
 * backgrounds and button and redraws the label bitmap only when its dimensions or text have
 * changed. Press and release on the full-size label button swap the normal and pressed
 * backgrounds. In right-to-left locales the backgrounds are flipped and the layout is mirrored.
 */
package com.velnenor.home.folder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.R;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.textview.TextViewUtilities;

/**
 * Component for the folder header.
 */
public final class OpenFolderHeaderView extends Component {

    /**
     * The OpenFolderHeaderListener is used to handle presses on the OpenFolderHeaderView.
     */
    public interface OpenFolderHeaderListener {
        /** Callback for clicks on the label */
        void onLabelClicked();
    }

    /**
     * A click, a long press and a long-long press all report onLabelClicked; press and release
     * only switch the pressed look.
     */
    private final class LabelButtonListener implements ButtonListener {
        LabelButtonListener() {
        }

        @Override
        public final void onClick() {
            // With no listener set, the gesture changes only the visuals.
            if (mClickListener != null) {
                mClickListener.onLabelClicked();
            }
        }

        @Override
        public final void onLongLongPress() {
            if (mClickListener != null) {
                mClickListener.onLabelClicked();
            }
        }

        @Override
        public final void onLongPress() {
            if (mClickListener != null) {
                mClickListener.onLabelClicked();
            }
        }

        @Override
        public final void onPress() {
            setLabelPressed(true);
        }

        @Override
        public final void onRelease() {
            setLabelPressed(false);
        }
    }
    private final Button mLabelButton;
    private final NinePatchImage mBackgroundLeft;
    private final NinePatchImage mBackgroundRight;
    private final NinePatchImage mPressedBackgroundLeft;
    private final NinePatchImage mPressedBackgroundRight;
    private final TextView mLabelTextView;
    private final Image mLabelImage;
    /**
     * Package-private and null until assigned; every click path checks it before calling.
     */
    OpenFolderHeaderListener mClickListener;

    private boolean mIsRtlLanguage = false;
    private final float mHorizontalComponentPadding;
    private String mLabel;
    /**
     * Label width and height used for the current label bitmap; setSize compares against them to
     * skip redrawing.
     */
    private int mLabelMaxWidth;
    private int mLabelHeight;
    /**
     * Set by setLabel so the next setSize with a positive size redraws the bitmap even if the
     * dimensions are unchanged.
     */
    private boolean mLabelDirty;

    public OpenFolderHeaderView(Scene scene) {
        super(scene);
        Resources res = scene.getContext().getResources();

        // Added on each side of the label image and taken twice off the text's maximum width.
        mHorizontalComponentPadding = res.getDimensionPixelSize(R.dimen.open_folder_header_horizontal_component_padding);

        final float marginTop = res.getDimensionPixelSize(R.dimen.open_folder_header_margin_top);
        final float marginBottom = res.getDimensionPixelSize(R.dimen.open_folder_header_margin_bottom);
        final float marginRight = res.getDimensionPixelSize(R.dimen.open_folder_header_horizontal_margin);
        final float marginLeft = res.getDimensionPixelSize(R.dimen.open_folder_header_horizontal_margin);
        setInnerMargin(marginLeft, marginTop, marginRight, marginBottom);

        int textColor;
        // The first resource set uses the first drawables and tints the text with the theme's
        // primary color, falling back to the color resource; the other set uses the v2 drawables
        // and the plain color resource.
        final boolean allFolderResourcesVersion1 = FolderUtil.hasAllFolderResourcesVersion1(res);
        if (allFolderResourcesVersion1) {
            mBackgroundLeft = new NinePatchImage(scene, R.drawable.home_folder_popup_header_left);
            mBackgroundRight = new NinePatchImage(scene, R.drawable.home_folder_popup_header_right);
            mPressedBackgroundLeft = new NinePatchImage(scene, R.drawable.home_folder_popup_header_left_pressed);
            mPressedBackgroundRight = new NinePatchImage(scene, R.drawable.home_folder_popup_header_right_pressed);
            textColor = ThemeUtils.getPrimaryColor(getScene().getContext(),
                    res.getColor(R.color.open_folder_header_text_color));
        } else {
            mBackgroundLeft = new NinePatchImage(scene, R.drawable.home_folder_popup_header_left_v2);
            mBackgroundRight = new NinePatchImage(scene, R.drawable.home_folder_popup_header_right_v2);
            mPressedBackgroundLeft = new NinePatchImage(scene, R.drawable.home_folder_popup_header_left_pressed_v2);
            mPressedBackgroundRight = new NinePatchImage(scene, R.drawable.home_folder_popup_header_right_pressed_v2);
            textColor = res.getColor(R.color.open_folder_header_text_color);
        }

        addChild(mBackgroundLeft);
        addChild(mBackgroundRight);
        // setLabelPressed swaps these with the normal backgrounds on press.
        mPressedBackgroundLeft.setVisible(false);
        mPressedBackgroundRight.setVisible(false);
        addChild(mPressedBackgroundLeft);
        addChild(mPressedBackgroundRight);

        final float textSize = res.getDimension(R.dimen.open_folder_text_size);
        // The TextView is never added as a child; it is only measured and drawn into the label
        // bitmap.
        mLabelTextView = TextViewUtilities.createTextView(scene.getContext(), textSize, 1, false);
        mLabelTextView.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

        mLabelImage = new Image(scene);
        mLabelImage.setPadding(mHorizontalComponentPadding, 0, mHorizontalComponentPadding, 0);
        addChild(mLabelImage);

        mLabelButton = new AccessibleButton(scene);
        mLabelButton.setId(R.id.open_folder_header_button);
        mLabelButton.addButtonListener(new LabelButtonListener());
        addChild(mLabelButton);

        mIsRtlLanguage = res.getConfiguration().getLayoutDirection() ==
                View.LAYOUT_DIRECTION_RTL;

        // A scale of -1 on x flips the background art; the child positions are mirrored later in
        // setSize.
        if (mIsRtlLanguage) {
            mBackgroundLeft.setScaling(-1, 1);
            mBackgroundRight.setScaling(-1, 1);
            mPressedBackgroundLeft.setScaling(-1, 1);
            mPressedBackgroundRight.setScaling(-1, 1);
        }

        mLabelTextView.setTextColor(textColor);
        // Redraws the text in the chosen color only if the image already holds a bitmap.
        if (mLabelImage.getBitmap() != null) {
            mLabelImage.setBitmap(Utils.createBitmapFromView(mLabelTextView,
                    (int) mLabelImage.getWidth(), (int) mLabelImage.getHeight(), Bitmap.Config.ARGB_4444));
            mScene.invalidateComponent(mLabelImage);
        }
    }

    /**
     * Resets the header to remove any pressed state.
     */
    public final void resetState() {
        setLabelPressed(false);
    }

    /**
     * Sets the folder name in the header.
     * @param label String to show as name
     */
    public final void setLabel(String label) {
        // A null label or one equal to the current label does nothing. The height becomes the
        // measured text height plus the top and bottom margins, with the width unchanged; for
        // example text 40 high with margins 12 and 8 gives 60. mLabelMaxWidth is 0 until the first
        // positive setSize.
        if (label != null && !label.equals(mLabel)) {
            mLabel = label;
            mLabelTextView.setText(mLabel);
            final RectF innerMargin = getInnerMargin();
            Utils.measureView(mLabelTextView, mLabelMaxWidth);
            final int textViewHeight = mLabelTextView.getMeasuredHeight();
            mLabelDirty = true;
            setSize(getWidth(), textViewHeight + innerMargin.top + innerMargin.bottom);
        }
    }

    /**
     * Set the header label to pressed or not.
     * @param isPressed true if pressed
     */
    final void setLabelPressed(boolean isPressed) {
        // Exactly one of each normal and pressed pair is visible afterward; the invalidate redraws
        // the header.
        if (isPressed) {
            mBackgroundLeft.setVisible(false);
            mPressedBackgroundLeft.setVisible(true);
            mBackgroundRight.setVisible(false);
            mPressedBackgroundRight.setVisible(true);
        } else {
            mBackgroundLeft.setVisible(true);
            mPressedBackgroundLeft.setVisible(false);
            mBackgroundRight.setVisible(true);
            mPressedBackgroundRight.setVisible(false);
        }
        mScene.invalidateComponent(this);
    }

    @Override
    public final void setSize(float width, float height) {
        super.setSize(width, height);
        // The size is still stored, but a zero or negative size skips the layout, so a dirty label
        // waits for a positive size.
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width > 0 && height > 0) {
            final RectF margin = getInnerMargin();
            // Example: width 400, left and right margins 16 each, right bitmap 60 wide gives
            // labelWidth 368 and a left piece 340 wide.
            final int labelWidth = (int)(width - margin.left - margin.right);
            final float widthRight = mBackgroundRight.getBitmap().getWidth();
            final float widthLeft = width - widthRight;
            final int labelHeight = (int)(height - margin.top - margin.bottom);

            mBackgroundLeft.setSize(widthLeft, height);
            mBackgroundRight.setSize(widthRight, height);
            mPressedBackgroundLeft.setSize(widthLeft, height);
            mPressedBackgroundRight.setSize(widthRight, height);
            // Left pieces sit at the header's left edge and right pieces at the right edge of
            // their left pieces, all centered vertically.
            Layouter.place(mBackgroundLeft, 0f, .5f, this, 0f, .5f);
            Layouter.place(mPressedBackgroundLeft, 0f, .5f, this, 0f, .5f);
            Layouter.place(mBackgroundRight, 0f, .5f, mBackgroundLeft, 1f, .5f);
            Layouter.place(mPressedBackgroundRight, 0f, .5f, mPressedBackgroundLeft, 1f, .5f);

            // The button covers the whole header, so a touch anywhere on it counts as a label
            // press.
            mLabelButton.setSize(width, height);
            if (labelWidth != mLabelMaxWidth || labelHeight != mLabelHeight || mLabelDirty) {
                // Padding is removed from both sides, e.g. 368 minus 2 × 8 gives a text width of
                // 352.
                final int textMaxWidth = labelWidth - (int)(mHorizontalComponentPadding * 2);
                mLabelTextView.setMaxWidth(textMaxWidth);
                Bitmap labelBitmap = Utils.createBitmapFromView(mLabelTextView, textMaxWidth, labelHeight, Bitmap.Config.ARGB_4444);
                mLabelImage.setBitmap(labelBitmap);
                mLabelMaxWidth = labelWidth;
                mLabelHeight = labelHeight;
                mLabelDirty = false;
            }

            Layouter.place(mLabelButton, .0f, .5f, this, .0f, .5f);
            // The label image is centered on the header both ways.
            Layouter.place(mLabelImage, .5f, .5f, this, .5f, .5f, 2);
            // Mirroring runs after every placement so it sees the final positions.
            if (mIsRtlLanguage) {
                mirrorLayout();
            }
        }
        mScene.invalidateComponent(this);
    }
}
