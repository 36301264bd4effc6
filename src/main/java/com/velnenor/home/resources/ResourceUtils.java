package com.velnenor.home.resources;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.velnenor.home.HomeApplication;

public final class ResourceUtils {

    /**
     * Always decodes from the unskinned context resources. Returns null when the resource cannot
     * be decoded as a bitmap.
     */
    public static Bitmap getBitmap(Context context, int drawableId) {
        Resources resources = context.getResources();
        return BitmapFactory.decodeResource(resources, drawableId);
    }

    /**
     * Returns the skinned drawable for the given resource id if there is a
     * skin. Otherwise, it returns the default drawable.
     *
     * @param context the context
     * @param drawableId the resource id of the drawable
     * @return the drawable
     */
    public static Drawable getDrawable(Context context, int drawableId) {
        Resources resources = HomeApplication.getSkinnedResources();
        if (resources != null) {
            Drawable d = resources.getDrawable(drawableId, null);
            return d;
        }
        return context.getDrawable(drawableId);
    }

    /**
     * Returns the skinned resources if there is a skin. Otherwise, it returns
     * the default resources.
     *
     * @param context the context
     * @return the resources
     */
    public static Resources getResources(Context context) {
        Resources resources = HomeApplication.getSkinnedResources();
        if (resources == null) {
            resources = context.getResources();
        }
        return resources;
    }

    /**
     * Get a skinned String for the given resource id if there is a skin.
     * Otherwise, it returns the default String.
     *
     * @param context the context
     * @param stringId the resource id of the String
     * @return the String
     */
    public static String getString(Context context, int stringId) {
        Resources resources = HomeApplication.getSkinnedResources();
        if (resources != null) {
            return resources.getString(stringId);
        }
        return context.getString(stringId);
    }

    /**
     * Returns true if the given resource value is of 'type' {@link TypedValue#TYPE_REFERENCE}
     * and its data is 0, or if the resource cannot be found.
     *
     * @param resources the resources
     * @param resourceId the resource id
     * @return true if there is a null resource with the given resource id, otherwise false
     *
     */
    public static boolean isNullResource(Resources resources, int resourceId) {
        try {
            TypedValue value = new TypedValue();
            // It's ok to resolve here since we want if a null resource is available
            resources.getValue(resourceId, value, true);
            if (value.type == TypedValue.TYPE_REFERENCE && value.data == 0) {
                return true;
            }
        } catch (Resources.NotFoundException e) {
            return true;
        }
        return false;
    }


}
