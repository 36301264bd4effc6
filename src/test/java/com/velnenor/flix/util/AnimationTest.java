/*
 * Drives Animation, AnimationSet, SpringDynamics and FrictionDynamics by handing explicit times to
 * a Scheduler, or straight to update for friction, so every step is deterministic. A small
 * Animation subclass writes its start, each value and its finish into one shared log. The tests
 * compare the order of that log with what the scheduler should produce, and lastValue picks one
 * animation's last value line out of it.
 */
package com.velnenor.flix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Animations and dynamics reach their targets on the scheduler and then finish. */
@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

    /**
     * Every ValueAnimation in a test shares this log, so the order of entries also shows how
     * animations were interleaved within one update. JUnit makes a fresh test instance per test,
     * so each test starts with an empty log.
     */
    private final List<String> mLog = new ArrayList<>();

    /** Logs each value it is given. */
    private class ValueAnimation extends Animation {
        final String mName;

        /**
         * Passes duration and delay to Animation and hooks a listener that logs start and finish
         * under the name, so the log reads "a start" through "a finish".
         */
        ValueAnimation(String name, long duration, long delay) {
            super(duration, delay);
            mName = name;
            addListener(new Listener() {
                @Override
                public void onFinish(Animation animation) {
                    mLog.add(mName + " finish");
                }

                @Override
                public void onStart() {
                    mLog.add(mName + " start");
                }
            });
        }

        /**
         * Values are logged by string concatenation, so 15 appears as "15.0"; delta is not logged.
         */
        @Override
        public void onUpdate(float value, float delta) {
            mLog.add(mName + " " + value);
        }
    }

    /** The last value logged by the named animation. */
    private String lastValue(String name) {
        String last = null;
        for (String line : mLog) {
            // The space after the name keeps other names from matching, and start and finish lines
            // are skipped. The method returns null when no value was logged.
            if (line.startsWith(name + " ") && !line.endsWith("start") && !line.endsWith("finish")) {
                last = line;
            }
        }
        return last;
    }

    @Test
    public void animationRunsFromStartToEndAfterItsDelay() {
        Scheduler scheduler = new Scheduler();
        ValueAnimation animation = new ValueAnimation("a", 400, 100);
        animation.setRange(10, 20);
        animation.setRunnableOnFinish(new Runnable() {
            @Override
            public void run() {
                mLog.add("runnable");
            }
        });
        scheduler.addTask(animation);
        // The first update only fixes the time base. With delay 100 the animation starts at 1100,
        // and 1300 then gives progress (1300 - 1100) / 400 = 0.5, so the value is 10 + 0.5 × 10 =
        // 15.
        scheduler.update(1000);
        assertTrue(mLog.isEmpty());
        assertFalse(animation.isRunning());
        scheduler.update(1100);
        scheduler.update(1300);
        assertEquals(0.5f, animation.getProgress(), 0);
        scheduler.update(1500);
        assertEquals(1f, animation.getProgress(), 0);
        // The finish comes with the next update, which delivers no value.
        scheduler.update(1516);
        assertEquals(Arrays.asList("a start", "a 10.0", "a 15.0", "a 20.0", "a finish",
                "runnable"), mLog);
        assertFalse(scheduler.hasRegularTasks());
        // It can run again.
        mLog.clear();
        // Re-adding restarts the delay from the next first update: 2000 sets the base, and 2100
        // starts at the range start.
        scheduler.addTask(animation);
        scheduler.update(2000);
        scheduler.update(2100);
        assertEquals(Arrays.asList("a start", "a 10.0"), mLog);
    }

    @Test
    public void reversedStoppedAndInterpolatedAnimationsEndOnTheirFinalValue() {
        Scheduler scheduler = new Scheduler();
        ValueAnimation reversed = new ValueAnimation("r", 100, 0);
        reversed.setRange(0, 8).setReversed(true);
        reversed.setDelayedFinish(false);
        ValueAnimation stopped = new ValueAnimation("s", 1000, 0);
        // A step: nothing moves before half time.
        stopped.setRange(0, 8).setInterpolator(t -> t < 0.5f ? 0f : 1f);
        scheduler.addTask(reversed);
        scheduler.addTask(stopped);
        // Updates run in adding order, so r's lines come before s's. The reversed r starts at its
        // end value 8, and at time 50 the step interpolator of s still gives 0 for progress 0.05.
        scheduler.update(0);
        scheduler.update(50);
        assertEquals(Arrays.asList("r start", "r 8.0", "s start", "s 0.0", "r 4.0", "s 0.0"),
                mLog);
        // After stop, s jumps to its final value 8 on the next update and reports its finish one
        // update later.
        stopped.stop();
        mLog.clear();
        scheduler.update(100);
        // Without a delayed finish the reversed one finishes in the update that reaches 0.
        assertEquals(Arrays.asList("r 0.0", "r finish", "s 8.0"), mLog);
        mLog.clear();
        scheduler.update(116);
        assertEquals(Arrays.asList("s finish"), mLog);
        assertFalse(scheduler.hasRegularTasks());
    }

    @Test
    public void animationSetFinishesWhenAllItsAnimationsHave() {
        Scheduler scheduler = new Scheduler();
        AnimationSet set = new AnimationSet();
        ValueAnimation quick = new ValueAnimation("q", 100, 0);
        ValueAnimation slow = new ValueAnimation("s", 300, 0);
        set.addAnimation(quick);
        set.addAnimation(slow);
        final int[] setEvents = new int[2];
        set.addListener(new Animation.Listener() {
            @Override
            public void onFinish(Animation animation) {
                setEvents[1]++;
            }

            @Override
            public void onStart() {
                setEvents[0]++;
            }
        });
        scheduler.addTask(set);
        // Updates every 50 from 0 to 400: q, with duration 100, finishes well before s, with
        // duration 300. With no setRange, the values run up to 1.
        for (long t = 0; t <= 400; t += 50) {
            scheduler.update(t);
        }
        assertEquals("q 1.0", lastValue("q"));
        assertEquals("s 1.0", lastValue("s"));
        assertTrue(mLog.indexOf("q finish") < mLog.indexOf("s finish"));
        assertEquals(1, setEvents[0]);
        assertEquals(1, setEvents[1]);
        assertFalse(scheduler.hasTask(set));
        // A duration set on the set applies to its animations.
        set.setDuration(100);
        mLog.clear();
        scheduler.addTask(set);
        for (long t = 1000; t <= 1200; t += 50) {
            scheduler.update(t);
        }
        assertEquals(2, setEvents[1]);
        // Both animations now end at 1100, logging q 1.0 then s 1.0. Their finishes follow at 1150
        // in the same order, which puts s finish two entries after s 1.0.
        assertEquals(mLog.indexOf("s 1.0") + 2, mLog.indexOf("s finish"));
        assertEquals(mLog.indexOf("q 1.0") + 1, mLog.indexOf("s 1.0"));
    }

    @Test
    public void springSettlesExactlyOnItsTarget() {
        Scheduler scheduler = new Scheduler();
        SpringDynamics spring = new SpringDynamics(200, 0.7f);
        spring.setValue(0);
        spring.setTarget(100);
        final List<Float> values = new ArrayList<>();
        DynamicsTask<SpringDynamics> task = new DynamicsTask<SpringDynamics>(spring) {
            @Override
            public void onUpdate(float value) {
                values.add(value);
            }
        };
        final int[] events = new int[2];
        task.addListener(new DynamicsTask.Listener<SpringDynamics>() {
            @Override
            public void onFinish() {
                events[1]++;
            }

            @Override
            public void onStart() {
                events[0]++;
            }
        });
        scheduler.addTask(task);
        long time = 5000;
        // Steps of 16 start at 5000; the 20000 bound stops the loop if the spring never settles.
        while (scheduler.hasTask(task) && time < 20000) {
            scheduler.update(time);
            time += 16;
        }
        assertFalse(scheduler.hasTask(task));
        assertEquals(1, events[0]);
        assertEquals(1, events[1]);
        assertEquals(100f, values.get(values.size() - 1), 0);
        // An underdamped spring overshoots on the way.
        float max = 0;
        for (float v : values) {
            max = Math.max(max, v);
        }
        assertTrue(String.valueOf(max), max > 100.5f);
        // Once finished, the task is no longer added to any scheduler.
        assertFalse(task.isAdded());
    }

    @Test
    public void frictionSlowsAFlingToRest() {
        FrictionDynamics friction = new FrictionDynamics();
        friction.setVelocity(1000);
        friction.update(1000);
        float previousDelta = Float.MAX_VALUE;
        for (long t = 1016; t < 20000 && !friction.isAtRest(); t += 16) {
            friction.update(t);
            // Each step of 16 moves the value forward by a positive amount no larger than the step
            // before, so the fling only slows.
            assertTrue(friction.getDelta() > 0);
            assertTrue(friction.getDelta() <= previousDelta);
            previousDelta = friction.getDelta();
        }
        assertTrue(friction.isAtRest());
        // Velocity 1000 decaying at 1.5 per second travels about 1000 / 1.5.
        assertEquals(666.7f, friction.getValue(), 5f);
        // A pause longer than half a second is not simulated.
        friction.setVelocity(1000);
        float value = friction.getValue();
        // The jump from the last loop time to 20000 is far more than half a second, so the value
        // stays put; the next step of 10 moves it again.
        friction.update(20000);
        assertEquals(value, friction.getValue(), 0);
        friction.update(20010);
        assertTrue(friction.getValue() > value);
    }
}
