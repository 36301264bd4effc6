package com.velnenor.home.presenter.view;

import android.content.Context;
import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.AppWidgetResource;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;

/**
 * Class used to create {@link AppWidgetItemView}s.
 */
public final class WidgetItemViewCreator implements PageItemViewFactory.ItemViewCreator {

    /**
     * The container of a wrapped widget view. It finds out whether the widget view has taken the
     * current gesture for itself: a view that scrolls asks its parents not to intercept the touch.
     */
    public static final class FindBlockingContainer extends ViewWrapper.ViewWrapperContainer {

        /** True once the wrapped view has asked not to be intercepted during this gesture. */
        boolean mBlocking;

        public FindBlockingContainer(Context context) {
            super(context);
        }

        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
            mBlocking = disallowIntercept;
        }
    }

    private final HomeAppWidgetManager mAppWidgetManager;
    private final PackageHandler mPackageHandler;

    /**
     * Constructs a new ItemViewCreator.
     * @param appWidgetManager The manager of the app widgets the views show.
     * @param packageHandler PackageHandler to create views with.
     */
    public WidgetItemViewCreator(final HomeAppWidgetManager appWidgetManager,
            final PackageHandler packageHandler) {
        mAppWidgetManager = appWidgetManager;
        mPackageHandler = packageHandler;
    }

    @Override
    public PageItemView createPageItemView(final Item item, final ResourceItem resourceItem,
            final Scene scene, final PageItemViewListener listener) {
        AppWidgetItemView itemView = new AppWidgetItemView(scene, item, listener,
                mAppWidgetManager);
        if (resourceItem != null) {
            updatePageItemView(itemView, item, resourceItem);
        } else {
            // Without a resource the view shows the error placeholder.
            itemView.setAppWidget(null, mAppWidgetManager, mPackageHandler.mIsSafeMode, false);
        }
        return itemView;
    }

    @Override
    public void updatePageItemView(final PageItemView itemView, final Item item,
            final ResourceItem resourceItem) {
        if (resourceItem == null || itemView == null) {
            Log.e("WidgetItemViewCreator", "Updating AppWidgetItemView " + itemView
                    + " with resource item " + resourceItem + " failed");
            return;
        }
        AppWidgetResource resource = (AppWidgetResource) resourceItem;
        AppWidgetItemView appWidgetItemView = (AppWidgetItemView) itemView;
        // The label is the readable widget name, used as the view's name and description.
        appWidgetItemView.mContentDescription =
                resource.mContentDescription != null ? resource.mContentDescription : "";
        // The default resource stands for a widget still loading, so no error placeholder shows;
        // nor does one in safe mode, as for a widget without a resource.
        appWidgetItemView.setAppWidget(resource.mWidget, mAppWidgetManager,
                mPackageHandler.mIsSafeMode || resource.mIsDefault, false);
    }
}
