/*
 * Shows one local search result as an icon with a label stacked below it, plus an optional text
 * badge or notification dot hanging off the icon's top-right corner. setup styles and fills the
 * view and picks the badge type, and onLayout then uses that type to place and scale the badge. A
 * press is shown by animating the clickAlpha property, whose setter tints the top compound
 * drawable through a cached color filter. setPressed, onTouchEvent and setStayPressed decide
 * together which press animation runs.
 */
package com.velnenor.home.search;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnenor.home.R;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.presenter.view.BadgeView;
import com.velnenor.home.presenter.view.ClickAnimation;
import com.velnenor.home.presenter.view.ClickColorFilterCache;
import com.velnenor.home.presenter.view.IconLabelView;

public class LocalSearchItemView extends FrameLayout {

    private TextView mIconLabelView;
    private TextView mBadgeView;
    private int mIconSize;
    private int mBadgeSize;
    private int mClickAlpha;
    private ObjectAnimator mClickAnimator;
    /**
     * When true, ending a press does not fade the tint out; it stays until setStayPressed(false)
     * clears it.
     */
    private boolean mStayPressed;
    /**
     * Set on every touch event before the framework handles it, so setPressed can tell a cancelled
     * gesture from a normal release.
     */
    private boolean mTouchCancelled;
    // 0 = text badge, 1 = notification dot, 2 = no badge
    int mBadgeType = 2;

    public LocalSearchItemView(Context context) {
        this(context, null, 0);
    }

    public LocalSearchItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalSearchItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up once inflation is done; setup repeats these lookups and the
        // styling.
        mIconLabelView = (TextView) findViewById(R.id.search_item_view_icon);
        mBadgeView = (TextView) findViewById(R.id.search_item_view_badge);
        Context context = getContext();
        mIconLabelView.setTypeface(IconLabelView.getTypeface(context));
        mBadgeView.setTypeface(BadgeView.getTypeface(context));
        mBadgeView.setTextColor(ContextCompat.getColor(context, R.color.home_badge_text_color_v2));
        mBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimensionPixelSize(R.dimen.badge_text_size));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Type 2 means no badge, so there is nothing to place; the badge is also skipped before
        // its view has been found.
        if (mBadgeView != null && mBadgeType != 2) {
            layoutBadge();
        }
    }

    /**
     * Places the badge at the icon's top-right corner, shifts it right so it hangs past that
     * corner, then scales it to mBadgeSize. Example: view width 200, icon 100, badge size 40, text
     * badge measured 30 px wide: the right edge is 150 and the hang is 12, so the box spans 132 to
     * 162 and is scaled by 40/30.
     */
    private void layoutBadge() {
        int top = mIconLabelView.getTop();
        // The icon is centred horizontally, so its right edge sits half the icon width past the
        // view's centre.
        int badgeRight = (getMeasuredWidth() + mIconSize) / 2;
        int hangOffset;
        if (mBadgeType == 0) {
            hangOffset = (int) (mBadgeSize * 0.3f);
            // Keep the text badge inside the view bounds
            badgeRight = Math.min(badgeRight, getMeasuredWidth() - hangOffset);
        } else {
            hangOffset = (int) (mBadgeSize * 0.4f);
        }
        int badgeLeft = badgeRight - mBadgeView.getMeasuredWidth();
        // The box is square: its height reuses the badge's measured width.
        int badgeBottom = top + mBadgeView.getMeasuredWidth();
        // Have the badge hang off the edges
        badgeRight += hangOffset;
        badgeLeft += hangOffset;
        mBadgeView.layout(badgeLeft, top, badgeRight, badgeBottom);

        // Uses the width from the layout call above; the pivot at the top-right keeps that corner
        // fixed while scaling.
        float badgeScale = mBadgeSize / (float) mBadgeView.getWidth();
        mBadgeView.setPivotX(mBadgeView.getWidth());
        mBadgeView.setPivotY(0);
        mBadgeView.setScaleX(badgeScale);
        mBadgeView.setScaleY(badgeScale);
    }

    /**
     * Fills and styles the view for one result. badge must not be null: it is "dot" for a
     * notification dot, empty for no badge, or a number string for a text badge. setup must run
     * before the press tint methods, since they read the top compound drawable it sets.
     */
    public void setup(String label, int textSize, int iconSize, Drawable icon, String badge) {
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.badge_icon_size_to_app_icon_size_ratio, typedValue, true);
        float badgeToIconSizeRatio = typedValue.getFloat();
        // Example: a 100 px icon with a ratio of 0.4 gives a 40 px badge and, below, 12 px of top
        // padding.
        mBadgeSize = (int) (iconSize * badgeToIconSizeRatio);

        mIconLabelView = (TextView) findViewById(R.id.search_item_view_icon);
        mBadgeView = (TextView) findViewById(R.id.search_item_view_badge);

        Context context = getContext();
        mIconLabelView.setTypeface(IconLabelView.getTypeface(context));
        mIconLabelView.setTextColor(ContextCompat.getColor(context,
                R.color.search_text_color));

        // Top padding leaves room above the icon for the part of the badge that rises over it.
        int padding = (int) (mBadgeSize * 0.3f);
        mIconLabelView.setPadding(0, padding, 0, 0);

        mBadgeView.setTypeface(BadgeView.getTypeface(context));
        mBadgeView.setTextColor(ContextCompat.getColor(context,
                R.color.home_badge_text_color_v2));
        mBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.badge_text_size));

        mIconLabelView.setText(label);

        mIconLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // A new icon size moves the spot where layoutBadge puts the badge, so a new layout pass is
        // requested.
        if (iconSize != mIconSize) {
            requestLayout();
            mIconSize = iconSize;
        }

        // The icon is forced square at mIconSize and set as the top compound drawable, which is
        // slot 1 of getCompoundDrawables.
        icon.setBounds(0, 0, mIconSize, mIconSize);
        mIconLabelView.setCompoundDrawablesRelative(null, icon, null, null);

        if ("dot".equals(badge)) {
            mBadgeType = 1;
        } else if (badge.isEmpty()) {
            mBadgeType = 2;
        } else {
            mBadgeType = 0;
        }
        switch (mBadgeType) {
            case 0:
                mBadgeView.setBackground(ContextCompat.getDrawable(context,
                        R.drawable.home_badge_v2));
                boolean hasBadge = false;
                // Text that is not an integer, or the number -1, hides the badge and switches it
                // to type 2, so onLayout skips it.
                try {
                    // A badge number of -1 is not shown
                    hasBadge = (Integer.parseInt(badge) != -1);
                } catch (NumberFormatException e) {
                    Log.d("LocalSearchItemView", "Failed to parse badge number", e);
                }
                if (hasBadge) {
                    mBadgeView.setText(BadgeManager.getBadgeStringWithCurrentLocale(badge,
                            context));
                    mBadgeView.setVisibility(VISIBLE);
                } else {
                    mBadgeType = 2;
                    mBadgeView.setBackground(null);
                    mBadgeView.setText("");
                    mBadgeView.setVisibility(GONE);
                }
                break;
            case 1:
                mBadgeView.setBackground(ContextCompat.getDrawable(context,
                        R.drawable.home_notification_badge));
                mBadgeView.setText("");
                mBadgeView.setVisibility(VISIBLE);
                break;
            default:
                mBadgeView.setBackground(null);
                mBadgeView.setText("");
                mBadgeView.setVisibility(GONE);
                break;
        }
    }

    /**
     * Returning false lets the framework apply view alpha directly without an offscreen buffer.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Animations run only when the pressed state really changes, so repeated calls with the
        // same value do nothing.
        boolean pressedChanged = pressed != isPressed();
        super.setPressed(pressed);
        if (pressedChanged) {
            if (pressed) {
                animatePress();
            } else {
                // A cancelled touch has already started its own release in onTouchEvent, and a
                // stay-pressed item keeps its tint.
                if (!mStayPressed && !mTouchCancelled) {
                    animateRelease();
                }
            }
        }
    }

    private void animateRelease() {
        if (mClickAnimator != null) {
            mClickAnimator.cancel();
        }
        // Jumping to full press first makes every release fade from 150, even when a quick tap
        // ended before the press animation got there.
        setClickAlpha(150);
        mClickAnimator = getReleaseAnimator();
        mClickAnimator.start();
    }

    private void animatePress() {
        if (mClickAnimator != null) {
            mClickAnimator.cancel();
        }
        mClickAnimator = getPressAnimator();
        mClickAnimator.start();
    }

    /**
     * Unlike a release, this fades from whatever tint is showing now.
     */
    private void animateCancel() {
        if (mClickAnimator != null) {
            mClickAnimator.cancel();
        }
        mClickAnimator = getReleaseAnimator();
        mClickAnimator.start();
    }

    private ObjectAnimator getPressAnimator() {
        // The property name "clickAlpha" is matched to setClickAlpha and getClickAlpha by
        // reflection; the press animation reaches 150 in 50 ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "clickAlpha", 150);
        objectAnimator.setDuration(50L);
        objectAnimator.setInterpolator(ClickAnimation.CLICK_PRESS_INTERPOLATOR);
        return objectAnimator;
    }

    private ObjectAnimator getReleaseAnimator() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "clickAlpha", 0);
        objectAnimator.setDuration(50L);
        objectAnimator.setInterpolator(ClickAnimation.CLICK_RELEASE_INTERPOLATOR);
        return objectAnimator;
    }

    public void setStayPressed(boolean stayPressed) {
        if (mStayPressed != stayPressed) {
            mStayPressed = stayPressed;
            // Leaving stay-pressed drops the tint at once instead of animating it out.
            if (!stayPressed) {
                if (mClickAnimator != null) {
                    mClickAnimator.cancel();
                }
                setClickAlpha(0);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The flag must be set before super.onTouchEvent, which may unpress the view and so call
        // setPressed.
        mTouchCancelled = event.getAction() == MotionEvent.ACTION_CANCEL;
        if (mTouchCancelled) {
            animateCancel();
        }

        return super.onTouchEvent(event);
    }

    /**
        Set the alpha value used to indicate that icon has been pressed.
     */
    @Keep
    public void setClickAlpha(int clickAlpha) {
        // Values above 0 tint the icon with a cached filter for that strength; 0 removes the
        // filter. A value equal to the current one is skipped.
        if (clickAlpha != mClickAlpha) {
            mClickAlpha = clickAlpha;
            Drawable iconDrawable = mIconLabelView.getCompoundDrawables()[1];
            if (clickAlpha > 0) {
                ColorFilter colorFilter = ClickColorFilterCache
                        .getColorFilter(clickAlpha);
                iconDrawable.setColorFilter(colorFilter);
            } else {
                iconDrawable.setColorFilter(null);
            }
        }
    }

    /**
        Returns the alpha value used to indicate that icon has been pressed.
     */
    public int getClickAlpha() {
        return mClickAlpha;
    }

    /**
        Returns the icon drawable.
     */
    public Drawable getIconDrawable() {
        // Slot 1 is the top drawable that setup installs.
        return mIconLabelView.getCompoundDrawables()[1];
    }

    /**
        Returns the label text.
     */
    public String getLabel() {
        return mIconLabelView.getText().toString();
    }

    /**
        Set maximum number of lines for the label to wrap on.
     */
    public void setMaxLines(int numberOfLines) {
        mIconLabelView.setMaxLines(numberOfLines);
    }

    /**
        Return maximum number of lines for the label to wrap on.
     */
    public int getMaxLines() {
        return mIconLabelView.getMaxLines();
    }

    /**
        Get the padding (in pixels) added above the icon.
     */
    public int getIconTopPadding() {
        // getCompoundPaddingTop also counts the top drawable and its gap to the text, not only the
        // padding that setup sets.
        return mIconLabelView.getCompoundPaddingTop();
    }

    /**
        Get the vertical offset between the icon and the label when stacked.
     */
    public int getDrawablePadding() {
        return mIconLabelView.getCompoundDrawablePadding();
    }
}
