/*
 * Draws a picker header row: a back icon and the current level's icon side by side on the left,
 * the label text to their right, and a full-width divider line along the bottom. Child components
 * are built lazily on the first setSize call, with a null mButton marking that call, and each
 * later call re-renders the label and re-places every child. An accessible button covering the
 * whole header forwards clicks to the listener and shrinks the icon group while pressed.
 */
package com.velnenor.home.cui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.R;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.textview.TextViewUtilities;

/**
 * Header with back icon, current level icon and label; clicking it notifies the listener.
 */
public final class HeaderView extends Component implements KeyboardFocusManager.Focusable {

    /**
     * Shared interpolators for the press and release animations of every header.
     */
    static final Interpolator DECELERATE = HomeAnimationUtils.getDecelerateInterpolator();
    static final Interpolator ACCELERATE = HomeAnimationUtils.getAccelerateInterpolator();

    protected Image mBackView;
    protected TextView mTextView;
    protected Component mIconsContainer;
    protected Image mCurrentLevelView;
    protected Image mLabelView;
    protected final String mLabel;
    protected AccessibleButton mButton;
    protected final Bitmap mCurrentLevelIcon;
    private final Bitmap mBackIcon;
    private final int mTextSize;
    private final int mDividerColor;
    private final int mDividerSize;
    private Rectangle mDividerBar;
    protected final CuiHeaderViewEventListener mHeaderViewEventListener;

    public interface CuiHeaderViewEventListener {
        void onHeaderClicked();
    }

   /**
    * Constructor for HeaderView.
    *
    * @param scene                 The Scene.
    * @param listener              The CuiHeaderViewEventListener.
    * @param currentLevelIcon      The current level icon.
    * @param backIcon              The back icon.
    * @param label                 The label.
    */
    public HeaderView(Scene scene, CuiHeaderViewEventListener listener, Bitmap currentLevelIcon, Bitmap backIcon, String label) {
        // Only resource values are read here; the child components need the header's size, so they
        // are created in setSize.
        super(scene);
        mHeaderViewEventListener = listener;
        mCurrentLevelIcon = currentLevelIcon;
        mBackIcon = backIcon;
        mLabel = label;
        Resources res = scene.getContext().getResources();
        mTextSize = res.getDimensionPixelSize(R.dimen.cui_grid_header_text_size);
        mDividerSize = res.getDimensionPixelSize(R.dimen.cui_grid_divider_size);
        mDividerColor = res.getColor(R.color.cui_grid_divider_color);
        setCullingEnabled(true);
    }

    @Override
    public boolean onKeyboardFocusEvent(KeyboardFocusManager keyboardFocusManager, int key, Component source, int action) {
        if (mButton != null) {
            return mButton.onKeyboardFocusEvent(keyboardFocusManager, key, source, action);
        }
        return true;
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        Scene scene = getScene();
        // The button is created last in the first layout, so its null state reliably marks a
        // header that has not been built yet.
        boolean firstLayout = mButton == null;
        if (firstLayout) {
            mTextView = TextViewUtilities.createTextView(scene.getContext(), mTextSize);
            mIconsContainer = new Component(mScene);
            addChild(mIconsContainer);
            mCurrentLevelView = new Image(scene);
            mIconsContainer.addChild(mCurrentLevelView);
            mCurrentLevelView.setBitmap(mCurrentLevelIcon);
            mLabelView = new Image(scene);
            addChild(mLabelView);
            mTextView.setText(mLabel);
        }
        // The label is rendered into a bitmap at the header's current width each time, so a size
        // change re-wraps the text.
        Bitmap labelViewBitmap = Utils.createBitmapFromView(mTextView, (int) getWidth(),
                -1, Bitmap.Config.ARGB_4444);
        mLabelView.setBitmap(labelViewBitmap);
        if (mButton != null) {
            mButton.setDescription(mLabel);
        }
        // The back image has to exist before the icon container is sized from its width on the
        // next line.
        if (firstLayout) {
            mBackView = new Image(getScene());
            mIconsContainer.addChild(mBackView);
            mBackView.setBitmap(mBackIcon);
        }
        // The icon container is exactly as wide as both icons together and as tall as the header,
        // so the label can be anchored to its right edge.
        mIconsContainer.setSize(mBackView.getWidth() + mCurrentLevelView.getWidth(), getHeight());
        if (firstLayout) {
            mButton = new AccessibleButton(getScene(), getWidth(), getHeight()) {

                @Override
                public void onClick(float x, float y) {
                    mHeaderViewEventListener.onHeaderClicked();
                }

                @Override
                public void onPress(float x, float y) {
                    // Pressing shrinks the icon group to 90% over 80 with deceleration, and
                    // releasing restores it with acceleration.
                    getScene().addTask(
                            new ComponentAnimation(mIconsContainer, 80).setScaling(1.0f, 0.9f)
                                    .setInterpolator(DECELERATE));
                }

                @Override
                public void onRelease(float x, float y) {
                    getScene().addTask(
                            new ComponentAnimation(mIconsContainer, 80).setScaling(0.9f, 1.0f)
                                    .setInterpolator(ACCELERATE));
                }
            };
            mButton.setDescription(mLabel);
            // The button is marked not focusable on its own; focus events reach it through the
            // header's onKeyboardFocusEvent instead.
            mButton.setProperty("KeyboardFocusManager.NotFocusable");
            addChild(mButton);
        } else {
            // On later calls the existing button is resized so that it keeps covering the whole
            // header.
            mButton.setSize(getWidth(), getHeight());
        }
        Layouter.place(mIconsContainer, 0, 0.5f, this, 0, 0.5f);
        Layouter.place(mButton, 0, 0.5f, this, 0, 0.5f);
        Layouter.place(mBackView, 0f, 0.5f, mIconsContainer, 0f, 0.5f);
        Layouter.place(mCurrentLevelView, 0f, 0.5f, mBackView, 1f, 0.5f);
        Layouter.place(mLabelView, 0f, 0.5f, mIconsContainer, 1f, 0.5f);
        if (firstLayout) {
            mDividerBar = new Rectangle(mScene);
            mDividerBar.setColor(mDividerColor);
            addChild(mDividerBar);
        }
        // The divider spans the full width and is anchored to the bottom-left corner of the
        // header.
        mDividerBar.setSize(width, mDividerSize);
        Layouter.place(mDividerBar, 0.0f, 1.0f, this, 0.0f, 1.0f);
    }
}
