/*
 * Abstract scene component that shows one CuiGridItem as icon and label images, with an accessible
 * button sized to the whole cell. The inner Button forwards input: press, release and cancel each
 * replace any running ClickAnimation, while click and long press go to the
 * CuiGridItemEventListener. layout must run first: it sizes the view, creates the images through
 * setUpViews, lets the subclass place them in onLayout, then sizes and adds the button. release
 * detaches the children and drops every reference, so view-changing calls such as setIcon are only
 * valid between layout and release.
 */
package com.velnenor.home.cui;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.home.presenter.view.ClickAnimation;
import com.velnenor.home.presenter.view.ClickColorFilterCache;
import com.velnenor.home.presenter.view.HomeAccessibleButton;

public abstract class CuiGridItemView extends Component implements KeyboardFocusManager.Focusable,
        ClickAnimation.ClickAnimationView {
    /**
     * A long press hands over the view itself, while a click hands over only its grid item.
     */
    public interface CuiGridItemEventListener {
        void onGridItemLongPressed(CuiGridItemView view);

        void onGridItemClicked(CuiGridItem item);
    }

    protected CuiGridItemEventListener mGridItemEventListener;
    protected CuiGridItem mCuiGridItem;
    protected final String mLabel;
    protected Bitmap mLabelBitmap;
    protected Image mLabelView;
    protected Bitmap mIcon;
    protected Image mIconView;
    protected AccessibleButton mButton;

    /**
     * Set through setClickAlpha from the ClickAnimationView side; zero means no colour filter on
     * the icon.
     */
    private int mClickAlpha;
    /**
     * At most one animation is held; it is cleared either by removeClickAnimation or when
     * onClickAnimationFinish reports the end.
     */
    private ClickAnimation mClickAnim;

    private class Button extends HomeAccessibleButton {
        private Button(Scene scene) {
            super(scene);
        }

        @Override
        public void onClick(float x, float y) {
            doClick();
        }

        @Override
        public void onPress() {
            animatePress();
        }

        @Override
        public void onCancel() {
            animateCancel();
        }

        @Override
        public void onLongPress(float x, float y) {
            doLongPress();
        }

        @Override
        public void onRelease() {
            animateRelease();
        }
    };

    public CuiGridItemView(Scene scene,
            CuiGridItemEventListener gridItemEventListener,
            CuiGridItem gridItem,
            Bitmap icon,
            String label,
            Bitmap labelBitmap) {
        super(scene);

        mGridItemEventListener = gridItemEventListener;
        mCuiGridItem = gridItem;
        mIcon = icon;
        mLabel = label;
        mLabelBitmap = labelBitmap;

        setName(mLabel);
        setCullingEnabled(true);
        mButton = new Button(getScene());
        mButton.setReleaseOnLongPress(true);
        // The button is tagged as not focusable, while this view implements Focusable and passes
        // focus events on to the button in onKeyboardFocusEvent.
        mButton.setProperty("KeyboardFocusManager.NotFocusable");
    }

    /**
     * Cancelling, recycling and clearing the field lets each animate method start from no
     * animation, so a quick press then release never leaves two animations running.
     */
    private void removeClickAnimation() {
        if (mClickAnim != null) {
            mClickAnim.cancel();
            mClickAnim.recycle();
            mClickAnim = null;
        }
    }

    private void setClickColorFilter(ColorFilter colorFilter) {
        // The icon view may not exist yet, before layout, or any longer, after release, so the
        // filter is applied only when it does.
        if (mIconView != null) {
            mIconView.getPaint().setColorFilter(colorFilter);
        }
    }

    protected void animateCancel() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainCancelAnimation(this);
        mClickAnim.addToScene();
    }

    protected void animatePress() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainPressAnimation(this);
        mClickAnim.addToScene();
    }

    protected void animateRelease() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainReleaseAnimation(this);
        mClickAnim.addToScene();
    }

    /**
     * Returns true only while a listener is attached; after release the listener is null and a
     * click is reported as unhandled.
     */
    public final boolean doClick() {
        if (mGridItemEventListener != null) {
            mGridItemEventListener.onGridItemClicked(mCuiGridItem);
            return true;
        }
        return false;
    }

    final void doLongPress() {
        if (mGridItemEventListener != null) {
            mGridItemEventListener.onGridItemLongPressed(this);
        }
    }

    @Override
    public final int getClickAlpha() {
        return mClickAlpha;
    }

    public final CuiGridItem getCuiGridItem() {
        return mCuiGridItem;
    }

    public final Image getIcon() {
        return mIconView;
    }

    @Override
    public final void invalidate() {
        mScene.invalidateComponent(this);
    }

    /**
     * setUpViews must come before onLayout so the subclass finds the icon and label images to
     * position.
     */
    public final void layout(int width, int height) {
        setSize(width, height);
        setUpViews();
        onLayout(width,height);

        // The button takes the full cell size and the label as its accessibility description.
        mButton.setSize(getWidth(), getHeight());
        mButton.setDescription(mLabel);
        addChild(mButton);
    }

    @Override
    public final void onClickAnimationFinish() {
        // Expects mClickAnim to still hold the animation that just finished.
        mClickAnim.recycle();
        mClickAnim = null;
    }

    @Override
    public final boolean onKeyboardFocusEvent(KeyboardFocusManager keyboardFocusManager,
            int event, Component component, int flags) {
        return ((mButton != null)
                ? mButton.onKeyboardFocusEvent(keyboardFocusManager, event, component, flags)
                : true);
    }

    /**
     * Will be called after a layout pass on a GridItem view.
     * @param width The width of the cell.
     * @param height The height of the cell.
     */
    protected abstract void onLayout(int width, int height);

    /**
     * The label argument only decides visibility and the button description; the image always
     * comes from mLabelBitmap, so setLabelBitmap must be called first for a new label image.
     * Returns at once before layout or after release.
     */
    public final void refreshLabelView(String label) {
        if (mLabelView == null) {
            return ;
        }
        mLabelView.setBitmap(mLabelBitmap);
        if (label == null || mLabelBitmap == null) {
            mLabelView.setVisible(false);
        } else {
            mLabelView.setVisible(true);
            // Trigger a re-layout of the GridItem
            onLayout((int)getWidth(), (int)getHeight());
            if (mButton != null) {
                mButton.setDescription(label);
            }
        }
    }

    public final void release() {
        removeClickAnimation();
        removeChild(mLabelView);
        mLabelView = null;
        removeChild(mIconView);
        mIconView = null;
        mIcon = null;
        removeChild(mButton);
        mButton = null;
        mGridItemEventListener = null;
        mCuiGridItem = null;
    }

    @Override
    public final void setClickAlpha(int alpha) {
        // Skipping an unchanged alpha avoids fetching and applying the same filter on every
        // animation step.
        if (mClickAlpha != alpha) {
            mClickAlpha = alpha;
            // A positive alpha gets its filter from ClickColorFilterCache, and zero or below
            // clears the filter.
            if (mClickAlpha > 0) {
                ColorFilter colorFilter = ClickColorFilterCache
                        .getColorFilter(mClickAlpha);
                setClickColorFilter(colorFilter);
            } else {
                setClickColorFilter(null);
            }
        }
    }

    /**
     * Needs mIconView, so it may only be called after layout has run setUpViews; a null icon hides
     * the image instead of laying it out.
     */
    public final void setIcon(Bitmap icon) {
        mIcon = icon;
        mIconView.setBitmap(mIcon);
        if (mIcon == null) {
            mIconView.setVisible(false);
        } else {
            mIconView.setVisible(true);
            // Trigger a re-layout of the GridItem
            onLayout((int)getWidth(), (int)getHeight());
        }
    }

    public final void setLabelBitmap(Bitmap labelBitmap) {
        mLabelBitmap = labelBitmap;
    }

    /**
     * Each call creates and adds fresh icon and label images; setIcon and refreshLabelView then
     * re-run onLayout when there is content, and layout calls onLayout once more afterwards.
     */
    protected void setUpViews() {
        Scene scene = getScene();
        mIconView = new Image(scene);
        addChild(mIconView);

        mLabelView = new Image(scene);
        addChild(mLabelView);

        setIcon(mIcon);
        refreshLabelView(mLabel);
    }
}
