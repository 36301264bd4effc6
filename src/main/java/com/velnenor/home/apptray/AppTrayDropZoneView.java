/*
 * Lays out the apptray drop zone: a drop area, a background image and a content group holding an
 * icon and a wrapped text view. Children are attached in onAddedTo, which then runs
 * updateConfiguration. That method sizes everything from resources and chooses the background and
 * text by the desktop-full flag, so it must run again after that flag or the configuration
 * changes. In right-to-left layouts the whole result is mirrored at the end. The space callback is
 * only stored here.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.R;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.util.LayoutUtils;

/**
 * Drop Zone view where shortcuts can be dropped into the desktop.
 */
public final class AppTrayDropZoneView extends Component {

    /**
     * Interface for callback for finding out if space is available left on
     * desktop.
     */
    public interface AppTrayDropZoneSpaceCallback {
        /**
         * Checks if space is available on the desktop.
         *
         * @return True if space is available.
         */
        boolean isSpaceAvailable();
    }

    /* package */ final Component mDropArea;

    /**
     * Groups icon and text so they can be enveloped and centred as one unit.
     */
    private final Component mContent;

    /* package */ AppTrayDropZoneSpaceCallback mAppTrayDropZoneSpaceCallback;

    private final Image mBackground;

    private final Image mIcon;

    private final TextView mTextView;

    private final ViewWrapper mTextViewWrapper;

    private final int mIconTextMargin;

    /**
     * Read once at construction; a later direction change is not picked up by updateConfiguration.
     */
    private final boolean mUseLayoutDirectionRtl;

    /* package */ boolean mIsShowingDesktopFull;

    /**
     * Constructor.
     *
     * @param scene Scene this component will be placed in.
     */
    public AppTrayDropZoneView(Scene scene) {
        super(scene);
        setId(R.id.dropzone);

        // Separate component that the presenter gives the drop target; it is larger than the
        // visible zone.
        mDropArea = new Component(mScene);
        mDropArea.setId(R.id.dropzone_droparea);

        mBackground = new Image(mScene);

        mContent = new Component(mScene);
        mIcon = new Image(mScene);

        Context context = getScene().getContext();

        mTextView = new TextView(context);
        mTextViewWrapper = new ViewWrapper(mScene, mTextView);
        mTextViewWrapper.setOrder(1);
        mTextViewWrapper.setName("ViewWrapper_" + getClass().getSimpleName());

        // Used as the icon's right padding, so it forms the gap between icon and text.
        mIconTextMargin = context.getResources()
                .getDimensionPixelSize(R.dimen.apptray_dropzone_icon_text_margin);

        mUseLayoutDirectionRtl = LayoutUtils.useRtlLayoutDirection(scene);
    }

    /**
     * @param callback Tells whether the desktop has room for the dragged item, or null.
     */
    public void setAppTrayDropZoneSpaceCallback(AppTrayDropZoneSpaceCallback callback) {
        mAppTrayDropZoneSpaceCallback = callback;
    }

    @Override
    public final void onAddedTo() {
        // Children are attached only here, so updateConfiguration runs after they exist in the
        // tree.
        addChild(mDropArea);
        addChild(mBackground);
        addChild(mContent);
        mContent.addChild(mIcon);
        mContent.addChild(mTextViewWrapper);

        updateConfiguration();
    }

    public void updateConfiguration() {
        Scene scene = getScene();
        Context context = scene.getContext();
        Resources res = context.getResources();

        float dropZoneHeight = res.getDimension(R.dimen.apptray_dropzone_height);
        float contentVerticalOffset = 0;
        int imageResId;

        // Example: with a height of 100 px the view is 100 tall and the drop area 300; both are
        // bottom-aligned later, so drops are caught up to 200 px above the zone.
        setSize(scene.getWidth(), dropZoneHeight);
        mDropArea.setSize(scene.getWidth(), 3 * dropZoneHeight);

        // The same flag picks the text below, so background and message always switch together.
        if (mIsShowingDesktopFull) {
            imageResId = R.drawable.home_apptray_dropzone_full;
        } else {
            imageResId = R.drawable.home_apptray_dropzone;
        }

        Bitmap bmp = null;
        // A null resource leaves bmp null, which hides the background and limits text by the scene
        // width instead.
        if (!ResourceUtils.isNullResource(res, imageResId)) {
            bmp = BitmapFactory.decodeResource(res, imageResId);
        }

        mBackground.setBitmap(bmp);

        TypedValue outValue = new TypedValue();
        // Read as a raw float, not a scaled dimension, and added to the 0.5 vertical anchor when
        // the content is placed, so 0.1 moves its centre to 0.6 of the zone.
        res.getValue(R.dimen.apptray_dropzone_content_vertical_offset, outValue, true);
        contentVerticalOffset = outValue.getFloat();

        float textMaxWidth;
        int maxHeight;

        // Set before the widths below are read, since the text limit subtracts the icon width.
        mIcon.setBitmap(R.drawable.home_apptray_dropzone_home);
        mIcon.setPadding(0, 0, mIconTextMargin, 0);

        // If background is not "null resource", limit the text to the background size
        if (bmp != null) {

            // Stretched to the scene width at its own height; example: width 1080 and icon 96 give
            // a text limit of 984.
            mBackground.setScalingToSize(getScene().getWidth(), mBackground.getHeight());
            textMaxWidth = (int) (mBackground.getWidth() - mIcon.getWidth());
            maxHeight = (int) mBackground.getHeight();

            mBackground.setVisible(true);
        } else {
            textMaxWidth = (int) (scene.getWidth() - mIcon.getWidth());
            maxHeight = (int) dropZoneHeight;

            mBackground.setVisible(false);
        }

        final int resId;
        if (mIsShowingDesktopFull) {
            resId = R.string.home_error_desktop_full_txt;
        } else {
            resId = R.string.home_app_tray_shortcut_dropzone;
        }
        final int textColor = ContextCompat.getColor(context, R.color.apptray_drop_zone_text_color);
        final int textShadowColor = ContextCompat.getColor(context, R.color.apptray_drop_zone_text_shadow_color);

        mTextView.setSingleLine(true);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setText(resId);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimension(R.dimen.dropzone_text_size));
        mTextView.setTextColor(textColor);
        // A colour of 0 skips the shadow entirely.
        if (textShadowColor != 0) {
            mTextView.setShadowLayer(2f, 1f, 1f, textShadowColor);
        }
        mTextView.setMaxWidth((int) textMaxWidth);
        mTextView.setMaxHeight(maxHeight);

        mTextViewWrapper.setSize(-1f, -1f);

        mTextViewWrapper.setPivotPoint(0, .5f);
        // Puts the text's left middle on the icon's right edge, just below the icon's centre.
        Layouter.place(mTextViewWrapper, 0, .5f, mIcon, 1, .525f);

        // Envelop the content
        Layouter.envelopDescendants(mContent);

        // Content is enveloped first so its size covers icon and text before it is centred.
        Layouter.place(mContent, 0.5f, 0.5f, this, 0.5f, 0.5f + contentVerticalOffset);

        // Background and drop area share the zone's bottom edge, so the taller drop area reaches
        // upward.
        Layouter.place(mBackground, 0.5f, 1, this, 0.5f, 1);
        Layouter.place(mDropArea, 0.5f, 1, this, 0.5f, 1);

        // Runs last so mirroring applies to the finished placement.
        if (mUseLayoutDirectionRtl) {
            mirrorLayout();
        }
    }
}
