package com.velnenor.home.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Backed by {@link LinkedHashMap}. Iterator order is order of adding elements
 * (first in first out).
 *
 * <p>Duplicate entries are not allowed, and not added.
 *
 * @param <E> Type of content
 */
public final class FiFoSet<E> implements Set<E> {

    /**
     * Values are the set itself, used only as a non-null marker. A null return from put or remove
     * therefore always means the key was absent.
     */
    private final LinkedHashMap<E,FiFoSet<E>> mBackingMap;

    /**
     * Constructs empty set.
     */
    public FiFoSet() {
        mBackingMap = new LinkedHashMap<>();
    }

    /**
     * Constructs a set containing the elements of {@code collection}.
     *
     * @param collection collection that fits in memory.
     */
    public FiFoSet(Collection<? extends E> collection) {
        mBackingMap = new LinkedHashMap<>();
        addAll(collection);
    }

    @Override
    public boolean add(E e) {
        // A duplicate makes put return the old marker, so false is returned and the size is
        // unchanged.
        return mBackingMap.put(e, this) == null;
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        boolean result = false;
        for (E e : collection) {
            // Uses |= so every element is inserted, and the result is true if at least one was
            // new. An empty collection returns false.
            result |= mBackingMap.put(e, this) == null;
        }
        return result;
    }

    @Override
    public void clear() {
        mBackingMap.clear();
    }

    @Override
    public boolean contains(Object object) {
        return mBackingMap.keySet().contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return mBackingMap.keySet().containsAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return mBackingMap.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        return mBackingMap.keySet().iterator();
    }

    @Override
    public boolean remove(Object object) {
        // Because values are never null, a non-null return means the element was present and is
        // now removed.
        return mBackingMap.remove(object) != null;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return mBackingMap.keySet().removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return mBackingMap.keySet().retainAll(collection);
    }

    @Override
    public int size() {
        return mBackingMap.size();
    }

    @Override
    public Object[] toArray() {
        return mBackingMap.keySet().toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return mBackingMap.keySet().toArray(array);
    }
}
