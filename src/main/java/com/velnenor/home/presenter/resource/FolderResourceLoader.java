/*
 * Builds resources for home-screen folder items. getResource asks the folder manager for the
 * folder's miniature items and looks each one up in the preloader. It passes their icon bitmaps,
 * the miniatures and the folder's badge to a FolderResource, which composes its icon lazily on
 * first getBitmap. The miniatures stored in that resource are the ones releaseResource later
 * releases through the preloader, so getResource and releaseResource work as a pair. Default
 * resources reuse the single cached default folder icon that loadDefaultIcon picks.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.folder.FolderUtil;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.resources.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads resource data for folders.
 */
public final class FolderResourceLoader extends IconResourceLoader {
    private final FolderManager mFolderManager;

    /**
     * @param context The context.
     * @param folderManager The folder manager.
     */
    public FolderResourceLoader(Context context, FolderManager folderManager) {
        super(context);
        mFolderManager = folderManager;
    }

    @Override
    public int getLoaderId() {
        return R.id.folder_resource_loader;
    }

    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader preloader) {
        FolderResource resource = null;
        FolderItem folderItem = (FolderItem) item;
        List<Item> items = mFolderManager.getFolderItemMiniatures(folderItem);
        // A null or empty miniature list skips collecting bitmaps. Passing null icons makes the
        // FolderResource keep its plain background copy instead of composing a folder icon.
        if (items != null && items.size() > 0) {
            List<ResourceItem> resources = new ArrayList<>(items.size());
            for (Item i : items) {
                ResourceItem res = preloader.getResource(i);
                // Miniatures with no resource in the preloader are dropped here, so bitmaps can be
                // shorter than items. For example, 4 miniatures with one missing give 3 bitmaps,
                // while all 4 items are still stored for later release.
                if (res != null) {
                    resources.add(res);
                }
            }
            List<Bitmap> bitmaps = getBitmaps(resources);
            resource = new FolderResource(context, folderItem.mName, bitmaps, items,
                    mFolderManager.getBadgeData(item.mUniqueId));
        } else {
            resource = new FolderResource(context, folderItem.mName, null, items,
                    mFolderManager.getBadgeData(item.mUniqueId));
        }
        return resource;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        FolderItem folderItem = (FolderItem) item;
        return new FolderResource(context, folderItem.mName, getDefaultIcon());
    }

    @Override
    public void resourceSuspended(ResourceItem resource) {
    }

    @Override
    public void resourceUnavailable(ResourceItem resource) {
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resource,
            ResourcePreloader preloader) {
        // Releases the miniature resources held by this folder, then drops the folder from the
        // folder manager's cache, and always reports success.
        releaseResource(true, (FolderItem) item, resource, preloader);
        mFolderManager.removeCachedFolder((FolderItem) item);
        return true;
    }

    @Override
    public boolean releaseResource(boolean itemsChanged, Item item, ResourceItem resourceItem,
            ResourcePreloader preloader) {
        // A null resource releases nothing. A default resource was built with an empty item list,
        // so nothing is released for it either.
        List<Item> list = resourceItem != null ? ((FolderResource) resourceItem).mFolderItems : null;
        if (list != null) {
            for (Item i : list) {
                preloader.releaseResource(i);
            }
        }
        return true;
    }

    @Override
    public ResourceItem updateResource(Item item, ResourceItem res) {
        if (res instanceof FolderResource) {
            FolderResource folder = (FolderResource) res;
            // Default resources are built without a badge, so only resources from getResource get
            // their badge refreshed. The same object is updated in place and returned.
            if (!res.isDefault()) {
                folder.mBadge = mFolderManager.getBadgeData(item.mUniqueId);
            }
        }
        return res;
    }

    @Override
    protected Bitmap loadDefaultIcon(IconInfo iconInfo) {
        Resources res = ResourceUtils.getResources(mContext);
        // Called from getDefaultIcon with the icon lock held, and its result is cached in
        // mDefaultBitmap.
        boolean hasOldFolder = FolderUtil.hasFolderBackgroundV2(res);
        int drawable;
        if (hasOldFolder) {
            // Old folder
            drawable = R.drawable.home_folder_folder_v2;
        } else {
            // New folder
            drawable = R.drawable.home_folder_folder_v3;
        }

        return IconUtilities.createIconFromDrawable(mContext, drawable, iconInfo.dpi, iconInfo.size);
    }

    private static List<Bitmap> getBitmaps(List<ResourceItem> resources) {
        List<Bitmap> bitmaps = new ArrayList<>(resources.size());
        for (ResourceItem r : resources) {
            Bitmap bitmap = null;
            if (r instanceof IconResource) {
                bitmap = ((IconResource) r).getBitmap();
            }
            if (bitmap != null) {
                bitmaps.add(bitmap);
            }
        }
        return bitmaps;
    }
}
