package com.velnenor.home.presenter;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.HintView;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewUpdater;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper class for visualizing drop hints.
 */
public final class DropHintHelper {

    /**
     * Starts at a location no real item has, so the first hint() finds nothing to hide. Updated in
     * place with set, never replaced.
     */
    private final ItemLocation mHintLocation = new ItemLocation(Integer.MIN_VALUE, -1);
    /**
     * {@link com.velnenor.home.model.Model} instance.
     */
    public final Model mModel;
    private Scene mScene;
    private final PageItemViewFactory mViewFactory;
    private final String mPageViewName;

    private Bitmap mDropHintBitmap;
    private PageViewGroup mPageViewGroup;

    /**
     * One hint view per location, keyed by copies of the caller's locations.
     */
    public final HashMap<ItemLocation, HintView> mHintViews = new HashMap<>();
    private final ArrayList<HintView> mHintViewPool = new ArrayList<>();

    private int mHintWidth;
    private int mHintHeight;
    private float mHintImageX;
    private float mHintImageY;
    private float mHintScaling;
    /**
     * {@link PageItemViewUpdater} instance.
     */
    public PageItemViewUpdater mPageItemViewUpdater;
    private boolean mRecycleViews;

    /**
     * When a fade out ends, the view leaves the map and is reset, and it is pooled only while
     * recycling is enabled.
     */
    private final HintView.HintAnimationListener mHintAnimListener = new HintView.HintAnimationListener() {
        @Override
        public void onOutAnimationFinish(HintView view) {
            // Removed by value because the key is not known here.
            mHintViews.values().remove(view);
            recycleView(view);
        }
    };

    /**
     * Constructs a new drop hint helper.
     *
     * @param model {@link com.velnenor.home.model.Model} instance.
     * @param viewFactory {@link PageItemViewFactory} instance.
     * @param pageViewId Name of the page view.
     */
    public DropHintHelper(Model model, PageItemViewFactory viewFactory, String pageViewId) {
        mModel = model;
        mViewFactory = viewFactory;
        mPageViewName = pageViewId;
    }

    /**
     * Make the hint view at the location disappear.
     * @param location The item's location.
     */
    public void hideHint(ItemLocation location) {
        HintView hintView = mHintViews.get(location);
        if (hintView != null) {
            hintView.animateOut();
        }
    }

    /**
     * Make the hint view at the location appear and move to target location.
     * @param location The item's location.
     * @param x The target x coordinate.
     * @param y The target y coordinate.
     * @param rotationDeg Rotation in degrees.
     * @param scale Scale.
     */
    public void hint(ItemLocation location, float x, float y, float rotationDeg, float scale) {
        HintView hintView = mHintViews.get(location);
        if (hintView == null) {
            PageView pageView = mPageViewGroup.getCurrentPageView();
            if (pageView != null) {
                int size = mHintViewPool.size();
                if (size > 0) {
                    // Taken from the end so the ArrayList does not shift its elements.
                    hintView = mHintViewPool.remove(size - 1);
                } else {
                    hintView = new HintView(mScene, mHintWidth, mHintHeight);
                }
                Bitmap dropHintBitmap = mDropHintBitmap;
                hintView.mImageView.setBitmap(dropHintBitmap);
                hintView.mHintAnimationListener = mHintAnimListener;
                hintView.mImageView.setX(mHintImageX);
                hintView.mImageView.setY(mHintImageY);
                hintView.mImageView.setScaling(mHintScaling);
                pageView.addChild(hintView);
                // Stored as a copy so a caller reusing or changing its location object cannot
                // corrupt the map key.
                mHintViews.put(ItemLocation.copy(location), hintView);
            }
        }
        if (hintView != null) {
            hintView.setPosition(x, y, rotationDeg, scale);
            hintView.setVisible(true);
            hintView.animateIn();

            // Hide the previous hint view when the hint moves to a new location.
            if (!location.equals(mHintLocation)) {
                hideHint(mHintLocation);
                mHintLocation.set(location);
            }
        }
    }

    /**
     * Recycle the supplied hint view.
     * @param hintView The hint view to be recycled.
     */
    /*package*/ void recycleView(HintView hintView) {
        hintView.reset();
        hintView.removeFromScene();
        // False after stopHinting, so views whose out animation ends later are not pooled;
        // setupHint turns recycling back on.
        if (mRecycleViews) {
            mHintViewPool.add(hintView);
        }
    }

    /**
     * Sets the page view group.
     *
     * @param pageViewGroup {@link PageViewGroup} instance.
     */
    public void setView(PageViewGroup pageViewGroup) {
        mPageViewGroup = pageViewGroup;
        mScene = pageViewGroup.getScene();
    }

    /**
     * Set up the hint.
     *
     * @param transferable Data being transfered.
     * @param width Hint view width.
     * @param height Hint view height.
     */
    public void setupHint(Transferable transferable, int width, int height) {

        mHintWidth = width;
        mHintHeight = height;
        mRecycleViews = true;

        // Get image position data.
        if (transferable.bitmapContainsIconOnly()) {
            Item item = transferable.getItem();
            String oldPageView = item.getPageViewName();
            // The page view name is swapped in so the factory builds the view as it looks in this
            // page view; it is restored right after creation.
            item.setPageViewName(mPageViewName);
            ResourceItem resourceItem = mModel.getResource(item);
            PageItemView pageItemView = mViewFactory.createPageItemView(
                    item, resourceItem, mScene, null);
            if (mPageItemViewUpdater != null) {
                mPageItemViewUpdater.updateIconLabelView(pageItemView, resourceItem);
            }
            item.setPageViewName(oldPageView);

            if (pageItemView instanceof IconLabelView) {
                IconLabelView iconLabelView = (IconLabelView) pageItemView;
                // An empty label lets the layout place the icon alone, giving the icon's offset
                // and scaling within a hint of this size.
                iconLabelView.setLabel("");
                iconLabelView.setSize(mHintWidth, mHintHeight);
                iconLabelView.onLayout(mHintWidth, mHintHeight, -1, -1);
                Image icon = iconLabelView.getImage();
                mHintImageX = icon.getX();
                mHintImageY = icon.getY();
                mHintScaling = icon.getScaling();
            } else {
                mHintImageX = 0f;
                mHintImageY = 0f;
                mHintScaling = 1f;
            }
        } else {
            // A bitmap that is not just an icon is drawn at the origin, unscaled.
            mHintImageX = 0f;
            mHintImageY = 0f;
            mHintScaling = 1f;
        }

        mDropHintBitmap = transferable.getDropHintBitmap();
    }

    /**
     * Stop visualizing drop hints.
     * @param animated True to have the hints animated out.
     */
    public void stopHinting(boolean animated) {
        // Views hidden without animation are reset and taken off the scene at once; the pool is
        // cleared below in both cases.
        for (HintView hintView : mHintViews.values()) {
            if (animated) {
                hintView.animateOut();
            } else {
                recycleView(hintView);
            }
        }
        // Hint animations might still be active, in which case we don't want to recycle objects.
        mRecycleViews = false;
        mHintViews.clear();
        mHintViewPool.clear();
        // The bitmap is dropped; setupHint must run again before the next hint.
        mDropHintBitmap = null;
    }
}
