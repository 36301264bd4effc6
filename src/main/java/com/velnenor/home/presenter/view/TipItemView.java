/*
 * Shows a tip card: a bold title and a normal-weight info text, drawn as bitmaps over a
 * speech-bubble background, with a close button and a touch-area image below. onLayout builds the
 * label and bubble bitmaps when first needed, keeping separate landscape and portrait copies
 * picked by the scene's aspect, then stacks the pieces and centres them. onFocus fades the card in
 * when it is hidden, onStop hides it again, and onDefocus shows it fully if a fade was still
 * running. A click reaches the base class only after the close button has been pressed, and
 * release or destroy drops the cached bitmaps.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.textview.TextViewUtilities;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

public final class TipItemView extends PageItemView {
    private final int mViewPadding;
    private final int mTitleTextSize;
    private final int mInfoTextSize;
    private final int mTitleTextColor;
    private final int mInfoTextColor;
    private final Component mContainer;
    private final Image mBgTopImage;
    private final Image mBgBottomImage;
    private final Image mTitleLabelImage;
    private final Image mInfoLabelImage;
    private final AccessibleImageButton mCloseButtonView;
    /**
     * Cached bitmaps, one set per orientation; null means not built yet, so onLayout creates it on
     * first use and reuses it after.
     */
    private Bitmap mTitleLabelBitmapLandscape;
    private Bitmap mInfoLabelBitmapLandscape;
    private Bitmap mTitleLabelBitmapPortrait;
    private Bitmap mInfoLabelBitmapPortrait;
    private Bitmap mBgTopBitmapLandscape;
    private Bitmap mBgTopBitmapPortrait;
    private Bitmap mBgBottomBitmap;
    /**
     * Read only when a label bitmap is built, so a change after layout shows only once cleanup has
     * cleared the cached bitmaps.
     */
    String mTitleString = "";
    String mInfoString = "";
    private ComponentAnimation mFadeInAnimation;
    /**
     * Set by the close button's listener and never reset here; until then doClick ignores every
     * click on the card.
     */
    boolean mAllowCloseDown = false;

    public TipItemView(Scene scene, Item item, PageItemViewListener listener) {
        super(scene, item, listener, true);
        mAnimateClick = false;
        Resources resources = scene.getContext().getResources();
        mViewPadding = resources.getDimensionPixelSize(R.dimen.desktop_tip_padding);
        mTitleTextSize = resources.getDimensionPixelSize(R.dimen.desktop_tip_title_text_size);
        mInfoTextSize = resources.getDimensionPixelSize(R.dimen.desktop_tip_info_text_size);
        mTitleTextColor = resources.getColor(R.color.desktop_tip_title_text_color);
        mInfoTextColor = resources.getColor(R.color.desktop_tip_info_text_color);
        mContainer = new Component(scene);
        mBgTopImage = new Image(scene);
        // The title, info and close button are children of the top bubble image rather than the
        // container, so the placements in onLayout are relative to the bubble.
        mContainer.addChild(mBgTopImage);
        mBgBottomImage = new Image(scene);
        mContainer.addChild(mBgBottomImage);
        mTitleLabelImage = new Image(scene);
        mBgTopImage.addChild(mTitleLabelImage);
        mInfoLabelImage = new Image(scene);
        mBgTopImage.addChild(mInfoLabelImage);
        mCloseButtonView = new AccessibleImageButton(scene);
        mBgTopImage.addChild(mCloseButtonView);
        mCloseButtonView.setPadding(mViewPadding);
        mCloseButtonView.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick() {
                // Must be set before doClick, or the override would drop this click.
                mAllowCloseDown = true;
                doClick();
            }
        });
        addChild(mContainer);
        // Starts hidden and transparent so the first onFocus sees it as not visible and runs the
        // fade-in.
        setVisible(false);
        setDescendantAlpha(0.0f);
    }

    /**
     * Stops any fade and nulls every cached bitmap so the next onLayout rebuilds them; the images
     * keep whatever bitmap they were last given.
     */
    private void cleanup() {
        stopAnimationsIfNeeded();
        mTitleLabelBitmapLandscape = null;
        mInfoLabelBitmapLandscape = null;
        mTitleLabelBitmapPortrait = null;
        mInfoLabelBitmapPortrait = null;
        mBgTopBitmapLandscape = null;
        mBgTopBitmapPortrait = null;
        mBgBottomBitmap = null;
    }

    private Bitmap createBgTopBitmap() {
        // Reads the current label and button sizes, so onLayout assigns the label bitmaps first.
        // Width leaves two close-button widths beside the title, or fits the info, whichever is
        // larger: title 300, button 40, info 360 gives max(380, 360) = 380; height is title plus
        // info height.
        int bitmapWidth = (int) Math.max(mTitleLabelImage.getWidth() + mCloseButtonView.getWidth() * 2.0f,
                mInfoLabelImage.getWidth());
        int bitmapHeight = (int) (mTitleLabelImage.getHeight() + mInfoLabelImage.getHeight());
        Context context = getScene().getContext();
        Drawable drawable = context.getResources().getDrawable(R.drawable.bubblewitharrow);
        return IconUtilities.createIconBitmap(context, bitmapWidth, bitmapHeight, drawable);
    }

    private static Bitmap createBitmapFromLabel(Context context, String title, float textSize, int maxLines,
                                                int textColor, Rect padding, Typeface typeface, int width) {
        TextView titleLabelView = TextViewUtilities.createTextView(context, title, textSize, maxLines,
                textColor, padding, typeface);
        // Renders at the given width in ARGB_4444, which takes two bytes per pixel.
        return Utils.createBitmapFromView(titleLabelView, width, -1, Bitmap.Config.ARGB_4444);
    }

    private Bitmap createInfoLabelBitmap() {
        // 95% of the view width, e.g. 400 gives 380; up to four lines, with three paddings below
        // the text and none above, since the title already pads the top.
        int maxLineWidth = (int) (getWidth() * 0.95f);
        Rect padding = new Rect(mViewPadding, 0, mViewPadding, mViewPadding * 3);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        return createBitmapFromLabel(getScene().getContext(), mInfoString, mInfoTextSize, 4, mInfoTextColor,
                padding, typeface, maxLineWidth);
    }

    private Bitmap createTitleLabelBitmap() {
        // Narrower than the info by two close-button widths, matching the extra width in
        // createBgTopBitmap: 400 * 0.95 - 2 * 40 = 300; up to two bold lines.
        int maxLineWidth = (int) (getWidth() * 0.95f - mCloseButtonView.getWidth() * 2.0f);
        Rect padding = new Rect(mViewPadding, mViewPadding, mViewPadding, 0);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        return createBitmapFromLabel(getScene().getContext(), mTitleString, mTitleTextSize, 2, mTitleTextColor,
                padding, typeface, maxLineWidth);
    }

    /**
     * Returns true only if a fade was still queued, which lets onDefocus tell an interrupted fade
     * from a finished one.
     */
    private boolean stopAnimationsIfNeeded() {
        boolean animationWasStopped = false;
        if (mFadeInAnimation != null) {
            animationWasStopped = true;
            getScene().removeTask(mFadeInAnimation);
            mFadeInAnimation = null;
        }
        return animationWasStopped;
    }

    @Override
    protected void doClick() {
        if (mAllowCloseDown) {
            super.doClick();
        }
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public void onDefocus() {
        super.onDefocus();
        // An interrupted fade is jumped to its end state, visible and opaque, so the card is not
        // left partly faded.
        if (stopAnimationsIfNeeded()) {
            setVisible(true);
            setDescendantAlpha(1.0f);
            getScene().invalidateComponent(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanup();
    }

    @Override
    public void onFocus() {
        super.onFocus();
        // Fades only when hidden; since onStop and the constructor hide the card, each stop
        // followed by focus replays the fade.
        if (!isVisible()) {
            stopAnimationsIfNeeded();
            mFadeInAnimation = new ComponentAnimation(this, 500, 100);
            mFadeInAnimation.setDescendantAlpha(0.0f, 1.0f);
            mFadeInAnimation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            mFadeInAnimation.setVisibleOnStart();
            getScene().addTask(mFadeInAnimation);
        }
    }

    @Override
    public void onLayout(int width, int height, int colSpan, int rowSpan) {
        // A square scene counts as portrait.
        boolean isLandscape = getScene().getWidth() > getScene().getHeight();
        if (isLandscape) {
            // Title and info bitmaps are set on their images before createBgTopBitmap, which sizes
            // the bubble from those images.
            if (mTitleLabelBitmapLandscape == null) {
                mTitleLabelBitmapLandscape = createTitleLabelBitmap();
            }
            mTitleLabelImage.setBitmap(mTitleLabelBitmapLandscape);
            if (mInfoLabelBitmapLandscape == null) {
                mInfoLabelBitmapLandscape = createInfoLabelBitmap();
            }
            mInfoLabelImage.setBitmap(mInfoLabelBitmapLandscape);
            if (mBgTopBitmapLandscape == null) {
                mBgTopBitmapLandscape = createBgTopBitmap();
            }
            mBgTopImage.setBitmap(mBgTopBitmapLandscape);
        } else {
            if (mTitleLabelBitmapPortrait == null) {
                mTitleLabelBitmapPortrait = createTitleLabelBitmap();
            }
            mTitleLabelImage.setBitmap(mTitleLabelBitmapPortrait);
            if (mInfoLabelBitmapPortrait == null) {
                mInfoLabelBitmapPortrait = createInfoLabelBitmap();
            }
            mInfoLabelImage.setBitmap(mInfoLabelBitmapPortrait);
            if (mBgTopBitmapPortrait == null) {
                mBgTopBitmapPortrait = createBgTopBitmap();
            }
            mBgTopImage.setBitmap(mBgTopBitmapPortrait);
        }
        // The touch-area bitmap does not depend on orientation, so one decoded copy serves both.
        if (mBgBottomBitmap == null) {
            mBgBottomBitmap = BitmapFactory.decodeResource(getScene().getContext().getResources(),
                    R.drawable.toucharea, null);
        }
        mBgBottomImage.setBitmap(mBgBottomBitmap);
        // The bubble goes at the container's top, the title at the bubble's top, the close button
        // at its top-right corner, the info under the title and the touch area under the bubble.
        Layouter.place(mBgTopImage, 0.5f, 0.0f, mContainer, 0.5f, 0.0f);
        Layouter.place(mTitleLabelImage, 0.5f, 0.0f, mBgTopImage, 0.5f, 0.0f);
        Layouter.place(mCloseButtonView, 1.0f, 0.0f, mBgTopImage, 1.0f, 0.0f);
        Layouter.place(mInfoLabelImage, 0.5f, 0.0f, mTitleLabelImage, 0.5f, 1.0f);
        Layouter.place(mBgBottomImage, 0.5f, 0.0f, mBgTopImage, 0.5f, 1.0f);
        // The container is fitted to its children before being centred, so centring uses its final
        // size.
        Layouter.envelopDescendants(mContainer);
        Layouter.place(mContainer, 0.5f, 0.5f, this, 0.5f, 0.5f);
        getScene().invalidateComponent(this);
    }

    @Override
    public void onRelease() {
        // Only frees the cached bitmaps; the next onLayout rebuilds them.
        cleanup();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopAnimationsIfNeeded();
        // Hidden and transparent again so the next onFocus fades it back in.
        setVisible(false);
        setDescendantAlpha(0.0f);
        getScene().invalidateComponent(this);
    }
}
