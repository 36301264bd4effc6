package com.velnenor.home.util;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * The paints and blur filters used to draw a glowing outline around an item shape. One instance,
 * {@link #INSTANCE}, is shared by its users and created by the first one.
 */
public final class HolographicOutlineHelper {

    /**
     * The shared instance. Null until a user creates it.
     */
    public static HolographicOutlineHelper INSTANCE;

    /**
     * Paints the outline colors.
     */
    public final Paint mHolographicPaint = new Paint();

    /**
     * Takes one of the blur mask filters to blur a shape.
     */
    public final Paint mBlurPaint = new Paint();

    /**
     * Erases the destination where it draws.
     */
    public final Paint mErasePaint = new Paint();

    public final BlurMaskFilter mMediumOuterBlurMaskFilter;
    public final BlurMaskFilter mThinOuterBlurMaskFilter;
    public final BlurMaskFilter mMediumInnerBlurMaskFilter;

    public HolographicOutlineHelper(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;

        // Radii in dp: a medium glow of 2 dp and a thin one of 1 dp.
        mMediumOuterBlurMaskFilter = new BlurMaskFilter(2.0f * density, BlurMaskFilter.Blur.OUTER);
        mThinOuterBlurMaskFilter = new BlurMaskFilter(1.0f * density, BlurMaskFilter.Blur.OUTER);
        mMediumInnerBlurMaskFilter = new BlurMaskFilter(2.0f * density, BlurMaskFilter.Blur.NORMAL);

        mHolographicPaint.setFilterBitmap(true);
        mHolographicPaint.setAntiAlias(true);
        mBlurPaint.setFilterBitmap(true);
        mBlurPaint.setAntiAlias(true);
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mErasePaint.setFilterBitmap(true);
        mErasePaint.setAntiAlias(true);
    }
}
