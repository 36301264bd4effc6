/*
 * Sets up a badge's text paint and loads the font, background drawable and dot bitmap into static
 * fields shared by every instance. Constructors and getTypeface load them only when missing;
 * updateSharedResources reloads them.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.R;
import com.velnenor.home.resources.ResourceUtils;

public final class BadgeView extends SimpleBadgeView{

    static Drawable sBgDrawable;
    static Bitmap sDotBitmap;
    private static Typeface sFont;
    static final float[] POSITIONS = { 0f, 0.9f, 1.0f };
    static final int[] COLORS = { 0xffffffff, 0xffffffff, 0x00ffffff };
    /**
     * Filled with the background drawable's padding by updateSharedResources.
     */
    static final Rect sPaddingRect = new Rect();
    static final Canvas sCanvas = new Canvas();

    String mText;
    final Paint mTextPaint;
    final float mTextHeight;

    boolean mIsNotificationDot;
    
    public BadgeView(Scene scene) {
        super(scene);

        Context context = scene.getContext();
        // If the dot drawable is not a BitmapDrawable, sDotBitmap stays null and every new badge
        // reloads all three resources.
        if (sFont == null || sBgDrawable == null || sDotBitmap == null) {
            updateSharedResources(context);
        }

        mTextPaint = new Paint();
        
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(sFont);
        mTextPaint.setColor(ContextCompat.getColor(context, R.color.home_badge_text_color_v2));
        mTextPaint.setTextSize(context.getResources().getDimension(R.dimen.badge_text_size));
        // FontMetrics ascent is negative and descent positive. Example: an ascent of -20 and a
        // descent of 5 give -15.
        mTextHeight = mTextPaint.getFontMetrics().ascent + mTextPaint.getFontMetrics().descent;
        
        mIsNotificationDot = false;
    }
    
    public static Typeface getTypeface(Context context) {
        // Loads the shared resources the first time the font is asked for.
        if (sFont == null) {
            updateSharedResources(context);
        }
        return sFont;
    }

    public static void updateSharedResources(Context context) {
        // The font and background are always overwritten. The padding rect keeps its old values if
        // the background is null, and the dot bitmap keeps its old value if the new drawable is
        // not a bitmap.
        sFont = Typeface.create(ResourceUtils.getString(context, R.string.icon_font_name), Typeface.BOLD);
        sBgDrawable = ResourceUtils.getDrawable(context, R.drawable.home_badge_v2);
        if (sBgDrawable != null) {
            sBgDrawable.getPadding(sPaddingRect);
        }
        Drawable drawable = ResourceUtils.getDrawable(context, R.drawable.home_notification_badge);
        if (drawable instanceof BitmapDrawable) {
            sDotBitmap = ((BitmapDrawable) drawable).getBitmap();
        }
    }
 
}
