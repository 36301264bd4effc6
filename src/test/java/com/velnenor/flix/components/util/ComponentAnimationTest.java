/*
 * Builds a scene holding a 20 by 20 box and a second component, then runs one animation of
 * duration 300 on the box as a scene task. After idling, it checks the box's final position,
 * alpha, scaling and rotation, and checks both end actions and the finish listener. The animation
 * counts as done only when the scene no longer holds it.
 */
package com.velnenor.flix.components.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.SceneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A component animation run by the scene moves the component to its targets, then cleans up. */
@RunWith(RobolectricTestRunner.class)
public class ComponentAnimationTest {

    @Test
    public void animationReachesItsTargetsAndCleansUp() {
        SceneHost host = new SceneHost(200, 200, null);
        Rectangle box = new Rectangle(host.mScene);
        box.setSize(20, 20);
        box.setPosition(-40, 10);
        Component other = new Component(host.mScene);
        host.mScene.addChild(box);
        host.mScene.addChild(other);
        // A one-element array lets the anonymous listener count finishes, since captured locals
        // must be effectively final.
        final int[] finished = new int[1];
        ComponentAnimation animation = new ComponentAnimation(box, 300)
                .setPosition(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, 50, 60)
                .setAlpha(1, 0)
                .setScaling(1, 2)
                .setRotationZ(0, 90)
                .setInvisibleOnEnd(true)
                .setRemoveOnEnd(other);
        animation.addListener(new ComponentAnimation.Listener.Adapter() {
            @Override
            public void onFinish(ComponentAnimation anim) {
                finished[0]++;
            }
        });
        host.mScene.addTask(animation);
        // Adding the task changes nothing yet: the box keeps its start x of -40 until the scene
        // runs its first frame.
        assertTrue(box.isVisible());
        assertEquals(-40, box.getX(), 0);
        // The scene updates the animation on each frame until it is done.
        SceneHost.idle(500);
        assertEquals(50, box.getX(), 0);
        assertEquals(60, box.getY(), 0);
        assertEquals(0, box.getAlpha(), 0);
        assertEquals(2, box.getScalingX(), 0);
        assertEquals(2, box.getScalingY(), 0);
        assertEquals(90, box.getRotationZ(), 0);
        // These are the end actions: the box is hidden, the other component is detached from the
        // scene, and onFinish ran exactly once.
        assertFalse(box.isVisible());
        assertNull(other.getParent());
        assertEquals(1, finished[0]);
        assertFalse(host.mScene.hasTask(animation));
    }
}
