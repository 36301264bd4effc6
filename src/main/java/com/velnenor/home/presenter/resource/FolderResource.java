package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;

import com.velnenor.home.R;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.util.FolderIconUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Resource representing a folder item.
 */
public final class FolderResource implements ResourceItem, IconResource {

    private final String mLabel;

    private final String mContentDescription;

    private final boolean mIsDefaultResource;

    private final FolderIconUtils mFolderIconUtils;

    /**
     * Package-private so FolderResourceLoader.releaseResource can release the resource of every
     * child item. It is never null; a null input list becomes an empty one.
     */
    final List<Item> mFolderItems;

    public BadgeData mBadge = null;

    private Bitmap mBitmap;

    private List<Bitmap> mFolderItemBitmaps;

    private boolean mHasGeneratedIcon = false;

    /**
     * Create an empty folder resource.
     * @param context The context.
     * @param label The label to use for the folder.
     * @param bitmap The folder icon.
     */
    public FolderResource(Context context, String label, Bitmap bitmap) {
        mLabel = label;
        mContentDescription = String.format(context.getString(R.string.home_accessibility_folder_tapped), label);
        mBitmap = bitmap;
        mIsDefaultResource = true;
        mFolderItems = new ArrayList<>();
        mFolderIconUtils = FolderIconUtils.getInstance(context);
    }

    /**
     * Create a folder resource.
     * @param context The context.
     * @param label The label to use for the folder.
     * @param icons A list of icons that will be used together with the folder background to create the folder icon.
     * @param folderItems A list of folder items.
     * @param badge Badge data for the folder.
     */
    public FolderResource(Context context, String label, List<Bitmap> icons, List<Item> folderItems,
                          BadgeData badge) {
        mLabel = label;
        mContentDescription = String.format(context.getString(R.string.home_accessibility_folder_tapped), label);
        mBadge = badge;
        mFolderItemBitmaps = icons;
        mFolderIconUtils = FolderIconUtils.getInstance(context);
        if (folderItems != null) {
            // Copies the caller's list, so later changes to that list do not change which children
            // get released.
            mFolderItems = new ArrayList<>(folderItems.size());
            mFolderItems.addAll(folderItems);
        } else {
            mFolderItems = new ArrayList<>();
        }
        // Starts as a copy of the folder background. getBitmap replaces it with the composed icon
        // the first time it is called.
        mBitmap = mFolderIconUtils.getDefaultFolderBackgroundCopy();
        mIsDefaultResource = false;
    }

    @Override
    public boolean isDefault() {
        return mIsDefaultResource;
    }

    @Override
    public BadgeData getBadgeData() {
        return mBadge;
    }

    @Override
    public Bitmap getBitmap() {
        // The icon is composed on first access rather than in the constructor. A resource built by
        // the default constructor has no child bitmaps, so it always returns the bitmap it was
        // given.
        if (!mHasGeneratedIcon) {
            generateFolderIcon();
        }
        return mBitmap;
    }

    @Override
    public String getContentDescription() {
        return mContentDescription;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    private void generateFolderIcon() {
        // With null child bitmaps nothing is composed and the flag stays false. Each later call
        // rechecks this cheaply and keeps returning the background.
        if (mFolderItemBitmaps != null) {
            Bitmap bmp = mFolderIconUtils.generateFolderIcon(mFolderItemBitmaps);
            // If composing fails and returns null, the background copy is kept. It is not retried,
            // because the flag is still set below.
            if (bmp != null) {
                mBitmap = bmp;
            }
            mHasGeneratedIcon = true;
            // Drops the references to the child bitmaps once they have been composed into the
            // icon.
            mFolderItemBitmaps = null;
        }
    }
}
