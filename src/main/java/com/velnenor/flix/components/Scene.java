/*
 * Root of a scene graph that drives an Android View: it runs the scheduler on animation frames,
 * draws the component tree, routes touch and hover events, and tells components about scene
 * creation and size changes. scheduleUpdate posts UpdateRunnable at most once at a time. The
 * runnable updates the scheduler, posts itself again while regular tasks remain, and may
 * invalidate the view. Each draw then renders the children through the superclass, moves
 * after-draw tasks into the scheduler and runs the overlays. Touch and hover events walk the tree
 * from the highest child index down, and the first component that consumes one stops the walk. A
 * View must be set with setView before scheduleUpdate, invalidate, getHandler or destroy, because
 * each of them calls mSceneView directly.
 */
package com.velnenor.flix.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.BitmapCache;
import com.velnenor.flix.util.RuntimeMemoryLeakDetector;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SharedBoolean;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Scene component which handles event dispatching, updating and drawing of the scene
 * graph.
 */
public class Scene extends Component {

    protected final class UpdateRunnable implements Runnable {
        @Override
        public final void run() {
            // The flag is cleared before update() so that a task added during the update can post
            // a new run. After that, the same guard keeps scheduleUpdate below from posting a
            // second copy.
            mNewUpdateScheduled = false;
            update();
            // Keeps updating one animation frame at a time while regular tasks remain; otherwise
            // updates stop until scheduleUpdate is called again.
            if (mScheduler.hasRegularTasks()) {
                scheduleUpdate();
            }
            autoInvalidate();
        }
    }

    /**
     * Called both on listeners registered in mLifeCycleListeners and on any component in the tree
     * that implements this interface.
     */
    public interface LifeCycleListener {
        public void onSceneSizeChanged(Scene scene, int w, int h, int oldw, int oldh);
        public void onSceneCreated();
    }

    /**
     * A component's own onTouchEvent or onHoverEvent runs only after its children declined the
     * event. A Dispatcher replaces the default walk over its children, and BeforeDescendants can
     * claim the event before the children see it.
     */
    public interface Touchable {
        public interface Dispatcher {
            public boolean onDispatchTouchEvent(TouchEvent touchEvent);
            public boolean onDispatchHoverEvent(TouchEvent touchEvent);
        }

        public interface BeforeDescendants {
            public boolean onTouchEventBeforeDescendants();
            public boolean onHoverEventBeforeDescendants();
        }

        public boolean onTouchEvent(TouchEvent touchEvent);
        public boolean onHoverEvent(TouchEvent touchEvent);
    }

    /**
     * Values for mAutoInvalidate: FALSE never invalidates, TRUE invalidates after every update and
     * draw, and HAS_TASKS invalidates only while the scheduler has regular tasks. The constructor
     * starts with HAS_TASKS.
     */
    private static final int AUTO_INVALIDATE_FALSE = 0;
    private static final int AUTO_INVALIDATE_TRUE = 1;
    private static final int AUTO_INVALIDATE_HAS_TASKS = 2;

    /**
     * Adding a task to this scheduler calls scheduleUpdate, which restarts the update loop. As a
     * Task it can run inside another scheduler, where onUpdate advances it to the given time and
     * returns true.
     */
    public static final class SceneScheduler extends Scheduler implements Scheduler.Task {
        private final Scene mScene;

        public SceneScheduler(Scene scene) {
            mScene = scene;
        }
        @Override
        protected final void onTaskAdded() {
            mScene.scheduleUpdate();
        }
        @Override
        public final boolean onUpdate(long timeMillis) {
            this.update(timeMillis);
            return true;
        }
    }
    protected Scheduler mScheduler;

    /**
     * Overlays are run after each draw; one whose onDraw returns false is dropped from mOverlays.
     */
    public static interface Overlay {
        /**
         * Called on the end of every drawing pass.
         * @return true if the object is active and shall be drawn on next pass
         */
        public boolean onDraw();
    }

    protected ArrayList<LifeCycleListener> mLifeCycleListeners;

    protected View mSceneView;

    protected Context mContext;

    protected Accessibility mAccessibility;

    protected boolean mDrawingScene;

    protected Matrix mRootMatrix;
    protected int[] mViewLocation;
    protected boolean mViewLocationDirty;

    /**
     * Each queued bitmap is drawn once at (0,0) with this paint at the start of the next draw, and
     * then the list is emptied.
     */
    protected ArrayList<Bitmap> mLoadIntoTextureMemory = new ArrayList<Bitmap>();
    protected Paint mLoadIntoTextureMemoryPaint = new Paint();

    /**
     * Set by setHighQuality and by size changes; draw installs a new draw filter only while this
     * is true.
     */
    protected boolean mQualityChanged;

    protected int mAutoInvalidate;

    protected boolean mConsumeTouchEvents;

    protected SharedBoolean mTouchEnabled;
    /**
     * Used by dispatchTouchEvent to handle a gesture that is in progress while touch is toggled,
     * and cleared at that gesture's ACTION_UP or ACTION_CANCEL.
     */
    protected boolean mTouchToggleAfterGesture;
    protected boolean mTouching;

    /**
     * Created lazily; tasks wait here until the end of the next draw and then enter the scheduler
     * in the order they were added.
     */
    protected Deque<Scheduler.Task> mTasksAfterDraw;

    protected BitmapCache mBitmapCache;

    /**
     * Set to 0x40000 (262144, which is 256 × 1024) by setBitmapCache.
     */
    protected long mBitmapAutoCacheSize;

    protected boolean mNewUpdateScheduled;

    protected UpdateRunnable mUpdateRunnable;

    protected boolean mNewFrameScheduled;

    protected ViewWrappersRoot mViewWrappersRoot;

    protected long mCreationTime;

    /**
     * Gives each thread its own DrawingState, created the first time that thread calls get().
     */
    protected static final class DrawingStateStack extends ThreadLocal<DrawingState> {
        @Override
        protected final DrawingState initialValue() {
            return new DrawingState();
        }
    }

    protected DrawingStateStack mDrawingStateStack;

    /**
     * draw synchronizes on this deque while it runs the overlays.
     */
    protected ArrayDeque<Overlay> mOverlays;

    /**
     * Shared scratch rect; invalidateComponent locks on it while it fills and reads it.
     */
    protected final RectF mTempBoundingRect = new RectF();

    protected boolean mSchedulerPaused;

    /**
     * The byte parameter is not read. High quality is turned on, which also sets mQualityChanged,
     * so the first draw installs a draw filter. Touch starts enabled and consumed.
     */
    public Scene(byte empty) {
        super(null);

        // The superclass received null as its scene, so the scene reference is set to this object
        // here.
        mScene = this;
        mCreationTime = System.currentTimeMillis();

        mScheduler = new SceneScheduler(this);
        mUpdateRunnable = new UpdateRunnable();
        mOverlays = new ArrayDeque<Overlay>();
        mRootMatrix = new Matrix();
        mTouchEnabled = new SharedBoolean();
        mViewLocation = new int[2];
        mLifeCycleListeners = new ArrayList<Scene.LifeCycleListener>();
        setHighQuality(true);
        mAutoInvalidate = AUTO_INVALIDATE_HAS_TASKS;
        setCullDescendants();
        mConsumeTouchEvents = true;
        enableTouch();
        mDrawingStateStack = new DrawingStateStack();

        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public final void onComponentAdded(Component component) {
            }

            @Override
            public final void onComponentRemoved(Component component) {
            }
        });
    }

    public Scene() {
        this((byte) 0);
    }

    /**
     * Pre-order walk: a component's callback runs before those of its children.
     */
    private void dispatchSceneCreated(Component component, int w, int h) {
        if (component instanceof LifeCycleListener) {
            ((LifeCycleListener) component).onSceneCreated();
        }
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            Component child = component.getChild(i);
            dispatchSceneCreated(child, w, h);
        }
    }

    /**
     * Pre-order walk that passes this scene as the first argument to every listener it finds.
     */
    private void dispatchSceneSizeChanged(Component component, int w, int h, int oldw, int oldh) {
        if (component instanceof LifeCycleListener) {
            ((LifeCycleListener) component).onSceneSizeChanged(this, w, h, oldw, oldh);
        }
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            Component child = component.getChild(i);
            dispatchSceneSizeChanged(child, w, h, oldw, oldh);
        }
    }

    public final boolean addDelayedTask(Scheduler.Task task) {
        // Default delay of 160 ms; the third scheduler argument is also 160 here, while the
        // overload below passes 0.
        return mScheduler.addDelayedTask(task, 160L, 160L);
    }

    public final boolean addDelayedTask(Scheduler.Task task, long delayMillis) {
        return mScheduler.addDelayedTask(task, delayMillis, 0L);
    }

    public final boolean addTask(Scheduler.Task task) {
        return mScheduler.addTask(task);
    }

    /**
     * Use this to start a task only after the current or next frame has finished drawing; draw
     * moves the queue into the scheduler.
     */
    public final void addTaskAfterDraw(Scheduler.Task task) {
        if (mTasksAfterDraw == null) {
            mTasksAfterDraw = new ArrayDeque<Scheduler.Task>();
        }
        mTasksAfterDraw.add(task);
    }

    /**
     * Called after each update run and after each draw.
     */
    protected final void autoInvalidate() {
        if (mAutoInvalidate != AUTO_INVALIDATE_FALSE) {
            if (mAutoInvalidate == AUTO_INVALIDATE_HAS_TASKS) {
                if (mScheduler.hasRegularTasks()) {
                    invalidate();
                }
            } else if (mAutoInvalidate == AUTO_INVALIDATE_TRUE) {
                invalidate();
            }
        }
    }

    /**
     * Cancels ongoing touch events.
     */
    public final void cancelTouch() {
        cancelTouch(this);
    }

    /**
     * Cancels ongoing touch events on a specific component.
     * @param component The component to cancel touch for.
     */
    public final void cancelTouch(Component component) {
        // Builds an ACTION_CANCEL at (0,0) with the current uptime. It calls dispatchTouchEventTo
        // directly, so it skips the touch-enabled gating and the mTouching tracking in
        // dispatchTouchEvent. Both wrappers are recycled once dispatch returns.
        long eventTime = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(eventTime, eventTime,
                MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
        TouchEvent cancel = TouchEvent.obtain(event);
        getScene().dispatchTouchEventTo(component, cancel);
        cancel.recycle();
        event.recycle();
    }

    /**
     * Requires a view to be set, because the update it posted is removed below.
     */
    public void destroy() {
        // Every scheduler task is removed first, so that no update run touches the descendants
        // cleared next.
        Scheduler scheduler = mScheduler;
        List<Scheduler.Task> tasks = scheduler.getAllTasks();
        final int LEN = tasks.size();
        for (int i = 0; i < LEN; i++) {
            scheduler.removeTask(tasks.get(i));
        }

        clearAllDescendants();
        // Removes only the update the scene posted, whether the view is attached or not.
        mSceneView.removeCallbacks(mUpdateRunnable);
        // Reset so that a later scheduleUpdate is not blocked by a flag for a runnable that will
        // never run.
        mNewUpdateScheduled = false;

        if (mBitmapCache != null) {
            mBitmapCache.clear();
        }
    }

    public final void disableTouch() {
        mTouchEnabled.set(false);
        mTouchToggleAfterGesture = false;
        // Sends ACTION_CANCEL so that components in the middle of a gesture see it end.
        cancelTouch();
    }

    public final void dispatchConfigurationChanged(Component component, Configuration config) {
        // Walks every descendant depth-first and passes config down unchanged.
        int numComponents = component.getNbrChildren();
        for (int i = 0; i < numComponents; i++) {
            Component child = component.getChild(i);
            dispatchConfigurationChanged(child, config);
        }
    }

    public boolean dispatchHoverEvent(TouchEvent touchEvent) {
        // Reports the event as handled if a component consumed it, or whenever mConsumeTouchEvents
        // is true.
        return dispatchHoverEventTo(this, touchEvent) || mConsumeTouchEvents;
    }

    public final boolean dispatchHoverEventTo(Component component, TouchEvent touchEvent) {
        // Order: a BeforeDescendants claim wins at once, then the Dispatcher (or the default walk
        // over the children), and only then the component's own handler.
        if (component instanceof Touchable.BeforeDescendants &&
                ((Touchable.BeforeDescendants) component).onHoverEventBeforeDescendants()) {
            return true;
        }
        if (component instanceof Touchable.Dispatcher) {
            if (((Touchable.Dispatcher) component).onDispatchHoverEvent(touchEvent)) {
                return true;
            }
        } else if (dispatchHoverEventToChildren(component, touchEvent)) {
            return true;
        }
        if (component instanceof Touchable) {
            return ((Touchable) component).onHoverEvent(touchEvent);
        }
        return false;
    }

    public final boolean dispatchHoverEventToChildren(Component component, TouchEvent touchEvent) {
        final int num = component.getNbrChildren();
        // Runs from the last child to the first and skips children that are not set visible or are
        // culled. For example, with children [A, B, C], C is offered the event first, and A is
        // never reached if C or B consumes it.
        for (int i = num - 1; i >= 0; i--) {
            Component child = component.getChild(i);
            if (child.mSetToVisible && !child.mCulled) {
                if (dispatchHoverEventTo(child, touchEvent)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void dispatchSceneCreated(int w, int h) {
        // Registered listeners are notified before the components in the tree.
        final int LEN = mLifeCycleListeners.size();
        for (int i = 0; i < LEN; i++) {
            mLifeCycleListeners.get(i).onSceneCreated();
        }

        dispatchSceneCreated(this, w, h);
    }

    public final void dispatchSceneSizeChanged(int w, int h, int oldw, int oldh) {
        final int LEN = mLifeCycleListeners.size();
        for (int i = 0; i < LEN; i++) {
            mLifeCycleListeners.get(i).onSceneSizeChanged(this, w, h, oldw, oldh);
        }
        dispatchSceneSizeChanged(this, w, h, oldw, oldh);
        // Marks quality as changed so that the next draw installs the draw filter again after the
        // resize.
        mQualityChanged = true;
    }

    public boolean dispatchTouchEvent(TouchEvent touchEvent) {
        // Gating when touch is disabled with the toggle flag clear: every event is skipped.
        // Disabled with the flag set: events still pass until ACTION_UP or ACTION_CANCEL clears
        // the flag, and that ending event is passed too. Enabled with the flag set: events are
        // skipped until the gesture ends, including the ending event.
        boolean skip = false;
        int action = touchEvent.mAction;
        if (mTouchEnabled.get() == false) {
            if (mTouchToggleAfterGesture == false) {
                skip = true;
            } else {
                // Disabled after gesture started
                if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    mTouchToggleAfterGesture = false;
                }
            }
        } else {
            if (mTouchToggleAfterGesture == true) {
                // Enabled after gesture started
                if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    mTouchToggleAfterGesture = false;
                }
                skip = true;
            }
        }
        if (!skip) {
            // mTouching is true between DOWN/MOVE and UP/CANCEL; other actions leave it unchanged.
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN) {
                mTouching = true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouching = false;
            }
            // A warning can fire only when mConsumeTouchEvents is false, because otherwise
            // consumed is always true.
            boolean consumed = dispatchTouchEventTo(this, touchEvent) || mConsumeTouchEvents;
            if (FlixConfiguration.isDebugEnabled()) {
                if (!consumed) {
                    FlixUsageWarnings.SceneWarnings.touchEventNotConsumed(touchEvent);
                }
            }
            // Skipped events still report mConsumeTouchEvents, so the view claims them as well.
            return consumed;
        }
        return mConsumeTouchEvents;
    }

    public final boolean dispatchTouchEventTo(Component component, TouchEvent touchEvent) {
        // Same order as dispatchHoverEventTo, but with the touch callbacks.
        if (component instanceof Touchable.BeforeDescendants &&
                ((Touchable.BeforeDescendants) component).onTouchEventBeforeDescendants()) {
            return true;
        }
        if (component instanceof Touchable.Dispatcher) {
            if (((Touchable.Dispatcher) component).onDispatchTouchEvent(touchEvent)) {
                return true;
            }
        } else if (dispatchTouchEventToChildren(component, touchEvent)) {
            return true;
        }
        if (component instanceof Touchable) {
            return ((Touchable) component).onTouchEvent(touchEvent);
        }
        return false;
    }

    public final boolean dispatchTouchEventToChildren(Component component, TouchEvent touchEvent) {
        final int num = component.getNbrChildren();
        // Same visit order and visibility and culling filter as dispatchHoverEventToChildren.
        for (int i = num - 1; i >= 0; i--) {
            Component child = component.getChild(i);
            if (child.mSetToVisible && !child.mCulled) {
                if (dispatchTouchEventTo(child, touchEvent)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas, float inheritedAlpha, float inheritedSize,
            DrawingState drawingState) {

        // Cleared at the start of draw so that an invalidate made during this draw, such as
        // autoInvalidate below, marks the next frame as scheduled.
        mNewFrameScheduled = false;

        // Marked stale on every frame.
        mViewLocationDirty = true;

        int size = mLoadIntoTextureMemory.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                canvas.drawBitmap(mLoadIntoTextureMemory.get(i), 0.0f, 0.0f,
                        mLoadIntoTextureMemoryPaint);
            }
            mLoadIntoTextureMemory.clear();
        }

        size = mLifeCycleListeners.size();
        for (int i = 0; i < size; i++) {
            mLifeCycleListeners.get(i);
        }

        // PaintFlagsDrawFilter(clearBits, setBits): high quality forces anti-aliasing and bitmap
        // filtering on for every paint, and low quality forces them off.
        if (mQualityChanged) {
            mQualityChanged = false;
            if (mHighQuality) {
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                        | Paint.FILTER_BITMAP_FLAG));
            } else {
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG
                        | Paint.FILTER_BITMAP_FLAG, 0));
            }
        }
        if (mHighQuality) {
            // Slight scale applied when drawing in high quality
            canvas.scale(1.00001f, 1.00001f);
        }

        // isDrawingScene returns true only while the children are drawn.
        mDrawingScene = true;
        super.draw(canvas, inheritedAlpha, inheritedSize, drawingState);
        mDrawingScene = false;

        autoInvalidate();

        if (mTasksAfterDraw != null) {
            // Tasks are drained after autoInvalidate, so they start with the next update run
            // rather than during this frame.
            while (!mTasksAfterDraw.isEmpty()) {
                Scheduler.Task task = mTasksAfterDraw.pollFirst();
                mScheduler.addTask(task);
            }
        }

        synchronized (mOverlays) {
            // Rotates the deque exactly once: each overlay is taken from the end and pushed back
            // on the front if it is still active. For example, with [A, B, C], the calls run C, B,
            // A, and if B returns false the deque ends as [A, C], with the order of the survivors
            // kept.
            int numOverlays = mOverlays.size();
            for (int i = 0; i < numOverlays; i++) {
                Overlay overlay = mOverlays.pollLast();
                if (overlay.onDraw()) {
                    mOverlays.addFirst(overlay);
                }
            }
        }
    }

    /**
     * Enables touch.
     */
    public final void enableTouch() {
        mTouchEnabled.set(true);
        mTouchToggleAfterGesture = false;
    }

    /**
     * @return The Accessibility component or null if not assigned.
     */
    public final Accessibility getAccessibility() {
        return mAccessibility;
    }

    /**
     * The bitmap cache upper threshold for automatic bitmap caching.
     */
    public final long getBitmapAutoCacheSize() {
        return mBitmapAutoCacheSize;
    }

    /**
     * @return The bitmap cache or null if not enabled
     */
    public final BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    public final Context getContext() {
        return mContext;
    }

    protected final DrawingState getDrawingState() {
        // Returns the calling thread's own DrawingState.
        return mDrawingStateStack.get();
    }

    public final Handler getHandler() {
        return mSceneView.getHandler();
    }

    public RuntimeMemoryLeakDetector getRuntimeMemoryLeakDetector() {
        // Returns null here; subclasses can override it to supply a detector.
        return null;
    }

    public final Scheduler getScheduler() {
        return mScheduler;
    }

    public final View getView() {
        return mSceneView;
    }

    public final ViewWrappersRoot getViewWrappersRoot() {
        return mViewWrappersRoot;
    }

    public final boolean hasTask(Scheduler.Task task) {
        return mScheduler.hasTask(task);
    }

    /**
     * Schedules a new frame by invalidating the view.
     */
    public final void invalidate() {
        mNewFrameScheduled = true;
        mSceneView.invalidate();
    }

    /**
     * Invalidates the specified bounds using rounding always outwards. Left and top are rounded down
     * while right and bottom are rounded up.
     *
     * @param left Left bound.
     * @param top Top bound.
     * @param right Right bound.
     * @param bottom Bottom bound.
     */
    public final void invalidate(float left, float top, float right, float bottom) {
        mNewFrameScheduled = true;
        // The cast truncates, so adding 0.9999999 rounds right and bottom up. For example, right
        // 10.2 gives 11, while 10.0 stays 10.
        mSceneView.invalidate((int) left, (int) top,
                (int) (right + 0.9999999), (int) (bottom + 0.9999999));
    }

    /**
     * Invalidates the specified bounds using rounding always outwards. Left and top are rounded down
     * while right and bottom are rounded up.
     *
     * @param rectF The bounds to invalidate.
     */
    public final void invalidate(RectF rectF) {
        mNewFrameScheduled = true;
        mSceneView.invalidate((int) rectF.left, (int) rectF.top,
                (int) (rectF.right + 0.9999999), (int) (rectF.bottom + 0.9999999));
    }

    /**
     * Invalidates a specific component using rounding always outwards. Left and top are rounded down
     * while right and bottom are rounded up.
     *
     * @param component The component that will be invalidated.
     */
    public final void invalidateComponent(Component component) {
        mNewFrameScheduled = true;
        // Holds the lock so that concurrent callers do not overwrite the shared rect between the
        // calculation and the invalidate.
        synchronized (mTempBoundingRect) {
            ComponentTransform.calculateComponentBoundingRectOnScreen(component,
                    mTempBoundingRect);
            invalidate(mTempBoundingRect);
        }
    }

    /**
     * Is true during the call to draw.
     */
    public final boolean isDrawingScene() {
        return mDrawingScene;
    }

    public final boolean isNewFrameScheduled() {
        return mNewFrameScheduled;
    }

    /**
     * @return true if the touch is enabled.
     */
    public final boolean isTouchEnabled() {
        return mTouchEnabled.get();
    }

    public final boolean removeTask(Scheduler.Task task) {
        return mScheduler.removeTask(task);
    }

    public final void scheduleUpdate() {
        // postOnAnimation runs the runnable on the next animation frame. The flag keeps at most
        // one run pending, and nothing is posted while the scheduler is paused.
        if (!mSchedulerPaused && !mNewUpdateScheduled) {
            mNewUpdateScheduled = true;
            mSceneView.postOnAnimation(mUpdateRunnable);
        }
    }

    /**
     * Sets the accessibility component. Set to null to remove.
     */
    public final void setAccessibility(Accessibility accessibility) {
        mAccessibility = accessibility;
    }

    /**
     * Disables automatic invalidation after drawing and updating.
     */
    public final void setAutoInvalidation() {
        // Sets the FALSE mode, so that neither update runs nor draws invalidate the view by
        // themselves.
        mAutoInvalidate = AUTO_INVALIDATE_FALSE;
    }

    /**
     * Sets the bitmap cache. And the default upper threshold of 256Kb for bitmap allocations to use bitmap caching.
     *
     * @param bitmapCache The BitmapCache to set.
     */
    public final void setBitmapCache(BitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;
        // The default threshold is reset whenever a cache is set, including a null one.
        mBitmapAutoCacheSize = 0x40000;
    }

    /**
     * Makes the scene consume all touch events.
     */
    public final void setConsumeTouchEvents() {
        mConsumeTouchEvents = true;
    }

    /** Sets the Context used in the Scene */
    public final void setContext(Context context) {
        mContext = context;
    }

    /**
     * Sets if the quality should be set to high quality.
     */
    @Override
    public final void setHighQuality(boolean highQuality) {
        super.setHighQuality(highQuality);
        // The new filter is applied at the next draw, not now.
        mQualityChanged = true;
    }

    /**
     * Sets the View attached to the Scene.
     */
    public final void setView(View view) {
        mSceneView = view;
    }

    public final void setViewWrappersRoot(ViewWrappersRoot viewWrappersRoot) {
        mViewWrappersRoot = viewWrappersRoot;
    }

    /**
     * Default update function for the scene that updates the scheduler. This
     * function can be overridden in the case a custom update behavior should
     * be added to the scene.
     */
    protected void update() {
        // The scheduler advances to its own current time.
        mScheduler.update(mScheduler.getTime());
    }
}
