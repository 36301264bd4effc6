package com.velnenor.flix.debug;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

/**
 * Class for debugging, measuring Frames Per Second (FPS) for a view.
 */
public final class FpsCounter {
    /**
     * Rounds to two decimals for display, e.g. 59.876 becomes 59.88.
     */
    private static float format(float value) {
        return Math.round(100f * value) / 100f;
    }

    public FrameCounter mFrameCounter;
    private long mInterval; // in milliseconds
    private long mMinFrameTime;
    private long mMaxFrameTime;

    private boolean mLogOutput;
    private boolean mScreenOutput;

    private View mView;
    private StringBuilder mFpsText;
    private int mStringLength;
    private int mScreenOutputInvalidateStrategy;

    /**
     * Starts measuring at once, as each new interval does.
     *
     * @param view The view that shows the text.
     * @param interval The length of each measurement in milliseconds.
     * @param logOutput True to log the figures of each interval.
     * @param screenOutput True to draw the figures on the view's canvas.
     * @param screenOutputInvalidateStrategy 1 invalidates the text on every frame, 2 once per
     *        interval, any other value never.
     */
    public FpsCounter(final View view, final long interval, final boolean logOutput,
            final boolean screenOutput, final int screenOutputInvalidateStrategy) {
        mView = view;
        mInterval = interval;
        mLogOutput = logOutput;
        mScreenOutput = screenOutput;
        mScreenOutputInvalidateStrategy = screenOutputInvalidateStrategy;
        mFpsText = new StringBuilder();
        mMinFrameTime = mMaxFrameTime = -1;
        mFrameCounter = new FrameCounter();
        mFrameCounter.mRunning = true;
        mFrameCounter.mLastFrameTime = -1;
    }

    /**
     * Timer for counting FPS on the screen. Can also be used as basis for other timings.
     */
    public static final class FrameCounter {
        boolean mRunning;
        long mStartTime;
        long mEndTime;

        public boolean mPaused;
        long mPauseTime;

        int mFrameCount;
        int mTotalFrameCount;

        long mLastFrameTime;
        long mFrameDuration;

        long mPauseDuration; // a sum of paused time
        long mFramePauseDuration; // duration when current frame paused

        /**
         * Records the length of this pause in two places: the running total keeps paused time out
         * of the interval, and the per-frame value is subtracted from the next frame's duration.
         */
        public final void resume() {
            if (mPaused) {
                mPaused = false;
                mFramePauseDuration = System.nanoTime() - mPauseTime;
                mPauseDuration += mFramePauseDuration;
            }
        }

        /**
         * An extension class to be able to draw the FPS information to the screen.
         */
        public static final class ScreenOutput {
            private static Paint sTextPaint;
            private static int sX;
            private static int sY;

            private static Rect sDirtyRegion;

            // alternates with 0xFFBFFFBF on each interval
            private static int sTextColor = 0xFF7FFF7F;

            static {
                sTextPaint = new Paint();
                sTextPaint.setTextSize(26f);
                sTextPaint.setAntiAlias(true);

                sDirtyRegion = new Rect();
            }

            /**
             * Sets the font color of the FPS text.
             * @param textColor The color to set.
             */
            public static void setTextColor(final int textColor) {
                sTextColor = textColor;
            }

            /**
             * @return The dirty rect region covered by the text draw so that the owning view can
             *         be forced to only redraw a certain area.
             */
            public static Rect getDirtyRegion() {
                return sDirtyRegion;
            }

            public static int getTextColor() {
                return sTextColor;
            }

            /**
             * Draws the FPS text to the view using the owning view's canvas.
             * @param canvas
             */
            public static void draw(final Canvas canvas, final CharSequence fpsText) {
                // draw text on the canvas
                final float textHeight = sTextPaint.descent() - sTextPaint.ascent();

                // draw shadow first so it won't come on top of the text
                sTextPaint.setColor(0xFF000000);
                canvas.drawText(fpsText, 0, fpsText.length(), sX, sY + textHeight, sTextPaint);

                sTextPaint.setColor(sTextColor);
                canvas.drawText(fpsText, 0, fpsText.length(), sX, sY + textHeight, sTextPaint);

                // The region runs from sX to the right edge of the canvas and covers the text
                // height plus 2 px, so an invalidate of it repaints the whole text line.
                sDirtyRegion.set(sX, sY, canvas.getWidth(), sY + (int) textHeight + 2);
            }
        }
    }

    /**
     * Pause measurement
     */
    public final void pause() {
        // Pausing only takes effect while a measurement is running, so repeated calls keep the
        // first pause time.
        if (!mFrameCounter.mPaused && mFrameCounter.mRunning) {
            mFrameCounter.mPaused = true;
            mFrameCounter.mPauseTime = System.nanoTime();
        }
    }

    /**
     * Call to report the FPS. Should only be invoked once per draw frame.
     * @param canvas The canvas on which to draw.
     */
    public final void showFps(final Canvas canvas) {
        // While paused, only the total frame count advances; no interval or min/max work is done,
        // but the screen text is still drawn below.
        if (mFrameCounter.mPaused) {
            mFrameCounter.mTotalFrameCount++;
        } else {
            if (mFrameCounter.mRunning) {
                final long currentTime = System.nanoTime();
                // A value of -1 marks the first frame after a (re)start: it becomes the start time
                // and yields no duration.
                if (mFrameCounter.mLastFrameTime == -1) {
                    mFrameCounter.mStartTime = currentTime;
                    mFrameCounter.mFrameDuration = -1;
                } else {
                    mFrameCounter.mFrameCount++;
                    mFrameCounter.mFrameDuration =
                            (currentTime - mFrameCounter.mLastFrameTime)
                                    - mFrameCounter.mFramePauseDuration;
                    mFrameCounter.mFramePauseDuration = 0;
                }
                mFrameCounter.mLastFrameTime = currentTime;
                mFrameCounter.mTotalFrameCount++;
            }

            // measure min,max frame times in ms
            final long frameTime =
                    mFrameCounter.mFrameDuration > 0 ? mFrameCounter.mFrameDuration / 1000000 : -1;
            // Durations are converted from ns to ms, e.g. 16,700,000 ns gives 16 ms; -1 means no
            // duration yet and is skipped.
            if (frameTime != -1) {
                if (mMinFrameTime == -1 || frameTime < mMinFrameTime) {
                    mMinFrameTime = frameTime;
                }
                if (mMaxFrameTime == -1 || frameTime > mMaxFrameTime) {
                    mMaxFrameTime = frameTime;
                }
            }

            // evaluate total measurement time
            final long endTime = mFrameCounter.mEndTime == 0 ? System.nanoTime() // during measurement
                    - mFrameCounter.mPauseDuration
                    : mFrameCounter.mEndTime;   // measurement has been stopped

            // While running, the end time already has the summed pause time subtracted, so only
            // active time counts toward the interval.
            long totalTime = endTime - mFrameCounter.mStartTime;
            totalTime /= 1000000;

            // interval has reached?
            if (totalTime >= mInterval) {
                if (mFrameCounter.mRunning) {
                    // The counter is stopped once per interval; its end time stays fixed until the
                    // restart below.
                    mFrameCounter.resume(); // make sure not paused anymore

                    // stop counter
                    mFrameCounter.mEndTime = System.nanoTime() - mFrameCounter.mPauseDuration;
                    mFrameCounter.mRunning = false;
                }

                // prepare fps text for log and screen
                mFpsText.setLength(0);
                mFpsText.append("FPS: ");
                // Equal to frames * 1000 / interval in ms, and based on the configured interval
                // rather than the measured time, e.g. 57 frames over 1000 ms gives 57.0.
                mFpsText.append(format((float) (mFrameCounter.mFrameCount * 1000000000.0
                        / (mInterval * 1000000))));
                mFpsText.append("  (min: ").append(mMinFrameTime).append("ms");
                mFpsText.append("  max: ").append(mMaxFrameTime).append("ms)");
                // calculate number of frames for a standard 60 FPS
                mFpsText.append("  Frames: ").append(mFrameCounter.mFrameCount).append(" / ")
                        .append(format(mInterval / 16.66666f));
                // Marks where the interval summary ends, so the screen output can replace only the
                // total count on every frame.
                mStringLength = mFpsText.length();
                mFpsText.append("  Total: ").append(mFrameCounter.mTotalFrameCount);

                // print it all to log if enabled
                if (mLogOutput) {
                    Log.i("FPS", mFpsText.toString());
                }

                // cause repaint to draw new text if enabled
                if (mScreenOutput && mScreenOutputInvalidateStrategy == 2) {
                    if (FrameCounter.ScreenOutput.getTextColor() == 0xFF7FFF7F) {
                        FrameCounter.ScreenOutput.setTextColor(0xFFBFFFBF);
                    } else if (FrameCounter.ScreenOutput.getTextColor() == 0xFFBFFFBF) {
                        FrameCounter.ScreenOutput.setTextColor(0xFF7FFF7F);
                    }
                    mView.invalidate(FrameCounter.ScreenOutput.getDirtyRegion());
                }

                // reset
                mMinFrameTime = mMaxFrameTime = -1;

                // start counter
                if (!mFrameCounter.mRunning) {
                    mFrameCounter.mRunning = true;
                    mFrameCounter.mEndTime = 0;
                    mFrameCounter.mPaused = false;
                    // Resetting to -1 makes the next running frame the new start time.
                    mFrameCounter.mLastFrameTime = -1;
                    mFrameCounter.mFrameCount = 0;
                    mFrameCounter.mPauseDuration = 0;
                    mFrameCounter.mFramePauseDuration = 0;
                }
            }
        }

        if (mScreenOutput) {
            // add the total frame count to the FPS text
            mFpsText.setLength(mStringLength);
            // Before the first interval completes the length is 0, so only "Total: n" is drawn.
            if (mStringLength != 0) {
                mFpsText.append("  ");
            }
            mFpsText.append("Total: ").append(mFrameCounter.mTotalFrameCount);
            FrameCounter.ScreenOutput.draw(canvas, mFpsText);

            // Strategy 1 invalidates the text region on every drawn frame.
            if (mScreenOutputInvalidateStrategy == 1) {
                mView.invalidate(FrameCounter.ScreenOutput.getDirtyRegion());
            }
        }
    }
}
