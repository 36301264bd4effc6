/*
 * Tests of the component tree, run under Robolectric with native graphics so frames can be drawn
 * into real bitmaps and read pixel by pixel. The hierarchy, visibility, position, lookup, listener
 * and mirroring tests build a Scene and Components directly, with no view. The drawing, transform
 * and culling tests go through SceneHost, which draws one frame per draw() call. Logged components
 * append their names to a shared list as they draw, so drawing order and skipped draws are read
 * from that list after each frame.
 */
package com.velnenor.flix.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The component tree: hierarchy rules, visibility, positions, drawing order, transforms, culling. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponentTest {

    /**
     * Tolerance for coordinates that come back from projecting a screen point through the
     * component's transform, where float rounding can leave them slightly off.
     */
    private static final float EPS = 0.05f;

    /** A drawn component that logs its name when it draws. */
    private static final class Logged extends Component {
        /**
         * Owned by the test and shared by every Logged it creates; the test clears it between
         * frames so each assertion sees one frame's order.
         */
        final List<String> mLog;

        Logged(Scene scene, String name, List<String> log) {
            super(scene);
            setName(name);
            mLog = log;
            // A nonzero size gives each logged component an area, so the culling test can place
            // one inside the view and one beyond it.
            setSize(10, 10);
            prepareForDrawing();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Only called when the component is actually drawn, so hidden or culled components
            // leave no entry.
            mLog.add(getName());
        }
    }

    @Test
    public void treeRefusesNullSelfAndSecondParents() {
        Scene scene = new Scene();
        Component parent = new Component(scene);
        Component child = new Component(scene);
        parent.addChild(child);
        try {
            // A null child is an IllegalArgumentException, while adding a component to itself or
            // giving a child a second parent is an IllegalStateException.
            parent.addChild(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            parent.addChild(parent);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            new Component(scene).addChild(child);
            fail("a child has one parent");
        } catch (IllegalStateException expected) {
        }
        Component before = new Component(scene);
        Component after = new Component(scene);
        // The anchor comes first and the new child second, which is why the expected order is
        // before, child, after.
        parent.addChildBefore(child, before);
        parent.addChildAfter(child, after);
        assertEquals(Arrays.asList(before, child, after),
                Arrays.asList(parent.getChild(0), parent.getChild(1), parent.getChild(2)));
        // removeChild returns the index the child held, 1 here between before and after, clears
        // its parent, and returns -1 once it is no longer a child.
        assertEquals(1, parent.removeChild(child));
        assertNull(child.getParent());
        assertEquals(-1, parent.removeChild(child));
        Component replacement = new Component(scene);
        // The replacement takes the old child's place and parent, and the old child is detached.
        assertTrue(parent.replaceChild(after, replacement));
        assertSame(parent, replacement.getParent());
        assertNull(after.getParent());
        // Only a component in the scene's tree counts as added to the scene.
        assertFalse(parent.isAddedToScene());
        scene.addChild(parent);
        assertTrue(replacement.isAddedToScene());
        assertTrue(scene.hasDescendant(replacement));
    }

    @Test
    public void visibilityFollowsTheAncestors() {
        Scene scene = new Scene();
        Component parent = new Component(scene);
        Component child = new Component(scene);
        Component grandChild = new Component(scene);
        parent.addChild(child);
        child.addChild(grandChild);
        // Records each change of the grandchild's effective visibility, the one isVisible reports.
        final List<Boolean> changes = new ArrayList<>();
        grandChild.getListeners().addListener(new ComponentListeners.VisibilityChangeListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                changes.add(visible);
            }
        });
        parent.setVisible(false);
        assertFalse(grandChild.isVisible());
        // isSetToVisible reports the component's own flag, which a hidden ancestor leaves
        // untouched.
        assertTrue(grandChild.isSetToVisible());
        child.setVisible(false);
        parent.setVisible(true);
        // The child's own wish still hides the grandchild.
        assertFalse(grandChild.isVisible());
        child.setVisible(true);
        assertTrue(grandChild.isVisible());
        // Only two events fire: hidden when the parent hid, shown when the child came back; hiding
        // the child and then showing the parent leaves the grandchild hidden throughout, so
        // nothing is reported.
        assertEquals(Arrays.asList(false, true), changes);
        // A hidden child added to a visible parent stays hidden, and one added to a hidden parent
        // is hidden.
        Component hidden = new Component(scene);
        hidden.setVisible(false);
        parent.addChild(hidden);
        assertFalse(hidden.isVisible());
        parent.setVisible(false);
        Component late = new Component(scene);
        parent.addChild(late);
        assertFalse(late.isVisible());
        parent.removeChild(late);
        // Its own flag was never cleared, so leaving the hidden parent makes it visible again.
        assertTrue(late.isVisible());
    }

    @Test
    public void positionsAndBoundsAddUpTheAncestors() {
        Scene scene = new Scene();
        Component parent = new Component(scene);
        parent.setPosition(100, 50);
        Component child = new Component(scene);
        child.setSize(40, 20);
        child.setPosition(-30, 10);
        Component other = new Component(scene);
        other.setSize(20, 20);
        other.setPosition(50, -10);
        parent.addChild(child);
        parent.addChild(other);
        // World coordinates add up the ancestors: 100 + (-30) = 70 and 50 + 10 = 60.
        assertEquals(70, child.getWorldX(), 0);
        assertEquals(60, child.getWorldY(), 0);
        // Bounds are relative to the parent's position: child spans -50..-10, other 40..60.
        RectF bounds = parent.measureBounds();
        // Boxes are centred on their positions: vertically the child spans 0..20 and the other
        // -20..0, so the union runs -20..20.
        assertEquals(new RectF(-50, -20, 60, 20), bounds);
        // The parent takes the union's size: 60 - (-50) = 110 wide and 20 - (-20) = 40 high.
        parent.setSizeToChildren();
        assertEquals(110, parent.getWidth(), 0);
        assertEquals(40, parent.getHeight(), 0);
        // Hidden children do not count.
        other.setVisible(false);
        assertEquals(new RectF(-50, 0, -10, 20), parent.measureBounds());
        // setPosition with a pivot point places that point of the box at the given place.
        child.setPosition(0, 0, 0, 0);
        // With pivot (0, 0) the top-left corner of the 40 x 20 box goes to (0, 0), so its centre,
        // which getX and getY report, is half the size away at (20, 10).
        assertEquals(20, child.getX(), 0);
        assertEquals(10, child.getY(), 0);
        // A world z is reached whatever the ancestors' z.
        parent.setZ(5);
        child.setWorldZ(2);
        assertEquals(2, child.getWorldZ(), 0);
        // The own z is the wanted world z minus the ancestors': 2 - 5 = -3.
        assertEquals(-3, child.getZ(), 0);
    }

    @Test
    public void findsByIdAndNameNearestFirst() {
        Scene scene = new Scene();
        Component deep = new Component(scene).setId(7).setName("x");
        Component branch = new Component(scene);
        branch.addChild(deep);
        Component near = new Component(scene).setId(7).setName("x");
        scene.addChild(branch);
        scene.addChild(near);
        // Lookups prefer the shallower match: near is a direct child of the scene and deep is two
        // levels down, so near wins although deep's branch was added first.
        assertSame(near, scene.findById(7));
        assertSame(near, scene.findByName("x"));
        // Searching from branch covers only its subtree, where deep is the only match.
        assertSame(deep, branch.findById(7));
        // An id or name that no component has gives null.
        assertNull(scene.findById(-1));
        assertNull(scene.findByName("y"));
    }

    @Test
    public void recursiveHierarchyListenersHearEveryComponentOfASubtree() {
        Scene scene = new Scene();
        Component root = new Component(scene);
        scene.addChild(root);
        final List<Component> added = new ArrayList<>();
        final List<Component> removed = new ArrayList<>();
        // The recursive listener hears every component of a subtree entering or leaving the
        // scene's tree, parent before child.
        scene.getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component component) {
                added.add(component);
            }

            @Override
            public void onComponentRemoved(Component component) {
                removed.add(component);
            }
        });
        Component subtree = new Component(scene);
        Component leaf = new Component(scene);
        // Joining a subtree outside the scene's tree is not announced, so the leaf appears only
        // once the subtree reaches the scene.
        subtree.addChild(leaf);
        // Added below a child of the scene, the subtree is still announced to the scene.
        root.addChild(subtree);
        assertEquals(Arrays.asList(subtree, leaf), added);
        root.removeChild(subtree);
        assertEquals(Arrays.asList(subtree, leaf), removed);
    }

    @Test
    public void mirroredLayoutSwapsLeftAndRight() {
        Scene scene = new Scene();
        Component parent = new Component(scene);
        parent.setSize(200, 100);
        Component child = new Component(scene);
        child.setSize(20, 20);
        // Pivot (0, 0.5) is the middle of the left edge; mirroring turns it to 1, the middle of
        // the right edge.
        child.setPivotPoint(0, 0.5f);
        child.setPosition(30, 5);
        child.setPadding(1, 0, 3, 0);
        Component fixed = new Component(scene);
        fixed.setPosition(30, 5);
        parent.addChild(child);
        parent.addChild(fixed);
        // This flag keeps fixed at x 30 while its sibling is mirrored.
        fixed.mPreventLayoutMirroring = true;
        parent.mirrorLayout();
        // Mirroring negates x about the parent, 30 to -30, keeps y, and swaps the left and right
        // padding of 1 and 3.
        assertEquals(-30, child.getX(), 0);
        assertEquals(5, child.getY(), 0);
        assertEquals(1, child.getPivotPointX(), 0);
        assertEquals(3, child.getPadding().left, 0);
        assertEquals(1, child.getPadding().right, 0);
        assertEquals(30, fixed.getX(), 0);
    }

    @Test
    public void childrenDrawInAddingOrderOrSortedByOrder() {
        List<String> log = new ArrayList<>();
        // No content is passed, so components are added to the host's scene directly.
        SceneHost host = new SceneHost(200, 200, null);
        Component content = new Component(host.mScene);
        Logged a = new Logged(host.mScene, "a", log);
        Logged b = new Logged(host.mScene, "b", log);
        Logged c = new Logged(host.mScene, "c", log);
        content.addChild(a);
        content.addChild(b);
        content.addChild(c);
        host.mScene.addChild(content);
        host.draw();
        assertEquals(Arrays.asList("a", "b", "c"), log);
        a.setOrder(2);
        b.setOrder(1);
        c.setOrder(1);
        // Once sorting is on, lower orders draw first; b and c share order 1 and keep their adding
        // order, then a with order 2 comes last.
        content.setSortingEnabled(true);
        log.clear();
        host.draw();
        assertEquals(Arrays.asList("b", "c", "a"), log);
        assertEquals(Arrays.asList(b, c, a), content.getChildrenSorted());
        // Hidden components and their subtrees do not draw.
        b.setVisible(false);
        log.clear();
        host.draw();
        // Hiding b removes it from the frame while c and a keep their sorted order.
        assertEquals(Arrays.asList("c", "a"), log);
    }

    @Test
    public void transformsPlaceTheComponentOnScreen() {
        SceneHost host = new SceneHost(400, 400, null);
        Rectangle plain = new Rectangle(host.mScene);
        plain.setSize(100, 50);
        plain.setPosition(-100, -100);
        plain.setColor(Color.RED);
        Rectangle scaled = new Rectangle(host.mScene);
        scaled.setSize(100, 50);
        scaled.setPosition(100, 100);
        scaled.setScaling(2);
        scaled.setRotation(0, 0, 90);
        scaled.setColor(Color.BLUE);
        // Only the scaled box keeps its transform matrix; plain is projected through its drawn
        // position below.
        scaled.setKeepUpdatedTransformMatrix(true);
        host.mScene.addChild(plain);
        host.mScene.addChild(scaled);
        Bitmap frame = host.draw();
        // The scene's position is the view centre, (200, 200); the pivot is each box's centre.
        assertEquals(50, plain.getDrawnLeft());
        // The scene sits at (200, 200), so plain's centre is at (100, 100) and its 100 x 50 box
        // spans 50..150 by 75..125, which holds (60, 80).
        assertEquals(75, plain.getDrawnTop());
        assertEquals(Color.RED, frame.getPixel(60, 80));
        // Scaled by 2 and turned a quarter: 100 wide and 200 high about (300, 300).
        RectF bounds = ComponentTransform.calculateComponentBoundingRectOnScreen(scaled);
        assertEquals(250, bounds.left, 0.1f);
        assertEquals(200, bounds.top, 0.1f);
        assertEquals(350, bounds.right, 0.1f);
        // Scaled to 200 x 100 and turned a quarter, the box spans 250..350 across and 200..400
        // down.
        assertEquals(400, bounds.bottom, 0.1f);
        assertEquals(Color.BLUE, frame.getPixel(260, 215));
        // (240, 300) lies left of 250, so that pixel is never painted and stays 0.
        assertEquals(0, frame.getPixel(240, 300));
        // A screen point maps back to the component's own pixels.
        float[] uv = new float[2];
        assertTrue(ComponentTransform.projectScreenPointOnComponent(scaled, 300, 300, false, uv));
        // The centre of the box projects to the centre of the component's own 100 x 50 pixels,
        // (50, 25).
        assertEquals(50, uv[0], EPS);
        assertEquals(25, uv[1], EPS);
        // A point outside the box gives false; no output array is passed here since only the
        // result is checked.
        assertFalse(ComponentTransform.projectScreenPointOnComponent(scaled, 240, 300, false,
                null));
        // Without a kept matrix the drawn position is used.
        uv = new float[2];
        assertTrue(ComponentTransform.projectScreenPointOnComponent(plain, 60, 80, uv));
        // The point minus plain's drawn top-left corner: 60 - 50 = 10 and 80 - 75 = 5.
        assertEquals(10, uv[0], 0);
        assertEquals(5, uv[1], 0);
    }

    @Test
    public void componentsOutsideTheCullingAreaAreCulled() {
        List<String> log = new ArrayList<>();
        SceneHost host = new SceneHost(200, 200, null);
        Logged inside = new Logged(host.mScene, "inside", log);
        Logged outside = new Logged(host.mScene, "outside", log);
        inside.setCullingEnabled(true);
        outside.setCullingEnabled(true);
        // The 200 x 200 view puts the scene at (100, 100), so this box is centred at x 400, far
        // beyond the view's right edge.
        outside.setPosition(300, 0);
        Component child = new Component(host.mScene);
        outside.addChild(child);
        host.mScene.addChild(inside);
        host.mScene.addChild(outside);
        host.draw();
        assertEquals(Arrays.asList("inside"), log);
        assertTrue(outside.isCulled());
        // Culling was never enabled on the child, yet it is reported culled along with its parent.
        assertTrue(child.isCulled());
        assertFalse(inside.isCulled());
        // Back on screen, it is drawn again and its children are no longer culled.
        outside.setPosition(0, 0);
        log.clear();
        host.draw();
        // Back inside the view, outside draws again after inside, in adding order.
        assertEquals(Arrays.asList("inside", "outside"), log);
        assertFalse(child.isCulled());
    }
}
