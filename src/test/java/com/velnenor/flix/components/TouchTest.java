package com.velnenor.flix.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Touch dispatch through the scene to buttons: hit testing, order, slop, long press, disabling. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchTest {

    private final List<String> mLog = new ArrayList<>();

    /** A 100 x 50 button that logs what its listener hears, prefixed with its name. */
    private Button button(Scene scene, final String name, float x, float y) {
        Button button = new Button(scene, 100, 50);
        button.setPosition(x, y);
        button.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onPress() {
                mLog.add(name + " press");
            }

            @Override
            public void onRelease() {
                mLog.add(name + " release");
            }

            @Override
            public void onClick() {
                mLog.add(name + " click");
            }

            @Override
            public void onLongPress() {
                mLog.add(name + " long");
            }
        });
        scene.addChild(button);
        return button;
    }

    @Test
    public void tapClicksTheTopmostButtonThatConsumesIt() {
        SceneHost host = new SceneHost(400, 400, null);
        Button lower = button(host.mScene, "lower", 0, 0);
        Button upper = button(host.mScene, "upper", 20, 0);
        host.draw();
        // The buttons overlap at the view centre; the one added last is on top.
        host.tap(200, 200);
        assertEquals(Arrays.asList("upper press", "upper release", "upper click"), mLog);
        // Only the lower one is under (160, 200).
        mLog.clear();
        host.tap(160, 200);
        assertEquals(Arrays.asList("lower press", "lower release", "lower click"), mLog);
        // An upper button that lets events pass shares the tap with the one below.
        upper.setConsumeTouchEvents(false);
        mLog.clear();
        host.tap(200, 200);
        assertEquals(Arrays.asList("upper press", "lower press", "upper release", "upper click",
                "lower release", "lower click"), mLog);
        // A hidden button gets nothing.
        upper.setVisible(false);
        mLog.clear();
        host.tap(200, 200);
        assertEquals(Arrays.asList("lower press", "lower release", "lower click"), mLog);
        // A touch outside every button starts nothing.
        mLog.clear();
        host.tap(20, 20);
        assertTrue(mLog.isEmpty());
        assertFalse(lower.isPressed());
    }

    @Test
    public void hitAreaFollowsScalingAndTouchPadding() {
        SceneHost host = new SceneHost(400, 400, null);
        Button scaled = button(host.mScene, "scaled", -100, -100);
        scaled.setScaling(2);
        Button padded = button(host.mScene, "padded", 100, 100);
        padded.setTouchPadding(0, 0, 30, 0);
        host.draw();
        // Drawn at twice its size about (100, 100): 0..200 by 50..150.
        host.tap(10, 60);
        assertEquals(Arrays.asList("scaled press", "scaled release", "scaled click"), mLog);
        assertTrue(scaled.contains(195, 145));
        assertFalse(scaled.contains(205, 100));
        // The padded button reaches 30 px right of its drawn edge at 350.
        assertTrue(padded.contains(375, 300));
        assertFalse(padded.contains(385, 300));
        assertFalse(padded.contains(245, 300));
    }

    @Test
    public void dragBeyondTheSlopReleasesWithoutAClick() {
        SceneHost host = new SceneHost(400, 400, null);
        Button button = button(host.mScene, "b", 0, 0);
        host.draw();
        host.touch(MotionEvent.ACTION_DOWN, 200, 200);
        assertTrue(button.isPressed());
        // A move within the slop keeps the press.
        host.touch(MotionEvent.ACTION_MOVE, 201, 200);
        assertTrue(button.isPressed());
        assertTrue(button.isWithinTouchSlop());
        int slop = ViewConfiguration.get(host.mView.getContext()).getScaledTouchSlop();
        host.touch(MotionEvent.ACTION_MOVE, 200 + slop + 2, 200);
        assertFalse(button.isPressed());
        host.touch(MotionEvent.ACTION_UP, 200 + slop + 2, 200);
        assertEquals(Arrays.asList("b press", "b release"), mLog);
    }

    @Test
    public void longPressFiresAfterTheTimeoutInsteadOfTheClick() {
        SceneHost host = new SceneHost(400, 400, null);
        Button button = button(host.mScene, "b", 0, 0);
        button.setLongPressEnabled(true);
        host.draw();
        host.touch(MotionEvent.ACTION_DOWN, 200, 200);
        SceneHost.idle(ViewConfiguration.getLongPressTimeout() - 10);
        assertEquals(Arrays.asList("b press"), mLog);
        SceneHost.idle(20);
        assertEquals(Arrays.asList("b press", "b release", "b long"), mLog);
        host.touch(MotionEvent.ACTION_UP, 200, 200);
        assertEquals(3, mLog.size());
        // A quick tap afterwards is a click again, with no long press left pending.
        mLog.clear();
        host.tap(200, 200);
        SceneHost.idle(2 * ViewConfiguration.getLongPressTimeout());
        assertEquals(Arrays.asList("b press", "b release", "b click"), mLog);
    }

    @Test
    public void disablingTouchCancelsTheGestureUntilEnabledAgain() {
        SceneHost host = new SceneHost(400, 400, null);
        Button button = button(host.mScene, "b", 0, 0);
        host.draw();
        host.touch(MotionEvent.ACTION_DOWN, 200, 200);
        host.mScene.disableTouch();
        assertFalse(button.isPressed());
        host.touch(MotionEvent.ACTION_UP, 200, 200);
        host.tap(200, 200);
        assertEquals(Arrays.asList("b press", "b release"), mLog);
        host.mScene.enableTouch();
        mLog.clear();
        host.tap(200, 200);
        assertEquals(Arrays.asList("b press", "b release", "b click"), mLog);
    }
}
