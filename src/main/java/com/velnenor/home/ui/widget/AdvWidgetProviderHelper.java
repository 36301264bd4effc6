/*
 * Reads an advanced widget provider's manifest metadata to find its framework version, its minimum
 * and minimum-resize spans in grid cells, and boolean or string flags. Each span getter picks its
 * metadata keys and axis and hands them to getCellSpan, which chooses by framework version. From
 * version 5 it converts portrait and landscape pixel sizes into cells using mGridData; from
 * version 3 it reads a stored cell count; below that it returns 1. Metadata values may be literal
 * values or resource ids resolved against the provider's Resources.
 */
package com.velnenor.home.ui.widget;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.velnenor.home.storage.GridData;

/**
 * Extracts information from widget providers.
 */
public final class AdvWidgetProviderHelper {

    /**
     * Cell sizes for both orientations; they must be set before any span is asked for a provider
     * of version 5 or later. Volatile so a value written on one thread is seen by readers on
     * another.
     */
    volatile GridData mGridData;

    private int getCellSpan(ActivityInfo info, Resources resources, boolean isHorizontal,
            float frameworkVersion,
            String metadataNamePort, String metadataNameLand,
            String metadataNameOld) {
        Bundle metaData = info.metaData;
        int span = 1;
        // A version of 3 or more implies metaData is not null, because getVersion returns 0
        // without it.
        if (frameworkVersion >= 5) {
            float widthPort = getDimenFromMetadata(metaData, resources, metadataNamePort);
            float widthLand = getDimenFromMetadata(metaData, resources, metadataNameLand);
            // Rounding up before the check keeps the -1 marker intact, since ceil(-1) is -1; a
            // size such as 249.3 becomes 250.
            int requiredWidthPort = (int) Math.ceil(widthPort);
            int requiredWidthLand = (int) Math.ceil(widthLand);
            // If either orientation's size is missing, the span stays 1.
            if (requiredWidthPort != -1 && requiredWidthLand != -1) {
                if (isHorizontal) {
                    span = getMinCellSpan(requiredWidthPort,
                        requiredWidthLand,
                        mGridData.cellWidthPort,
                        mGridData.cellWidthLand);
                } else {
                    span = getMinCellSpan(requiredWidthPort,
                        requiredWidthLand,
                        mGridData.cellHeightPort,
                        mGridData.cellHeightLand);
                }
            }
        } else if (frameworkVersion >= 3.0f) {
            span = metaData.getInt(metadataNameOld, 1);
            // Values larger than 4 are taken as the resource id of an integer. If that resource
            // is missing, the span falls back to 1.
            if (span > 4) {
                int resId = span;
                span = 1;
                try {
                    span = resources.getInteger(resId);
                } catch (Resources.NotFoundException e) {
                    Log.w("AdvWidgetProviderHelper", "Resource not found for " + info.name
                            + " : " + metadataNameOld);
                }
            }
        }
        return span;
    }

    /**
     * Returns -1 when the key is absent or its resource id cannot be resolved; the bundle must not
     * be null.
     */
    private static float getDimenFromMetadata(Bundle bundle, Resources resources, String key) {
        float val = -1;
        int resId = bundle.getInt(key, -1);
        if (resId != -1) {
            try {
                val = resources.getDimension(resId);
            } catch (Resources.NotFoundException e) {
                /* Ignore */
            }
        }
        return val;
    }

    private static int getMinCellSpan(int requiredWidthPort, int requiredWidthLand,
            float cellWidthPort, float cellWidthLand) {
        // Takes the larger of the two orientations and rounds up. For example, 250 px over 100 px
        // cells in portrait is 2.5 and 180 px over 120 px in landscape is 1.5, so the span is
        // ceil(2.5) = 3.
        return (int) Math.ceil(Math.max(requiredWidthPort / cellWidthPort,
                requiredWidthLand / cellWidthLand));
    }

    private static float getVersion(ActivityInfo info) {
        float frameworkVersion = 0.0f;
        // Do not attempt to extract meta data if not present
        if (info.metaData != null) {
            // Defaults to 0 when the key is missing, which isVersionSupported treats as
            // unsupported.
            frameworkVersion = info.metaData.getFloat("com.sonyericsson.advwidget.frameworkversion",
                    0.0f);
        }
        return frameworkVersion;
    }

    public static boolean isVersionSupported(ActivityInfo info) {
        return getVersion(info) >= 3.0f;
    }

    /**
     * Minimum resize width in cells: from version 5 it uses the portrait and landscape resize
     * keys, and from version 3 up to 5 it uses the single resize key.
     */
    public int getMinResizeWidgetSpanX(ActivityInfo info, Resources res) {
        String metadataNamePort = "com.sonyericsson.advwidget.minresizewidthport";
        String metadataNameLand = "com.sonyericsson.advwidget.minresizewidthland";
        String metadataNameOld = "com.sonyericsson.advwidget.minresizewidth";
        float frameworkVersion = getVersion(info);
        return getCellSpan(info, res, true,
                frameworkVersion, metadataNamePort, metadataNameLand, metadataNameOld);
    }

    public int getMinResizeWidgetSpanY(ActivityInfo info, Resources res) {
        String metadataNamePort = "com.sonyericsson.advwidget.minresizeheightport";
        String metadataNameLand = "com.sonyericsson.advwidget.minresizeheightland";
        String metadataNameOld = "com.sonyericsson.advwidget.minresizeheight";
        float frameworkVersion = getVersion(info);
        return getCellSpan(info, res, false,
                frameworkVersion, metadataNamePort, metadataNameLand, metadataNameOld);
    }

    /**
     * Before version 5 the key read is the default span, so the minimum width equals the
     * provider's default width in cells.
     */
    public int getMinWidgetSpanX(ActivityInfo info, Resources res) {
        String metadataNamePort = "com.sonyericsson.advwidget.minwidthport";
        String metadataNameLand = "com.sonyericsson.advwidget.minwidthland";
        String metadataNameOld = "com.sonyericsson.advwidget.defaultspanx";
        float frameworkVersion = getVersion(info);
        return getCellSpan(info, res, true,
                frameworkVersion, metadataNamePort, metadataNameLand, metadataNameOld);
    }

    public int getMinWidgetSpanY(ActivityInfo info, Resources res) {
        String metadataNamePort = "com.sonyericsson.advwidget.minheightport";
        String metadataNameLand = "com.sonyericsson.advwidget.minheightland";
        String metadataNameOld = "com.sonyericsson.advwidget.defaultspany";
        float frameworkVersion = getVersion(info);
        return getCellSpan(info, res, false,
                frameworkVersion, metadataNamePort, metadataNameLand, metadataNameOld);
    }

    static boolean getBooleanFromMetaData(Bundle bundle, Resources resources, String key) {
        // Defaults to true when the key is absent, holds some other type, or names an id that
        // cannot be resolved.
        boolean val = true;
        Object rawValue = bundle.get(key);
        if (rawValue instanceof Boolean) {
            val = (Boolean) rawValue;
        } else if (rawValue instanceof Integer) {
            // An Integer is taken as a boolean resource id, and -1 is skipped as no id.
            int resId = (Integer) rawValue;
            if (resId != -1) {
                try {
                    val = resources.getBoolean(resId);
                } catch (Resources.NotFoundException e) {
                    /* Ignore */
                }
            }
        }
        return val;
    }

    static String getStringFromMetaData(Bundle bundle, Resources resources, String key) {
        // Defaults to null when the key is absent, holds another type, or names an unresolvable
        // id; an Integer is taken as a string resource id.
        String val = null;
        Object rawValue = bundle.get(key);
        if (rawValue instanceof String) {
            val = (String) rawValue;
        } else if (rawValue instanceof Integer) {
            int resId = (Integer) rawValue;
            if (resId != -1) {
                try {
                    val = resources.getString(resId);
                } catch (Resources.NotFoundException e) {
                    /* Ignore */
                }
            }
        }
        return val;
    }
}
