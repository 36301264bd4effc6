/*
 * Supplies one fixed tip for the home screen: the title and body strings are read from the app's
 * resources on each request and wrapped in a new TipResource. Nothing depends on the item, so the
 * default resource and the loaded resource have the same content. Updates return the existing
 * resource unchanged, and delete and release always report true.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.content.res.Resources;

import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;

public final class TipResourceLoader implements ResourceLoader {

    /**
     * Builds a fresh TipResource on each call, so the strings follow the context's current
     * configuration, such as its locale.
     */
    private static ResourceItem createResource(Context context) {
        String title;
        String info;
        Resources res = context.getResources();
        title = res.getString(R.string.home_hint_my_home_screen_title);
        info = res.getString(R.string.home_hint_my_home_screen_info);
        return new TipResource(title, info);
    }

    @Override
    public final ResourceItem getDefaultResource(Context context, Item item) {
        return createResource(context);
    }

    @Override
    public final void resourceUnavailable(ResourceItem resourceItem) {
    }

    @Override
    public final void resourceSuspended(ResourceItem resourceItem) {
    }

    @Override
    public final ResourceItem updateResource(Item item, ResourceItem resourceItem) {
        return resourceItem;
    }

    @Override
    public final boolean deleteResource(Item item, ResourceItem resourceItem, ResourcePreloader resourcePreloader) {
        return true;
    }

    @Override
    public final ResourceItem getResource(Context context, Item item, ResourcePreloader resourcePreloader) {
        return createResource(context);
    }

    @Override
    public final boolean releaseResource(boolean cacheUpdated, Item item, ResourceItem resourceItem, ResourcePreloader resourcePreloader) {
        return true;
    }

    @Override
    public final int getLoaderId() {
        return R.id.tip_resource_loader;
    }
}
