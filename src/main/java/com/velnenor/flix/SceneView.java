package com.velnenor.flix;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.DebugScene;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.FpsCounter;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.test.ProxyViewRoot;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A {@code SceneView} is a view that hosts an inner {@link Scene} and forwards
 * drawing, touch, hover and size changes to it.
 */
public class SceneView extends FrameLayout {
    /**
     * The inner Scene of this SceneView, created by {@link #newScene()}.
     */
    public Scene mScene;

    /**
     * Content Component that is set in SceneView from Application through {@link
     * #setContentComponent(Component)}, it is added to the Scene after setSceneSize is done via
     * onSizeChanged.
     */
    protected Component mContentComponent;
    /** Was {@link #onSceneCreated(Scene, int, int)} called yet, applies to inner Scene. */
    private boolean mSceneCreated;
    /** Width of this SceneView, when 0 or less, the measured view width is used instead. */
    private int mSceneViewWidth;
    /** Height of this SceneView, when 0 or less, the measured view height is used instead. */
    private int mSceneViewHeight;

    /** DEBUG: Show fps */
    private FpsCounter mDebugFpsCounter;

    /** DEBUG: Draw invalidated regions */
    private boolean mDebugDrawInvalidatedRegion;
    private boolean mDebugDrawEveryOther;

    /** DEBUG: Amount of times onDraw has been called. Useful for checking the amount of redraws. */
    private int mDrawCount;

    /** DEBUG: List of live components */
    protected List<WeakReference<Component>> mDebugLiveComponents;

    /** True when calling {@link #setupProxyViewTesting()} or a similar method. */
    public boolean mProxyViewTestingSetup;

    /**
     * Construct a {@code SceneView}. Will create an inner scene,
     * see {@link #newScene()}.
     * @param context The parent Context.
     */
    public SceneView(Context context) {
        super(context);
        // newScene is overridable and runs from the constructor, so a subclass override executes
        // before the subclass's own field initializers.
        mScene = newScene();
        mScene.setContext(context);
        mScene.setView(this);
        // FrameLayout skips onDraw by default, so without this the scene would never be drawn.
        setWillNotDraw(false);
    }

    public static void clearSceneAccessibilityFocus(Scene scene) {
        // The property may be absent or of another type. instanceof also rejects null, so nothing
        // happens in either case.
        Object componentWithFocus = scene.getProperty(
                "AccessibleButton.CurrentlyFocusedInAccessibility");
        if (componentWithFocus instanceof AccessibleButton) {
            // clear the focus state from the previously selected accessibility component
            ((AccessibleButton) componentWithFocus).clearAccessibilityFocus();
        }
    }

    /**
     * Destroys the {@link ViewWrappersRoot} used by the scene of this SceneView.
     */
    public final void destroyViewWrappers() {
        ViewWrappersRoot viewWrappersRoot = mScene.getViewWrappersRoot();
        // The null check makes repeated calls do nothing once the root has been detached and
        // cleared.
        if (viewWrappersRoot != null) {
            viewWrappersRoot.detach();
            mScene.setViewWrappersRoot(null);
        }
    }

    /**
     * Get the amount of times onDraw has been called.
     * @return The amount of times onDraw called.
     */
    public final int getDrawCount() {
        return mDrawCount;
    }

    /**
     * Get the fps counter if any.
     * @return The FpsCounter.
     */
    public FpsCounter getFpsCounter() {
        return mDebugFpsCounter;
    }

    /**
     * Gets the inner scene of this SceneView.
     * @return The Scene.
     */
    public final Scene getScene() {
        return mScene;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        mScene.dispatchConfigurationChanged(mScene, newConfig);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The counter increments on every call, including calls where the scene is hidden and
        // nothing is drawn.
        mDrawCount++;
        if (mScene.isVisible()) {
            mScene.draw(canvas);
        }
        if (mDebugDrawInvalidatedRegion) {
            // This toggles on each draw, so the overlay appears on alternate frames only.
            mDebugDrawEveryOther = !mDebugDrawEveryOther;
            if (mDebugDrawEveryOther) {
                canvas.drawColor(0x3FFF00FF);
            }
        }
        if (mDebugFpsCounter != null) {
            mDebugFpsCounter.showFps(canvas);
            // The counter runs only while the scene has another frame scheduled and is paused
            // otherwise. Its frame counter is resumed only if it was paused.
            if (mScene.isNewFrameScheduled()) {
                if (mDebugFpsCounter.mFrameCounter.mPaused) {
                    mDebugFpsCounter.mFrameCounter.resume();
                }
            } else {
                mDebugFpsCounter.pause();
            }
        }
    }

    @Override
    public boolean onHoverEvent(final MotionEvent event) {
        TouchEvent tEvent = TouchEvent.obtain(event);
        // The dispatch result is captured before the event is recycled.
        boolean consumed = mScene.dispatchHoverEvent(tEvent);
        tEvent.recycle();
        return consumed;
    }

    /**
     * Measures the view using the scene view width and height when set. If either of them
     * is not set, the normal measuring is done and used for the unset dimension. The
     * resulting dimensions are rounded up to even numbers.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // if both width and height are set, then we don't
        // care about MeasureSpec modes or sizes
        if (mSceneViewWidth <= 0 || mSceneViewHeight <= 0) {
            // When both sizes are set, super is skipped and both measured values below are
            // overwritten, so the parent's MeasureSpec has no effect.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (mSceneViewWidth > 0) {
            width = mSceneViewWidth;
        }
        if (mSceneViewHeight > 0) {
            height = mSceneViewHeight;
        }

        // round up to the nearest even integer
        width++;
        // Clearing the low bit of value+1 rounds odd values up and leaves even ones unchanged. For
        // example, 481 becomes 482 and stays 482, while 480 becomes 481 and is masked back to 480.
        height++;
        width &= 0xFFFFFFFE;
        height &= 0xFFFFFFFE;

        setMeasuredDimension(width, height);
    }

    /**
     * Override to create an inner Scene when this SceneView is created.
     * @return The Scene to draw
     */
    protected Scene newScene() {
        return new DebugScene();
    }

    /**
     * Called when the Scene of this SceneView is created, i.e. its size is known.
     * Subclasses can add children or do other initialization here.
     * @param scene the inner Scene
     * @param width of SceneView
     * @param height of SceneView
     */
    protected void onSceneCreated(final Scene scene, final int width, final int height) {
    }

    /**
     * Called when the {@link Scene} got a new size.
     * @param scene the inner Scene
     * @param width of SceneView
     * @param height of SceneView
     */
    protected void onSceneSizeChanged(final Scene scene, final int width, final int height) {
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int width = getWidth();
        int height = getHeight();
        // These are read before setSize so that the size-changed dispatch receives the previous
        // scene size.
        int oldSceneWidth = (int) mScene.getWidth();
        int oldSceneHeight = (int) mScene.getHeight();
        mScene.setSize((float) width, (float) height);
        // The scene is positioned at the view centre. For example, a 482x800 view gives (241,
        // 400), and odd sizes truncate: 481 gives 240.
        mScene.setPosition((int) (width * 0.5f), (int) (height * 0.5f));
        // Only the first size change creates the scene. onSceneCreated runs before the scene's own
        // dispatch, and the content component is added after both.
        if (!mSceneCreated) {
            // this is the first time we know the scene size
            // send info to subscribers and children
            mSceneCreated = true;
            onSceneCreated(mScene, width, height);
            mScene.dispatchSceneCreated(width, height);
            // The content component is added only here. One set after the first size change is
            // never added by this class.
            if (mContentComponent != null) {
                mScene.addChild(mContentComponent);
            }
        } else {
            onSceneSizeChanged(mScene, width, height);
            mScene.dispatchSceneSizeChanged(oldSceneWidth, oldSceneHeight, width, height);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        boolean outside = false;
        // Touches up to one pixel outside an edge are clamped onto it. With width 100, x = 100
        // becomes 99 and x = -0.5 becomes 0, while points further out pass unchanged.
        if (x < 0 && x >= -1) {
            x = 0;
            outside = true;
        }
        if (y < 0 && y >= -1) {
            y = 0;
            outside = true;
        }
        if (x > getWidth() - 1 && x <= getWidth()) {
            x = getWidth() - 1;
            outside = true;
        }
        if (y > getHeight() - 1 && y <= getHeight()) {
            y = getHeight() - 1;
            outside = true;
        }
        if (outside) {
            // The MotionEvent is moved before TouchEvent.obtain reads it, so the scene sees the
            // clamped position. It is changed only when a clamp happened.
            event.setLocation(x, y);
        }
        TouchEvent tEvent = TouchEvent.obtain(event);
        boolean consumed = mScene.dispatchTouchEvent(tEvent);
        tEvent.recycle();
        return consumed;
    }

    /**
     * Set the content of the inner Scene of SceneView, this Component is
     * added to Scene during onSizeChanged.
     * @param view The Component to draw
     */
    public final void setContentComponent(final Component view) {
        mContentComponent = view;
    }

    /**
     * Debug: Adds a translucent magenta overlay during every other onDraw.
     * Will only visually work flawlessly if updates invalidate the entire screen.
     * @param show Should draw the overlay or not.
     */
    public final void setDrawInvalidatedRegion(final boolean show) {
        mDebugDrawInvalidatedRegion = show;
    }

    /**
     * Set the fps counter to show.
     *
     * @param analyzer The FpsCounter, null to disable.
     */
    public final void setFpsCounter(final FpsCounter analyzer) {
        mDebugFpsCounter = analyzer;
    }

    /**
     * Set the height of the SceneView, this value is part of onMeasure calculations.
     * When setting it to 0 or less, the measured height is used instead.
     * @param height of the SceneView
     */
    public final void setSceneViewHeight(int height) {
        mSceneViewHeight = height;
        requestLayout();
    }

    /**
     * Set the width of the SceneView, this value is part of onMeasure calculations.
     * When setting it to 0 or less, the measured width is used instead.
     * @param width of the SceneView
     */
    public final void setSceneViewWidth(int width) {
        mSceneViewWidth = width;
        requestLayout();
    }

    /**
     * Setup the FlixUsageWarnings with a toast penalty.
     *
     * @param debug If false, the DrawNull, NotPreparedForDrawing and
     *        TouchEventNotConsumed warnings are disabled.
     */
    public final void setupFlixUsageWarnings(boolean debug) {
        FlixUsageWarnings.setPenaltyToast(getContext());

        if (!debug) {
            // These warnings are reached through their classes, so disabling them affects every
            // scene. This method only disables, and passing true leaves earlier settings as they
            // are.
            FlixUsageWarnings.ComponentWarnings.DrawNull.disabled = true;
            FlixUsageWarnings.ComponentWarnings.NotPreparedForDrawing.disabled = true;
            FlixUsageWarnings.SceneWarnings.TouchEventNotConsumed.disabled = true;
        }
    }

    /**
     * Setup proxy view testing for this SceneView.
     * <p>
     * Adds a proxy view root to the SceneView.
     */
    public final void setupProxyViewTesting() {
        setupProxyViewTesting(new ProxyViewRoot(getContext(), mScene));
    }

    /**
     * Setup proxy view testing for this SceneView.
     * <p>
     * Adds a proxy view root, created with the given value, to the SceneView.
     *
     * @param effects value passed on to the created proxy view root.
     */
    public final void setupProxyViewTesting(int effects) {
        setupProxyViewTesting(new ProxyViewRoot(getContext(), mScene, effects));
    }

    /**
     * Setup proxy view testing for this SceneView.
     * <p>
     * Adds the provided proxy view root to the {@code SceneView}.
     *
     * @param root the proxy view root to use.
     */
    public final void setupProxyViewTesting(ProxyViewRoot root) {
        // Each call adds another root view; the flag only records that a setup happened.
        addView(root);
        mProxyViewTestingSetup = true;
    }

    /**
     * Helper class for getting the count of living components with later comparison
     * to the amount before some components were destroyed.
     */
    protected static final class LiveComponentsCounter implements Runnable {
        private final List<WeakReference<Component>> mLiveComponents;
        private int mNbrLiveComponentsBefore;

        /**
         * Create a new LiveComponentsCounter and count the amount of still living components
         * in the provided weakReferences.
         * @param liveComponents list of weak references to components.
         */
        public LiveComponentsCounter(List<WeakReference<Component>> liveComponents) {
            // The list is kept rather than copied, so entries added after construction are counted
            // after the GC but not in the earlier total.
            mLiveComponents = liveComponents;
            for (int i = 0; i < mLiveComponents.size(); i++) {
                if (mLiveComponents.get(i).get() != null) {
                    mNbrLiveComponentsBefore++;
                }
            }
        }

        @Override
        public final void run() {
            // Wait a while before kicking off a GC
            try {
                // run sleeps for more than ten seconds in total, so it must run off the UI thread.
                // Interrupts are ignored and the remaining steps continue.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // do nothing
            }
            // System.gc is only a request, so components not yet collected are still reported as
            // live.
            System.gc();
            int nbrLiveComponentsAfter = 0;
            for (int i = 0; i < mLiveComponents.size(); i++) {
                WeakReference<Component> ref = mLiveComponents.get(i);
                Component component = ref.get();
                if (component != null) {
                    nbrLiveComponentsAfter++;
                    Logx.Short.d("Live component: " + component);
                }
            }
            Logx.Short.d("Live components before destroy: "
                         + mNbrLiveComponentsBefore);
            Logx.Short.d("Live components after destroy: "
                         + nbrLiveComponentsAfter);
            Logx.Short.d("Waiting 10 seconds, allowing user to create a heap dump");
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                // do nothing
            }
            Logx.Short.d("Finished, allowing process to stop");
        }
    }
}
