/*
 * Drives DownUpSwipeGestureDetector with made-up single-finger touch sequences and records each
 * listener callback as a short string in mEvents, so the assertions can check which callbacks
 * fired and in what order. The swipe helper builds a down, a run of evenly spaced moves and an up.
 * The send helper wraps each MotionEvent in a TouchEvent and feeds it to the detector. mEvents is
 * shared by the four scenarios of the single test and is cleared between them, so each assertion
 * sees only its own gesture.
 */
package com.velnenor.home.presenter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.velnenor.flix.components.TouchEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Swipes down and up over the home screen are told apart from other moves. */
@RunWith(RobolectricTestRunner.class)
public class DownUpSwipeGestureDetectorTest {

    /**
     * Progress entries keep only the sign of the distance, and end entries keep only whether the
     * velocity points the expected way, so no assertion depends on exact float values.
     */
    private final List<String> mEvents = new ArrayList<>();
    private DownUpSwipeGestureDetector mDetector;

    @Test
    public void verticalSwipesAreRecognised() {
        mDetector = new DownUpSwipeGestureDetector(RuntimeEnvironment.getApplication());
        // The margin is set directly so that the last scenario can start a swipe at y 20, above
        // 50, and expect nothing; the other gestures start at y 300 and 700, below it.
        mDetector.mTopMargin = 50;
        mDetector.addListener(new DownUpSwipeGestureDetector.DownUpSwipeListener() {
            @Override
            public void onDownSwipeStarted() {
                mEvents.add("down started");
            }

            @Override
            public void onDownSwipeProgress(float distance) {
                mEvents.add("down " + (distance > 0 ? "+" : "0"));
            }

            @Override
            public void onDownSwipeCanceled(float velocityY) {
                mEvents.add("down canceled");
            }

            @Override
            public void onDownSwipe(float velocityY) {
                mEvents.add("down swipe " + (velocityY > 0));
            }

            @Override
            public void onUpSwipeStarted() {
                mEvents.add("up started");
            }

            // Up progress is not recorded, so the up-swipe checks look only at the first and last
            // entries.
            @Override
            public void onUpSwipeProgress(float distance) {
            }

            @Override
            public void onUpSwipeCanceled(float velocityY) {
                mEvents.add("up canceled");
            }

            @Override
            public void onUpSwipe(float velocityY) {
                mEvents.add("up swipe " + (velocityY < 0));
            }
        });

        // A quick swipe down.
        swipe(200, 300, 0, 30, 10);
        // Ten moves of 30 px, 10 ms apart, carry the finger from y 300 to 600 in 105 ms; a
        // positive velocityY is recorded as "down swipe true".
        assertEquals("down started", mEvents.get(0));
        assertTrue(mEvents.toString(), mEvents.contains("down +"));
        assertEquals("down swipe true", mEvents.get(mEvents.size() - 1));

        // A quick swipe up.
        mEvents.clear();
        // Same shape upward, from y 700 to 400; onUpSwipe records true for a negative velocityY,
        // since screen y falls going up.
        swipe(200, 700, 0, -30, 10);
        assertEquals("up started", mEvents.get(0));
        assertEquals("up swipe true", mEvents.get(mEvents.size() - 1));

        // A swipe down that turns back up before the finger lifts is no swipe.
        mEvents.clear();
        // Ten 20 px steps at 16 ms go down to y 500 by 160 ms, then ten more go back to y 300 by
        // 320 ms, and the finger lifts at 400 ms where it began, so the last callback must be a
        // cancel, not a swipe.
        long time = 1000;
        send(MotionEvent.ACTION_DOWN, 200, 300, time, time);
        for (int i = 1; i <= 10; i++) {
            send(MotionEvent.ACTION_MOVE, 200, 300 + 20 * i, time, time + 16 * i);
        }
        for (int i = 1; i <= 10; i++) {
            send(MotionEvent.ACTION_MOVE, 200, 500 - 20 * i, time, time + 160 + 16 * i);
        }
        send(MotionEvent.ACTION_UP, 200, 300, time, time + 400);
        assertEquals("down started", mEvents.get(0));
        assertEquals("down canceled", mEvents.get(mEvents.size() - 1));

        // A slanting move, and one that begins above the top margin, start nothing.
        mEvents.clear();
        // The first gesture moves 30 px sideways for every 30 px down, a 45 degree slant; the
        // second starts at y 20, above the 50 px margin; neither may add any entry.
        swipe(100, 300, 30, 30, 10);
        swipe(200, 20, 0, 30, 10);
        assertEquals("[]", mEvents.toString());
    }

    /**
     * Every event shares down time 1000; move i is sent at 1000 + 10·i ms, and the up comes 5 ms
     * after the last move at the final position, so a gesture with 10 steps lasts 105 ms.
     */
    private void swipe(float x, float y, float dx, float dy, int steps) {
        long time = 1000;
        send(MotionEvent.ACTION_DOWN, x, y, time, time);
        for (int i = 1; i <= steps; i++) {
            send(MotionEvent.ACTION_MOVE, x + dx * i, y + dy * i, time, time + 10 * i);
        }
        send(MotionEvent.ACTION_UP, x + dx * steps, y + dy * steps, time, time + 10 * steps + 5);
    }

    /**
     * Builds a single-pointer event with meta state 0, passes it to the detector through
     * TouchEvent.obtain, and recycles the MotionEvent once onTouchEvent returns.
     */
    private void send(int action, float x, float y, long downTime, long time) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        mDetector.onTouchEvent(TouchEvent.obtain(event));
        event.recycle();
    }
}
