package com.velnenor.home.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.PopupMenu;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.R;

/**
 * Abastract parent class to a action bar component. Contains main container and simple animations
 * for show/hide.
 */
public abstract class HomeActionBar extends Component {
    /**
     * Interface definition for a callback to be invoked when an action button is clicked.
     */
    public interface ActionButtonListener  {

        /**
         * Called when the button is clicked.
         */
        void onClick();
    }

    /**
     * Read from resources; decides whether layout() uses the vertical or the horizontal layout
     * method.
     */
    private boolean mUseVerticalMode;

    /* child components */
    /**
     * Container containing all buttons.
     */
    protected final Component mContainer;

    /* animations */
    private ComponentAnimation mActionBarAnimation;

    /**
     * Starts true, so show does nothing until the bar has been hidden once.
     */
    private boolean mShowing = true;
    /**
     * Delay to apply to the show animation.
     */
    protected long mShowAnimationDelay;

    /**
     * Context menu for options menu.
     */
    public PopupMenu mPopupMenu;

    protected int mHorizontalNavBarOffset;
    protected float mActionBarHeight;
    protected float mSideMargin;
    protected boolean mRtlLanguage = false;

    /**
     * Res ID for option menu xml.
     */
    protected int mOptionsMenuId;
    /**
     * Anchor view for options menu.
     */
    protected View mOptionsMenuAnchorView;

    /**
     * Click listener for the options button.
     */
    protected ActionButtonListener mOptionsButtonListener;

    /**
     * Constructs a new action bar.
     * @param scene The scene in which this component will be presented.
     */
    public HomeActionBar(Scene scene) {
        super(scene);
        setCameraProjection(2);

        // Runs after super so mScene is set; any subclass override runs before that subclass's own
        // fields are initialized.
        updateResourceValues();

        mContainer = new Component(scene);
        addChild(mContainer);
    }

    /**
     * Hide the action bar when it is shown.
     * @param animate true if the hiding shall be animated, otherwise false.
     */
    public void hide(boolean animate) {
        if (mShowing) {
            // A running show or hide animation is cancelled first so two animations never fight
            // over alpha and visibility.
            if (mActionBarAnimation != null) {
                mScene.removeTask(mActionBarAnimation);
                mActionBarAnimation = null;
            }
            if (animate) {
                // 200 ms fade with no delay; the container ends invisible.
                mActionBarAnimation = new ComponentAnimation(mContainer, 200, 0);
                mActionBarAnimation.setDescendantAlpha(1.0f, 0.0f);
                mActionBarAnimation.setInvisibleOnEnd(true);
                mScene.addTask(mActionBarAnimation);
            } else {
                mContainer.setVisible(false);
            }
            // Flipped at once, even while the fade runs, so a show call during it starts the
            // reverse animation.
            mShowing = false;
        }
    }

    /**
     * Layout method.
     */
    public void layout() {
        if (mUseVerticalMode) {
            // The margin is the sum of both insets, e.g. a top inset of 24 and a bottom inset of
            // 48 give 72.
            layoutVerticalActionBar(DisplayData.getTopInset() + DisplayData.getBottomInset());
        } else {
            float offset = 0;
            if (DisplayData.isNavigationBarVertical()) {
                // Offset only when the navigation bar is vertical, e.g. inset 48 plus offset 16
                // gives 64.
                offset = DisplayData.getHorizontalInset() + mHorizontalNavBarOffset;
            }
            layoutHorizontalActionBar(offset);
        }
        if (mRtlLanguage) {
            // Mirrored after the layout, so subclasses always lay out left to right.
            mContainer.mirrorLayout();
        }
    }

    /**
     * Layout the action bar in horizontal mode.
     *
     * @param offset Any offset that shall be added in addition to the normal margin. This
     *               value is intended to be used for moving the action bar to the left to
     *               make space for anything that exists on the right hand side of the
     *               action bar.
     */
    protected abstract void layoutHorizontalActionBar(float offset);

    /**
     * Layout the action bar in vertical mode.
     *
     * @param margin any extra margin.
     */
    protected abstract void layoutVerticalActionBar(float margin);

    @Override
    public final void onAddedTo() {
        // Laid out as soon as the bar is added.
        layout();
    }

    /**
     * Sets an onClickHandler for the options menu button.
     * @param listener The {@link ActionButtonListener} to set.
     */
    public final void setOptionsButtonListener(ActionButtonListener listener) {
        mOptionsButtonListener = listener;
    }

    /**
     * Shows the action bar when it is hidden.
     */
    public final void show() {
        if (!mShowing) {
            if (mActionBarAnimation != null) {
                mScene.removeTask(mActionBarAnimation);
                mActionBarAnimation = null;
            }
            // Unlike hide, the show animation waits mShowAnimationDelay before starting.
            mActionBarAnimation = new ComponentAnimation(mContainer, 200, mShowAnimationDelay);
            mActionBarAnimation.setDescendantAlpha(0.0f, 1.0f);
            mActionBarAnimation.setVisibleOnStart();
            mScene.addTask(mActionBarAnimation);
            mShowing = true;
        }
    }

    /**
     * Shows options menu.
     *
     * @param context Context to use (activity).
     * @param listener Listener for menu item clicks.
     * @return The shown popup menu.
     */
    public final PopupMenu showOptionsMenu(Context context, PopupMenu.OnMenuItemClickListener listener) {
        mPopupMenu = new PopupMenu(context, mOptionsMenuAnchorView);
        mPopupMenu.setOnMenuItemClickListener(listener);
        mPopupMenu.inflate(mOptionsMenuId);
        mPopupMenu.show();
        // The scene is redrawn after the menu opens.
        mScene.invalidate();
        return mPopupMenu;
    }

    public void updateConfiguration(Grid grid) {
        // Only resource values are re-read; layout() is not called here.
        updateResourceValues();
    }

    /**
     * Reads resources values. A chance to update values after configuration change.
     */
    protected void updateResourceValues() {
        Resources res = mScene.getContext().getResources();
        mActionBarHeight = res.getDimensionPixelSize(R.dimen.actionbar_height);
        mSideMargin = res.getDimensionPixelSize(R.dimen.actionbar_side_margin);
        mHorizontalNavBarOffset = res.getDimensionPixelSize(R.dimen.search_page_horizontal_nav_bar_offset);
        mUseVerticalMode = res.getBoolean(R.bool.actionbar_use_vertical_mode);
        // Layout direction is read again on each update, so a language change is picked up after a
        // configuration change.
        mRtlLanguage = res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
