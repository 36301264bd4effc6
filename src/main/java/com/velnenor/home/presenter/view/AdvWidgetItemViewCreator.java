/*
 * Creates and updates AdvWidgetItemView instances from an item and its AdvWidgetResource. Both
 * paths call setAdvancedWidget with the resource's widget and default flag plus the package
 * handler's safe-mode flag. When creation gets no resource, the view is still built with a null
 * widget so it can show its placeholder. That failure is then logged and tracked against the
 * item's package and class.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.AdvWidgetResource;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;

/**
 * Class used to create {@link AdvWidgetItemView}s.
 */
public final class AdvWidgetItemViewCreator implements PageItemViewFactory.ItemViewCreator {

    /**
     * Passed to each setAdvancedWidget call, which uses it to initialize the widget.
     */
    private final HomeAdvWidgetManager mAdvWidgetManager;
    /**
     * Read only for its safe-mode flag, at each create or update.
     */
    private final PackageHandler mPackageHandler;

    /**
     * Constructs a new ItemViewCreator.
     * @param advWidgetManager AdvWidgetManager to create views with.
     * @param packageHandler PackageHandler to create views with.
     */
    public AdvWidgetItemViewCreator(final HomeAdvWidgetManager advWidgetManager,
            final PackageHandler packageHandler) {
        mAdvWidgetManager = advWidgetManager;
        mPackageHandler = packageHandler;
    }

    @Override
    public PageItemView createPageItemView(final Item item, final ResourceItem resourceItem,
            final Scene scene, final PageItemViewListener listener) {
        AdvWidgetItemView itemView;
        // With a resource, the view takes its widget and default flag from it.
        if (resourceItem != null) {
            AdvWidgetResource resource = (AdvWidgetResource) resourceItem;
            itemView = new AdvWidgetItemView(scene, item, listener);
            itemView.setAdvancedWidget(resource.mWidget, mAdvWidgetManager, resource.mIsDefault,
                    mPackageHandler.mIsSafeMode);
        } else {
            // Without a resource, a view is still returned; passing false as the default flag
            // makes the placeholder appear.
            itemView = new AdvWidgetItemView(scene, item, listener);
            itemView.setAdvancedWidget(null, mAdvWidgetManager, false, mPackageHandler.mIsSafeMode);
            // Only on this path is the item cast to AdvWidgetItem, to name its package and class
            // in the tracked exception.
            AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
            AdvWidgetExceptionHandler.logAndTrackException(scene.getContext(),
                    advWidgetItem.mPackageName,
                    advWidgetItem.mClassName, "Error creating advanced widget item view",
                    new RuntimeException("resourceItem is null"));
        }
        return itemView;
    }

    @Override
    public void updatePageItemView(final PageItemView itemView, final Item item,
            final ResourceItem resourceItem) {
        // Unlike creation, a missing resource on update is only logged, and the view is left as it
        // is.
        if (resourceItem == null || itemView == null) {
            Log.e("AdvWidgetItemViewCreat", "Updating AdvWidgetItemView "
                    + itemView + " with resource item " + resourceItem + " failed");
            return;
        }
        AdvWidgetResource resource = (AdvWidgetResource) resourceItem;
        // setAdvancedWidget keeps the current component when the host view is unchanged, so
        // repeated updates don't rebuild it.
        AdvWidgetItemView advWidgetItem = (AdvWidgetItemView) itemView;
        advWidgetItem.setAdvancedWidget(resource.mWidget, mAdvWidgetManager,
                resource.mIsDefault, mPackageHandler.mIsSafeMode);
    }

}
