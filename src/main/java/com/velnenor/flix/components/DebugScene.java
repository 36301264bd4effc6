package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velnenor.flix.debug.FpsCounter;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.MemoryLeakDetector;
import com.velnenor.flix.util.RuntimeMemoryLeakDetector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A {@link Scene} subclass with support for showing various debug information,
 * such as the frame rate, touch points, invalidated regions, touch consumers
 * and benchmarks.
 * <p>
 * Note that this still only provides the {@link Scene} interface, which means
 * that you will not have to change your code for interacting with the scene.
 */
public final class DebugScene extends Scene {

    /**
     * Created on the first frame that draws a touch circle. Its color is set once, and only the
     * alpha is changed on later frames.
     */
    Paint mDebugPaint;
    /**
     * Flipped on every draw while invalidated-region drawing is on, so the overlay appears on
     * alternate frames.
     */
    boolean mDebugDrawEveryOther; // Used for flashing debug updates

    // LeakDetector
    RuntimeMemoryLeakDetector mRuntimeMemoryLeakDetector;
    MemoryLeakDetector mMemoryLeakDetector;

    // FPS
    FpsCounter mFpsCounter;

    // Debug draw of invalidated area
    boolean mDrawInvalidatedRegion;

    // Touch debug
    boolean mDrawTouch;
    /**
     * Indexed by pointer ID. It must hold a non-null entry for every ID that can arrive while
     * mDrawTouch is set, because both dispatch and draw index it without checks.
     */
    DrawTouchPointer[] mDrawTouchPointers;
    DrawTouchParameters mDrawTouchParams = new DrawTouchParameters();

    // Touch consumer logging
    boolean mPrintTouchConsumer;
    boolean mPrintTouchConsumerForAllEvents;
    String mTouchConsumer = "";

    // Used to stringify the creation time
    String mCreationTimeString;

    // Benchmark
    boolean mBenchmark;
    /**
     * Accumulated in milliseconds between draws and reset to zero after each draw logs them.
     */
    protected Benchmarks mBenchmarks = new Benchmarks();

    public DebugScene() {
        this((byte) 0);
    }

    private DebugScene(byte unused) {
        super((byte) 0);
        // The date is formatted with Locale.US so the digits and separators do not depend on the
        // device locale.
        Date creationTime = new Date(mCreationTime);
        mCreationTimeString =
                new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.US).format(creationTime);
    }

    /**
     * Returns the runtime memory leak detector, or {@code null} if it is not
     * enabled.
     *
     * @return The runtime memory leak detector, if enabled.
     */
    @Override
    public final RuntimeMemoryLeakDetector getRuntimeMemoryLeakDetector() {
        return mRuntimeMemoryLeakDetector;
    }

    @Override
    protected final void update() {
        // The start times stay 0 when benchmarking is off. They are only read under the same flag.
        long realTimeStart = 0, threadTimeStart = 0;

        // Begin logging
        if (mBenchmark) {
            realTimeStart = SystemClock.elapsedRealtime();
            threadTimeStart = SystemClock.currentThreadTimeMillis();
        }

        super.update();

        // End logging
        if (mBenchmark) {
            // Durations are added, not assigned, so several updates between two draws sum into one
            // logged value. Thread time counts only CPU time of this thread, while elapsed time
            // also includes waiting.
            mBenchmarks.mUpdate.mThreadDuration += SystemClock.currentThreadTimeMillis()
                    - threadTimeStart;
            mBenchmarks.mUpdate.mDuration += SystemClock.elapsedRealtime() - realTimeStart;
        }
    }

    @Override
    public final boolean dispatchTouchEvent(TouchEvent event) {
        long realTimeStart = 0, threadTimeStart = 0;

        // Begin logging
        if (mBenchmark) {
            realTimeStart = SystemClock.elapsedRealtime();
            threadTimeStart = SystemClock.currentThreadTimeMillis();
        }

        boolean consumed;
        if (mDrawTouch) {
            // The low byte is the action code and the second byte is the pointer index. For
            // example, 0x0106 gives action 6 (ACTION_POINTER_UP) and index 1.
            int action = event.mAction & 0xff;
            // The pointer index is stored in the second byte of the action
            int pointerId = event.getPointerId((event.mAction & 0xff00) >> 8);
            // The pointer is looked up by ID, not by index, so the same slot follows one finger
            // while others go down or up.
            DrawTouchPointer pointer = mDrawTouchPointers[pointerId];
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                    || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE)) {
                // Uptime is used to match the clock that draw() compares against. The fade-out
                // starts from this moment.
                pointer.mReleaseTime = SystemClock.uptimeMillis();
            }

            consumed = super.dispatchTouchEvent(event);

            // The position is stored after dispatch, so the circle is drawn at the coordinates the
            // event holds once it has been handled.
            pointer.mLastX = event.mX;
            pointer.mLastY = event.mY;

            // Redraw the area that is affected by the touch
            invalidate();
        } else {
            consumed = super.dispatchTouchEvent(event);
        }

        // End logging
        if (mBenchmark) {
            mBenchmarks.mInput.mThreadDuration += SystemClock.currentThreadTimeMillis()
                    - threadTimeStart;
            mBenchmarks.mInput.mDuration += SystemClock.elapsedRealtime() - realTimeStart;
        }

        if (mPrintTouchConsumer) {
            // The masked action drops the pointer index, so ACTION_POINTER_DOWN/UP are logged only
            // when all events are printed.
            int actionCode = event.getActionMasked();
            if (mPrintTouchConsumerForAllEvents || actionCode == MotionEvent.ACTION_DOWN
                    || actionCode == MotionEvent.ACTION_UP) {
                StringBuilder logMsg = new StringBuilder("TOUCH EVENT: ");
                // MotionEvent.actionToString exists from API 19. Older releases log the raw action
                // integer instead.
                if (Build.VERSION.SDK_INT >= 19) {
                    logMsg.append(MotionEvent.actionToString(event.mAction));
                } else {
                    logMsg.append(String.valueOf(event.mAction));
                }
                logMsg.append(" consumed by: ").append(mTouchConsumer);
                Logx.Short.d(logMsg.toString());
            }
        }

        return consumed;
    }

    @Override
    public final boolean dispatchHoverEvent(TouchEvent event) {
        long realTimeStart = 0, threadTimeStart = 0;

        // Begin logging
        if (mBenchmark) {
            realTimeStart = SystemClock.elapsedRealtime();
            threadTimeStart = SystemClock.currentThreadTimeMillis();
        }

        boolean consumed = super.dispatchHoverEvent(event);

        // End logging
        if (mBenchmark) {
            mBenchmarks.mInput.mThreadDuration += SystemClock.currentThreadTimeMillis()
                    - threadTimeStart;
            mBenchmarks.mInput.mDuration += SystemClock.elapsedRealtime() - realTimeStart;
        }

        return consumed;
    }

    @Override
    public final void draw(Canvas canvas, float parentX, float parentY,
            DrawingState drawingState) {
        long realTimeStart = 0, threadTimeStart = 0;

        // Begin logging
        if (mBenchmark) {
            realTimeStart = SystemClock.elapsedRealtime();
            threadTimeStart = SystemClock.currentThreadTimeMillis();
        }

        super.draw(canvas, parentX, parentY, drawingState);

        if (mDrawTouch) {
            long currentTime = SystemClock.uptimeMillis();
            // While a touch is ongoing, every pointer's release time is set to now, giving a delta
            // of 0 and the touching alpha.
            if (mTouching) { // As touches may not be reported up, clean all
                for (int i = 0; i < mDrawTouchPointers.length; i++) {
                    mDrawTouchPointers[i].mReleaseTime = currentTime;
                }
            }
            // invalidate() runs for every pointer on every frame while touch drawing is on, so the
            // scene keeps redrawing.
            for (DrawTouchPointer pointer : mDrawTouchPointers) {
                long delta = currentTime - pointer.mReleaseTime;
                // A negative delta, meaning a release time later than this frame, is skipped.
                if (delta < mDrawTouchParams.mReleasingDuration && delta >= 0) {
                    // Only set values once to make it faster
                    if (mDebugPaint == null) {
                        mDebugPaint = new Paint();
                        mDebugPaint.setColor(mDrawTouchParams.mRgbColor);
                    }
                    // Update alpha per drawing, as it changes
                    if (delta == 0) {
                        mDebugPaint
                                .setAlpha((int) (255 * mDrawTouchParams.mTouchingAlpha));
                    } else {
                        // The alpha falls linearly to 0 over mReleasingDuration. With alpha 0.5,
                        // duration 750 and delta 375, it is 0.25, giving 63 out of 255.
                        float alpha = mDrawTouchParams.mReleasingAlpha;
                        // Fades out, starting with releasing alpha
                        mDebugPaint.setAlpha((int) (255 * (alpha - (delta * alpha)
                                / mDrawTouchParams.mReleasingDuration)));
                    }

                    // Convert the radius into a pixel value
                    float conversionFactor = getContext().getResources()
                            .getDisplayMetrics().density;
                    // The result stays a float, so the 0.5 just adds half a pixel. For example, 20
                    // dp at density 2.0 gives 40.5 px.
                    float radiusInPixels = mDrawTouchParams.mRadiusDp * conversionFactor + 0.5f;
                    // Now draw an actual circle
                    canvas.drawCircle(pointer.mLastX, pointer.mLastY, radiusInPixels, mDebugPaint);
                }
                // Make sure the draw is done again
                invalidate();
            }
        }

        // End logging
        if (mBenchmark) {
            mBenchmarks.mDraw.mThreadDuration += SystemClock.currentThreadTimeMillis()
                    - threadTimeStart;
            mBenchmarks.mDraw.mDuration += SystemClock.elapsedRealtime() - realTimeStart;

            // Each log line covers only the time since the previous draw, because the counters are
            // cleared right after.
            if (mBenchmark) {
                StringBuilder sb = new StringBuilder("BENCHMARKS: ");
                sb.append("Draw: ").append(mBenchmarks.mDraw.mDuration).append(" ms")
                        .append(" [").append(mBenchmarks.mDraw.mThreadDuration).append(" ms]");
                sb.append(", Update: ").append(mBenchmarks.mUpdate.mDuration).append(" ms")
                        .append(" [").append(mBenchmarks.mUpdate.mThreadDuration).append(" ms]");
                sb.append(", Input: ").append(mBenchmarks.mInput.mDuration)
                        .append(" [").append(mBenchmarks.mInput.mThreadDuration).append(" ms]");
                Logx.Short.d(sb.toString());
                mBenchmarks.mDraw.mDuration = 0;
                mBenchmarks.mDraw.mThreadDuration = 0;
                mBenchmarks.mUpdate.mDuration = 0;
                mBenchmarks.mUpdate.mThreadDuration = 0;
                mBenchmarks.mInput.mDuration = 0;
                mBenchmarks.mInput.mThreadDuration = 0;
            }
        }

        if (mDrawInvalidatedRegion) {
            // Flash screen every other frame
            mDebugDrawEveryOther = !mDebugDrawEveryOther;
            if (mDebugDrawEveryOther) {
                // The overlay fills the whole canvas on alternate frames, so regions that keep
                // redrawing visibly flicker.
                canvas.drawColor(0x3FFF00FF);
            }
        }

        // The counter is paused while no new frame is scheduled and resumed only when one is.
        if (mFpsCounter != null) {
            mFpsCounter.showFps(canvas);
            if (isNewFrameScheduled()) {
                if (mFpsCounter.mFrameCounter.mPaused) {
                    mFpsCounter.mFrameCounter.resume();
                }
            } else {
                mFpsCounter.pause();
            }
        }
    }

    @Override
    public final void destroy() {
        // Stop runtime memory leak detector
        if (mRuntimeMemoryLeakDetector != null) {
            mRuntimeMemoryLeakDetector.close();
        }

        // Count the tracked objects that are still alive, then count them again
        // on a separate thread
        if (mMemoryLeakDetector != null) {
            MemoryLeakDetector detector = mMemoryLeakDetector;
            int liveObjects;
            // The detector is locked while walking its tracked list. Entries whose get() returns
            // null are not counted as live.
            synchronized (detector) {
                liveObjects = 0;
                for (int i = 0; i < detector.mTrackedObjects.size(); i++) {
                    if (detector.mTrackedObjects.get(i).get() != null) {
                        liveObjects++;
                    }
                }
            }
            // The count is stored before start(), so the counting thread is guaranteed to see it.
            detector.mNbrLiveObjectsBefore = liveObjects;
            new Thread(detector.new LiveObjectsCounter((byte) 0)).start();
        }
        // The scene is destroyed only after the live count has been taken.
        super.destroy();
    }

    /**
     * One accumulator per measured phase, all in milliseconds.
     */
    private static final class Benchmarks {
        public Benchmark mDraw;
        public Benchmark mUpdate;
        public Benchmark mInput;

        public Benchmarks() {
            mDraw = new Benchmark();
            mUpdate = new Benchmark();
            mInput = new Benchmark();
        }
    }

    /**
     * mDuration is wall-clock time from elapsedRealtime; mThreadDuration is CPU time of the
     * calling thread.
     */
    private static final class Benchmark {
        public long mDuration;
        public long mThreadDuration;
    }

    /**
     * A class containing parameters that control the touch visualization.
     */
    public static final class DrawTouchParameters {
        /**
         * Specifies the RGB color to use for drawing the touch point.
         */
        protected int mRgbColor = 0x0000FFFF;

        /**
         * The radius of the touch circle in dp.
         */
        protected float mRadiusDp = 20.0f;

        /**
         * The touch-circle alpha value to use when touching the screen.
         */
        protected float mTouchingAlpha = 0.75f;

        /**
         * The initial touch-circle alpha value to use when not touching the
         * screen.
         */
        protected float mReleasingAlpha = 0.5f;

        /**
         * The duration of the releasing fade-out. The value is given in number
         * of milliseconds during which the alpha is animated from
         * {@link #mReleasingAlpha} to 0.
         */
        protected long mReleasingDuration = 750;
    }

    /**
     * A class for keeping vital information per pointer
     */
    public static final class DrawTouchPointer {
        /**
         * This is the uptime in ms when the pointer was lifted, or the current frame time while
         * touching. The circle is drawn only for mReleasingDuration after it.
         */
        protected long mReleaseTime;
        protected float mLastX;
        protected float mLastY;
    }
}
