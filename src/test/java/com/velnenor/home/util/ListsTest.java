/*
 * Tests four collection types of the util package through their public methods and, where page or
 * slot layout matters, through the package-visible backing fields mPages and mList. Each test
 * builds a fresh instance, drives it through inserts, removals and iteration, and checks both the
 * flat iteration order collected by toList and the internal layout. The ObserverList test also
 * idles the main looper through Robolectric to release callbacks posted to a Handler. No state is
 * shared between tests.
 */
package com.velnenor.home.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list types of util: PagedList, LimitedSlotList, FiFoSet, ObserverList. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Copies whatever the iterable yields, nulls included, so iteration order can be compared with
     * plain List equality.
     */
    private static <V> List<V> toList(Iterable<V> iterable) {
        List<V> list = new ArrayList<>();
        for (V v : iterable) {
            list.add(v);
        }
        return list;
    }

    @Test
    public void pagedListFillsPagesAndCascadesInserts() {
        // Pages hold two elements, so the four addLast calls fill exactly two pages, [a, b] and
        // [c, d].
        PagedList<String> list = new PagedList<>(2);
        for (String s : new String[] {"a", "b", "c", "d"}) {
            list.addLast(s);
        }
        assertEquals(2, list.mPages.size());
        // A full page pushes its last element to the front of the next one, creating a new page.
        list.insert(0, 0, "x");
        // Trace: x enters page 0 at position 0, pushing b to the front of page 1, which in turn
        // pushes d into a new page 2.
        assertEquals(Arrays.asList("x", "a"), list.mPages.get(0));
        assertEquals(Arrays.asList("b", "c"), list.mPages.get(1));
        assertEquals(Arrays.asList("d"), list.mPages.get(2));
        assertEquals(Arrays.asList("x", "a", "b", "c", "d"), toList(list));
        // Page 0 is full again after the cascade, and addToPage throws instead of cascading.
        try {
            list.addToPage(0, "y");
            fail("a full page takes no more");
        } catch (IllegalStateException expected) {
        }
        // Only pages 0 to 2 exist, so page index 3 is out of range.
        try {
            list.insert(3, 0, "y");
            fail("no such page");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void pagedListMapsFlatPositionsAndSkipsGaps() {
        // Built without a page size; pages are filled with addToPage, and page 1 is left empty on
        // purpose.
        PagedList<String> list = new PagedList<>();
        list.addPageLast();
        list.addToPage(0, "a");
        // The null is a gap: it counts toward size and iteration until removeGaps runs.
        list.addToPage(0, null);
        list.addToPage(0, "b");
        list.addPageLast(); // an empty page in between
        list.addPageLast();
        list.addToPage(2, "c");
        list.addToPage(2, "d");
        // Five elements: a, null and b on page 0, none on page 1, and c and d on page 2.
        assertEquals(5, list.size());
        PagedList.Location location = new PagedList.Location();
        // Page 0 covers flat positions 0 to 2 and page 1 covers none, so position 4 is the second
        // element of page 2, at page index 2 and page location 1.
        list.mapLocation(4, location);
        assertEquals(2, location.pageIndex);
        assertEquals(1, location.pageLocation);
        // Position 5 is one past the last element and maps to page index 3, just past the last
        // page.
        list.mapLocation(5, location);
        assertEquals(3, location.pageIndex);
        // The iterator walks over the empty page; gaps are elements until removed.
        assertEquals(Arrays.asList("a", null, "b", "c", "d"), toList(list));
        list.removeGaps();
        assertEquals(Arrays.asList("a", "b", "c", "d"), toList(list));
        // removeGaps drops the null but keeps the empty page, so three pages remain.
        assertEquals(3, list.mPages.size());
        assertTrue(list.remove("c"));
        assertFalse(list.remove("c"));
        // With c removed, d moves up to index 0 of page 2.
        assertEquals("d", list.get(2, 0));
    }

    @Test
    public void limitedSlotListKeepsItsSlots() {
        // Four slots, numbered 0 to 3.
        LimitedSlotList<String> slots = new LimitedSlotList<>(4);
        assertTrue(slots.set(3, "d"));
        assertTrue(slots.set(1, "b"));
        // set rejects indices outside 0 to 3 by returning false, and get of an out-of-range index
        // returns null instead of throwing.
        assertFalse(slots.set(4, "e"));
        assertFalse(slots.set(-1, "e"));
        assertNull(slots.get(4));
        assertNull(slots.get(0));
        assertEquals("d", slots.get(3));
        // Iteration skips the empty slots, in slot order.
        assertEquals(Arrays.asList("b", "d"), toList(slots));
        // Setting null empties the slot, but mList keeps its size of four.
        slots.set(3, null);
        assertEquals(Arrays.asList("b"), toList(slots));
        assertEquals(4, slots.mList.size());
    }

    @Test
    public void fiFoSetIteratesInAddingOrderWithoutDuplicates() {
        FiFoSet<String> set = new FiFoSet<>();
        assertTrue(set.add("pear"));
        assertTrue(set.add("apple"));
        assertTrue(set.add("zucchini"));
        assertTrue(set.add("banana"));
        // A duplicate add returns false and leaves apple where it first went.
        assertFalse(set.add("apple"));
        assertEquals(Arrays.asList("pear", "apple", "zucchini", "banana"), toList(set));
        assertTrue(set.remove("pear"));
        assertFalse(set.remove("pear"));
        // A re-added element goes to the end, not back to its old place at the front.
        assertTrue(set.add("pear"));
        assertEquals(Arrays.asList("apple", "zucchini", "banana", "pear"), toList(set));
        // removeAll reports a change because zucchini was present, even though kiwi was not.
        assertTrue(set.removeAll(Arrays.asList("zucchini", "kiwi")));
        assertTrue(set.retainAll(Arrays.asList("pear", "apple")));
        assertEquals(Arrays.asList("apple", "pear"), toList(set));
        // pear is already in the set, so addAll reports no change.
        assertFalse(set.addAll(Arrays.asList("pear")));
        assertTrue(new FiFoSet<>(Arrays.asList(3, 1, 2, 1)).containsAll(Arrays.asList(1, 2, 3)));
        // The collection constructor keeps the first occurrence of each element and drops the
        // second 1.
        assertEquals(Arrays.asList(3, 1, 2), toList(new FiFoSet<>(Arrays.asList(3, 1, 2, 1))));
    }

    @Test
    public void observerListNotifiesInOrderOnTheObserversThread() {
        final List<String> log = new ArrayList<>();
        ObserverList<String> observers = new ObserverList<>();
        // Registered with a main-looper handler, so its callback is posted instead of run during
        // notifyObservers.
        observers.registerObserver("posted", new Handler(Looper.getMainLooper()));
        observers.registerObserver("first", null);
        // Registered only to be unregistered, showing that removed observers are skipped.
        observers.registerObserver("removed", null);
        observers.registerObserver("second", null);
        try {
            // A second registration of the same observer throws IllegalArgumentException.
            observers.registerObserver("first", null);
            fail("an observer is registered once");
        } catch (IllegalArgumentException expected) {
        }
        observers.unregisterObserver("removed");
        ObserverList.DispatchRunnable<String> runnable = new ObserverList.DispatchRunnable<String>() {
            @Override
            public void run(String observer) {
                log.add(observer);
            }
        };
        observers.notifyObservers(runnable);
        // Without a handler the callbacks run at once, in registration order; with one the
        // callback waits for the handler's thread.
        assertEquals(Arrays.asList("first", "second"), log);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("first", "second", "posted"), log);
        // After unregisterAll, a notify and an idle add nothing, so the log stays at three
        // entries.
        observers.unregisterAll();
        observers.notifyObservers(runnable);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, log.size());
    }
}
