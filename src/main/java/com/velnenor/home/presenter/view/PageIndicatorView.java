/*
 * Draws a row of page dots as two stacked layers, one of deselected dots and one of selected dots,
 * and cross-fades between them as a fractional page position changes. setNbrPages must run first,
 * because it builds both layers; setIndicatorPosition then reveals at most two selected dots, the
 * floor page and the one after it, and splits their alpha by the fraction. Touches are mapped back
 * to a fractional page position and forwarded to a Listener. The alpha of the whole view is driven
 * by a spring run as a scene task, and a second scheduled task can delay a fade-out when
 * auto-hiding.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconUtilities;

import java.util.List;

/***
 * Contains a series of differently styled dots to represent current and total page number.
 *
 */
public class PageIndicatorView extends TouchArea {

    /**
     * Child i of each container is the dot for page i. They stay null until setNbrPages builds
     * them with a non-zero count, and exists() keeps every lookup inside that count.
     */
    protected Component mDeselected;
    protected Component mSelected;

    private static final long HIDE_DELAY_MS = 1000;

    /**
     * Spring for the alpha of all descendants; its target is 0 when hiding and 1 when showing.
     */
    private final SpringDynamics mFadeDynamics = new SpringDynamics();
    private final FadeTask mFadeTask = new FadeTask();

    /**
     * Last whole page that was applied. MIN_VALUE means none has been applied yet, so the next
     * setIndicatorPosition always refreshes the dots.
     */
    private int mPage = Integer.MIN_VALUE;
    private float mIndicatorPosition = Float.NaN;

    protected final Image mDeselectedTemplate;
    protected final Image mSelectedTemplate;

    /**
     * Distance between the left edges of neighbouring dots, set once in the constructor.
     */
    private final float mIconSpacing;
    /**
     * Also subtracted in onTouch, so that the x offsets caused by the left touch padding map back
     * onto the first dot.
     */
    private final float mTouchPaddingX;

    private int mNbrPages;
    protected Listener mListener;

    /**
     * Gates showPageIndicatorIfAllowed; while false, show requests are ignored but hides still
     * run.
     */
    public boolean mShowAllowed = true;
    public boolean mAutoHide = false;

    /**
     * Created lazily by hidePageIndicator and kept, so that a pending delayed fade-out can be
     * cancelled or restarted.
     */
    private Scheduler.Task mFadeOutTask;
    /**
     * Optional replacement templates for the dot of page 0. They are used only when both are set,
     * and only when setNbrPages next rebuilds the dots.
     */
    private Image mFirstIconTemplateSelected;
    private Image mFirstIconTemplateDeselected;


    public interface Listener {

        /**
         * Positions are in page units, for example 2.5 means halfway between the dots for pages 2
         * and 3.
         */
        void onIndicatorPressed(float position);

        void onIndicatorDragged(float position);

        void onIndicatorReleased();

    }

    private final class FadeTask implements Scheduler.Task {

        public FadeTask() {
        }

        @Override
        public final boolean onUpdate(long timeStamp) {
            // Each frame advances the spring and applies its value as alpha. Returning true keeps
            // the task scheduled and invalidates the view until the spring is at rest.
            mFadeDynamics.update(timeStamp);
            setDescendantAlpha(mFadeDynamics.getValue());
            if (!mFadeDynamics.isAtRest()) {
                getScene().invalidateComponent(PageIndicatorView.this);
                return true;
            }
            return false;
        }
    }

    /**
     * Constructor
     *
     * @param scene The scene the view will be added to
     */
    public PageIndicatorView(Scene scene) {
        super(scene);

        Resources resources = scene.getContext().getResources();
        // Both dot bitmaps are square, with a side of page_indicator_size pixels.
        int size = resources.getDimensionPixelSize(R.dimen.page_indicator_size);

        Bitmap deselectedIconBitmap =
                createScaledPageIndicatorIcon(size, R.drawable.home_pagination_deselected_v2);
        Bitmap selectedIconBitmap =
                createScaledPageIndicatorIcon(size, R.drawable.home_pagination_selected_v2);

        mDeselectedTemplate = new Image(scene, deselectedIconBitmap);
        mSelectedTemplate = new Image(scene, selectedIconBitmap);

        mFadeDynamics.setSpring(100, 1f);
        // The spacing is a multiple of the dot width. For a 20 px dot this gives 30 px on tablet
        // layouts and 24 px otherwise.
        if (HomeApplication.useTabletLayout()) {
            mIconSpacing = mDeselectedTemplate.getWidth() * 1.5f;
        } else {
            mIconSpacing = mDeselectedTemplate.getWidth() * 1.2f;
        }
        mTouchPaddingX = mDeselectedTemplate.getHeight();
        // Only tablet layouts get vertical touch padding, 0.3 times the dot height.
        final float touchPaddingY = HomeApplication.useTabletLayout()
                ? mDeselectedTemplate.getHeight() * 0.3f : 0f;
        setTouchPadding(mTouchPaddingX, touchPaddingY, mTouchPaddingX, touchPaddingY);
        setTrackTouchDragging();
    }

    private Bitmap createScaledPageIndicatorIcon(int size, int drawableRes) {
        Context context = getScene().getContext();
        Drawable sourceDrawable = ContextCompat.getDrawable(context, drawableRes);

        // A missing drawable fails construction instead of producing an empty dot.
        if (sourceDrawable == null) {
            throw new Resources.NotFoundException();
        }

        return IconUtilities.createIconBitmap(context, size, size, sourceDrawable);
    }

    final void animatePageIndicatorAlphaTo(float a) {
        // The spring restarts only when the target changes. Removing the task before adding it
        // keeps a single FadeTask in the scene.
        if (!Utils.equals(mFadeDynamics.getTarget(), a)) {
            // only trigger this if the alpha target has changed
            Scene scene = getScene();
            mFadeDynamics.reset();
            mFadeDynamics.setTarget(a);
            scene.removeTask(mFadeTask);
            scene.addTask(mFadeTask);
        }
    }

    protected final boolean exists(int index) {
        // True only for 0 to mNbrPages - 1; it rejects the MIN_VALUE start state and the page + 1
        // neighbour past the last dot.
        return index >= 0 && index < mNbrPages;
    }

    final public void hidePageIndicator(long delayMs) {
        if (mFadeOutTask == null) {
            mFadeOutTask = new Scheduler.Task() {
                @Override
                public boolean onUpdate(long timeStamp) {
                    animatePageIndicatorAlphaTo(0);
                    // One-shot: it starts the fade and is not run again.
                    return false;
                }
            };
        }
        // Any pending fade-out is cancelled first, so repeated calls restart the delay instead of
        // stacking. A delay of zero or less fades at once.
        getScene().removeTask(mFadeOutTask);
        if (delayMs > 0) {
            getScene().addDelayedTask(mFadeOutTask, delayMs);
        } else {
            animatePageIndicatorAlphaTo(0);
        }
    }

    final public void hidePageIndicatorIfAutoHidingIsEnabled () {
        if (mAutoHide) {
            hidePageIndicator(HIDE_DELAY_MS);
        }
    }

    @Override
    public final boolean onHover(int action, boolean hitArea, float x, float y, TouchEvent event) {
        return hitArea;
    }

    @Override
    public final boolean onTouch(int action, boolean hitArea, float x, float y, TouchEvent event) {
        // Maps touch x to a page position. With 5 pages, a 20 px dot, 20 px padding and a 200 px
        // width: x = 30 gives (-10 - 20 + 30) * 4 / 180 = 0, and x = 210 gives 180 * 4 / 180 = 4.
        // With a single page the result is always 0.
        float iconSize = mDeselectedTemplate.getWidth() * 0.5f;
        float viewWidth = getWidth();
        float positionX = (-iconSize - mTouchPaddingX + x) * (mNbrPages - 1);
        float position = positionX / (viewWidth - iconSize * 2);
        // If we are touching the screen when we are auto-hiding
        // we know that we current page is trying to be set
        if (mAutoHide && (getDescendantAlpha() < 0.3f)) {
            if (mListener != null) {
                mListener.onIndicatorReleased();
            }
            abortTouchGesture();
            return false;
        }
        if (mListener != null) {
            switch (action) {
                // The numeric action codes are the down, drag, up and cancel values named in the
                // comments; any other action is ignored.
                case 3: // down
                    mListener.onIndicatorPressed(position);
                    break;

                case 4: // drag
                    mListener.onIndicatorDragged(position);
                    break;

                case 0: // up
                case 13: // cancel
                    mListener.onIndicatorReleased();
                    break;
                default:
                    break;
            }
        }
        return hitArea;
    }

    final public void setAutoHideAndUpdateVisibility(boolean visible) {
        // The parameter sets auto-hide mode, not visibility: true schedules a delayed fade-out,
        // and false fades in if allowed.
        mAutoHide = visible;
        if (!mAutoHide) {
            showPageIndicatorIfAllowed();
        } else {
            hidePageIndicator(HIDE_DELAY_MS);
        }

    }

    final public void setFirstIconDrawable(int deselectedDrawableRes, int selectedDrawableRes) {
        // Takes effect only at the next setNbrPages call that changes the page count, because
        // existing dots are not rebuilt here.
        int size = mScene.getContext().getResources().getDimensionPixelSize(
                R.dimen.page_indicator_size);
        mFirstIconTemplateDeselected = new Image(mScene,
                createScaledPageIndicatorIcon(size, deselectedDrawableRes));
        mFirstIconTemplateSelected = new Image(mScene,
                createScaledPageIndicatorIcon(size, selectedDrawableRes));
    }

    /**
     * Example: position 2.3 gives page 2. Dot 2 gets selected alpha 0.7 and deselected alpha 0.3,
     * and dot 3 gets alpha = 3 - 2.3 = 0.7 deselected and 0.3 selected.
     */
    public void setIndicatorPosition(float indicatorPosition) {
        mIndicatorPosition = indicatorPosition;
        int page = (int) Math.floor(indicatorPosition);
        // When the page changes, the old pair is reset to hidden selected and opaque deselected
        // before the new pair is revealed, so no stale selected dot stays visible.
        if (page != mPage) {
            if (exists(mPage)) {
                Component selected = mSelected.getChild(mPage);
                selected.setVisible(false);
                mDeselected.getChild(mPage).setAlpha(1f);
            }
            if (exists(mPage + 1)) {
                Component selected = mSelected.getChild(mPage + 1);
                selected.setVisible(false);
                mDeselected.getChild(mPage + 1).setAlpha(1f);
            }
            if (exists(page)) {
                mSelected.getChild(page).setVisible(true);
            }
            if (exists(page + 1)) {
                mSelected.getChild(page + 1).setVisible(true);
            }
            mPage = page;
        }

        if (exists(mPage)) {
            float alpha = indicatorPosition - mPage;
            mSelected.getChild(mPage).setAlpha(1f - alpha);
            mDeselected.getChild(mPage).setAlpha(alpha);
        }

        if (exists(mPage + 1)) {
            float alpha = mPage + 1 - indicatorPosition;
            mSelected.getChild(mPage + 1).setAlpha(1f - alpha);
            mDeselected.getChild(mPage + 1).setAlpha(alpha);
        }
    }

    public final void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Sets up the view to show the correct page indicator coupled with the number of pages.
     *
     * @param nbrPages The number to be presented
     * @return true if set has been changed, false otherwise
     */
    public boolean setNbrPages(int nbrPages) {
        // Rebuilds only when the count differs; clear() drops the previous dot containers before
        // new ones are made.
        if (mNbrPages != nbrPages) {
            clear();
            mNbrPages = nbrPages;
            mDeselected = new Component(getScene());
            mSelected = new Component(getScene());
            for (int i = 0; i < nbrPages; i++) {
                float x = i * mIconSpacing;

                Image deselectedTemplate = mDeselectedTemplate;
                Image selectedTemplate = mSelectedTemplate;
                if (i == 0 && mFirstIconTemplateDeselected != null && mFirstIconTemplateSelected
                        != null) {
                    deselectedTemplate = mFirstIconTemplateDeselected;
                    selectedTemplate = mFirstIconTemplateSelected;
                }
                // Each dot gets its own Image made from the template bitmap, so its visibility and
                // alpha can be set independently.
                Image deselectedIcon = new Image(getScene(), deselectedTemplate.getBitmap());
                mDeselected.addChild(deselectedIcon);
                deselectedIcon.setPosition(x, 0);
                Layouter.snapToPixel(deselectedIcon);
                Image selectedIcon = new Image(getScene(), selectedTemplate.getBitmap());
                mSelected.addChild(selectedIcon);
                selectedIcon.setPosition(x, 0);
                Layouter.snapToPixel(selectedIcon);
            }
            // The containers are sized to their dots first, then the view is sized to both
            // containers.
            Layouter.envelopDescendants(mDeselected);
            Layouter.envelopDescendants(mSelected);
            addChild(mDeselected);
            addChild(mSelected);
            Layouter.snapToPixel(mSelected);
            Layouter.envelopDescendants(this);
            // Every selected dot starts hidden; setIndicatorPosition reveals the current pair.
            List<Component> selectedDescendants = mSelected.getChildrenSorted();
            if (selectedDescendants != null) {
                for (Component selected : selectedDescendants) {
                    selected.setVisible(false);
                }
            }

            // The reset forces the next setIndicatorPosition to re-apply the dots on the new
            // containers.
            mPage = Integer.MIN_VALUE;
            mIndicatorPosition = Float.NaN;
            return true;
        }
        return false;
    }

    final public void showPageIndicatorIfAllowed() {
        if (mShowAllowed) {
            // Cancels a pending delayed fade-out, so it cannot hide the indicator right after this
            // show.
            if (mFadeOutTask != null) {
                getScene().removeTask(mFadeOutTask);
            }
            animatePageIndicatorAlphaTo(1);
        }
    }

    final public void showPageIndicatorIfAutoHidingIsEnabled() {
        if (mAutoHide) {
            showPageIndicatorIfAllowed();
        }
    }

}
