/*
 * A page in a paged layout: a culled component holding a Content child with camera projection,
 * which in turn holds a typed group of PageItemViews. Whether the page is on screen drives its
 * items' lifecycle: setOnScreen either shows it and starts and resumes every item, or hides it and
 * pauses and stops them. Drawing and hover dispatch happen only while the page is on screen.
 * PageProperties transitions set the on-screen state and, when valid, the position, rotation and
 * alpha, and items are looked up by the unique id of their item.
 */
package com.velnenor.home.ui.pageview;

import android.graphics.Canvas;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.Typed;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.PageProperties;

public class PageView extends Component implements Scene.LifeCycleListener,
        Scene.Touchable.Dispatcher {

    /**
     * Must be true together with mOnScreen for a new touch to reach the items; nothing in this
     * class changes it.
     */
    boolean mFocused;
    public final int mPosition;
    public final Component mContent;
    public final Typed.Group<PageItemView> mPageItems;

    /**
     * Added to mPosition by getOffsetPagePosition, giving a fractional page position during
     * transitions.
     */
    public float mPositionOffset;
    public boolean mOnScreen;
    /**
     * When false, leaving the screen still pauses and stops the items but keeps the page visible.
     */
    public boolean mEnableHiddenIfNotOnScreen = true;

    public PageItemViewAddedListener mPageItemViewAddedListener;

    public interface PageItemViewAddedListener {
        void onPageItemViewAdded();
    }

    public PageView(Scene scene, int position) {
        super(scene);
        mPosition = position;
        mOnScreen = true;

        setCullingEnabled(true);

        mContent = new Component(scene);
        mContent.setName("Content");
        mContent.setCameraProjection(2);
        addChild(mContent);

        mPageItems = new Typed.Group<PageItemView>(scene, PageItemView.class);
        mPageItems.setName("PageItems");
        mContent.addChild(mPageItems);

        setKeepUpdatedTransformMatrix(true);
    }

    @Override
    public boolean onDispatchTouchEvent(TouchEvent event) {
        // Gestures already in progress are always let through; new ones only when shown and focused.
        if ((mOnScreen && mFocused) || event.mAction != 0) {
            return mScene.dispatchTouchEventToChildren(this, event);
        }
        return false;
    }

    @Override
    public final boolean onDispatchHoverEvent(TouchEvent event) {
        if (mOnScreen) {
            return mScene.dispatchHoverEventToChildren(this, event);
        }
        return false;
    }

    @Override
    public final void onSceneCreated() {
    }

    @Override
    public final void onSceneSizeChanged(Scene scene, int width, int height, int oldWidth,
            int oldHeight) {
    }

    /**
     * Moves each item only up to started; items already higher keep their state, since start
     * returns false for them.
     */
    public final void onStart() {
        int nbrPageItems = mPageItems.getNbrChildren();
        for (int i = 0; i < nbrPageItems; ++i) {
            PageItemView item = mPageItems.getChild(i);
            item.start();
        }
    }

    public final void onResume() {
        int nbrPageItems = mPageItems.getNbrChildren();
        for (int i = 0; i < nbrPageItems; ++i) {
            PageItemView item = mPageItems.getChild(i);
            item.resume();
        }
    }

    public final void onPause() {
        int nbrPageItems = mPageItems.getNbrChildren();
        for (int i = 0; i < nbrPageItems; ++i) {
            PageItemView item = mPageItems.getChild(i);
            item.pause();
        }
    }

    public final void onStop() {
        int nbrPageItems = mPageItems.getNbrChildren();
        for (int i = 0; i < nbrPageItems; ++i) {
            PageItemView item = mPageItems.getChild(i);
            item.stop();
        }
    }

    /**
     * By default, page components are hidden if they should never be visible on the screen.
     */
    public final void setOnScreen(boolean onScreen) {
        // Acts only on a real change. Going on screen shows the page, then starts and resumes the
        // items; going off pauses and then stops them. Repeated calls with the same value do
        // nothing.
        if (onScreen && !mOnScreen) {
            mOnScreen = true;
            setVisible(true);
            onStart();
            onResume();
        } else if (!onScreen && mOnScreen) {
            mOnScreen = false;
            if (mEnableHiddenIfNotOnScreen) {
                setVisible(false);
            }
            onPause();
            onStop();
        }
    }

    public final float getOffsetPagePosition() {
        return mPosition + mPositionOffset;
    }

    /**
     * Destroys each item, which walks it down through its lifecycle hooks, before the group is
     * cleared.
     */
    public void onDestroy() {
        int nbrPageItems = mPageItems.getNbrChildren();
        for (int i = 0; i < nbrPageItems; ++i) {
            PageItemView item = mPageItems.getChild(i);
            item.destroy();
        }
        mPageItems.clearAllDescendants();
    }

    /**
     * Hands each item to the adapter instead of destroying it here, then clears the group.
     */
    public void release(PageViewAdapter adapter) {
        int nbrPageItems = mPageItems.getNbrChildren();
        for (int i = 0; i < nbrPageItems; ++i) {
            PageItemView item = mPageItems.getChild(i);
            adapter.releaseView(item);
        }
        mPageItems.clearAllDescendants();
    }

    public void removeAllItems() {
        mPageItems.clear();
    }

    public final void setTransitionProperties(PageProperties properties) {
        setOnScreen(properties.mOnScreen);
        if (properties.mValid) {
            setX(properties.mX);
            setY(properties.mY);
            setZ(properties.mZ);
            setRotation(
                    properties.mRotationX,
                    properties.mRotationY,
                    properties.mRotationZ);
            setDescendantAlpha(properties.mAlpha);
        }
    }

    /**
     * Off-screen pages draw nothing, even when mEnableHiddenIfNotOnScreen has left them visible.
     */
    @Override
    public final void draw(
            Canvas canvas,
            float width,
            float height,
            Component.DrawingState state) {
        if (mOnScreen) {
            super.draw(canvas, width, height, state);
        }
    }

    /**
     * The listener fires after the view is in the group, so getItemView can already find it.
     */
    public void add(PageItemView pageItemView) {
        mPageItems.addChild(pageItemView);
        if (mPageItemViewAddedListener != null) {
            mPageItemViewAddedListener.onPageItemViewAdded();
        }
    }

    public final PageItemView getItemView(Item item) {
        if (item == null) {
            return null;
        }
        return getItemView(item.mUniqueId);
    }

    /**
     * Linear scan that returns the first view whose item has this id, or null when none matches.
     */
    public final PageItemView getItemView(long itemId) {
        PageItemView returnView = null;
        int nbrChildren = mPageItems.getNbrChildren();

        for (int i = 0; i < nbrChildren; ++i) {
            PageItemView itemView = mPageItems.getChild(i);
            if (itemId == itemView.mItem.mUniqueId) {
                returnView = itemView;
                break;
            }
        }
        return returnView;
    }
}
