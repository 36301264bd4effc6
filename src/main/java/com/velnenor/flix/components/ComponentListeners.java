package com.velnenor.flix.components;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a class for internal use in the component package.
 * Optional lists of all listeners for a {@link Component}.
 */
public final class ComponentListeners {

    /**
     * Duplicates are allowed, so a listener added twice is notified twice, and one remove call
     * drops one occurrence.
     */
    protected final List<ChangeListener> mChangeListeners = new ArrayList<ChangeListener>();
    protected final List<HierarchyChangeListener> mHierarchyChangeListeners = new ArrayList<HierarchyChangeListener>();
    protected final List<VisibilityChangeListener> mVisibilityChangeListeners = new ArrayList<VisibilityChangeListener>();
    protected final List<BoundsChangeListener> mBoundsChangeListeners = new ArrayList<BoundsChangeListener>();

    /**
     * These queues are created on the first recursive notification. Each is shared by all
     * recursive listeners of this object.
     */
    protected List<Component> mAddedRecursiveQueue;
    protected List<Component> mRemovedRecursiveQueue;

    /**
     * The notify loops run up to these counts, not up to the list sizes. Add and remove change a
     * count by one without checking the list, so only listeners that were actually added should be
     * removed.
     */
    protected int mNbrBoundsChangeListeners;
    protected int mNbrChangeListeners;
    protected int mNbrHierarchyChangeListeners;
    protected int mNbrVisibilityChangeListeners;

    /**
     * Fills the list in pre-order: each component comes before its children, depth-first.
     */
    private void putInRecursiveQueue(Component component, List<Component> list) {
        list.add(component);
        for (int i = 0, l = component.getNbrChildren(); i < l; i++) {
            Component child = component.getChild(i);
            putInRecursiveQueue(child, list);
        }
    }

    public final void addListener(BoundsChangeListener listener) {
        mBoundsChangeListeners.add(listener);
        mNbrBoundsChangeListeners++;
    }

    public final void addListener(ChangeListener listener) {
        mChangeListeners.add(listener);
        mNbrChangeListeners++;
    }

    public final void addListener(HierarchyChangeListener listener) {
        mHierarchyChangeListeners.add(listener);
        mNbrHierarchyChangeListeners++;
    }

    public final void addListener(VisibilityChangeListener listener) {
        mVisibilityChangeListeners.add(listener);
        mNbrVisibilityChangeListeners++;
    }

    final void notifyAlphaChanged() {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i);
        }
    }

    /**
     * Recursive listeners receive the added component and then each of its descendants, one call
     * per component. Other listeners receive only the component itself.
     */
    protected final void notifyComponentAdded(Component component) {
        for (int i = 0; i < mNbrHierarchyChangeListeners; i++) {
            HierarchyChangeListener listener = mHierarchyChangeListeners.get(i);
            if (listener instanceof HierarchyChangeListener.Recursive) {
                HierarchyChangeListener.Recursive recur = (HierarchyChangeListener.Recursive) listener;
                if (mAddedRecursiveQueue == null) {
                    mAddedRecursiveQueue = new ArrayList<Component>();
                }
                // A non-empty queue means this call is nested inside a delivery already in
                // progress. The nested call only appends, and the outer loop delivers the appended
                // entries.
                boolean wasEmpty = mAddedRecursiveQueue.isEmpty();
                putInRecursiveQueue(component, mAddedRecursiveQueue);
                if (wasEmpty) {
                    // size() is re-read on every pass so that entries appended by nested calls are
                    // delivered too.
                    for (int ii = 0; ii < mAddedRecursiveQueue.size(); ii++) {
                        recur.onComponentAdded(mAddedRecursiveQueue.get(ii)); // the trick is to ensure that nested notifyComponentAdded won't perform additional checks
                        // The slot is nulled instead of removed so indices stay stable and the
                        // queue stays non-empty, and therefore marked busy, until the loop ends.
                        mAddedRecursiveQueue.set(ii, null);
                    }
                    mAddedRecursiveQueue.clear();
                }
            } else {
                listener.onComponentAdded(component);
            }
        }
    }

    protected final void notifyComponentRemoved(Component component) {
        for (int i = 0; i < mNbrHierarchyChangeListeners; i++) {
            HierarchyChangeListener listener = mHierarchyChangeListeners.get(i);
            // A leaf component skips the queue and is delivered at once, even during a nested
            // removal.
            if (listener instanceof HierarchyChangeListener.Recursive && component.hasChildren()) {
                HierarchyChangeListener.Recursive recur = (HierarchyChangeListener.Recursive) listener;
                if (mRemovedRecursiveQueue == null) {
                    mRemovedRecursiveQueue = new ArrayList<Component>();
                }
                boolean wasEmpty = mRemovedRecursiveQueue.isEmpty();
                putInRecursiveQueue(component, mRemovedRecursiveQueue);
                if (wasEmpty) {
                    for (int ii = 0; ii < mRemovedRecursiveQueue.size(); ii++) {
                        recur.onComponentRemoved(mRemovedRecursiveQueue.get(ii)); // the trick is to ensure that nested notifyComponentRemoved won't perform additional checks
                        mRemovedRecursiveQueue.set(ii, null);
                    }
                    mRemovedRecursiveQueue.clear();
                }
            } else {
                listener.onComponentRemoved(component);
            }
        }
    }

    final void notifyCullingChanged() {
        for (int i = 0; i < mNbrVisibilityChangeListeners; i++) {
            mVisibilityChangeListeners.get(i);
        }
    }

    final void notifyIdChanged(int id) {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onIdChanged(id);
        }
    }

    final void notifyNameChanged() {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i);
        }
    }

    final void notifyOrderSet() {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i);
        }
    }

    final void notifyPropertyRemoved() {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i);
        }
    }

    final void notifyPropertySet() {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i);
        }
    }

    final void notifySizeChanged(float oldW, float oldH) {
        for (int i = 0; i < mNbrBoundsChangeListeners; i++) {
            mBoundsChangeListeners.get(i).onSizeChanged(oldW, oldH);
        }
    }

    final void notifyVisibilityChanged(boolean visible) {
        for (int i = 0; i < mNbrVisibilityChangeListeners; i++) {
            mVisibilityChangeListeners.get(i).onVisibilityChanged(visible);
        }
    }

    public final void removeListener(BoundsChangeListener listener) {
        // remove(Object) drops the first element that is equal to the listener.
        mBoundsChangeListeners.remove(listener);
        mNbrBoundsChangeListeners--;
    }

    public final void removeListener(ChangeListener listener) {
        mChangeListeners.remove(listener);
        mNbrChangeListeners--;
    }

    public final void removeListener(HierarchyChangeListener listener) {
        mHierarchyChangeListeners.remove(listener);
        mNbrHierarchyChangeListeners--;
    }

    public final void removeListener(VisibilityChangeListener listener) {
        mVisibilityChangeListeners.remove(listener);
        mNbrVisibilityChangeListeners--;
    }

    /**
     * Listener for size changes.
     */
    public static interface BoundsChangeListener {

        /**
         * Receive size changes.
         *
         * @param oldWidth Old width
         * @param oldHeight Old height
         */
        void onSizeChanged(float oldWidth, float oldHeight);
    }

    /**
     * Listener for changes of the component's properties.
     */
    public static interface ChangeListener {

        /**
         * Called when the id of the component has changed.
         *
         * @param oldId Old id
         */
        void onIdChanged(int oldId);

        /**
         * Abstract class implementing all methods in {@link ChangeListener}.
         * This way implementing classes only have to override the methods they are interested in.
         */
        abstract class Adapter implements ChangeListener {

            /**
             * Called when the id of the component has changed.
             *
             * @param oldId Old id
             */
            @Override
            public void onIdChanged(int oldId) {
            }
        }
    }

    /**
     * Receives additions and removals in the hierarchy. Implementing Recursive switches to one
     * call per component in the added or removed subtree.
     */
    public static interface HierarchyChangeListener {

        /**
         * Called when a component is added to the hierarchy of another component.
         *
         * @param component Component that has been added
         */
        void onComponentAdded(Component component);

        /**
         * Called when a component is removed from the hierarchy of another component.
         *
         * @param component Component that has been removed
         */
        void onComponentRemoved(Component component);

        interface Recursive extends HierarchyChangeListener {
        }
    }

    /**
     * Listener for changes of the component's visibility.
     */
    public static interface VisibilityChangeListener {

        /**
         * Called when the visibility of the component has changed.
         *
         * @param visible <code>true</code> if it's visible, otherwise it's hidden
         */
        void onVisibilityChanged(boolean visible);
    }
}
