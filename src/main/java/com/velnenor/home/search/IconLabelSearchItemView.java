/*
 * Shows one search result as a label TextView with the icon drawn above its text, plus a second
 * TextView for an optional badge. setup binds the label, sizes, icon and badge data, and onLayout
 * then places and scales the badge at the icon's top-right corner. Pressing animates a
 * "clickAlpha" property from 0 to 150 and back; each step tints the top compound drawable through
 * a cached color filter. setStayPressed holds the tint until it is released, and a cancelled touch
 * starts the release animation itself.
 */
package com.velnenor.home.search;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnenor.home.R;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.presenter.view.BadgeView;
import com.velnenor.home.presenter.view.ClickAnimation;
import com.velnenor.home.presenter.view.ClickColorFilterCache;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.textview.TextViewUtilities;

/**
 * Search item view showing an icon with a label and an optional badge.
 */
public class IconLabelSearchItemView extends FrameLayout {

    /**
     * A null value means no badge, and onLayout then leaves the badge view alone; type 0 is a
     * number badge and type 1 a notification dot without text.
     */
    BadgeData mBadgeData;
    /**
     * Current tint strength; 0 means the icon has no color filter.
     */
    private int mClickAlpha;
    private int mIconSize;
    /**
     * Reused scratch holder for reading the float size ratio in setup.
     */
    private TypedValue mValue = new TypedValue();
    /**
     * Target badge size in pixels: the icon size times a resource ratio, computed in setup.
     */
    private int mBadgeSize;
    private boolean mStayPressed;
    private ObjectAnimator mClickAnimator;
    /**
     * Rewritten on every touch event and true only for ACTION_CANCEL, so setPressed(false) skips
     * its own release animation after onTouchEvent has already started one.
     */
    private boolean mTouchCancelled;
    private TextView mIconLabelView;
    private TextView mBadgeView;

    public IconLabelSearchItemView(Context context) {
        this(context, null);
    }

    public IconLabelSearchItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconLabelSearchItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ObjectAnimator getPressAnimator() {
        // The animator drives setClickAlpha through the "clickAlpha" property name, which is why
        // that setter is marked @Keep.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(this, "clickAlpha", 150);
        alphaAnimator.setDuration(50L);
        alphaAnimator.setInterpolator(ClickAnimation.CLICK_PRESS_INTERPOLATOR);
        return alphaAnimator;
    }

    private ObjectAnimator getReleaseAnimator() {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(this, "clickAlpha", 0);
        alphaAnimator.setDuration(50L);
        alphaAnimator.setInterpolator(ClickAnimation.CLICK_RELEASE_INTERPOLATOR);
        return alphaAnimator;
    }

    public int getDrawablePadding() {
        return mIconLabelView.getCompoundDrawablePadding();
    }

    public Drawable getIconDrawable() {
        // Index 1 is the top drawable, where setup puts the icon.
        return mIconLabelView.getCompoundDrawables()[1];
    }

    public int getIconTopPadding() {
        return mIconLabelView.getCompoundPaddingTop();
    }

    public String getLabel() {
        return mIconLabelView.getText().toString();
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the framework apply view alpha without an offscreen buffer.
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mIconLabelView = (TextView) findViewById(R.id.search_item_view_icon);
        mBadgeView = (TextView) findViewById(R.id.search_item_view_badge);

        Context context = getContext();
        mIconLabelView.setTypeface(IconLabelView.getTypeface(context));
        mBadgeView.setTypeface(BadgeView.getTypeface(context));
        mBadgeView.setTextColor(ContextCompat.getColor(context,
                R.color.home_badge_text_color_v2));
        mBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimensionPixelSize(R.dimen.badge_text_size));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mBadgeView != null && mBadgeData != null) {
            int insetBase = mIconLabelView.getTop();
            // Right edge of the icon when it is centered: a 200 px view with a 100 px icon gives
            // 150.
            int width = (getMeasuredWidth() + mIconSize) / 2;
            int rightOffset;
            if (mBadgeData.mBadgeType == 0) {
                // Number badges are kept within the view's width.
                rightOffset = (int) (mBadgeSize * 0.3f);
                width = Math.min(width, getMeasuredWidth() - rightOffset);
            } else {
                rightOffset = (int) (mBadgeSize * 0.4f);
            }
            int left2 = width - mBadgeView.getMeasuredWidth();
            int right2 = left2 + mBadgeView.getMeasuredWidth();
            int top2 = insetBase;
            // The badge's height uses its measured width, so the laid-out box is square.
            int bottom2 = insetBase + mBadgeView.getMeasuredWidth();
            mBadgeView.layout(left2 + rightOffset, top2, right2 + rightOffset, bottom2);

            // getWidth now returns the width just laid out, so a 30 px badge with a 40 px target
            // scales by 40/30. Pivoting at the top-right keeps that corner fixed while the badge
            // scales.
            float scale = mBadgeSize / (float) mBadgeView.getWidth();
            mBadgeView.setPivotX(mBadgeView.getWidth());
            mBadgeView.setPivotY(0);
            mBadgeView.setScaleX(scale);
            mBadgeView.setScaleY(scale);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On cancel the release animation starts at once, since setPressed(false) then skips its
        // own.
        mTouchCancelled = event.getAction() == MotionEvent.ACTION_CANCEL;
        if (mTouchCancelled) {
            if (mClickAnimator != null) {
                mClickAnimator.cancel();
            }
            mClickAnimator = getReleaseAnimator();
            mClickAnimator.start();
        }
        return super.onTouchEvent(event);
    }

    @Keep
    public void setClickAlpha(int clickAlpha) {
        // Repeated values do nothing. The icon from setup must be set first, because a missing top
        // drawable would be dereferenced here.
        if (clickAlpha != mClickAlpha) {
            mClickAlpha = clickAlpha;
            Drawable d = mIconLabelView.getCompoundDrawables()[1];

            if (clickAlpha > 0) {
                d.setColorFilter(ClickColorFilterCache.getColorFilter(clickAlpha));
            } else {
                d.setColorFilter(null);
            }
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        // Read before super.setPressed, which updates isPressed().
        boolean pressStateChanged = pressed != isPressed();
        super.setPressed(pressed);
        if (pressStateChanged) {
            if (pressed) {
                if (mClickAnimator != null) {
                    mClickAnimator.cancel();
                }
                mClickAnimator = getPressAnimator();
                mClickAnimator.start();
            } else if (!mStayPressed && !mTouchCancelled) {
                if (mClickAnimator != null) {
                    mClickAnimator.cancel();
                }
                // Jumps to full tint first, so a tap shorter than the 50 ms press animation still
                // shows the whole 150-to-0 fade.
                int alpha = 150;
                setClickAlpha(alpha);
                mClickAnimator = getReleaseAnimator();
                mClickAnimator.start();
            }
        }
    }

    public void setStayPressed(boolean stayPressed) {
        if (mStayPressed != stayPressed) {
            mStayPressed = stayPressed;
            // Releasing clears the tint at once, without a fade.
            if (!mStayPressed) {
                if (mClickAnimator != null) {
                    mClickAnimator.cancel();
                }
                setClickAlpha(0);
            }
        }
    }

    public final void setup(String label, int textSizePx, int iconSizePx, Drawable icon,
                            BadgeData badgeData) {
        getResources().getValue(R.dimen.badge_icon_size_to_app_icon_size_ratio, mValue, true);
        // For example, a 100 px icon with a ratio of 0.4 gives a 40 px badge.
        mBadgeSize = (int) (iconSizePx * mValue.getFloat());

        mIconLabelView = (TextView) findViewById(R.id.search_item_view_icon);
        mBadgeView = (TextView) findViewById(R.id.search_item_view_badge);
        Context context = getContext();

        mIconLabelView.setTypeface(IconLabelView.getTypeface(context));
        mIconLabelView.setTextColor(ContextCompat.getColor(context, R.color.search_text_color));

        // Pushes the icon down inside the label view by 30% of the badge size; onLayout puts the
        // badge's top at the label view's top, so the badge overhangs the icon.
        int topPadding = (int) (mBadgeSize * 0.3f);
        mIconLabelView.setPadding(0, topPadding, 0, 0);
        mBadgeView.setTypeface(BadgeView.getTypeface(context));
        mBadgeView.setTextColor(ContextCompat.getColor(context, R.color.home_badge_text_color_v2));
        mBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.badge_text_size));

        mIconLabelView.setText(label);
        mIconLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        final int maxLines = getResources().getInteger(R.integer.apptray_item_text_lines);
        // Caps the label at the line count from the app tray resource, as computed for this label.
        int numLines =
                TextViewUtilities.calculateNumberOfLinesFromLabel(label, maxLines);
        mIconLabelView.setMaxLines(numLines);

        // Layout is requested only when the size changes. mIconSize is updated before the layout
        // pass runs, so onLayout sees the new size.
        if (iconSizePx != mIconSize) {
            requestLayout();
            mIconSize = iconSizePx;
        }
        icon.setBounds(0, 0, mIconSize, mIconSize);
        mIconLabelView.setCompoundDrawablesRelative(null, icon, null, null);

        mBadgeData = badgeData;
        // Clearing background and text as well as hiding the view avoids showing a previous item's
        // badge.
        if (badgeData == null) {
            mBadgeView.setBackground(null);
            mBadgeView.setText(null);
            mBadgeView.setVisibility(GONE);
        } else if (badgeData.mBadgeType == 1) {
            mBadgeView.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.home_notification_badge));
            mBadgeView.setText(null);
            mBadgeView.setVisibility(VISIBLE);
        } else if (badgeData.mBadgeType == 0) {
            mBadgeView.setBackground(ContextCompat.getDrawable(context, R.drawable.home_badge_v2));

            StorageManager.getBadgeManager(context);
            // Turns the count into locale-formatted badge text.
            String text = BadgeManager.getBadgeTextFromCountLocalized(getContext(),
                    badgeData.mBadgeCount);
            mBadgeView.setText(text);
            mBadgeView.setVisibility(VISIBLE);
        }
    }
}
