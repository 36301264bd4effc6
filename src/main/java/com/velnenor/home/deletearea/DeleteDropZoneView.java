/*
 * Builds and animates the area shown while items are dragged: a nine-patch background with a
 * centered group (icon plus text label) in front of it, plus the inherited drop zone layer sized
 * to the scene width. updateConfiguration and show run the same sequence: choose the icon bitmap,
 * set the label text, then lay out. mShowCancel picks the cancel variant or the remove variant.
 * show and hide set up a caller-owned ComponentAnimation that slides the whole view by its own
 * height and fades it, and dropItem shrinks and fades a dragged image. The layout is mirrored for
 * right-to-left scenes.
 */
package com.velnenor.home.deletearea;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.util.LayoutUtils;

/**
 * A view to show the user different feedback while items are dragged
 */
public final class DeleteDropZoneView extends DeleteDropZoneViewBase {

    private static final Interpolator SHOW_ANIM_INTERPOLATOR = HomeAnimationUtils
            .getDecelerateInterpolator();

    private static final Interpolator HIDE_ANIM_INTERPOLATOR = HomeAnimationUtils
            .getAccelerateInterpolator();

    /**
     * Interpolator to be used for the remove/drop animation
     */
    public static final Interpolator REMOVE_ANIMATION_INTERPOLATOR = new DecelerateInterpolator(
            1.5f);

    private final Component mContent;

    private ColorFilter mColorFilter;

    private float mDeleteDropZoneHeight;

    private float mDeleteDropZoneWidth;

    private final NinePatchImage mBackground;

    final Image mDeleteIcon;

    private final int mIconTextMargin;

    private final int mDeleteIconMaxHeight;

    final Label mRemoveLabel;

    private boolean mShowCancel = false;

    private boolean mUseLayoutDirectionRtl = false;

    /**
     * Instantiate a new Delete drop zone view.
     *
     * @param scene The scene.
     */
    public DeleteDropZoneView(Scene scene) {
        super(scene);

        Context context = scene.getContext();
        Resources r = context.getResources();

        mUseLayoutDirectionRtl = LayoutUtils.useRtlLayoutDirection(scene);
        float horizontalFactor = getDeleteDropZoneHorizontalDeleteIconPaddingFactor(r);
        mDeleteIconMaxHeight = r
                .getDimensionPixelSize(R.dimen.delete_dropzone_icon_max_height);
        mIconTextMargin = r
                .getDimensionPixelSize(R.dimen.delete_dropzone_icon_text_margin);

        mDeleteIcon = new Image(scene);

        mBackground = new NinePatchImage(scene, R.drawable.home_desktop_remove_dropzone_top);

        mRemoveLabel = new Label(scene);
        mRemoveLabel.setTextSizeDimen();
        mRemoveLabel.setLayoutedTextEnabled();
        int deleteDropzoneTextColor = ContextCompat.getColor(context,
                R.color.delete_dropzone_text_color);
        int deleteDropzoneTextShadowColor = ContextCompat.getColor(context,
                R.color.delete_dropzone_text_shadow_color);

        mRemoveLabel.setTextColor(deleteDropzoneTextColor);
        // A zero value, fully transparent black, leaves the label without a shadow. Otherwise, for
        // example, 0x80101010 gives a shadow alpha of 128/255, about 0.50, and color 0x101010. The
        // unsigned shift keeps the alpha byte from turning negative.
        if (deleteDropzoneTextShadowColor != 0) {
            // Shadow alpha as a fraction, shadow color without alpha
            mRemoveLabel.setTextShadow((deleteDropzoneTextShadowColor >>> 24) / 255.0f,
                    deleteDropzoneTextShadowColor & 0xffffff);
        }

        mContent = new Component(scene);
        mContent.addChild(mDeleteIcon);
        mContent.addChild(mRemoveLabel);

        // Content should be in front of the drop zone
        addChild(mBackground);
        addChild(mContent);
    }

    /**
     * The factor is stored as a float in a dimen resource, so it is read raw through TypedValue
     * rather than as a pixel size.
     */
    private static float getDeleteDropZoneHorizontalDeleteIconPaddingFactor(Resources r) {
        TypedValue outValue = new TypedValue();
        r.getValue(R.dimen.delete_dropzone_horizontal_delete_icon_padding_factor, outValue, true);
        return outValue.getFloat();
    }

    private void layout() {
        // Anchors the label's point (0, 0.5) to the icon's point (1, 0.525), so the text follows
        // the icon, slightly below its middle. The gap between them comes from the icon's right
        // padding set in updateDeleteIcon.
        Layouter.place(mRemoveLabel, 0f, .5f, mDeleteIcon, 1f, 0.525f);
        // The content group must be sized to its icon and label before it can be centered below.
        Layouter.envelopDescendants(mContent);
        // Centers the group in this view, with the vertical anchor moved by the resource offset;
        // an offset of 0.05 puts it at 0.55 of the height.
        Layouter.place(mContent, 0.5f,
                0.5f, this, 0.5f, 0.5f
                        + getDeleteDropZoneContentVerticalOffset(mScene.getContext()));

        // The drop zone spans the full scene width and the configured height, so the drop target
        // covers the whole strip.
        mDropZone.setSize(mDeleteDropZoneWidth, mDeleteDropZoneHeight);
        Layouter.place(mDropZone, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        // Sizing this view to cover the background, content and drop zone matters because show and
        // hide slide by getHeight().
        Layouter.envelopDescendants(this);

        if (mUseLayoutDirectionRtl) {
            mirrorLayout();
        }
    }

    private static float getDeleteDropZoneContentVerticalOffset(Context c) {
        TypedValue value = new TypedValue();
        c.getResources()
                .getValue(R.dimen.delete_dropzone_content_vertical_offset, value, true);
        return value.getFloat();
    }

    /**
     * Must run before layout, since the bitmap and padding decide the icon's size that the label
     * is placed against.
     */
    private void updateDeleteIcon() {
        Bitmap deleteDrawable;
        if (mShowCancel) {
            deleteDrawable = ResourceUtils.getBitmap(mScene.getContext(), R.drawable.home_cancel);
        } else {
            deleteDrawable = ResourceUtils.getBitmap(mScene.getContext(), R.drawable.home_remove);
        }

        Bitmap finalBitmap;
        // Only icons taller than the limit are reduced: a 96 px tall bitmap with a 72 px limit is
        // passed on with its own width and a 72 px height, while a 60 px one is used as is.
        if (deleteDrawable.getHeight() > mDeleteIconMaxHeight) {
            finalBitmap = IconUtilities.createSmallerBitmap(deleteDrawable,
                    deleteDrawable.getWidth(), mDeleteIconMaxHeight);
        } else {
            finalBitmap = deleteDrawable;
        }

        mDeleteIcon.setBitmap(finalBitmap);
        // The right padding creates the icon-to-text gap.
        mDeleteIcon.setPadding(0, 0, mIconTextMargin, 0);
    }

    private void updateLabels() {
        mRemoveLabel.setVisible(true);
        // The label reads the cancel text when show was called with showCancel true, and the trash
        // text otherwise.
        int dropzoneTextId = mShowCancel ? R.string.home_delete_area_dropzone_cancel_txt
                : R.string.home_trashcan_dropzone_txt;
        mRemoveLabel.setText(mScene.getContext().getResources(), dropzoneTextId);
    }

    /**
     * Start drop animation
     */
    public void dropItem(Image item, Animation.Listener listener) {
        // An item without a bitmap returns at once, and the listener is not notified.
        if (item.getBitmap() == null) {
            return;
        }

        ComponentAnimation anim = new ComponentAnimation(item);
        // Over 300 ms the item and its descendants fade to zero and shrink to a quarter of their
        // size.
        anim.setDuration(300L);
        anim.setInterpolator(REMOVE_ANIMATION_INTERPOLATOR);
        anim.setDescendantAlpha(1.0f, 0.0f);
        anim.setAlpha(1.0f, 0.0f);
        anim.setScaling(1.0f, 0.25f);
        anim.addListener(listener);
        mScene.addTask(anim);
    }

    /**
     * Does a smooth exit.
     */
    public void exit(Animation.Listener listener) {
        // Clears the tint from label and icon, then reports start and finish right away with no
        // animation; onFinish receives null.
        mRemoveLabel.getPaint().setColorFilter(null);
        mDeleteIcon.getPaint().setColorFilter(null);
        if (listener != null) {
            listener.onStart();
        }
        if (listener != null) {
            listener.onFinish(null);
        }
    }

    /**
     * The color filter
     */
    public ColorFilter getColorFilter() {
        // Created on first request and reused afterwards: red multiplies each pixel and dark gray
        // is added.
        if (mColorFilter == null) {
            mColorFilter = new LightingColorFilter(Color.RED, Color.DKGRAY);
        }

        return mColorFilter;
    }

    /**
     * Hides the delete area by animating using the provided animation.
     */
    public void hide(ComponentAnimation animation) {
        // The wrapper passes the same animation object to show and hide, so its earlier settings
        // are cleared here.
        animation.reset();
        animation.setDelay(0);
        animation.setDuration(200);
        Component comp = animation.getComponent();
        // Fades from the current descendant alpha, so a partly shown view fades from where it is,
        // over 200 ms.
        float activeAlpha = comp.getDescendantAlpha();
        float idleAlpha = 0.0f;
        animation.setDescendantAlpha(activeAlpha, idleAlpha);
        float activeY = comp.getY();
        // Moves up by one view height: at y 0 with height 120 the view goes from 0 to -120, then
        // is made invisible.
        float idleY = comp.getY() - comp.getHeight();
        animation.setY(activeY, idleY);
        animation.setInterpolator(HIDE_ANIM_INTERPOLATOR);
        animation.setVisibleOnStart();
        animation.setInvisibleOnEnd(true);
        mScene.addTask(animation);
    }

    @Override
    public final void onAddedTo() {
        // Gives the view its sizes and layout as soon as it joins the tree, before any show.
        updateConfiguration();
    }

    /**
     * Shows the delete area by animating using the provided animation.
     */
    public void show(ComponentAnimation animation, boolean showCancel) {
        // The icon, text and layout are rebuilt on each show because showCancel may differ from
        // the last call.
        mShowCancel = showCancel;
        updateDeleteIcon();
        updateLabels();
        layout();
        animation.reset();
        // Waits 250 ms, then slides for 250 ms; descendant alpha is held at 1 throughout.
        animation.setDelay(250);
        animation.setDuration(250L);
        animation.setDescendantAlpha(1.0f, 1.0f);
        Component comp = animation.getComponent();
        // Slides from one height away into the current position: y 0, height 120 gives -120 to 0.
        // The current y must be the resting position, which the caller sets by placing the view
        // first.
        float activeY = comp.getY() - comp.getHeight();
        float idleY = comp.getY();
        animation.setY(activeY, idleY);
        animation.setInterpolator(SHOW_ANIM_INTERPOLATOR);
        animation.setVisibleOnStart();
        animation.setInvisibleOnEnd(false);
        mScene.addTask(animation);
    }

    @Override
    public void updateConfiguration() {
        Resources r = mScene.getContext().getResources();
        // Width follows the scene, so this must run again after the scene is resized.
        mDeleteDropZoneWidth = mScene.getWidth();
        mDeleteDropZoneHeight = r.getDimensionPixelSize(R.dimen.delete_dropzone_horizontal_height);

        mBackground.setBitmap(R.drawable.home_desktop_remove_dropzone_top);
        mBackground.setContentSize(mDeleteDropZoneWidth, mDeleteDropZoneHeight);
        mBackground.setVisible(true);

        updateDeleteIcon();

        updateLabels();

        layout();
    }
}
