package com.velnenor.runtimeskinning;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;

/**
 * The resources of an application with a skin on top: a color, boolean or drawable that the skin
 * package defines under the same type and name replaces the application's own.
 */
public final class SkinnedResources extends Resources {

    /**
     * Marks an id whose skin counterpart has not been looked up yet.
     */
    private static final int UNKNOWN = -1;

    private final Resources mSkin;
    private final String mSkinPackage;
    /**
     * Maps application ids to skin ids, 0 where the skin has no counterpart.
     */
    private final SparseIntArray mSkinIds = new SparseIntArray();

    /**
     * @param base The resources of the application.
     * @param skin The resources of the skin package.
     * @param skinPackage The name of the skin package.
     */
    @SuppressWarnings("deprecation")
    public SkinnedResources(Resources base, Resources skin, String skinPackage) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        mSkin = skin;
        mSkinPackage = skinPackage;
    }

    /**
     * @return The id of the skin's counterpart of an application resource, or 0 if it has none.
     */
    private int getSkinId(int id) {
        synchronized (mSkinIds) {
            int skinId = mSkinIds.get(id, UNKNOWN);
            if (skinId == UNKNOWN) {
                try {
                    skinId = mSkin.getIdentifier(getResourceEntryName(id),
                            getResourceTypeName(id), mSkinPackage);
                } catch (NotFoundException e) {
                    skinId = 0;
                }
                mSkinIds.put(id, skinId);
            }
            return skinId;
        }
    }

    @Override
    public boolean getBoolean(int id) throws NotFoundException {
        int skinId = getSkinId(id);
        return skinId != 0 ? mSkin.getBoolean(skinId) : super.getBoolean(id);
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        int skinId = getSkinId(id);
        return skinId != 0 ? mSkin.getColor(skinId, null) : super.getColor(id, theme);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density, Theme theme) {
        int skinId = getSkinId(id);
        return skinId != 0 ? mSkin.getDrawableForDensity(skinId, density, null)
                : super.getDrawableForDensity(id, density, theme);
    }

    /**
     * Updates the configuration of both the application's and the skin's resources.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        super.updateConfiguration(config, metrics);
        // Called by the superclass constructor before the skin is set.
        if (mSkin != null) {
            mSkin.updateConfiguration(config, metrics);
        }
    }
}
