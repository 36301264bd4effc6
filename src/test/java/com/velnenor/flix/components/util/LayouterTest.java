/*
 * Checks Layouter's placing, enveloping and pixel snapping on components whose position is their
 * centre. A point argument of 0 is the left or top edge, 1 the right or bottom edge, and 0.5 the
 * middle. Each test builds its own scene and reads results in world coordinates, adding
 * getPointX/getPointY offsets to getWorldX/getWorldY.
 */
package com.velnenor.flix.components.util;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Layouter places components against each other in world space. */
@RunWith(RobolectricTestRunner.class)
public class LayouterTest {

    /**
     * Makes a component of the given size in the scene without adding it to any parent; callers
     * attach it themselves.
     */
    private static Component box(Scene scene, float w, float h) {
        Component c = new Component(scene);
        c.setSize(w, h);
        return c;
    }

    @Test
    public void placesAnchorOnTargetPointAcrossBranches() {
        Scene scene = new Scene();
        Component left = box(scene, 0, 0);
        left.setPosition(100, 200);
        Component right = box(scene, 0, 0);
        right.setPosition(-50, 30);
        scene.addChild(left);
        scene.addChild(right);
        Component target = box(scene, 200, 100);
        target.setPosition(10, 20);
        left.addChild(target);
        Component placed = box(scene, 40, 20);
        right.addChild(placed);
        // The placed box's top-left goes on the target's bottom-right corner.
        Layouter.place(placed, 0, 0, target, 1, 1);
        // The target's centre (100 + 10, 200 + 20) plus half its 200 by 100 size gives the corner
        // (210, 270). The placed box's point (0, 0) must sit there even though the box hangs under
        // the other branch.
        assertEquals(100 + 10 + 100, placed.getWorldX() + placed.getPointX(0), 0.001f);
        assertEquals(200 + 20 + 50, placed.getWorldY() + placed.getPointY(0), 0.001f);
        // Centres meet with the anchor being the box's own pivot point.
        Layouter.place(placed, target, 0.5f, 0.5f);
        assertEquals(placed.getWorldX(), target.getWorldX(), 0.001f);
        assertEquals(placed.getWorldY(), target.getWorldY(), 0.001f);
        // Float.MIN_VALUE leaves an axis alone.
        float y = placed.getY();
        // Anchor x 1 is the box's right edge and target x 0 is the target's left edge, which lies
        // 100 left of the target's centre.
        Layouter.place(placed, 1, Float.MIN_VALUE, target, 0, 0.5f);
        assertEquals(y, placed.getY(), 0);
        assertEquals(target.getWorldX() - 100,
                placed.getWorldX() + placed.getPointX(1), 0.001f);
        // The measured distance runs from the box's middle to the target's top edge.
        assertEquals(target.getWorldY() - 50 - placed.getWorldY(),
                Layouter.measureBetweenY(placed, target, 0), 0.001f);
    }

    @Test
    public void envelopsAndCentresTheChildren() {
        Scene scene = new Scene();
        Component parent = box(scene, 0, 0);
        parent.setPosition(300, 300);
        Component a = box(scene, 20, 20);
        a.setPosition(-100, 0);
        Component b = box(scene, 40, 10);
        b.setPosition(60, 50);
        parent.addChild(a);
        parent.addChild(b);
        // Child a spans x -110..-90 and y -10..10, and b spans x 40..80 and y 45..55, so the union
        // is 190 wide and 65 high. The gap 60 - (-100) = 160 must survive the move.
        Layouter.envelopDescendants(parent);
        assertEquals(190, parent.getWidth(), 0);
        assertEquals(65, parent.getHeight(), 0);
        RectF bounds = parent.measureBounds();
        // Centred on the parent's position, which is its middle.
        assertEquals(-95, bounds.left, 0.001f);
        assertEquals(95, bounds.right, 0.001f);
        assertEquals(-32.5f, bounds.top, 0.001f);
        assertEquals(32.5f, bounds.bottom, 0.001f);
        // The children keep their distance.
        assertEquals(160, b.getX() - a.getX(), 0.001f);
    }

    @Test
    public void snapsDescendantsToWholePixels() {
        Scene scene = new Scene();
        Component parent = box(scene, 11, 11);
        parent.setPosition(10.3f, 20.6f);
        Component child = box(scene, 5, 5);
        child.setPosition(0.3f, 0.3f);
        parent.addChild(child);
        scene.addChild(parent);
        // The parent's left is 10.3 - 11 / 2 = 4.8, which snaps to 5. The child's left, 0.3 - 2.5
        // from the parent's centre, must also land on a whole world pixel.
        Layouter.snapDescendantsToPixel(scene);
        // The top-left corners land on whole pixels in the world.
        float parentLeft = parent.getWorldX() + parent.getPointX(0);
        float childLeft = child.getWorldX() + child.getPointX(0);
        float childTop = child.getWorldY() + child.getPointY(0);
        assertEquals(Math.round(parentLeft), parentLeft, 0.0001f);
        assertEquals(Math.round(childLeft), childLeft, 0.0001f);
        assertEquals(Math.round(childTop), childTop, 0.0001f);
        assertEquals(5, parentLeft, 0.0001f);
    }
}
