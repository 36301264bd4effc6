package com.velnenor.flix.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velnenor.flix.debug.FpsCounter;
import com.velnenor.flix.util.Scheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The scene in its view: creation and size changes, and its update loop driven by frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneTest {

    /** Content that hears the scene's life cycle. */
    private static final class Content extends Component implements Scene.LifeCycleListener {
        final List<String> mLog = new ArrayList<>();

        Content(Scene scene) {
            super(scene);
        }

        @Override
        public void onSceneSizeChanged(Scene scene, int w, int h, int oldw, int oldh) {
            mLog.add("size " + w + "x" + h + " -> " + oldw + "x" + oldh);
        }

        @Override
        public void onSceneCreated() {
            mLog.add("created " + isAddedToScene());
        }
    }

    /** Counts its updates and stops after the given number. */
    private static final class CountTask implements Scheduler.Task {
        final List<Long> mTimes = new ArrayList<>();
        final int mUpdates;

        CountTask(int updates) {
            mUpdates = updates;
        }

        @Override
        public boolean onUpdate(long time) {
            mTimes.add(time);
            return mTimes.size() < mUpdates;
        }
    }

    @Test
    public void sceneTakesTheViewSizeAndTellsTheTreeOfResizes() {
        // Made before the scene view, so without a scene of its own.
        Content content = new Content(null);
        SceneHost host = new SceneHost(300, 200, content);
        // The content is added once the size is known; the scene's position is the view centre.
        assertSame(host.mScene, content.getParent());
        assertEquals(300, host.mScene.getWidth(), 0);
        assertEquals(150, host.mScene.getX(), 0);
        assertEquals(100, host.mScene.getY(), 0);
        // Sizes are rounded up to even numbers.
        host.mView.setSceneViewWidth(401);
        SceneHost.idle(0);
        assertEquals(402, host.mView.getWidth());
        assertEquals(402, host.mScene.getWidth(), 0);
        assertEquals(201, host.mScene.getX(), 0);
        // The size change reaches the tree as old size, then new size.
        assertEquals(Arrays.asList("size 300x200 -> 402x200"), content.mLog);
    }

    @Test
    public void tasksAreUpdatedOncePerFrameUntilDone() {
        SceneHost host = new SceneHost(100, 100, null);
        CountTask task = new CountTask(3);
        host.mScene.addTask(task);
        assertTrue(task.mTimes.isEmpty());
        SceneHost.idle(1000);
        assertEquals(3, task.mTimes.size());
        assertTrue(task.mTimes.get(1) > task.mTimes.get(0));
        assertFalse(host.mScene.hasTask(task));
        assertFalse(host.mScene.mNewUpdateScheduled);
        // A task queued for after the draw waits for a frame to be drawn.
        CountTask afterDraw = new CountTask(1);
        host.mScene.addTaskAfterDraw(afterDraw);
        SceneHost.idle(200);
        assertTrue(afterDraw.mTimes.isEmpty());
        host.draw();
        SceneHost.idle(200);
        assertEquals(1, afterDraw.mTimes.size());
    }

    @Test
    public void fpsCounterReportsEachIntervalWhileTasksRun() throws InterruptedException {
        SceneHost host = new SceneHost(100, 100, null);
        // A running task keeps frames coming, so the counter is not paused between draws.
        host.mScene.addTask(new CountTask(100));
        host.mView.setFpsCounter(new FpsCounter(host.mView, 50, true, true, 2));
        host.draw();
        Thread.sleep(60);
        host.draw();
        // One frame in a 50 ms interval is 20 per second, of the 3 that 60 per second gives.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FPS");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("FPS: 20.0  (min: "));
        assertTrue(logs.get(0).msg, logs.get(0).msg.endsWith("Frames: 1 / 3.0  Total: 2"));
    }
}
