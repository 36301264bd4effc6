/*
 * Base component for an item placed on a page. It wraps an Item and owns a full-size
 * HomeAccessibleButton child that turns touch and keyboard input into press, release, cancel,
 * click and long-press handling, and it forwards clicks and long presses to the
 * PageItemViewListener. A five-step lifecycle (inactive, created, started, resumed, focused) is
 * moved by start, resume, focus, defocus, pause, stop and destroy. Each of these first walks
 * through any states it skips, so the subclass hooks fire in order. Press feedback runs as pooled
 * ClickAnimation objects that drive setClickAlpha, which swaps the click color filter in and out,
 * and one ComponentAnimation at a time can run as a scene task.
 */
package com.velnenor.home.ui.pageview;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.presenter.view.ClickAnimation;
import com.velnenor.home.presenter.view.ClickColorFilterCache;
import com.velnenor.home.presenter.view.HomeAccessibleButton;

public abstract class PageItemView extends Component implements
        KeyboardFocusManager.Focusable,
        ClickAnimation.ClickAnimationView {
    /**
     * Ordered state values: the transition methods compare them with < and >=, so their numeric
     * order must match the lifecycle order.
     */
    private static final int LIFE_CYCLE_STATE_INACTIVE = 0;
    private static final int LIFE_CYCLE_STATE_CREATED = 1;
    private static final int LIFE_CYCLE_STATE_STARTED = 2;
    private static final int LIFE_CYCLE_STATE_RESUMED = 3;
    private static final int LIFE_CYCLE_STATE_FOCUSED = 4;

    /**
     * Current lifecycle state; the transition methods change it, and remove and release reset it
     * to inactive.
     */
    protected int mLifeCycleState = LIFE_CYCLE_STATE_INACTIVE;

    public final Item mItem;

    private final PageItemViewListener mPageItemViewListener;
    private final boolean mClickSoundSupported;
    /**
     * When false, the button callbacks skip all press, release and cancel animations, but clicks
     * and long presses still reach the listener.
     */
    public boolean mAnimateClick = true;

    /**
     * The single animation started through startAnimation; onFinish or cancelAnimation clears it.
     */
    private ComponentAnimation mAnimation;
    private final Animation.Listener mAnimationListener = new Animation.Listener.Adapter() {
        @Override
        public void onFinish(Animation animation) {
            PageItemView.this.onFinish(animation);
        }
    };

    protected final HomeAccessibleButton mButton;
    /**
     * The press, release or cancel animation now on the scene, or null; each new one replaces it
     * only after removeClickAnimation has cancelled and recycled the old one.
     */
    ClickAnimation mClickAnim;
    /**
     * When true, a click leaves the pressed look in place instead of playing the release
     * animation; it is cleared through setStayPressed.
     */
    boolean mStayPressed;

    public PageItemView(Scene scene, Item item, PageItemViewListener pageItemViewListener,
            boolean clickSoundSupported) {
        super(scene);

        mItem = item;
        mPageItemViewListener = pageItemViewListener;
        mClickSoundSupported = clickSoundSupported;

        setCullingEnabled(true);
        setKeepUpdatedTransformMatrix(true);

        // The button covers the whole item, since setSize keeps both sizes equal, and it maps its
        // gesture callbacks onto the click animation and the listener.
        mButton = new HomeAccessibleButton(scene) {
            @Override
            public void onRelease() {
                if (mAnimateClick) {
                    animateRelease();
                }
            }

            @Override
            public void onPress() {
                if (mAnimateClick) {
                    // Stops any running release or cancel animation before the press animation
                    // takes over mClickAnim.
                    removeClickAnimation();
                    mClickAnim = ClickAnimation.obtainPressAnimation(PageItemView.this);
                    mClickAnim.addToScene();
                }
            }

            @Override
            public void onLongPress(float x, float y) {
                doLongPress(x, y);
            }

            @Override
            public void onClick(float x, float y) {
                // The click is handled before the release check, so a listener or override that
                // calls setStayPressed(true) here keeps the item looking pressed.
                doClick();
                if (mAnimateClick && !mStayPressed) {
                    animateRelease();
                }
            }

            @Override
            public void onCancel() {
                if (mAnimateClick) {
                    removeClickAnimation();
                    mClickAnim = ClickAnimation.obtainCancelAnimation(PageItemView.this);
                    mClickAnim.addToScene();
                }
            }
        };
        mButton.setName("PageItemViewButton");
        mButton.setLongPressEnabled(true);
        mButton.setLongLongPressEnabled(true);
        mButton.setReleaseOnLongPress(false);
        mButton.setReleaseOnClick(true);
        // The view itself is the Focusable and forwards keyboard focus events to the button in
        // onKeyboardFocusEvent.
        mButton.setProperty("KeyboardFocusManager.NotFocusable");
        mButton.mClickSoundEnabled = mClickSoundSupported;
        // Plain and advanced widget items are flagged on the button and get no accessibility
        // highlight rectangle; all other items get one.
        mButton.mBelongsToWidget = mItem instanceof AdvWidgetItem || mItem instanceof WidgetItem;
        mButton.allowAccessibilityHighlightRect(
                !(mItem instanceof AdvWidgetItem || mItem instanceof WidgetItem));
        addChild(mButton);
    }

    /**
     * Resize limits a view reports through getResizeInfo: mode holds AppWidgetProviderInfo resize
     * flags, and both minimum spans default to one cell.
     */
    public static final class ResizeInfo {
        public int mode;
        public int minSpanX = 1;
        public int minSpanY = 1;
    }

    /**
     * Null by default, which makes isPossibleToResize return false for views that do not override
     * it.
     */
    public ResizeInfo getResizeInfo() {
        return null;
    }

    public boolean supportResizing() {
        return false;
    }

    public boolean supportsScaleAnimation() {
        return false;
    }

    public void onResizeLayout(int colSpan, int rowSpan) {
    }

    public boolean isDraggable() {
        return true;
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    /**
     * Start callback of the animation set with startAnimation. It is unrelated to the lifecycle
     * onStart() above and does nothing.
     */
    public final void onStart(Animation animation) {
    }

    public void onResume() {
    }

    public void onFocus() {
    }

    public void onDefocus() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /**
     * Note: this method is called when the item is removed from the page. All item view specific
     * resources that are not shared should be released here.
     */
    public void onRemove() {
    }

    /**
     * Note: this method is called when the item is released by the owner of the PageView, not when
     * the item is removed from the page. All item view specific resources that are shared should
     * be released here.
     */
    public abstract void onRelease();

    public abstract void onLayout(int width, int height, int colSpan, int rowSpan);

    /**
     * Sets the size first, which also resizes the button, so onLayout sees the new size; only the
     * spans are taken from location.
     */
    public final void layout(int width, int height, PageLocation location) {
        setSize(width, height);
        onLayout(width, height, location.colSpan, location.rowSpan);
    }

    /**
     * Does nothing when the view was built without a listener.
     */
    protected void doClick() {
        if (mPageItemViewListener != null) {
            mPageItemViewListener.onClicked(this);
        }
    }

    protected void doLongPress(float x, float y) {
        if (mPageItemViewListener != null) {
            mPageItemViewListener.onLongPress(this);
        }
    }

    /**
     * Lets each PageItemView handle the click by itself.
     *
     * @param context The context.
     * @return True when the click is handled.
     */
    public boolean doHandleClick(Context context) {
        return false;
    }

    public Rect getDefaultPadding() {
        return new Rect();
    }

    /**
     * Cancels any press animation first, so the release always starts from the current click alpha
     * and never runs alongside another click animation.
     */
    protected final void animateRelease() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainReleaseAnimation(this);
        mClickAnim.addToScene();
    }

    /**
     * Does nothing when no click animation is running.
     */
    final void removeClickAnimation() {
        if (mClickAnim != null) {
            mClickAnim.cancel();
            mClickAnim.recycle();
            mClickAnim = null;
        }
    }

    /**
     * Recycles the finished animation without cancelling it, because it has already ended.
     */
    @Override
    public final void onClickAnimationFinish() {
        mClickAnim.recycle();
        mClickAnim = null;
    }

    /**
     * Runs only the hook of the current state, for example onResume when resumed, and not the
     * earlier ones; an inactive view gets no call.
     */
    protected final void updateLifecycleState() {
        switch (mLifeCycleState) {
            case LIFE_CYCLE_STATE_INACTIVE:
                break;
            case LIFE_CYCLE_STATE_CREATED:
                onCreate();
                break;
            case LIFE_CYCLE_STATE_STARTED:
                onStart();
                break;
            case LIFE_CYCLE_STATE_RESUMED:
                onResume();
                break;
            case LIFE_CYCLE_STATE_FOCUSED:
                onFocus();
                break;
            default:
                throw new IllegalArgumentException("Unknown lifecycle state " + mLifeCycleState);
        }
    }

    /**
     * Destroys first, so the hooks run from the current state down to onDestroy; then onRemove
     * frees view-only resources, while release calls onRelease instead.
     */
    public final void remove() {
        destroy();
        onRemove();
        mLifeCycleState = LIFE_CYCLE_STATE_INACTIVE;
    }

    public final void release() {
        destroy();
        onRelease();
        mLifeCycleState = LIFE_CYCLE_STATE_INACTIVE;
    }

    /**
     * Removes the running animation task from the scene; does nothing if none is set or it has
     * already finished.
     */
    public final void cancelAnimation() {
        if (mAnimation != null) {
            mScene.removeTask(mAnimation);
            mAnimation = null;
        }
    }

    /**
     * A previous animation is taken off the scene and replaced; the new one gets the shared
     * listener so that onFinish clears mAnimation when it ends.
     */
    public final void startAnimation(ComponentAnimation animation) {
        if (mAnimation != null) {
            mScene.removeTask(mAnimation);
        }
        mAnimation = animation;
        mAnimation.addListener(mAnimationListener);
        mScene.addTask(mAnimation);
    }

    public void setTouchEnabled(boolean touchEnabled) {
        mButton.setTouchEnabled(touchEnabled);
    }

    public final void setConsumeTouchEvents(boolean consume) {
        mButton.setConsumeTouchEvents(consume);
    }

    public final void setLongPressEnabled(boolean enabled) {
        mButton.setLongPressEnabled(enabled);
    }

    /**
     * Start PageItemView.
     *
     * @return true if successfully started, false if already started or resumed.
     */
    public final boolean start() {
        // From inactive, onCreate runs first, and onStart then runs only below started. Example: a
        // created view gets just onStart and returns true, while a resumed view gets no call and
        // returns false.
        if (mLifeCycleState <= LIFE_CYCLE_STATE_INACTIVE) {
            if (mLifeCycleState <= LIFE_CYCLE_STATE_INACTIVE) {
                onCreate();
                mLifeCycleState = LIFE_CYCLE_STATE_CREATED;
            }
        }
        if (mLifeCycleState < LIFE_CYCLE_STATE_STARTED) {
            onStart();
            mLifeCycleState = LIFE_CYCLE_STATE_STARTED;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resume PageItemView. If not already started, PageItemView will be started.
     *
     * @return true if successfully resumed, false if already resumed or focused.
     */
    public final boolean resume() {
        // Example: from inactive, resume runs onCreate, onStart and then onResume, and returns
        // true.
        if (mLifeCycleState < LIFE_CYCLE_STATE_STARTED) {
            start();
        }
        if (mLifeCycleState < LIFE_CYCLE_STATE_RESUMED) {
            onResume();
            mLifeCycleState = LIFE_CYCLE_STATE_RESUMED;
            return true;
        }
        return false;
    }

    /**
     * Focus the view. If not already focused, view will be resumed.
     *
     * @return true if successfully focused, false if already focused.
     */
    public final boolean focus() {
        // Example: from started, focus runs onResume and then onFocus and returns true; a focused
        // view returns false.
        if (mLifeCycleState < LIFE_CYCLE_STATE_RESUMED) {
            resume();
        }
        if (mLifeCycleState < LIFE_CYCLE_STATE_FOCUSED) {
            onFocus();
            mLifeCycleState = LIFE_CYCLE_STATE_FOCUSED;
            return true;
        }
        return false;
    }

    /**
     * Defocus the view.
     *
     * @return true if successfully defocused, false if already defocused or not even focused.
     */
    public final boolean defocus() {
        // Only a focused view moves, back to resumed; any other state returns false with no call.
        if (mLifeCycleState == LIFE_CYCLE_STATE_FOCUSED) {
            onDefocus();
            mLifeCycleState = LIFE_CYCLE_STATE_RESUMED;
            return true;
        }
        return false;
    }

    /**
     * Pause the view. If not already paused, view will be defocused (focus will be lost).
     *
     * @return true if successfully paused, false if already paused.
     */
    public final boolean pause() {
        // From focused, onDefocus runs before onPause, and both paths end at started.
        if (mLifeCycleState >= LIFE_CYCLE_STATE_FOCUSED) {
            defocus();
        }
        if (mLifeCycleState >= LIFE_CYCLE_STATE_RESUMED) {
            onPause();
            mLifeCycleState = LIFE_CYCLE_STATE_STARTED;
            return true;
        }
        return false;
    }

    /**
     * Stop the view. If not already stopped, view will be paused (and defocused if previously
     * focused).
     *
     * @return true if successfully stopped, false if already stopped.
     */
    public final boolean stop() {
        // Example: a focused view runs onDefocus, onPause and onStop and ends at created;
        // onDestroy is not called here.
        if (mLifeCycleState >= LIFE_CYCLE_STATE_RESUMED) {
            pause();
        }
        if (mLifeCycleState >= LIFE_CYCLE_STATE_STARTED) {
            onStop();
            mLifeCycleState = LIFE_CYCLE_STATE_CREATED;
            return true;
        }
        return false;
    }

    /**
     * Destroy the view. If not already destroyed, view will be stopped (and paused, defocused if
     * required).
     *
     * @return true if successfully destroyed, false if already destroyed.
     */
    public final boolean destroy() {
        // From created, only onDestroy runs; from higher states stop walks down first, so the
        // hooks run in the reverse order of the way up.
        if (mLifeCycleState >= LIFE_CYCLE_STATE_STARTED) {
            stop();
        }
        if (mLifeCycleState > LIFE_CYCLE_STATE_INACTIVE) {
            onDestroy();
            mLifeCycleState = LIFE_CYCLE_STATE_INACTIVE;
            return true;
        }
        return false;
    }

    /**
     * Listener callback for the animation from startAnimation; clearing the field keeps
     * cancelAnimation from removing a finished task.
     */
    public final void onFinish(Animation a) {
        mAnimation = null;
    }

    @Override
    public final void invalidate() {
        mScene.invalidateComponent(this);
    }

    /**
     * Clamps the minimum spans in ri to the item's current spans and writes them back into ri. A
     * direction then counts as resizable only when its flag is set in mode and its minimum span is
     * below the grid size. Example: mode RESIZE_HORIZONTAL, minSpanX 2, item 3 wide and 4 grid
     * columns give 2 < 4, so true; minSpanX 4 with the item 4 wide on 4 columns gives false.
     */
    public static boolean isPossibleToResize(ItemLocation location, ResizeInfo ri, Grid grid) {
        if (location == null || ri == null) {
            return false;
        }
        GridRect gridRect = location.grid;
        ri.minSpanX = Math.min(ri.minSpanX, gridRect.colSpan);
        ri.minSpanY = Math.min(ri.minSpanY, gridRect.rowSpan);

        boolean widthResizable =
                (ri.mode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) != 0;
        boolean heightResizable =
                (ri.mode & AppWidgetProviderInfo.RESIZE_VERTICAL) != 0;
        widthResizable = widthResizable && ri.minSpanX < grid.mCols;
        heightResizable = heightResizable && ri.minSpanY < grid.mRows;

        return widthResizable || heightResizable;
    }

    @Override
    public final boolean onKeyboardFocusEvent(KeyboardFocusManager focusManager, int eventType,
            Component target, int direction) {
        return mButton.onKeyboardFocusEvent(focusManager, eventType, target, direction);
    }

    /**
     * Keeps the button the same size as the view so its touch area covers the whole item.
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mButton.setSize(width, height);
    }

    /**
     * Rounds the on-screen bounding rectangle of the transformed component to whole pixels.
     */
    public final Rect getScreenBounds() {
        RectF rect = ComponentTransform.calculateComponentBoundingRectOnScreen(this);
        Rect intRect = new Rect();
        rect.round(intRect);
        return intRect;
    }

    public boolean hasNotificationBadge() {
        return false;
    }

    /**
     * The filter restored when the click alpha drops to zero; the base setClickColorFilter ignores
     * filters, so only overriding views show the effect.
     */
    protected ColorFilter mColorFilter;
    private int mClickAlpha;

    public void setClickColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Only a change to false does work: it drops any click animation, clears the click alpha and
     * redraws. Turning it on keeps the current pressed look.
     */
    public final void setStayPressed(boolean stayPressed) {
        if (mStayPressed != stayPressed) {
            mStayPressed = stayPressed;
            if (!mStayPressed) {
                removeClickAnimation();
                setClickAlpha(0);
                invalidate();
            }
        }
    }

    @Override
    public final void setClickAlpha(int alpha) {
        if (mClickAlpha != alpha) {
            mClickAlpha = alpha;
            if (alpha > 0) {
                setClickColorFilter(ClickColorFilterCache.getColorFilter(alpha));
            } else {
                setClickColorFilter(mColorFilter);
            }
        }
    }

    @Override
    public final int getClickAlpha() {
        return mClickAlpha;
    }

    public final HomeAccessibleButton getButton() {
        return mButton;
    }

    public final Item getItem() {
        return mItem;
    }

    /**
     * Views built without click-sound support ignore this, so their sound stays off.
     */
    public final void enableClickSoundIfNeeded(boolean allowClickSounds) {
        if (mClickSoundSupported) {
            mButton.mClickSoundEnabled = allowClickSounds;
        }
    }
}
