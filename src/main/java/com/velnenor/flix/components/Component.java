/*
 * Keeps a tree of drawable nodes for an Android Canvas. Each node holds a position relative to its
 * parent, a content size with padding outside it and an inner margin inside it, a pivot, scaling
 * and rotation, an optional paint and an ordered child list. Every hierarchy edit goes through
 * childAdded or childRemoved, which set the parent link, push down visibility and culling, call
 * the onAddedTo/onRemovedFrom hooks and notify listeners on each ancestor. Drawing starts at
 * draw(Canvas), which takes a DrawingState and recurses: each node records its screen corner,
 * derives a child state when needed, culls itself, applies a camera or 2D matrix, paints through
 * drawSelf and then draws its children, sorted by order when that is enabled.
 */
package com.velnenor.flix.components;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.velnenor.flix.components.modifiers.ComponentModifier;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Lint's WrongCall check is silenced because drawSelf calls onDraw directly instead of leaving it
 * to a view's draw cycle.
 */
@SuppressLint("WrongCall")
public class Component implements Iterable<Component> {

    public static interface TextComponent {
        public CharSequence getText();
    }

    /**
     * Base camera distance for setCameraPerspective, which scales it by density/densityDpi and
     * divides it by the perspective factor before placing the 3D camera.
     */
    protected static final float SCREEN_DISTANCE = 6200;
    /**
     * Multiplier on mPivotZ in draw's 3D path when the Z pivot is nonzero, where it is combined
     * with a factor derived from the X and Y rotation angles.
     */
    private static final float CAMERA_PERSPECTIVIZE = 1.4f;


    /**
     * True only when a scene is attached and it supplies a Context; setCameraPerspective needs
     * this to read display metrics, and assertContext throws when it is false.
     */
    private final boolean hasContext() {
        return mScene != null && mScene.getContext() != null;
    }

    /**
     * Per-level drawing context passed down the tree: the culling rectangle, the 3D camera and the
     * running product of descendant alphas. States form a chain through mNext, one per nesting
     * depth that alters drawing state, and they all share one Temps, so a draw pass allocates no
     * scratch objects once the chain exists.
     */
    public static final class DrawingState {

        /**
         * Scratch Matrix and RectF that draw reuses for the per-node transform and for precise
         * culling bounds; every state in a chain shares them, so their contents hold only until
         * the next node overwrites them.
         */
        protected static final class Temps {
            protected Matrix mMatrix = new Matrix();
            protected RectF mRect = new RectF();
        }

        protected RectF mCullingArea;
        protected Camera mCamera3d;
        /**
         * Product of the descendant alphas of the ancestors that derived this state; drawSelf
         * multiplies the node's own paint alpha by it.
         */
        protected float mDescendantAlpha = 1.0f;
        protected Temps mTemps;
        /**
         * Cached state for the next depth, filled by createFrom, so each depth is allocated once
         * and then reused on every frame.
         */
        protected DrawingState mNext;

        public DrawingState() {
            mTemps = new Temps();
        }


        /**
         * Used only by createFrom, so that the new state shares the parent state's scratch
         * objects.
         */
        private DrawingState(Temps temps) {
            mTemps = temps;
        }

        /**
         * Fills and returns the cached next-level state instead of a new one. Siblings calling
         * this on the same parent state therefore overwrite each other's child state, which works
         * because each sibling's subtree finishes drawing before the next sibling starts.
         */
        public final DrawingState createFrom(Component c) {
            if (mNext == null) {
                mNext = new DrawingState(mTemps);
            }
            // An inherited camera takes precedence over c's own camera, so the outermost 3D
            // ancestor's camera is used throughout the chain; c's culling area, when it has one,
            // replaces the inherited area.
            mNext.mCamera3d = mCamera3d != null ? mCamera3d : c.mCamera3d;
            mNext.mCullingArea = c.mCullingArea != null ? c.mCullingArea : mCullingArea;
            // Alphas multiply down the tree: a component with descendant alpha 0.5 under a state
            // at 0.8 gives its subtree 0.4.
            mNext.mDescendantAlpha = c.mDescendantAlpha * mDescendantAlpha;
            return mNext;
        }
    }

    /**
     * Alpha multiplier for this node's subtree, carried through DrawingState; 1 leaves the subtree
     * unchanged.
     */
    protected float mDescendantAlpha;
    /**
     * Set by setDescendantAlpha, setCullingArea, setCullDescendants and 3D projection, after which
     * draw derives a child state for this node. None of the setters here clear it again.
     */
    protected boolean mAffectsDrawingState;
    /**
     * Screen-space rectangle that descendants are culled against; either fixed by setCullingArea
     * or refreshed on each draw from this node's drawn bounds.
     */
    protected RectF mCullingArea;
    protected boolean mClippingEnabled; 
    protected boolean mCullingEnabled;
    /**
     * Whether this node is currently culled, either from its own last culling test or because an
     * ancestor's culling pushed the value down.
     */
    protected boolean mCulled;
    /**
     * Takes effect only while mTransformMatrix exists; draw then culls with the transformed
     * bounding rectangle instead of the untransformed box.
     */
    protected boolean mPreciseCulling;
    /**
     * Canvas matrix captured at the start of drawSelf while mKeepTransformMatrix is set; null
     * otherwise.
     */
    protected Matrix mTransformMatrix;
    protected boolean mKeepTransformMatrix;
    /**
     * The node's own visibility flag. mVisible below is the effective value, which is true only
     * when this node and every ancestor are set to visible.
     */
    protected boolean mSetToVisible; 
    protected boolean mVisible;
    /**
     * Pivot as a fraction of the full size including padding; the default 0.5 centres the box on
     * (mX, mY).
     */
    protected float mPivotX;
    protected float mPivotY;
    protected float mPivotZ;
    /**
     * Projection mode: 3 creates a 3D camera for this subtree; 2 draws children flat on this
     * node's plane under an inherited camera.
     */
    protected int mProjection;
    protected float mRotationX;
    protected float mRotationY;
    protected float mRotationZ;
    protected float mScalingX;
    protected float mScalingY;


    /**
     * Created on first setProperty; values wrapped in WeakReference are unwrapped when read back.
     */
    protected HashMap<Object, Object> mProperties;
    /**
     * -1 is the unassigned id, and findById returns null for it instead of matching every
     * unassigned node.
     */
    protected int mId = -1;
    protected String mName;

    protected Camera mCamera3d;

    public Scene mScene;
    protected Component mParent;
    protected ArrayList<Component> mChildren;
    /**
     * Sort key used when the parent has sorting enabled; ascending order, and equal keys keep list
     * order.
     */
    protected float mOrder; 
    protected boolean mChildSortingEnabled; 
    /**
     * Null until prepareForDrawing or setPaint; without it drawSelf paints nothing and
     * setAlpha/getAlpha only warn.
     */
    protected Paint mPaint; 
    protected Paint mBackgroundPaint;
    protected boolean mHighQuality;

    protected float mX;
    protected float mY;
    protected float mZ;
    protected float mWidth;
    protected float mHeight;
    /**
     * Cached flags so draw can skip matrix and alpha work: set by setScaling, setRotation and
     * setAlpha/setPaint respectively.
     */
    protected boolean mScaled; 
    protected boolean mRotated; 
    protected boolean mTransparent; 

    /**
     * Integer.MIN_VALUE marks a node that has never been drawn; hasBeenDrawn and toString depend
     * on it.
     */
    protected int mDrawnLeft = Integer.MIN_VALUE;
    protected int mDrawnTop = Integer.MIN_VALUE;

    /**
     * Padding lies outside the content size mWidth/mHeight and enlarges getWidth/getHeight; the
     * inner margin lies inside the content size and shrinks the inner bounds.
     */
    protected RectF mPadding;
    protected RectF mInnerMargin;

    public ArrayList<ComponentModifier> mModifiers;
    protected ComponentListeners mComponentListeners;
    /**
     * Reused by iterator() when set, avoiding an allocation on every for-each loop.
     */
    protected ComponentIterator<Component> mFastIterator;

    /**
     * Once true, draw stops overwriting mCullingArea from the drawn bounds.
     */
    protected boolean mUserSetCullingArea;
    protected boolean mLayoutMirrored;
    protected boolean mPreventLayoutMirroring;

    /**
     * Scratch array for sortChildren, reused between calls and emptied after each use.
     */
    protected Component[] mSorted;
    protected int mDebugId;
    protected ComponentDebug mDebug;

    /**
     * Defaults: visible, centred pivot, unit scaling and descendant alpha, transparent until a
     * paint is set, and never drawn. When debugging is enabled, the component can take a unique
     * debug id and record where it was created, which toShortString reports.
     */
    public Component(Scene scene) {
        mScene = scene;
        mPadding = new RectF();
        mSetToVisible = true;
        mVisible = true;
        mPivotX = 0.5f;
        mPivotY = 0.5f;
        mScalingX = 1f;
        mScalingY = 1f;
        mDescendantAlpha = 1f;
        mTransparent = true;
        mDrawnLeft = Integer.MIN_VALUE;
        mDrawnTop = Integer.MIN_VALUE;
        if (FlixConfiguration.isDebugEnabled()) {
            if (FlixConfiguration.isComponentUniqueIdEnabled()) {
                mDebugId = ComponentDebug.getNextDebugId();
            }

            if (FlixConfiguration.isComponentOriginTraceEnabled()) {
                if (mDebug == null) {
                    mDebug = new ComponentDebug(this);
                }
                // Creating a Throwable without throwing it captures the constructor's stack trace,
                // which marks the creation site.
                mDebug.mComponentOriginTrace = new Throwable();
            }
        }
    }

    /**
     * Rewinds and returns the shared iterator when one is set, otherwise returns a new one; with
     * the shared iterator, two loops over the same component at the same time share one position.
     */
    @Override
    public Iterator<Component> iterator() {
        if (mFastIterator != null) {
            mFastIterator.reset();
            return mFastIterator;
        } else {
            return new ComponentIterator<Component>();
        }
    }

    /**
     * Index-based iterator over the outer component's mChildren. It snapshots the size at creation
     * or reset, so children appended during iteration are not visited, and remove keeps the index
     * and size in step with the list.
     */
    public final class ComponentIterator<T> implements Iterator<T>, Iterable<T> {
        private int mIndex;
        private int mSize;

        public ComponentIterator() {
            mSize = mChildren != null ? mChildren.size() : 0;
        }

        @Override
        public final boolean hasNext() {
            return mIndex < mSize;
        }

        @SuppressWarnings("unchecked")
        @Override
        public final T next() {
            // No check beyond ArrayList's own: calling this past the end throws
            // IndexOutOfBoundsException.
            return (T)mChildren.get(mIndex++);
        }

        @Override
        public final void remove() {
            // Remove the element last returned by next().
            mIndex--;
            // Stepping back first makes the next call to next return the element that slid into
            // the freed slot. With children A, B, C, after next returns A the index is 1; remove
            // sets it to 0, removes A through removeChildAt so childRemoved runs, drops the size
            // to 2, and next then returns B.
            removeChildAt(mIndex);
            mSize--;
        }

        @Override
        public final Iterator<T> iterator() {
            // Returns itself so it can drive a for-each loop; every such loop shares this one
            // cursor.
            return this;
        }

        /**
         * Re-reads the child count, so children added or removed since the last pass are taken
         * into account.
         */
        public final void reset() {
            mIndex = 0;
            mSize = mChildren != null ? mChildren.size() : 0;
        }
    }

    /**
     * Throws IllegalStateException with this component's description when no scene or Context is
     * available.
     */
    protected final void assertContext() {
        if (!hasContext()) {
            throw new IllegalStateException("A Scene with a Context must be provided." + print());
        }
    }

    public final Scene getScene() {
        return mScene;
    }

    public final Component getParent() {
        return mParent;
    }

    /**
     * Linear search through the parent's list; -1 when the component is detached.
     */
    public final int getIndexInParent() {
        if (mParent != null && mParent.mChildren != null) {
            return mParent.mChildren.indexOf(this);
        }
        return -1;
    }

    /**
     * Converts a 0..1 alpha to the paint's 0..255 value and keeps mTransparent in step, since
     * drawSelf checks that flag before painting. Without a paint it only warns and returns.
     */
    public void setAlpha(float alpha) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }

        if (mPaint == null) {
            FlixUsageWarnings.ComponentWarnings.notPreparedForDrawing(this);
            return;
        }

        // Values below the lower threshold become 0 and mark the node transparent, so 0.001 gives
        // 0. Values above the upper threshold become exactly 255. In between, 0.5 * 255 = 127.5
        // rounds to 128.
        if (alpha < 0.0019607844f) {
            mPaint.setAlpha(0);
            mTransparent = true;
        } else if (alpha > 0.9980392f) {
            mPaint.setAlpha(255);
            mTransparent = false;
        } else {
            mPaint.setAlpha(Math.round(alpha * 255));
            mTransparent = false;
        }

        // Listeners are notified only if change listeners are registered, which avoids the call on
        // every drawSelf pass that adjusts alpha.
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyAlphaChanged();
        }
    }

    /**
     * Reads back the quantised paint value, so after setAlpha(0.5) this returns 128/255, about
     * 0.502.
     */
    public final float getAlpha() {
        if (mPaint == null) {
            FlixUsageWarnings.ComponentWarnings.notPreparedForDrawing(this);
            return 0f;
        }
        return mPaint.getAlpha() * (1f/255f);
    }

    /**
     * Flags the drawing state only for alphas other than 1; setting the value back to 1 leaves the
     * flag on, and createFrom then multiplies by 1, which changes nothing.
     */
    public final void setDescendantAlpha(float alpha) {
        mDescendantAlpha = alpha;
        if (alpha != 1f) {
            mAffectsDrawingState = true;
        }
    }

    public final float getDescendantAlpha() {
        return mDescendantAlpha;
    }

    /**
     * Sets whether the transform matrix is captured on every draw. Without it, the matrix is
     * dropped.
     */
    public final void setKeepUpdatedTransformMatrix(boolean keep) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }
        mKeepTransformMatrix = keep;
        if (!keep) {
            // Without the matrix, draw also falls back from precise to box culling.
            mTransformMatrix = null;
        }
    }

    /**
     * Canvas matrix as of the last drawSelf, or null if keeping is off or the node has not been
     * drawn since keeping was enabled.
     */
    public final Matrix getTransformMatrix() {
        return mTransformMatrix;
    }

    /**
     * Rejects null, self and children that already have a parent; appends the child and hands it
     * to childAdded.
     */
    public void addChild(Component child) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalHierarchyModification(this);
        }

        if (child == null) {
            throw new IllegalArgumentException("Cannot add a null child. " + print());
        }

        if (child == this) {
            throw new IllegalStateException("Cannot add a component to itself. " + child.print());
        }

        if (child.mParent != null) {
            throw new IllegalStateException("Component already has a parent. " + child.print());
        }
        
        // NULL CHECK
        if (mChildren == null) {
            // The list is created on the first add with room for six children.
            mChildren = new ArrayList<Component>(6);
        }

        // Add component
        mChildren.add(child);

        // Sets the parent link, recomputes the child's visibility and culling, runs its onAddedTo
        // hook and notifies ancestors.
        childAdded(child); 
    }

    /**
     * The same checks as addChild; the index goes straight to ArrayList.add, so an index outside
     * 0..size throws IndexOutOfBoundsException after the validation.
     */
    public void addChildAt(int index, Component child) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalHierarchyModification(this);
        }

        if (child == null) {
            throw new IllegalArgumentException("Cannot add a null child. " + print());
        }

        if (child == this) {
            throw new IllegalStateException("Cannot add a component to itself. " + child.print());
        }

        if (child.mParent != null) {
            throw new IllegalStateException("Component already has a parent. " + child.print());
        }

        // NULL CHECK
        if (mChildren == null) {
            mChildren = new ArrayList<Component>(6);
        }

        // Add component
        mChildren.add(index, child); 

        childAdded(child); 
    }

    /**
     * Inserts one slot past 'after': with 'after' at index 2 the child goes to 3 and later
     * children shift right. The child is validated by addChildAt.
     */
    public final void addChildAfter(Component after, Component child) {
        if (after == null) {
            throw new IllegalArgumentException("Component 'after' must not be null. " + print());
        }

        int afterIndex = mChildren != null ? mChildren.indexOf(after) : -1;
        if (afterIndex == -1) {
            throw new IllegalStateException("Component 'after' is not a child. After: "
                + after.toShortString() + ". " + print());
        }

        afterIndex++;

        addChildAt(afterIndex, child);
    }

    /**
     * Inserts at the index of 'before', pushing 'before' and everything after it one place to the
     * right.
     */
    public final void addChildBefore(Component before, Component child) {
        if (before == null) {
            throw new IllegalArgumentException("Component 'before' must not be null." + print());
        }

        int beforeIndex = mChildren != null ? mChildren.indexOf(before) : -1;
        if (beforeIndex == -1) {
            throw new IllegalStateException("Component 'before' is not a child. Before: "
                + before.toShortString() + ". " + print());
        }

        addChildAt(beforeIndex, child);
    }

    public final boolean hasChildren() {
        return mChildren != null && !mChildren.isEmpty();
    }

    /**
     * Checks the parent link instead of scanning the list, so it runs in constant time.
     */
    public final boolean hasChild(Component child) {
        return (child.mParent == this);
    }

    /**
     * Walks up from the descendant through its parents; returns false when descendant is this
     * component itself.
     */
    public final boolean hasDescendant(Component descendant) {
        Component parent = descendant.mParent;
        while (parent != null) {
            if (parent == this) {
                return true;
            }
            parent = parent.mParent;
        }
        return false;
    }

    /**
     * Throws when no list exists; an index out of range fails in ArrayList.
     */
    public Component getChild(int index) {
        assertHasChildren();
        return mChildren.get(index);
    }

    /**
     * Returns a new list of the children of the receiving component, sorted by their order.
     * 
     * @return The components, or null if the component has no children.
     */
    public final List<Component> getChildrenSorted() {
        // Returns null when no list exists and an empty list when the children were all removed.
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }

        if (mChildren == null) {
            return null;
        }
        // Insertion-sorts into the shared mSorted buffer; the copy is taken before the buffer is
        // cleared.
        sortChildren();
        final Component children[] = mSorted;
        final int size = mChildren.size();
        List<Component> retList = new ArrayList<Component>(size);
        for (int i = 0; i < size; i++) {
            retList.add(children[i]);
        }
        // Emptying the shared buffer stops it from keeping references to children between calls.
        Arrays.fill(mSorted, null);
        return retList;
    }

    /**
     * Detaches from the parent only; mScene is left as it was. Returns false for a node with no
     * parent.
     */
    public final boolean removeFromScene() {
        if (mParent != null) {
            mParent.removeChild(this);
            return true;
        }
        return false;
    }

    /**
     * Returns the removed child's former index, or -1 when the list, the child or a match is
     * missing.
     */
    public final int removeChild(Component child) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalHierarchyModification(this);
        }

        if (mChildren == null || child == null) {
            return -1;
        }

        int index = mChildren.indexOf(child);
        if (index != -1) {
            mChildren.remove(index);
            childRemoved(child);
            return index;
        }

        return -1;
    }

    /**
     * Throws when no list exists; an out-of-range index fails in ArrayList before any
     * notification.
     */
    public Component removeChildAt(int index) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalHierarchyModification(this);
        }

        assertHasChildren();

        Component removed = mChildren.remove(index);

        childRemoved(removed);

        return removed;
    }

    /**
     * Removes only the direct children; each one keeps its own subtree.
     */
    public void clear() {
        clear(false, false);
    }

    /**
     * Removes the whole subtree level by level, each removed child first being detached and then
     * cleared itself.
     */
    public final void clearAllDescendants() {
        clear(true, false);
    }

    /**
     * Removes from the end so no elements shift, and each child goes through childRemoved before
     * its own subtree is cleared. Afterwards mChildren is null, so hasChildren is false and
     * getChild throws until a child is added. Both callers shown pass false for detachFromScene.
     */
    private void clear(boolean recursive, boolean detachFromScene) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalHierarchyModification(this);
        }

        if (mChildren != null) {
            for (int i = mChildren.size() - 1; i >= 0; i--) {
                Component removed = mChildren.remove(i);
                childRemoved(removed);
                if (detachFromScene) {
                    removed.mScene = null;
                }
                if (recursive) {
                    removed.clear(true, detachFromScene);
                }
            }
            mChildren = null;
        }
    }

    /**
     * Returns false when there is no list or old is not a child; otherwise the new child takes
     * old's index.
     */
    public final boolean replaceChild(Component old, Component newChild) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalHierarchyModification(this);
        }

        if (mChildren == null) {
            return false;
        }

        int index = mChildren.indexOf(old);
        if (index != -1) {
            replaceChildAt(index, newChild);
            return true;
        }
        return false;
    }

    /**
     * Swaps the child in place so the new child keeps the index; the old child is notified as
     * removed before the new one is notified as added.
     */
    public Component replaceChildAt(int index, Component replaceChild) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalHierarchyModification(this);
        }

        assertHasChildren();

        Component removed = mChildren.set(index, replaceChild);

        childRemoved(removed);
        childAdded(replaceChild);

        return removed;
    }

    public final int getNbrChildren() {
        return mChildren != null ? mChildren.size() : 0;
    }

    /**
     * Shifts each direct child's z through its overridable moveZ, so subclasses see the change.
     */
    public final void moveChildrenZ(float distance) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, distance);
        }

        final int size = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < size; i++) {
            mChildren.get(i).moveZ(distance);
        }
    }

    public void moveZ(float distance) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, distance);
        }

        mZ += distance;
    }

    public final void moveChildren(float dx, float dy) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, dx, dy);
        }

        final int size = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < size; i++) {
            mChildren.get(i).move(dx, dy);
        }
    }

    public void move(float dx, float dy) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, dx, dy);
        }

        mX += dx;
        mY += dy;
    }

    /**
     * Places the node so that the point at fraction (pivotPointX, pivotPointY) of its full size
     * lands on the given coordinates. With width 100, mPivotX 0.5, pivotPointX 0 and worldX 10: mX
     * = 10 - (0 - 0.5) * 100 = 60, and the left edge at 60 - 50 = 10.
     */
    public void setPosition(float worldX, float worldY, float pivotPointX, float pivotPointY) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, worldX, worldY);
        }

        final float width = getWidth();
        final float height = getHeight();
        mX = worldX - ((pivotPointX - mPivotX) * width);
        mY = worldY - ((pivotPointY - mPivotY) * height);
    }

    public void setPosition(float x, float y) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, x, y);
        }

        mX = x;
        mY = y;
    }

    public final void setPosition(float x, float y, float z) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, x, y, z);
        }

        mX = x;
        mY = y;
        mZ = z;
    }

    /**
     * Centres the inner bounds on the point, using inner width and inner height (getHeight(2))
     * instead of the full size. With inner width 80 and mPivotX 0, mX = centerX - 40.
     */
    public final void setPositionByInnerBounds(float centerX, float centerY) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, centerX, centerY);
        }

        mX = centerX - ((0.5f - mPivotX) * getInnerWidth());
        mY = centerY - ((0.5f - mPivotY) * getHeight(2));
    }

    public void setX(float x) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, x);
        }

        mX = x;
    }

    public void setY(float y) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, y);
        }

        mY = y;
    }

    public void setZ(float z) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, z);
        }

        mZ = z;
    }

    /**
     * Subtracts the ancestors' summed z (getWorldZ minus own z) so that the world z comes out at
     * worldZ: with ancestors summing to 30 and worldZ 100, z becomes 70.
     */
    public final void setWorldZ(float worldZ) {
        setZ(worldZ - (getWorldZ() - mZ));
    }

    public final float getX() {
        return mX;
    }

    public final float getY() {
        return mY;
    }

    public final float getZ() {
        return mZ;
    }

    /**
     * Sums mX from this node up to the root. Pivot offsets are not included, so this is the world
     * position of the node's anchor point.
     */
    public final float getWorldX() {
        float worldX = 0;
        Component child = this;

        while (child != null) {
            if (child != null) {
                worldX += child.mX;
                child = child.mParent;
            } else {
                if (FlixConfiguration.isDebugEnabled()) {
                    FlixUsageWarnings.ComponentWarnings.notAnAncestor(this);
                }
                break;
            }
        }

        return worldX;
    }

    public final float getWorldY() {
        float worldY = 0;
        Component child = this;

        while (child != null) {
            if (child != null) {
                worldY += child.mY;
                child = child.mParent;
            } else {
                if (FlixConfiguration.isDebugEnabled()) {
                    FlixUsageWarnings.ComponentWarnings.notAnAncestor(this);
                }
                break;
            }
        }

        return worldY;
    }

    public final float getWorldZ() {
        float worldZ = 0;
        Component child = this;

        while (child != null) {
            if (child != null) {
                worldZ += child.mZ;
                child = child.mParent;
            } else {
                if (FlixConfiguration.isDebugEnabled()) {
                    FlixUsageWarnings.ComponentWarnings.notAnAncestor(this);
                }
                break;
            }
        }

        return worldZ;
    }

    /**
     * Integer screen x of the content's top-left corner from the last draw, truncated by the int
     * cast; MIN_VALUE if the node was never drawn.
     */
    public final int getDrawnLeft() {
        return mDrawnLeft;
    }

    public final int getDrawnTop() {
        return mDrawnTop;
    }

    /**
     * Angles in degrees, as Camera and Matrix take them; mRotated is true when any axis is
     * nonzero, and draw uses it to skip rotation work.
     */
    public void setRotation(float rotationX, float rotationY, float rotationZ) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }
        mRotationX = rotationX;
        mRotationY = rotationY;
        mRotationZ = rotationZ;
        mRotated = rotationX != 0 || rotationY != 0 || rotationZ != 0;
    }

    public final float getRotationZ() {
        return mRotationZ;
    }

    public final float getRotationY() {
        return mRotationY;
    }

    public final float getRotationX() {
        return mRotationX;
    }

    /**
     * Applies the same factor to both axes.
     */
    public void setScaling(float scaling) {
        setScaling(scaling, scaling);
    }

    public void setScaling(float scalingX, float scalingY) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, scalingX, scalingY);
        }

        mScalingX = scalingX;
        mScalingY = scalingY;
        mScaled = scalingX != 1 || scalingY != 1;
    }

    /**
     * Returns the X factor only; after non-uniform scaling use getScalingY for the other axis.
     */
    public final float getScaling() {
        return mScalingX;
    }

    public final float getScalingY() {
        return mScalingY;
    }

    public final float getScalingX() {
        return mScalingX;
    }

    /**
     * Fractions of the full size including padding. Moving the pivot moves the drawn box relative
     * to (mX, mY).
     */
    public final void setPivotPoint(float x, float y) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }

        mPivotX = x;
        mPivotY = y;
    }

    public final float getPivotPointY() {
        return mPivotY;
    }

    public final float getPivotPointX() {
        return mPivotX;
    }

    /**
     * Offset from the anchor to the point at relativeX across the full width. With width 100 and
     * pivot 0.5, relativeX 0 gives -50 and 1 gives 50.
     */
    public final float getPointX(float relativeX) {
        return (relativeX - mPivotX) * getWidth();
    }

    /**
     * Starts at the full box's left edge (-pivot * full width). Type 2 steps past the left padding
     * and the inner left margin and then scales by the inner width; type 1 steps past the padding
     * and scales by mWidth; any other value falls back to the full box. With mWidth 80, padding
     * 10/10 and pivot 0.5, x is -50, so type 1 maps 0 to -40 and 1 to 40.
     */
    public final float getPointX(float relativeX, int boundsType) {
        float x = -mPivotX * getWidth();
        if (boundsType == 2) { // inner bounds
            return x + mPadding.left + getInnerMargin().left + relativeX * getInnerWidth();
        } else if (boundsType == 1) { // outer bounds
            return x + mPadding.left + relativeX * mWidth;
        } else {
            return getPointX(relativeX);
        }
    }

    /**
     * Vertical counterpart of getPointX(float), using the full height.
     */
    public final float getPointY(float relativeY) {
        return (relativeY - mPivotY) * getHeight();
    }

    /**
     * Vertical counterpart of getPointX(float, int), with the same bounds types applied to the top
     * padding, the inner top margin and the heights.
     */
    public final float getPointY(float relativeY, int boundsType) {
        float y = -mPivotY * getHeight();
        if (boundsType == 2) { // inner bounds
            return y + mPadding.top + getInnerMargin().top + relativeY * getHeight(2);
        } else if (boundsType == 1) { // outer bounds
            return y + mPadding.top + relativeY * mHeight;
        } else {
            return getPointY(relativeY);
        }
    }
    /**
     * Divides by the full width, so 25 px of a 100 px box gives 0.25; a zero width gives infinity
     * or NaN, which the debug check reports.
     */
    public final float convertPxToPivotX(float px) {
        float pivot = px / getWidth();
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, pivot);
        }
        return pivot;
    }

    public final float convertPxToPivotY(float px) {
        float pivot = px / getHeight();
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, pivot);
        }
        return pivot;
    }

    public final void setWidth(float width) {
        setSize(width, mHeight);
    }

    /**
     * Full width, padding included: mWidth 80 with 10 px padding on each side gives 100.
     */
    public final float getWidth() {
        return mWidth + mPadding.left + mPadding.right;
    }

    /**
     * Content width minus the inner margins; padding is not counted. The call creates the margin
     * object if it did not exist yet.
     */
    public final float getInnerWidth() {
        RectF innerMargin = getInnerMargin();
        return mWidth - innerMargin.left - innerMargin.right;
    }

    /**
     * Full width times the X scaling; createBitmap sizes the bitmap from it.
     */
    private float getTransformedWidth() {
        return getWidth() * mScalingX;
    }

    private float getTransformedHeight() {
        return getHeight() * mScalingY;
    }

    public final void setHeight(float height) {
        setSize(mWidth, height);
    }

    public final float getHeight() {
        return mHeight + mPadding.top + mPadding.bottom;
    }

    /**
     * Type 1 gives the content height, type 2 the content height minus the inner margins, and any
     * other value the full height with padding.
     */
    public final float getHeight(int boundsType) {
        if (boundsType == 1) { // outer bounds
            return mHeight;
        } else if (boundsType == 2) { // inner bounds
            RectF innerMargin = getInnerMargin();
            return mHeight - innerMargin.top - innerMargin.bottom;
        } else {
            return getHeight();
        }
    }

    /**
     * Listeners hear about the change only if one of the values actually changed. A NaN argument
     * always compares unequal, so it is stored and notified each time.
     */
    public void setSize(float width, float height) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, width, height);
        }

        if (width != mWidth || height != mHeight) {
            mWidth = width;
            mHeight = height;

            if (mComponentListeners != null && mComponentListeners.mNbrBoundsChangeListeners != 0) {
                mComponentListeners.notifySizeChanged(width, height);
            }
        }
    }

    public final void setPadding(float insetAll) {
        setPadding(insetAll, insetAll, insetAll, insetAll);
    }

    /**
     * Updates the shared RectF in place; getPadding returns that same object, so callers that edit
     * it change the padding directly.
     */
    public final void setPadding(float left, float top, float right, float bottom) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, left, top, right, bottom);
        }

        mPadding.set(left, top, right, bottom);
    }

    public final RectF getPadding() {
        return mPadding;
    }

    public final void setInnerMargin(float left, float top, float right, float bottom) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, left, top, right, bottom);
        }

        getInnerMargin().set(left, top, right, bottom);
    }

    public final void setInnerMargin(RectF innerMargin) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, innerMargin.left,
                    innerMargin.top, innerMargin.right, innerMargin.bottom);
        }

        getInnerMargin().set(innerMargin);
    }

    /**
     * Creates the margin object on first use and returns the live object, not a copy.
     */
    public final RectF getInnerMargin() {
        if (mInnerMargin == null) {
            mInnerMargin = new RectF();
        }
        return mInnerMargin;
    }

    public final void setSizeTo(Component other) {
        setSizeTo(other, false);
    }

    /**
     * With includeInsets, the other node's content size, inner margin and padding are all copied,
     * so the full sizes match. Without it, the other node's full size becomes this node's content
     * size and this node's own padding adds on top. For another node 80 wide with 10 px padding on
     * each side, false gives mWidth 100, and true gives mWidth 80 with the same padding.
     */
    public final void setSizeTo(Component other, boolean includeInsets) {
        if (other == null) {
            throw new IllegalStateException("Trying to set size to null component." + print());
        }

        if (includeInsets) {
            setSize(other.mWidth, other.mHeight);
        } else {
            setSize(other.getWidth(), other.getHeight());
        }
        if (includeInsets) {
            setInnerMargin(other.getInnerMargin());
            RectF padding = other.mPadding;
            if (FlixConfiguration.isDebugEnabled()) {
                FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
                FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, padding.left,
                        padding.top, padding.right, padding.bottom);
            }
            mPadding.set(padding);
        }
    }

    /**
     * Takes the parent's full size, padding included, as this node's content size.
     */
    public final void setSizeToParent() {
        Component parent = mParent;
        if (parent == null) {
            throw new IllegalStateException("Trying to set size to parent, but component has no parent." + print());
        }
        setSizeTo(parent);
    }

    /**
     * Uses the span of the visible descendants' boxes, so offsets between them don't matter; with
     * no children the size becomes 0 by 0.
     */
    public final void setSizeToChildren() {
        if (hasChildren()) {
            final RectF bounds = measureBounds();
            setSize(bounds.width(), bounds.height());
        } else {
            setSize(0, 0);
        }
    }

    /**
     * Scales the current size while keeping its aspect ratio: fill false fits inside the desired
     * box, fill true covers it. For 200x100 into 100x100 the ratios are 0.5 and 1, so fit gives
     * 100x50 and fill keeps 200x100.
     */
    public void setSizeToFit(float desiredWidth, float desiredHeight, boolean fill) {
        if (!(mWidth > 0 && mHeight > 0)) {
            // The current size can't be scaled, so use a square of the smaller desired dimension.
            if (FlixConfiguration.isDebugEnabled()) {
                FlixUsageWarnings.ComponentWarnings.setSizeToFitInvalid(this);
            }

            final float size = Math.min(desiredWidth, desiredHeight);
            setSize(size, size);
            return;
        }
        
        float widthRatio = desiredWidth / mWidth;
        float heightRatio = desiredHeight / mHeight;

        float scale = fill ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio);

        if (scale < 0 || Float.isInfinite(scale) || Float.isNaN(scale)) {
            // Desired width or height can't be negative and sanity check that we
            // don't set infinite or nan widths or heights.
            return;
        }

        float resultWidth = mWidth * scale;
        float resultHeight = mHeight * scale;
        setSize(resultWidth, resultHeight);
    }

    /**
     * Uses the larger ratio so the scaled box covers the desired area: 200x100 into 100x100 gives
     * max(0.5, 1) = 1. A zero width or height leaves the scaling unchanged.
     */
    public final void setScalingToFit(float desiredWidth, float desiredHeight) {
        float width = getWidth();
        float height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        float scale = Math.max(desiredWidth / width, desiredHeight / height);
        setScaling(scale);
    }

    /**
     * Scales each axis on its own, so the aspect ratio can change: 200x100 to 100x100 gives 0.5
     * and 1.
     */
    public final void setScalingToSize(float desiredWidth, float desiredHeight) {
        float width = getWidth();
        float height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        setScaling(desiredWidth / width, desiredHeight / height);
    }

    /**
     * Does nothing when the flag is unchanged; otherwise the effective visibility is recomputed
     * and pushed down the subtree.
     */
    public final void setVisible(boolean visible) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }
        if (visible != mSetToVisible) {
            mSetToVisible = visible;
            updateVisibility();
        }
    }

    /**
     * Effective visibility, which also depends on the ancestors, not just this node's own flag.
     */
    public final boolean isVisible() {
        return mVisible;
    }

    public final boolean isSetToVisible() {
        return mSetToVisible;
    }

    /**
     * Result of the last culling test, or the value an ancestor pushed down.
     */
    public final boolean isCulled() {
        return mCulled;
    }

    public void setHighQuality(boolean highQuality) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }
        mHighQuality = highQuality;
    }

    /**
     * When enabled, drawChildren sorts by mOrder on every draw; the child list itself is never
     * reordered.
     */
    public final void setSortingEnabled(boolean enabled) {
        mChildSortingEnabled = enabled;
    }

    /**
     * Takes effect at the parent's next sorted draw; the child's index in the list is unchanged.
     */
    public final void setOrder(float order) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }

        mOrder = order;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyOrderSet();
        }
    }

    public final boolean hasBeenDrawn() {
        return mDrawnLeft != Integer.MIN_VALUE;
    }

    /**
     * Fixed screen-space rectangle for descendants; mUserSetCullingArea stops draw from replacing
     * it with the drawn bounds.
     */
    public final void setCullingArea(float l, float t, float r, float b) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }

        mUserSetCullingArea = true;
        if (mCullingArea == null) {
            mCullingArea = new RectF();
        }
        mCullingArea.set(l, t, r, b);
        mAffectsDrawingState = true;
    }

    /**
     * Creates an empty area, which draw refills from this node's drawn box on each pass unless an
     * explicit area was set.
     */
    public void setCullDescendants() {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }

        if (mCullingArea == null) {
            mCullingArea = new RectF();
        }
        mAffectsDrawingState = true;
    }

    /**
     * Returns early when the mode is unchanged, so an existing camera keeps its perspective.
     * Switching to 3 creates a new Camera at perspective 1; any other value drops the camera, but
     * the drawing-state flag stays set.
     */
    public void setCameraProjection(int projection) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }

        if (projection == mProjection) {
            return;
        }
        mProjection = projection;
        if (projection == 3) { // 3d projection
            mCamera3d = new Camera();
            setCameraPerspective(1f);
            mAffectsDrawingState = true;
        } else {
            mCamera3d = null;
        }
    }

    /**
     * Distance = SCREEN_DISTANCE * density / densityDpi / perspective, so a larger perspective
     * brings the camera closer. With density 2 at 320 dpi: 6200 * 2 / 320 = 38.75 at perspective 1
     * and 19.375 at 2. Perspectives below 0.00001 are clamped to avoid dividing by zero. Without a
     * 3D camera the call has no effect.
     */
    public void setCameraPerspective(float perspective) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }

        if (mCamera3d != null) {
            float dpiAdjustment = 1;
            if (hasContext()) {
                DisplayMetrics metrics = mScene.getContext().getResources().getDisplayMetrics();
                dpiAdjustment = metrics.density / metrics.densityDpi;
            }

            float screenDistance = SCREEN_DISTANCE * dpiAdjustment;

            float p = perspective < 0.00001f ? 0.00001f : perspective;
            float d = screenDistance / p;
            mCamera3d.setLocation(0, 0, d);
        }
    }

    public void setCullingEnabled(boolean enabled) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }
        mCullingEnabled = enabled;
    }

    /**
     * Enabling prepares a paint so that draw's untransformed path, which needs a paint, matrix
     * keeping or debug borders, takes the branch that clips.
     */
    public void setClippingEnabled(boolean enabled) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }

        if (enabled) { 
            prepareForDrawing();
        }
        mClippingEnabled = enabled;
    }

    public final boolean isPreparedForDrawing() {
        return mPaint != null;
    }

    /**
     * Creates an anti-aliased, bitmap-filtering paint only if none exists, so a paint set earlier
     * is kept.
     */
    public void prepareForDrawing() {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }

        if (mPaint == null) {
            setPaint(new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)); 
        }
    }

    /**
     * Transparency follows the paint's own alpha: a paint with alpha 0 leaves the node undrawn
     * until setAlpha raises it.
     */
    public void setPaint(Paint paint) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }

        mPaint = paint;
        mTransparent = mPaint.getAlpha() == 0;
    }

    public final Paint getPaint() {
        return mPaint;
    }

    /**
     * Colour 0 only clears an existing background paint. Later drawBackground calls then compute
     * an alpha of 0 and draw nothing. Any other colour first makes sure the main paint exists,
     * because drawSelf draws nothing without it.
     */
    public void setBackgroundColor(int color) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }

        if (color == 0) {
            if (mBackgroundPaint != null) {
                mBackgroundPaint.setColor(0);
            }
        } else {
            prepareForDrawing();
            if (mBackgroundPaint == null) {
                mBackgroundPaint = new Paint();
            }
            mBackgroundPaint.setColor(color);

            if (FlixConfiguration.isDebugEnabled()) {
                if (mBackgroundPaint.getAlpha() == 0) {
                    FlixUsageWarnings.ComponentWarnings.backgroundColorAlphaZero(
                        this, mBackgroundPaint.getColor());
                }
            }
        }
    }

    /**
     * Clips to the content box, 0..mWidth by 0..mHeight, in canvas space that each caller has
     * already moved to the content's top-left corner, so padding falls outside the clip.
     */
    private void setupClipping(Canvas canvas) {
        final float width = mWidth;
        final float height = mHeight;
        float left = 0, right, top = 0, bottom;
        right = width;
        bottom = height;
        canvas.clipRect(left, top, right, bottom);
    }

    /**
     * The canvas origin is expected at this node's anchor; x and y carry the accumulated screen
     * origin for the children's culling. Each caller checks mChildren for null first, because both
     * branches read its size.
     */
    protected final void drawChildren(Canvas canvas, float x, float y, DrawingState state) {
        if (mChildSortingEnabled) {
            sortChildren();
            final int size = mChildren.size();
            final Component children[] = mSorted;
            for (int i = 0; i < size; i++) {
                Component child = children[i];
                child.draw(canvas, x, y, state);
            }
            // Empties the shared buffer so it holds no references to children until the next sort.
            Arrays.fill(mSorted, null);
        } else {
            final ArrayList<Component> children = mChildren;
            final int size = children.size();
            for (int i = 0; i < size; i++) {
                Component child = children.get(i);
                child.draw(canvas, x, y, state);
            }
        }
    }

    /**
     * Copies the children into the reusable mSorted array and insertion-sorts them by ascending
     * mOrder. An element only moves past strictly larger orders, so equal orders keep list order.
     * The buffer is reallocated when it is too small or more than four times the needed size.
     */
    private void sortChildren() {
        final int size = mChildren.size();
        if (mSorted == null || mSorted.length < size || mSorted.length > size * 4) {
            mSorted = new Component[size];
        }
        // Where the buffer is longer than the list, toArray puts null just past the last child;
        // the loops below stop at size and never read that slot.
        mChildren.toArray(mSorted);
        final Component children[] = mSorted;

        // Orders 3, 1, 2: at i=1, 1 < 3 shifts 3 right and 1 lands at 0, giving 1, 3, 2; at i=2, 2
        // < 3 shifts 3 and the scan stops at 1, giving 1, 2, 3.
        for (int i = 1; i < size; i++) {
            Component c = children[i];
            float o = c.mOrder;
            if (o >= children[i - 1].mOrder) {
                continue;
            }
            children[i] = children[i - 1];
            int j = i - 2;
            while (j >= 0) {
                if (o >= children[j].mOrder) {
                    break;
                }
                children[j + 1] = children[j];
                j--;
            }
            children[j + 1] = c;
        }
    }

    /**
     * A rectangle is culled only when it lies entirely beyond one edge of the area; touching an
     * edge counts as visible, and no area means never culled. When the result changes, it is
     * stored on this node and pushed down to the subtree.
     */
    private boolean cull(float l, float t, float r, float b, RectF area) {
        boolean culled = false;

        if (area != null) {
            if (l > area.right) {
                culled = true;
            } else if (t > area.bottom) {
                culled = true;
            } else if (r < area.left) {
                culled = true;
            } else if (b < area.top) {
                culled = true;
            }
        }

        if (culled != mCulled) {
            cullingChanged(culled);
            dispatchCullingChanged(culled);
        }
        return culled;
    }

    /**
     * Culling a node culls every descendant. Un-culling clears only descendants that don't cull
     * themselves, because those run their own test in their own draw (draw tests whenever mCulled
     * is set). The recursion covers every child either way.
     */
    private void dispatchCullingChanged(boolean culled) {
        int size = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < size; i++) {
            Component c = mChildren.get(i);
            if (culled || !c.mCullingEnabled) {
                c.cullingChanged(culled);
            }
            c.dispatchCullingChanged(culled);
        }
    }

    /**
     * Captures the canvas matrix before painting so it reflects this node's complete transform.
     * Painting happens only with a paint and a non-transparent alpha.
     */
    protected void drawSelf(Canvas canvas, DrawingState state) {
        if (mKeepTransformMatrix) {
            if (mTransformMatrix == null) {
                mTransformMatrix = new Matrix();
            }
            canvas.getMatrix(mTransformMatrix);
        }

        if (!mTransparent && mPaint != null) {
            // Below the near-opaque threshold the inherited alpha multiplies the node's own: own
            // 0.8 under 0.5 draws at 0.4, then 0.8 is restored. The temporary change goes through
            // setAlpha, so alpha listeners are notified twice per draw.
            if (state.mDescendantAlpha < 0.9980392f) {
                float currentAlpha = getAlpha();
                float alpha = currentAlpha * state.mDescendantAlpha;
                if (alpha > 0) {
                    setAlpha(alpha);
                    // In this branch a background with colour 0 is skipped outright; in the opaque
                    // branch drawBackground runs and draws nothing because its alpha is 0.
                    if (mBackgroundPaint != null && mBackgroundPaint.getColor() != 0) {
                        drawBackground(canvas);
                    }
                    onDraw(canvas);
                    setAlpha(currentAlpha);
                }
            } else {
                if (mBackgroundPaint != null) {
                    drawBackground(canvas);
                }
                onDraw(canvas);
            }
        }

        if (FlixConfiguration.isDebugEnabled()) {
            boolean hasBorders = ComponentDebug.sDebugRenderAllBorders
                || (mDebug != null
                    && (mDebug.isRenderingBorders() || mDebug.isRenderingCullingArea()));
            if (hasBorders) {
                if (ComponentDebug.sDebugRenderAllBorders || mDebug.isRenderingBorders()) {
                    ComponentDebug.renderDebug(this, canvas);
                }

                if (mDebug != null && mDebug.isRenderingCullingArea()) {
                    ComponentDebug.renderCullingArea(this, canvas);
                }
            }
        }
    }

    /**
     * Scales the background's own alpha by the node's current alpha and then restores it: 200 at
     * node alpha 0.5 draws at 100. Only the content box is filled, padding excluded.
     */
    private void drawBackground(Canvas canvas) {
        int alpha = mBackgroundPaint.getAlpha();
        int backgroundAlpha = (int) Math.round(alpha * getAlpha());
        if (backgroundAlpha > 0) {
            mBackgroundPaint.setAlpha(backgroundAlpha);
            canvas.drawRect(0, 0, mWidth, mHeight, mBackgroundPaint);
            mBackgroundPaint.setAlpha(alpha);
        }
    }

    /**
     * Called with the canvas origin at the content's top-left corner and the paint already set to
     * the effective alpha.
     */
    public void onDraw(Canvas canvas) {
        // Do nothing, subclasses override
    }

    /**
     * Measures the X scale the camera would apply at depth z by translating inside a save/restore
     * pair and reading MSCALE_X; returns 1 without a camera. Each call allocates a Matrix and an
     * array.
     */
    public final float getCameraPerspectiveScaling(float z) {
        if (mCamera3d != null) {
            Matrix matrix = new Matrix();
            mCamera3d.save();

            mCamera3d.translate(0, 0, z);
            mCamera3d.getMatrix(matrix);

            mCamera3d.restore();

            float[] v = new float[9];
            matrix.getValues(v);

            return v[Matrix.MSCALE_X];
        }

        return 1f;
    }

    /**
     * Renders the node and its subtree into a new ARGB_8888 bitmap sized to the scaled full size,
     * rounded up; returns null when either side comes to 0.
     */
    public final Bitmap createBitmap() {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }

        final int width = (int) Math.abs(Math.ceil(getTransformedWidth()));
        final int height = (int) Math.abs(Math.ceil(getTransformedHeight()));
        if (width <= 0 || height <= 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Temporarily place the component so that its top-left corner is at the bitmap origin.
        final float x = mPivotX * getTransformedWidth();
        // With scaled width 150 and pivot 0.5, x is 75, which puts the scaled box's left edge at
        // 0.
        final float y = mPivotY * getTransformedHeight();
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, x, y);
        }

        final float oldX = mX;
        final float oldY = mY;
        mX = x;
        mY = y;
        // The scene's drawing state and this node's drawn corner and culling flags are updated to
        // bitmap coordinates until the next regular draw.
        draw(canvas);
        mX = oldX;
        mY = oldY;
        return bitmap;
    }

    /**
     * Entry point for drawing a root. A hidden node is forced visible for this one pass and its
     * flags are restored afterwards. It uses the scene's shared state, or a fresh state when there
     * is no scene; a scene that returns a null state draws nothing.
     */
    public final void draw(Canvas canvas) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }

        final boolean visible = mVisible;
        final boolean setToVisible = mSetToVisible;
        if (!visible) {
            // setVisible(true) lets the recursive draw pass its own-flag check; writing mVisible
            // directly covers a node that is hidden only by an ancestor.
            setVisible(true);
            mVisible = true;
        }
        DrawingState state = mScene != null ? mScene.getDrawingState() : new DrawingState();
        if (state != null) {
            draw(canvas, 0f, 0f, state);
        }
        // Restores the caller's own flag, then forces the effective flag back to false, since this
        // node's draw was called for an invisible node.
        if (!visible) {
            setVisible(setToVisible);
            mVisible = false;
        }
    }

    /**
     * The canvas is expected to sit at the parent's anchor, while originX/originY accumulate the
     * ancestors' anchor positions in screen space. Every path leaves the canvas as it found it,
     * either through save/restore or by translating back.
     */
    public void draw(Canvas canvas, float originX, float originY, DrawingState state) {
        // Only the node's own flag is checked here; a hidden ancestor has already stopped the
        // recursion.
        if (!mSetToVisible) {
            return;
        }
    
        float translationX = mX;
        float translationY = mY;

        originX += translationX;
        originY += translationY;

        // Offset from the anchor to the content's top-left corner: back by the pivot's share of
        // the full size, then forward past the left padding. With mWidth 80, padding 10/10 and
        // pivot 0.5: -50 + 10 = -40.
        float screenOffsetX = -mPivotX * (mWidth + mPadding.left + mPadding.right) + mPadding.left;
        float screenOffsetY = -mPivotY * (mHeight + mPadding.top + mPadding.bottom) + mPadding.top;

        // Screen position of the top-left corner, used for culling.
        mDrawnLeft = (int)(originX + screenOffsetX);
        mDrawnTop = (int)(originY + screenOffsetY);

        DrawingState childState;
        // The automatic culling area is refreshed from this frame's drawn box before the child
        // state is derived, so descendants are culled against where this node is now.
        if (mAffectsDrawingState) {
            if (!mUserSetCullingArea && mCullingArea != null) {
                // Uses the untransformed content box, which ignores scaling and rotation.
                mCullingArea.set(mDrawnLeft, mDrawnTop, mDrawnLeft + mWidth, mDrawnTop + mHeight);
            }

            // The derived state includes this node's own culling area, so the culling test below
            // compares this node against it too.
            childState = state.createFrom(this);
        } else {
            childState = state;
        }

        // Cull
        if (mCullingEnabled || mCulled) {
            // Precise culling uses the transformed bounding rectangle, which depends on the matrix
            // captured by an earlier drawSelf.
            if (mTransformMatrix != null && mPreciseCulling) {

                RectF rect = childState.mTemps.mRect;
                ComponentTransform.calculateComponentBoundingRectOnScreen(this, rect);
                if (cull(rect.left, rect.top, rect.right, rect.bottom, childState.mCullingArea)) {
                    return;
                }
            } else {
                // Box culling uses the content box from the drawn corner, without padding or
                // transforms.
                float left = mDrawnLeft;
                float top = mDrawnTop;
                float right = mDrawnLeft + mWidth;
                float bottom = mDrawnTop + mHeight;
                if (cull(left, top, right, bottom, childState.mCullingArea)) {
                    return;
                }
            }
        }

        // The camera comes from the state, so it is the outermost 3D ancestor's camera, or this
        // node's own.
        final Camera camera3d = childState.mCamera3d;

        if (camera3d != null) {
            final Matrix matrix = childState.mTemps.mMatrix;

            camera3d.save();

            // Without a Z pivot the camera moves to the position, with y negated because the
            // camera's y axis points up, and to depth mZ, then rotates in Z, Y, X order with the Y
            // angle negated.
            if (mPivotZ == 0) {
                camera3d.translate(translationX, -translationY, mZ);
                if (mRotated) {
                    if (mRotationZ != 0) {
                        camera3d.rotateZ(mRotationZ);
                    }
                    if (mRotationY != 0) {
                        camera3d.rotateY(-mRotationY);
                    }
                    if (mRotationX != 0) {
                        camera3d.rotateX(mRotationX);
                    }
                }
            } else {
                // With a Z pivot, the node first moves along z by mPivotZ times a factor from the
                // X and Y angles, is rotated, and then moves forward by mPivotZ. At zero rotation
                // cos 0 * sin(-90°) = -1, so the first translate uses mZ + 1.4 * mPivotZ.
                final float perspectivize = (float) (Math.cos(mRotationX * (Math.PI / 180))
                    * Math.sin((-90 - mRotationY) * (Math.PI / 180)));

                camera3d.translate(translationX, -translationY,
                    mZ - mPivotZ * CAMERA_PERSPECTIVIZE * perspectivize);
                if (mRotated) {
                    if (mRotationZ != 0) {
                        camera3d.rotateZ(mRotationZ);
                    }
                    if (mRotationY != 0) {
                        camera3d.rotateY(-mRotationY);
                    }
                    if (mRotationX != 0) {
                        camera3d.rotateX(mRotationX);
                    }
                }
                camera3d.translate(0, 0, mPivotZ);
            }

            // Because preScale and preTranslate are applied after the camera matrix is read, the
            // content offset acts first, then the scaling, then the camera transform.
            camera3d.getMatrix(matrix);

            if (mScaled) {
                matrix.preScale(mScalingX, mScalingY);
            }

            matrix.preTranslate(screenOffsetX, screenOffsetY);

            canvas.save();
            canvas.concat(matrix);
            drawSelf(canvas, childState);

            if (mProjection == 2) { // children are drawn flat on this component's plane
                // Popping the camera here removes this node's transform from the camera before the
                // children draw, and clearing the state's camera sends the children down the 2D
                // paths inside the canvas matrix already concatenated. The camera is put back
                // afterwards for siblings.
                camera3d.restore();

                if (mChildren != null) {
                    if (mClippingEnabled) {
                        setupClipping(canvas);
                    }
                    // Undoes the content offset so children are placed relative to this node's
                    // anchor.
                    canvas.translate(-screenOffsetX, -screenOffsetY);
                    childState.mCamera3d = null;
                    drawChildren(canvas, originX, originY, childState);
                    childState.mCamera3d = camera3d;
                }

                canvas.restore();
            } else {
                if (FlixConfiguration.isDebugEnabled() && mClippingEnabled) {
                    FlixUsageWarnings.ComponentWarnings.clippingNotSupportedIn3d(this);
                }

                canvas.restore();

                if (mChildren != null) {
                    if (FlixConfiguration.isDebugEnabled() && mScaled) {
                        FlixUsageWarnings.ComponentWarnings.scalingChildrenNotSupportedIn3d(this);
                    }

                    drawChildren(canvas, originX, originY, childState);
                }

                camera3d.restore();
            }
        } else if (mScaled || mRotationZ != 0) {
            if (FlixConfiguration.isDebugEnabled()
                && (mZ != 0 || mRotationX != 0 || mRotationY != 0)) {
                FlixUsageWarnings.ComponentWarnings.projectionShouldBe3d(this);
            }

            // Builds offset to the content corner, then scaling and rotation about the anchor,
            // then the move to the position. The negated angle turns a positive mRotationZ
            // counterclockwise on the y-down canvas.
            Matrix matrix = childState.mTemps.mMatrix;
            matrix.setTranslate(screenOffsetX, screenOffsetY);
            if (mScaled) {
                matrix.postScale(mScalingX, mScalingY);
            }
            if (mRotated) {
                matrix.postRotate(-mRotationZ);
            }
            matrix.postTranslate(translationX, translationY);
            
            canvas.save();
            canvas.concat(matrix);

            if (mClippingEnabled) {
                setupClipping(canvas);
            }

            drawSelf(canvas, childState);

            if (mChildren != null) {
                // Children are placed relative to the anchor but stay inside this node's scaling
                // and rotation.
                canvas.translate(-screenOffsetX, -screenOffsetY);
                drawChildren(canvas, originX, originY, childState);
            }
            
            canvas.restore();
        } else {
            if (FlixConfiguration.isDebugEnabled()
                && (mZ != 0 || mRotationX != 0 || mRotationY != 0)) {
                FlixUsageWarnings.ComponentWarnings.projectionShouldBe3d(this);
            }

            // Debug borders force the full path below, so drawSelf runs even without a paint.
            boolean debugBordersEnabled = FlixConfiguration.isDebugEnabled()
                && (ComponentDebug.sDebugRenderAllBorders
                    || (mDebug != null
                        && (mDebug.isRenderingBorders() || mDebug.isRenderingCullingArea())));

            // A node with nothing to paint, no matrix to keep and no debug overlay skips drawSelf
            // and only shifts the canvas for its children.
            if (mPaint != null || mKeepTransformMatrix || debugBordersEnabled) {
                if (mClippingEnabled) {
                    // Clipping needs save/restore because a clip cannot be undone by translating
                    // back.
                    canvas.save();
                    canvas.translate(translationX + screenOffsetX, translationY + screenOffsetY);

                    setupClipping(canvas);
                    drawSelf(canvas, childState);

                    if (mChildren != null) {
                        canvas.translate(-screenOffsetX, -screenOffsetY);
                        drawChildren(canvas, originX, originY, childState);
                    }

                    canvas.restore();
                } else {
                    // Without clipping the canvas is restored by exact inverse translations, which
                    // avoids a save/restore pair per node.
                    canvas.translate(translationX + screenOffsetX, translationY + screenOffsetY);
                    drawSelf(canvas, childState);

                    if (mChildren != null) {
                        canvas.translate(-screenOffsetX, -screenOffsetY);
                        drawChildren(canvas, originX, originY, childState);
                        canvas.translate(-translationX, -translationY);
                    } else {
                        canvas.translate(-screenOffsetX - translationX, -screenOffsetY - translationY);
                    }
                }
            } else {
                if (mChildren != null) {
                    // A zero position skips both translations.
                    if (translationX != 0 || translationY != 0) {
                        canvas.translate(translationX, translationY);
                        drawChildren(canvas, originX, originY, childState);
                        canvas.translate(-translationX, -translationY);
                    } else {
                        drawChildren(canvas, originX, originY, childState);
                    }
                }
            }
        }
    }

    /**
     * Stores the value as given; passing a WeakReference makes it weakly held, since reads unwrap
     * it. Null values are allowed, so hasProperty can tell a key set to null from a missing key.
     */
    public final void setProperty(Object propertyKey, Object propertyValue) {
        if (mProperties == null) {
            mProperties = new HashMap<Object, Object>();
        }
        mProperties.put(propertyKey, propertyValue);

        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyPropertySet();
        }
    }

    /**
     * Sets the key with a null value, which works as a flag for hasProperty.
     */
    public final void setProperty(Object propertyKey) {
        setProperty(propertyKey, null);
    }

    /**
     * Returns the unwrapped value, or null when the key is absent or its WeakReference has been
     * cleared; listeners are notified only when a key was actually removed.
     */
    public final <T> T removeProperty(Object propertyKey) {
        if (mProperties == null || !mProperties.containsKey(propertyKey)) {
            return null;
        }

        Object remove = getRefValue(mProperties.remove(propertyKey));
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyPropertyRemoved();
        }
        return (T)remove;
    }

    /**
     * Returns the referent of a WeakReference, which may already be null, and returns any other
     * value unchanged.
     */
    private static Object getRefValue(Object refObject) {
        if (! (refObject instanceof WeakReference<?>)) {
            return refObject;
        }
        return ((WeakReference<?>)refObject).get();
    }

    /**
     * The unchecked cast means a wrong type fails with ClassCastException where the caller assigns
     * the result.
     */
    @SuppressWarnings("unchecked")
    public final <T> T getProperty(Object propertyKey) {
        if (mProperties == null) {
            return null;
        }
        return (T)getRefValue(mProperties.get(propertyKey));
    }
    /**
     * The default is used only when the key is absent; a key stored with null, or with a cleared
     * reference, returns null.
     */
    public final <T> T getProperty(Object propertyKey, T propertyValue) {
        if (mProperties == null || !mProperties.containsKey(propertyKey)) {
            return propertyValue;
        }
        return this.<T>getProperty(propertyKey);
    }

    public final boolean hasProperty(Object key) {
        return mProperties == null ? false : mProperties.containsKey(key);
    }

    /**
     * Creates the listener holder on first access; before that, every notification in this class
     * is skipped.
     */
    public final ComponentListeners getListeners() {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(this);
        }

        if (mComponentListeners == null) {
            mComponentListeners = new ComponentListeners();
        }
        return mComponentListeners;
    }

    /**
     * Returns this component cast to the caller's expected type, so the call can be chained.
     */
    public final <T extends Component> T setName(String name) {
        mName = name;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyNameChanged();
        }
        return (T)this;
    }

    public final String getName() {
        return mName;
    }

    public final <T extends Component> T setId(int id) {
        mId = id;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyIdChanged(id);
        }
        return (T)this;
    }

    public final int getId() {
        return mId;
    }

    /**
     * Starting at -mX, -mY cancels this node's own position, so the result is in this node's space
     * relative to its anchor. It covers the visible children and their descendants but not this
     * node's own box, and it is all zeros when nothing was measured.
     */
    public final RectF measureBounds() {
        return measureBounds(false, null, -mX, -mY);
    }

    /**
     * With accumulate, the measurement starts from this node's own box at the given offset, so a
     * nested subtree includes its root. The shared rect is written and returned, and a caller
     * reads it back after each call.
     */
    private RectF measureBounds(boolean accumulate , RectF rect, float x, float y) {
        if (rect == null) {
            rect = new RectF();
        }

        float left, top, right, bottom;
        float childLeft, childTop, childRight, childBottom;

        if (accumulate) {
            left = x + mX + getPointX(0);
            top = y + mY + getPointY(0);
            right = x + mX + getPointX(1);
            bottom = y + mY + getPointY(1);
        } else {
            left = Float.POSITIVE_INFINITY;
            top = Float.POSITIVE_INFINITY;
            right = Float.NEGATIVE_INFINITY;
            bottom = Float.NEGATIVE_INFINITY;
        }

        x += mX;
        y += mY;

        int size = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < size; i++) {
            Component child = mChildren.get(i);
            // Children whose own flag is off are skipped together with their whole subtree.
            if (child.mSetToVisible) {
                if (child.mChildren != null && child.mChildren.size() != 0) {
                    // The recursion overwrites the shared rect with the child's subtree box, which
                    // is read back right after.
                    child.measureBounds(true, rect, x, y);
                    childLeft = rect.left;
                    childTop = rect.top;
                    childRight = rect.right;
                    childBottom = rect.bottom;
                } else {
                    // A leaf contributes its full box with padding: at mX 10, width 100 and pivot
                    // 0.5 it spans -40 to 60 relative to this node.
                    childLeft = x + child.mX + child.getPointX(0f);
                    childTop = y + child.mY + child.getPointY(0f);
                    childRight = x + child.mX + child.getPointX(1f);
                    childBottom = y + child.mY + child.getPointY(1f);
                }
                if (childLeft < left) {
                    left = childLeft;
                }
                if (childTop < top) {
                    top = childTop;
                }
                if (childRight > right) {
                    right = childRight;
                }
                if (childBottom > bottom) {
                    bottom = childBottom;
                }
            }
        }

        // Nothing was measured.
        if (left == Float.POSITIVE_INFINITY) {
            left = top = 0;
            right = bottom = 0;
        }

        rect.set(left, top, right, bottom);
        return rect;
    }

    /**
     * All direct children are checked before any descending, then each child's subtree is searched
     * in list order and the first match wins. This node's own id is never tested.
     */
    @SuppressWarnings("unchecked")
    public final <T extends Component> T findById(int id) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.usingFindInBackgroundThread(this);
        }

        // -1 is the default id, so matching it would return the first unassigned node.
        if (id == -1) {
            return null;
        }

        ArrayList<Component> children = mChildren;
        final int size = children != null ? mChildren.size() : 0;
        
        for (int i = 0; i < size; i++) {
            Component c = mChildren.get(i);
            if (id == c.mId) {
                return (T) c;
            }
        }

        for (int i = 0; i < size; i++) {
            Component c = mChildren.get(i).findById(id);
            if (c != null) {
                return (T) c;
            }
        }

        return null;
    }

    /**
     * The same search order as findById; names are compared with equals, so a child with a null
     * name never matches.
     */
    @SuppressWarnings("unchecked")
    public final <T extends Component> T findByName(String componentName) {
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.usingFindInBackgroundThread(this);
        }

        if (componentName == null) {
            return null;
        }

        ArrayList<Component> children = mChildren;
        final int size = children != null ? mChildren.size() : 0;
        
        for (int i = 0; i < size; i++) {
            Component c = mChildren.get(i);
            if (componentName.equals(c.mName)) {
                return (T) c;
            }
        }

        for (int i = 0; i < size; i++) {
            Component c = mChildren.get(i).findByName(componentName);
            if (c != null) {
                return (T) c;
            }
        }

        return null;
    }

    /**
     * Walks up the parent chain looking for the scene object itself, which compiles because Scene
     * is a Component; a node with a null scene reports false.
     */
    public final boolean isAddedToScene() {
        Component parent = mParent;
        Component tested = mScene;
        while (parent != null) {
            if (parent == tested) {
                return true;
            }
            parent = parent.mParent;
        }
        return false;
    }

    /**
     * The parent link is set first because updateVisibility and updateCulling read mParent.
     * Listeners are then notified from this node up to the root, so every ancestor hears of
     * additions anywhere below it.
     */
    private void childAdded(Component child) {
        child.mParent = this;

        child.updateVisibility();
        child.updateCulling();

        child.onAddedTo();
        
        // Notify about the add.
        Component current = this;
        do {
            if (current.mComponentListeners != null
                    && current.mComponentListeners.mNbrHierarchyChangeListeners != 0) {
                current.mComponentListeners.notifyComponentAdded(child);
            }
            if (current.mParent == null) {
                break;
            }
            current = current.mParent;
        } while (true);
    }

    /**
     * With the parent cleared, the child's visibility falls back to its own flag and its culled
     * state to false.
     */
    private void childRemoved(Component child) {
        child.mParent = null;

        child.updateVisibility();
        child.updateCulling();

        child.onRemovedFrom(this);

        Component current = this;
        do {
            if (current.mComponentListeners != null
                && current.mComponentListeners.mNbrHierarchyChangeListeners != 0) {
                current.mComponentListeners.notifyComponentRemoved(child);
            }
            if (current.mParent == null) {
                break;
            }
            current = current.mParent;
        } while (true);
    }

    /**
     * Effective visibility is the node's own flag combined with the parent's effective flag;
     * visibilityChanged runs only when the result differs, and it cascades down the subtree.
     */
    private void updateVisibility() {
        boolean visible;
        if (mParent != null) {
            visible = (mSetToVisible && mParent.mVisible);
        } else {
            visible = mSetToVisible;
        }

        if (visible != mVisible) {
            visibilityChanged(visible);
        }
    }

    /**
     * A detached node is never culled by inheritance; an attached one takes its parent's current
     * state.
     */
    private void updateCulling() {
        boolean culled = mParent != null ? mParent.mCulled : false;

        if (culled != mCulled) {
            cullingChanged(culled);
        }
    }

    /**
     * Stores the effective flag, notifies, and recurses only into children whose effective value
     * changes, so a child hidden by its own flag stays hidden when its parent becomes visible.
     */
    public void visibilityChanged(boolean visible) {
        mVisible = visible;

        if (mComponentListeners != null && mComponentListeners.mNbrVisibilityChangeListeners != 0) {
            mComponentListeners.notifyVisibilityChanged(visible);
        }

        int size = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < size; i++) {
            Component child = mChildren.get(i);
            final boolean childVisible = visible && child.mSetToVisible;
            if (childVisible != child.mVisible) {
                child.visibilityChanged(childVisible);
            }
        }
    }

    /**
     * Culling notifications are gated on the visibility listener count, not on a separate culling
     * count.
     */
    public void cullingChanged(boolean culled) {
        mCulled = culled;
        if (mComponentListeners != null && mComponentListeners.mNbrVisibilityChangeListeners != 0) {
            mComponentListeners.notifyCullingChanged();
        }
    }

    /**
     * Hook run from childAdded after the parent link, visibility and culling are updated, and
     * before ancestors' listeners are notified.
     */
    public void onAddedTo() {
    }

    /**
     * Hook run from childRemoved after the child is detached, with the former parent passed in.
     */
    public void onRemovedFrom(Component parent) {
    }

    /**
     * Mirrors children horizontally: their position, horizontal pivot and left/right padding, then
     * their own subtrees. Children that prevent mirroring are skipped with their subtrees. With
     * this node's pivot at 0.5, getPointX(0.5f) is 0, so a child at x 30 moves to -30.
     */
    public final void mirrorLayout() {
        if (mPreventLayoutMirroring) {
            return;
        }
        mLayoutMirrored = true;
        int size = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < size; i++) {
            Component child = mChildren.get(i);
            if (!child.mPreventLayoutMirroring) {

                // Mirror the child's x position around the horizontal center of this component.
                child.setPosition(2 * getPointX(0.5f) - child.getX(), child.getY());
    
                // Flip the horizontal pivot point
                final float pivotX = 1 - child.getPivotPointX();
                // The vertical pivot is kept; only the horizontal one flips, so a child anchored
                // at 0.2 becomes anchored at 0.8.
                final float pivotY = child.getPivotPointY();
                child.setPivotPoint(pivotX, pivotY);
    
                // Left <-> right swap
                RectF p = child.mPadding;
                child.setPadding(p.right, p.top, p.left, p.bottom);
    
                // Mirror children
                child.mirrorLayout();
            }
        }
    }

    /**
     * Appends toString's full description, used in exception messages.
     */
    private String print() {
        return " Component: " + this;
    }

    /**
     * Guards index-based access and removal, which need the list.
     */
    private void assertHasChildren() {
        if (mChildren == null) {
            throw new IllegalStateException("Component has no children." + print());
        }
    }

    /**
     * Simple class name plus identity hash, then the debug id and creation site when those debug
     * options are on, all prefixed with the name when one is set.
     */
    public String toShortString() {
        String name = getClass().getName();
        int index = name.lastIndexOf('.');
        if (index != -1) {
            name = name.substring(index + 1);
        }
        String string = name + "@" + Integer.toHexString(System.identityHashCode(this));
        if (FlixConfiguration.isDebugEnabled()) {
            if (FlixConfiguration.isComponentUniqueIdEnabled()) {
                string += "#" + mDebugId;
            }

            if (FlixConfiguration.isComponentOriginTraceEnabled()) {
                StackTraceElement traceElement = mDebug.getComponentOrigin();
                String origin = null;
                if (traceElement != null) {
                    origin = traceElement.getFileName() + ":" + traceElement.getLineNumber();
                }
                string = string + " (at " + origin + ")";
            }
        }


        return mName != null ? mName + " (" + string + ")" : string;
    }

    /**
     * Diagnostic summary; the drawn values read "<never drawn>" until the first draw, and the
     * world coordinates walk the parent chain.
     */
    @Override
    public String toString() {
        int size = mChildren != null ? mChildren.size() : 0;
        final String culled, drawnLeft, drawnTop;

        if (hasBeenDrawn()) {
            culled = String.valueOf(mCulled);
            drawnLeft = String.valueOf(mDrawnLeft);
            drawnTop = String.valueOf(mDrawnTop);
        } else {
            drawnLeft = drawnTop = culled = "<never drawn>";
        }

        final String scene = mScene != null ? mScene.toShortString() : "<none>";
        final String alpha = isPreparedForDrawing() ? String.valueOf(getAlpha()) : "<disabled>";
        final String parent = mParent != null ? mParent.toShortString() : "<none>";
        final String child = mParent != null ? ", child=" + getIndexInParent() : "";
        return toShortString() + " [" + "x=" + mX + ", y=" + mY + ", w=" + mWidth + ", h="
            + mHeight + ", visible=" + mVisible + ", culled=" + culled + ", alpha=" + alpha 
            + ", wx=" + getWorldX() + ", wy=" + getWorldY()
            + ", drawnleft=" + drawnLeft + ", drawntop=" + drawnTop 
            + ", children=" + size + ", scene=" + scene+ ", parent=" + parent + child + "]";
    }

    /**
     * Extends toString with z, local and world bounds from getPointX/getPointY, scaling, clipping
     * and order, and screen bounds computed from the kept transform matrix when keeping is
     * enabled.
     */
    public final String toLongString() {
        int size = mChildren != null ? mChildren.size() : 0;

        String nameString = toShortString();
        final String culled, drawnLeft, drawnTop, screenbounds;
        if (hasBeenDrawn()) {
            culled = String.valueOf(mCulled);
            drawnLeft = String.valueOf(mDrawnLeft);
            drawnTop = String.valueOf(mDrawnTop);
            screenbounds = mKeepTransformMatrix 
                ? String.valueOf(ComponentTransform.calculateComponentBoundingRectOnScreen(this)) 
                : "<disabled>";
        } else {
            screenbounds = drawnLeft = drawnTop = culled = "<never drawn>";
        }

        final String scene = mScene != null ? mScene.toShortString() : "<none>";
        final String alpha = isPreparedForDrawing() ? String.valueOf(getAlpha()) : "<disabled>";
        final String parent = mParent != null ? mParent.toShortString() : "<none>";
        final String child = mParent != null ? ", child=" + getIndexInParent() : "";
        return  nameString + " [" +
            "x=" + mX + ", y=" + mY + ", z=" + mZ +
            ", w=" + mWidth + ", h=" + mHeight + 
            ", bounds=(" + (mX + getPointX(0)) + ", " + (mY + getPointY(0)) + ", " + (mX + getPointX(1)) + ", " + (mY + getPointY(1)) + ")" +
            ", visible=" + mVisible +
            ", culled=" + culled +
            ", alpha=" + alpha +
            ", worldx=" + getWorldX() + ", worldy=" + getWorldY() + ", worldz=" + getWorldZ() + ", worldbounds=(" + (getWorldX() + getPointX(0)) + ", " + (getWorldY() + getPointY(0)) + ", " + (getWorldX() + getPointX(1)) + ", " + (getWorldY() + getPointY(1)) + ")" + 
            ", scalingx=" + mScalingX + ", scalingy=" + mScalingY +
            ", drawnleft=" + drawnLeft +  ", drawntop=" + drawnTop + 
            ", screenbounds=" + screenbounds +
            ", clipping=" + mClippingEnabled +
            ", order=" + mOrder +
            ", children=" + size + 
            ", scene=" + scene +
            ", parent=" + parent + child + "]";
    }
}
