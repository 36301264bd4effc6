package com.velnenor.flix.components.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Keyboard focus moves to the nearest focusable component in the pressed direction. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardFocusManagerTest {

    private final List<String> mLog = new ArrayList<>();

    /** A focusable component that logs its focus events by name. */
    private final class Item extends Component implements KeyboardFocusManager.Focusable {
        Item(Scene scene, String name, float x, float y) {
            super(scene);
            setName(name);
            setSize(40, 40);
            setPosition(x, y);
        }

        @Override
        public boolean onKeyboardFocusEvent(KeyboardFocusManager manager, int eventType,
                Component component, int direction) {
            mLog.add(getName() + " " + eventType);
            return true;
        }
    }

    @Test
    public void arrowsMoveFocusToTheNearestItemInTheirDirection() {
        Scene scene = new Scene();
        Component group = new Component(scene);
        Item a = new Item(scene, "a", 0, 0);
        Item b = new Item(scene, "b", 100, 0);
        Item c = new Item(scene, "c", 100, 100);
        Item d = new Item(scene, "d", -100, 5);
        Item far = new Item(scene, "far", 400, 10);
        group.addChild(a);
        scene.addChild(group);
        scene.addChild(b);
        scene.addChild(c);
        scene.addChild(d);
        scene.addChild(far);
        KeyboardFocusManager focus = new KeyboardFocusManager();
        focus.addFocusables(scene);

        // A component that is not focusable hands the focus to its first focusable descendant.
        assertTrue(focus.focus(group));
        assertSame(a, focus.getFocused());
        assertTrue(focus.focusNext(View.FOCUS_RIGHT));
        assertSame(b, focus.getFocused());
        assertEquals(Arrays.asList("a 2", "a 1", "b 2"), mLog);
        assertTrue(focus.focusNext(View.FOCUS_DOWN));
        assertSame(c, focus.getFocused());
        assertTrue(focus.focusNext(View.FOCUS_UP));
        assertSame(b, focus.getFocused());
        assertTrue(focus.focusNext(View.FOCUS_LEFT));
        assertSame(a, focus.getFocused());
        assertTrue(focus.focusNext(View.FOCUS_LEFT));
        assertSame(d, focus.getFocused());
        // Nothing lies further left; the focus stays.
        assertFalse(focus.focusNext(View.FOCUS_LEFT));
        assertSame(d, focus.getFocused());
        assertSame(a, focus.getLastFocused());
        // Hidden items are passed over.
        d.setVisible(false);
        focus.focus(a);
        assertFalse(focus.focusNext(View.FOCUS_LEFT));
        // c is below b, outside the cone to the right of a; far is the only item ahead.
        focus.focus(b);
        assertTrue(focus.focusNext(View.FOCUS_RIGHT));
        assertSame(far, focus.getFocused());

        // Selecting and then activating reaches the focused item once.
        mLog.clear();
        focus.select();
        focus.activate();
        focus.activate();
        assertEquals(Arrays.asList("far 4", "far 8"), mLog);
        // Removed items are no longer reached.
        focus.removeFocusables(far);
        focus.focus(b);
        assertFalse(focus.focusNext(View.FOCUS_RIGHT));
        focus.clearFocus();
        assertNull(focus.getFocused());
    }

    @Test
    public void focusStartsOnlyWhenAllowed() {
        Scene scene = new Scene();
        Item near = new Item(scene, "near", 10, 10);
        Item other = new Item(scene, "other", 300, 300);
        scene.addChild(other);
        scene.addChild(near);
        KeyboardFocusManager focus = new KeyboardFocusManager();
        focus.addFocusables(scene);
        focus.mFocusAllowed = false;
        assertFalse(focus.focusFirst());
        assertFalse(focus.focus(near));
        assertNull(focus.getFocused());
        focus.mFocusAllowed = true;
        // Without a first item, the one nearest the origin is focused.
        assertTrue(focus.focusFirst());
        assertSame(near, focus.getFocused());
        assertFalse(focus.focus(near));
    }
}
