/*
 * Draws a home page item as an icon image with a text label above it in code order and below it on
 * screen, plus optional badges: a generated notification badge (count text or dot), a badge icon
 * that cross-fades with the app icon, and an unavailable badge. The label is rendered from an
 * off-screen TextView into a bitmap, which is cached in mLabelBitmap until a text, size, width or
 * line setting clears it; onLayout then rebuilds it and places label, icon and badges. setIcon and
 * setMaxIconSize rescale the icon and badges, while setNotificationBadge and setUnavailableBadge
 * store badge state and then run updateBadges and updateContentDescription. The font, a
 * font-metrics scratch object and a per-dpi cache of unavailable badge bitmaps are static and
 * shared by every instance, as are BadgeView's canvas and background drawable.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.R;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.Item;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.textview.TextViewUtilities;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Class that represents an item view consisting of an icon drawn above a textview.
 */
public class IconLabelView extends PageItemView implements Component.TextComponent,
        Scene.Touchable.Dispatcher {

    /**
     * Unavailable badge bitmaps keyed by badge icon dpi, so views whose icons map to the same dpi
     * share one bitmap; emptied by clearAndUpdateStaticData.
     */
    private static final SparseArray<Bitmap> sUnavailableBadgeBitmapMap =
            new SparseArray<Bitmap>(3);
    /**
     * Created once from the icon_font_name string resource by initFont and reused for every label
     * TextView.
     */
    private static Typeface sFont;

    /*
     * Allocated lazily in initFont().
     */
    private static volatile Paint.FontMetricsInt sFontMetricsInt;
    /**
     * Badge icon animations currently registered with the scene; all access synchronizes on this
     * list so clearBadgeIconAnimations can remove exactly the tasks that addBadgeIconAnimation
     * scheduled.
     */
    private final List<ComponentAnimation> mBadgeIconAnimations = new ArrayList<ComponentAnimation>();
    /**
     * Gap between icon and label: multiplied by mMaxIconSize when centering vertically, and added
     * to the icon's vertical anchor relative to the label otherwise.
     */
    public float mTextIconMargin;
    protected BadgeView mBadgeView;
    protected SimpleBadgeView mUnavailableBadgeView;
    protected TextView mTextView;
    protected Image mLabelView;
    protected Image mIconView;
    protected String mLabel;
    protected String mBadgeText;
    protected Bitmap mBadgeIcon;
    protected BadgeData mBadgeData;
    protected String mDefaultContentDescription = "";
    protected Bitmap mIcon;
    protected Image mBadgeIconView;
    /**
     * When true and the label is visible, icon, gap and label are centred together in the view
     * instead of hanging the label from a fixed margin near the bottom.
     */
    public boolean mCenterVertically;
    /**
     * Side of the square the icon bitmap is scaled to fit; while it is zero or less, icon and
     * badges stay at scaling 1 and the badge dpi is not recomputed.
     */
    float mMaxIconSize;
    /**
     * Cached rendering of mTextView; null means onLayout must render it again before it is shown.
     */
    private Bitmap mLabelBitmap;
    /**
     * View width used for the cached label bitmap; the label is rendered at 95% of the width, so a
     * new width forces a rebuild.
     */
    private int mIconLabelViewWidth;
    // Bit 1: visible in landscape, bit 2: visible in portrait.
    private int mLabelVisibility = 3;
    /**
     * Landscape label margin, read as a raw float; the label's top is placed at 1 - margin of this
     * view's height.
     */
    private float mTextMarginPort;
    private float mTextMarginLand;
    /**
     * Text size in pixels requested for the label, before the cap in mMaxTextSize is applied.
     */
    private int mTextSize;
    /**
     * Pixel height reserved for the label in centered layout; set to 0 when the label is hidden in
     * the current orientation.
     */
    private int mMaxTextHeight;
    private int mMaxTextSize;
    private boolean mHasDotBadge;
    private boolean mHasUnavailableBadge;
    /**
     * Lines the current label actually needs, at most mLayoutNumberOfLines.
     */
    private int mNumberOfLines = 1;
    /**
     * Lines reserved for layout; multi-line labels reserve this many line heights even when the
     * text needs fewer.
     */
    private int mLayoutNumberOfLines = 1;
    /**
     * Badge side as a fraction of mMaxIconSize; for example 0.35 with a max icon size of 96 gives
     * round(33.6) = 34 pixels.
     */
    private float mBadgeToIconSizeRatio;
    /**
     * Starts at the screen density and is replaced by IconUtilities.getBadgeIconDpi once a max
     * icon size is known; it is the key into the unavailable badge cache.
     */
    private int mBadgeIconDpi;

    /**
     * With rotate false the label visibility mask becomes 0, so the label is hidden in both
     * orientations and the icon is centred.
     */
    public IconLabelView(Scene scene, Item data, boolean rotate, PageItemViewListener listener) {
        super(scene, data, listener, true);
        if (!rotate) {
            mLabelVisibility = 0;
        }
        init(scene);
    }

    /**
     * Builds an item with no data and no icon; the name is used for the label text, the node name
     * and the default content description, but the visibility mask of 0 keeps the label hidden.
     */
    public IconLabelView(Scene scene, String name, PageItemViewListener listener) {
        super(scene, null, listener, true);
        mIcon = null;
        mLabel = name;
        mDefaultContentDescription = name;
        mNumberOfLines = 1;
        mLayoutNumberOfLines = 1;
        mLabelVisibility = 0;
        setName(name);
        init(scene);
    }

    /**
     * Records the animation before handing it to the scene, under the list lock, so a concurrent
     * clear never misses a scheduled task.
     */
    private void addBadgeIconAnimation(ComponentAnimation animation) {
        synchronized (mBadgeIconAnimations) {
            Scene scene = getScene();
            mBadgeIconAnimations.add(animation);
            scene.addTask(animation);
        }
    }

    /**
     * Clears the cached unavailable badge bitmaps and updates shared badge resources.
     *
     * @param context caller context
     */
    public static void clearAndUpdateStaticData(Context context) {
        // Emptying the cache makes getUnavailableBadgeBitmap create fresh bitmaps on its next
        // request; badge views already showing keep the bitmap they were given until they are
        // rescaled to a new dpi or recreated.
        sUnavailableBadgeBitmapMap.clear();
        BadgeView.updateSharedResources(context);
    }

    /**
     * Lazily creates the shared typeface on first request, using the given context only for that
     * first creation.
     */
    public static Typeface getTypeface(Context context) {
        if (sFont == null) {
            initFont(context);
        }
        return sFont;
    }

    /**
     * Each static is checked separately, so a call after only one of them has been created fills
     * in just the missing one; sFontMetricsInt is scratch space reused by every view's onLayout.
     */
    private static void initFont(Context context) {
        if (sFont == null) {
            sFont = Typeface.create(context.getResources().getString(
                    R.string.icon_font_name), Typeface.NORMAL);
        }
        if (sFontMetricsInt == null) {
            sFontMetricsInt = new Paint.FontMetricsInt();
        }
    }

    /**
     * Grows the badge icon to 1.5 times the icon's scaling and then shrinks it back; the second
     * animation is given 750 where the first has 500, so it is set to follow the first. Example:
     * icon scaling 0.8 takes the badge icon 0.8 to 1.2 and back to 0.8.
     */
    final void animateBounceBadgeIcon() {
        clearBadgeIconAnimations();
        float scaleFrom = mIconView.getScaling();
        float scaleTo = scaleFrom * 1.5f;

        addBadgeIconAnimation(new ComponentAnimation(mBadgeIconView, 250, 500)
                .setScaling(scaleFrom, scaleTo).setInterpolator(new AccelerateInterpolator()));

        addBadgeIconAnimation(new ComponentAnimation(mBadgeIconView, 250, 750)
                .setScaling(scaleTo, scaleFrom)
                .setInterpolator(new DecelerateInterpolator()));
    }

    /**
     * Returns 1 until a max icon size is set and the badge has a bitmap; otherwise fits the
     * badge's size into a square of mBadgeToIconSizeRatio * mMaxIconSize, rounded to whole pixels.
     */
    private float calculateBadgeScaling(SimpleBadgeView badge) {
        float scaling = 1.0f;
        if (mMaxIconSize > 0 && badge != null) {
            Bitmap badgeBitmap = badge.getBitmap();
            if (badgeBitmap != null) {
                int iconSize = Math.round(mBadgeToIconSizeRatio * mMaxIconSize);
                float width = badge.getWidth();
                float height = badge.getHeight();
                scaling = Utils.calculateScalingToFit(width, height, iconSize, iconSize, true);
            }
        }
        return scaling;
    }

    /**
     * Each animation is removed from the scene and its chained animations are cleared before the
     * list is emptied; returning early when the list is empty skips the scene lookup.
     */
    private void clearBadgeIconAnimations() {
        synchronized (mBadgeIconAnimations) {
            if (mBadgeIconAnimations.isEmpty()) {
                return;
            }
            Scene scene = getScene();
            for (ComponentAnimation animation : mBadgeIconAnimations) {
                scene.removeTask(animation);
                animation.clearAnimations();
            }
            mBadgeIconAnimations.clear();
        }
    }

    /**
     * The dpi is refreshed first so the cache key matches the current icon size; on a cache miss
     * the bitmap is created once and stored for every later view at that dpi.
     */
    private Bitmap getUnavailableBadgeBitmap() {
        updateBadgeIconDpi();
        Context context = getScene().getContext();
        int dpi = mBadgeIconDpi;
        Bitmap bitmap = sUnavailableBadgeBitmapMap.get(dpi);
        if (bitmap == null) {
            bitmap = IconUtilities.createBadgeIcon(context, dpi);
            sUnavailableBadgeBitmapMap.put(dpi, bitmap);
        }
        return bitmap;
    }

    private boolean hasBadgeIconView() {
        return mBadgeIconView != null;
    }

    private boolean hasUnavailableBadge() {
        return mUnavailableBadgeView != null;
    }

    /**
     * A fade only runs when the app icon is hidden, which is the state left after the badge icon
     * faded in; the badge icon fades out and becomes invisible while the app icon fades back in,
     * both in one chained task.
     */
    private void hideBadgeIcon() {
        if (hasBadgeIconView()) {
            clearBadgeIconAnimations();

            if (!mIconView.isVisible()) {
                clearBadgeIconAnimations();

                ComponentAnimation animation =
                        new ComponentAnimation(mBadgeIconView, 250).setRotation()
                                .setAlpha(1f, 0f)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .setInvisibleOnEnd(true);

                // Fade in regular app icon.
                animation.addAnimation(new ComponentAnimation(mIconView, 250).setRotation()
                        .setAlpha(0f, 1f)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setVisibleOnStart());

                addBadgeIconAnimation(animation);
            }
        }
    }

    /**
     * Dropping the reference makes hasNotificationBadge return false and lets the next
     * updateBadges create a fresh BadgeView.
     */
    private void hideNotificationBadge() {
        if (hasNotificationBadge()) {
            mBadgeView.hide();
            mBadgeView = null;
        }
    }

    private void hideUnavailableBadge() {
        if (hasUnavailableBadge()) {
            mUnavailableBadgeView.hide();
            mUnavailableBadgeView = null;
        }
    }

    /**
     * The icon image is added as a child before the label image; badge views added later by
     * updateBadges come after both.
     */
    private void init(Scene scene) {
        mIconView = new Image(scene);
        mIconView.setName("Icon view");
        mIconView.setBitmap(mIcon);

        addChild(mIconView);

        Context context = scene.getContext();
        Resources resources = context.getResources();
        mBadgeIconDpi = resources.getDisplayMetrics().densityDpi;
        TypedValue tv = new TypedValue();
        // TypedValue.getFloat reads the raw float, so these dimen entries must be stored as plain
        // float values, not as dimensions with units.
        resources.getValue(R.dimen.icon_text_margin_land, tv, true);
        mTextMarginLand = tv.getFloat();
        resources.getValue(R.dimen.icon_text_margin_port, tv, true);
        mTextMarginPort = tv.getFloat();

        resources.getValue(R.dimen.badge_icon_size_to_app_icon_size_ratio, tv, true);
        mBadgeToIconSizeRatio = tv.getFloat();

        // The configured pixel size builds the TextView with the current line count;
        // setMaxTextSize may shrink it later.
        mTextSize = resources.getDimensionPixelSize(R.dimen.icon_label_text_size);
        mTextView = TextViewUtilities.createTextView(context, mTextSize, mNumberOfLines, false);
        initFont(context);
        mTextView.setTypeface(sFont);

        // Create text labels.
        mLabelView = new Image(scene);
        mLabelView.setName("Label view");
        addChild(mLabelView);
    }

    /**
     * Bit 1 stands for landscape and bit 2 for portrait: 3 shows the label in both, 2 only in
     * portrait, 0 in neither.
     */
    private boolean isVisibleForOrientation(boolean landscape) {
        return (mLabelVisibility & (landscape ? 1 : 2)) != 0;
    }

    /**
     * The badge is placed twice, first against this view's top-right corner and then against the
     * top-right corner of the scaled icon bitmap; keeping the smaller x and larger y of the two
     * keeps it inside both. With icon scaling 0.8 the icon reference point is x = 1 - 0.1 = 0.9
     * and y = 0.1 of the icon's bounds.
     */
    private void layoutBadge(Component badge) {
        if (badge != null) {
            Layouter.place(badge, 1f, 0f, this, 1f, 0f, 2);

            float originalX = badge.getX();
            float originalY = badge.getY();

            Layouter.place(badge, 0.7f, 0.3f, mIconView,
                    1f - ((1f - mIconView.getScalingX()) / 2f),
                    0f + ((1f - mIconView.getScalingY()) / 2f));

            float adjustedX = badge.getX();
            float adjustedY = badge.getY();

            // Position any icon/label badges inside of icon.
            badge.setX(Math.min(originalX, adjustedX));
            badge.setY(Math.max(originalY, adjustedY));
        }
    }

    /**
     * A dot badge is placed against the scaled icon's top-right corner only, with its anchor at
     * 0.6, 0.2 so it sits closer to that corner than a text badge does.
     */
    private void layoutDotBadge(Component badge) {
        if (badge != null) {
            Layouter.place(badge, 0.6f, 0.2f, mIconView,
                    1f - ((1f - mIconView.getScalingX()) / 2f),
                    0f + ((1f - mIconView.getScalingY()) / 2f));
        }
    }

    /**
     * Worked example of the centered case: mMaxIconSize 100, mTextIconMargin 0.1, mMaxTextHeight
     * 30 and height 200 give margin 10, textOffset 80, offset 0.2 and imageY 0.4. The icon spans
     * 30 to 130, the label starts at 140 (0.7 of the height), and the 140-pixel block ends at 170,
     * centred on 100.
     */
    private void placeLabelAndIcon() {
        boolean landscape = LayoutUtils.isLandscapeScene(getScene());
        if (isVisibleForOrientation(landscape)) {
            if (mCenterVertically) {
                float margin = mTextIconMargin * mMaxIconSize;
                float textOffset = mMaxIconSize + margin - mMaxTextHeight;
                float center = 0.5f;
                float offset = textOffset / (2f * getHeight());
                float imageY = center - (mMaxTextHeight + margin) / (2f * getHeight());
                Layouter.place(mLabelView, 0.5f, 0f, this, 0.5f, center + offset);
                Layouter.place(mIconView, 0.5f, center, this, 0.5f, imageY);
                if (hasBadgeIconView()) {
                    Layouter.place(mBadgeIconView, 0.5f, center, this, 0.5f, imageY);
                }
            } else {
                // In the bottom-anchored case the label hangs from a fixed margin and the icon
                // sits on top of it; the scalingY * 0.5 term moves the anchor to the scaled
                // bitmap's bottom edge. Scaling 1 with a margin of 0 gives 1.0, the icon's bottom;
                // scaling 0.8 gives 0.9, where a centred 80% bitmap ends.
                float margin = landscape ? mTextMarginLand : mTextMarginPort;
                Layouter.place(mLabelView, 0.5f, 0f, this,
                        0.5f, 1f - margin);
                Layouter.place(mIconView, 0.5f, 1f + mTextIconMargin - 0.5f + mIconView.getScalingY()
                        * 0.5f, mLabelView, 0.5f, 0f);
                if (hasBadgeIconView()) {
                    Layouter.place(mBadgeIconView, 0.5f, 1f + mTextIconMargin - 0.5f
                            + mBadgeIconView.getScalingY() * 0.5f, mLabelView, 0.5f, 0f);
                }
            }
        } else {
            // With the label hidden in this orientation, the icon and any badge icon are centred
            // in the view.
            Layouter.place(mIconView, 0.5f, 0.5f, this, 0.5f, 0.5f);
            if (hasBadgeIconView()) {
                Layouter.place(mBadgeIconView, 0.5f, 0.5f, this, 0.5f, 0.5f);
            }
        }
    }

    /**
     * The fitted scaling is stored as the badge's mMaxScaling as well as applied.
     */
    private void scaleBadge(SimpleBadgeView badge) {
        if (badge != null) {
            float scaling = calculateBadgeScaling(badge);
            badge.mMaxScaling = scaling;
            badge.setScaling(scaling);
        }
    }

    /**
     * Order matters: the icon is fitted first and its scaling is copied to the badge icon so the
     * cross-fade lines up, then the unavailable badge bitmap is swapped if the badge dpi moved,
     * and only then are both badges rescaled against the new size.
     */
    private void scaleIconAndBadges() {
        if (mIconView != null) {
            float scaling = 1.0f;
            if (mMaxIconSize > 0) {
                Bitmap bitmap = mIconView.getBitmap();
                if (bitmap != null) {
                    scaling = Utils.calculateScalingToFit(
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            mMaxIconSize,
                            mMaxIconSize,
                            false);
                }
            }

            mIconView.setScaling(scaling);

            if (hasBadgeIconView()) {
                mBadgeIconView.setScaling(scaling);
            }
        }

        // updateBadgeIconDpi has already stored the new dpi here, so the call inside
        // getUnavailableBadgeBitmap finds no change and reads the cache with the new key.
        if (updateBadgeIconDpi() && mUnavailableBadgeView != null) {
            mUnavailableBadgeView.setBitmap(getUnavailableBadgeBitmap());
        }

        scaleBadge(mUnavailableBadgeView);
        scaleBadge(mBadgeView);
    }

    /**
     * Returns true only when the dpi derived from the current badge size differs from the stored
     * one; the new value is stored either way.
     */
    private boolean updateBadgeIconDpi() {
        boolean changed = false;
        if (mMaxIconSize > 0) {
            final int destSize = Math.round(mBadgeToIconSizeRatio * mMaxIconSize);
            final int badgeIconDpi = IconUtilities.getBadgeIconDpi(destSize);
            if (mBadgeIconDpi != badgeIconDpi) {
                changed = true;
            }
            mBadgeIconDpi = badgeIconDpi;
        }
        return changed;
    }

    /**
     * The unavailable badge takes precedence and suppresses the notification badge and the badge
     * icon; with no badge text, badge icon or dot, every badge is removed; otherwise the badge
     * icon and the notification badge are brought up to date.
     */
    private void updateBadges() {
        if (mHasUnavailableBadge) {
            if (!hasUnavailableBadge()) {
                // Created hidden, laid out and given its scaling limit before show() is called; an
                // existing unavailable badge is left as it is.
                mUnavailableBadgeView = new SimpleBadgeView(getScene(), getUnavailableBadgeBitmap());
                mUnavailableBadgeView.setVisible(false);
                addChild(mUnavailableBadgeView);
                layoutBadge(mUnavailableBadgeView);
                mUnavailableBadgeView.mMaxScaling = calculateBadgeScaling(mUnavailableBadgeView);
                mUnavailableBadgeView.show();
            }
            hideNotificationBadge();
            hideBadgeIcon();
        } else {
            if (mBadgeText == null && mBadgeIcon == null && !mHasDotBadge) {
                hideUnavailableBadge();
                hideNotificationBadge();
                hideBadgeIcon();
            } else {
                if (mBadgeIcon != null) {
                    if (mBadgeIconView == null) {
                        mBadgeIconView = new Image(getScene());
                        mBadgeIconView.setVisible(false);
                        addChild(mBadgeIconView);
                    }

                    // Copying the icon's bitmap scaling and size makes the badge icon cover
                    // exactly the icon's area.
                    mBadgeIconView.setBitmap(mBadgeIcon);
                    mBadgeIconView.setScaling(mIconView.getScaling());
                    mBadgeIconView.setSize(mIconView.getWidth(), mIconView.getHeight());

                    // A badge icon that is already showing bounces when it changes; a hidden one
                    // cross-fades in from the app icon.
                    if (mBadgeIconView.isVisible()) {
                        animateBounceBadgeIcon();
                    } else {
                        // Initial state.
                        mIconView.setAlpha(1.0f);
                        mIconView.setVisible(true);

                        clearBadgeIconAnimations();

                        // The icon fade-out and the badge icon fade-in are chained on one
                        // animation so they are scheduled and cleared as a single task.
                        ComponentAnimation animation =
                                new ComponentAnimation(mIconView, 250, 500).setRotation()
                                        .setAlpha(1f, 0f)
                                        .setInterpolator(new AccelerateDecelerateInterpolator())
                                        .setInvisibleOnEnd(true);

                        animation.addAnimation(
                                new ComponentAnimation(mBadgeIconView, 250, 500).setRotation()
                                        .setAlpha(0f, 1f)
                                        .setInterpolator(new AccelerateDecelerateInterpolator())
                                        .setVisibleOnStart());

                        animation.addListener(new ComponentAnimation.Listener.Adapter() {

                            public void animationStarted(Component component,
                                    ComponentAnimation animation) {
                            }

                            public void animationEnded(Component component,
                                    ComponentAnimation animation) {
                            }
                        });

                        addBadgeIconAnimation(animation);
                    }
                } else {
                    hideBadgeIcon();
                }

                Scene scene = getScene();
                Context context = scene.getContext();
                Resources resources = context.getResources();
                // Convert margin from dp to pixels.
                float margin = resources.getDimensionPixelSize(R.dimen.badge_margin);
                // Whenever any notification badge is shown, the same pixel margin is applied on
                // all four sides of the item.
                setInnerMargin(margin, margin, margin, margin);

                if (mBadgeView == null) {
                    mBadgeView = new BadgeView(scene);
                    mBadgeView.setVisible(false);
                    addChild(mBadgeView);
                }

                // This flag decides whether the badge shows the shared dot bitmap when there is no
                // text.
                mBadgeView.mIsNotificationDot = mHasDotBadge;

                // Update badge.
                BadgeView badgeView = mBadgeView;
                String badgeText = mBadgeText;
                if (badgeText != null) {
                    // The bitmap is rendered again only when the text differs from the one last
                    // drawn, so repeated updates with the same count reuse it.
                    if (!badgeText.equals(badgeView.mText)) {
                        int minHeight = BadgeView.sBgDrawable.getMinimumHeight();
                        // Example: text size 20 with 4 pixels of top and bottom padding gives 28,
                        // above a minimum height of 24; "5" at 10 pixels plus 8 of padding gives
                        // 18, so the width becomes the height, 28, while "999+" at 40 pixels gives
                        // 48.
                        int height = Math.max((int) (badgeView.mTextPaint.getTextSize()
                                + BadgeView.sPaddingRect.bottom + BadgeView.sPaddingRect.top),
                                minHeight);
                        int minWidth = Math.max(BadgeView.sBgDrawable.getMinimumWidth(), height);
                        int width = Math.max((int) (badgeView.mTextPaint.measureText(badgeText)
                                + BadgeView.sPaddingRect.left + BadgeView.sPaddingRect.right),
                                minWidth);
                        float badgeWidth = width;
                        float badgeHeight = height;
                        badgeView.setSize(badgeWidth, badgeHeight);
                        // The background drawable is shared by every BadgeView, so its bounds are
                        // set to this badge's size, inset by one pixel, just before each draw.
                        BadgeView.sBgDrawable.setBounds(1, 1, width - 1, height - 1);
                        // Text is centred horizontally; a negative or small result means it is
                        // wider than the space between the paddings.
                        float textX = (badgeWidth - badgeView.mTextPaint.measureText(badgeText)) / 2f;
                        if (textX < BadgeView.sPaddingRect.left) {
                            // Text does not fit, fade it out towards the right padding.
                            textX = BadgeView.sPaddingRect.left;
                            badgeView.mTextPaint.setShader(new LinearGradient(0f, 0f,
                                    width - BadgeView.sPaddingRect.right, 0f, BadgeView.COLORS,
                                    BadgeView.POSITIONS, Shader.TileMode.CLAMP));
                        } else {
                            badgeView.mTextPaint.setShader(null);
                        }
                        // The vertical offset centres the badge's measured text height inside the
                        // badge.
                        float textY = (badgeHeight - badgeView.mTextHeight) / 2f;
                        try {
                            Bitmap bitmap = badgeView.getBitmap();
                            // A mutable bitmap of the right size is reused after clearing it to
                            // transparent; any other case gets a new ARGB_8888 bitmap.
                            if (bitmap != null && bitmap.isMutable() && bitmap.getWidth() == width
                                    && bitmap.getHeight() == height) {
                                bitmap.eraseColor(0);
                            } else {
                                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            }
                            // The canvas is static and shared, so the bitmap is detached again
                            // right after drawing.
                            Canvas canvas = BadgeView.sCanvas;
                            canvas.setBitmap(bitmap);
                            BadgeView.sBgDrawable.draw(canvas);
                            canvas.drawText(badgeText, textX, textY, badgeView.mTextPaint);
                            canvas.setBitmap(null);
                            badgeView.setBitmap(bitmap);
                        } catch (Exception e) {
                            Log.e("BadgeView", "Failed to create bitmap");
                        }
                        badgeView.mText = badgeText;
                    }
                } else {
                    // With no text, a dot badge shows the shared dot bitmap and any other badge
                    // shows no bitmap.
                    if (badgeView.mIsNotificationDot) {
                        badgeView.setBitmap(BadgeView.sDotBitmap);
                    } else {
                        badgeView.setBitmap(null);
                    }
                    badgeView.mText = badgeText;
                }

                if (mHasDotBadge) {
                    layoutDotBadge(mBadgeView);
                } else {
                    layoutBadge(mBadgeView);
                }
                // Computed after the bitmap is set, since calculateBadgeScaling returns 1 for a
                // badge without a bitmap.
                mBadgeView.mMaxScaling = calculateBadgeScaling(mBadgeView);

                mBadgeView.show();

                scene.invalidate();

                // If we have any pending unavailable app item, hide it.
                hideUnavailableBadge();
            }
        }
    }

    /**
     * With badge text, a count of exactly "1" selects the single-event string and anything else
     * the multiple-event string, both formatted with the item name and the badge text; without
     * badge text the default description is used.
     */
    private void updateContentDescription() {
        String contentDescription = null;
        if (mBadgeText != null) {
            int placeholderStringId = R.string.home_accessibility_badgeitem_multiple_event_tapped;
            if (mBadgeText.equals("1")) {
                placeholderStringId = R.string.home_accessibility_badgeitem_single_event_tapped;
            }
            Scene scene = getScene();
            Context context = scene.getContext();
            String placeholderString = context.getString(placeholderStringId);
            contentDescription = String.format(placeholderString, getName(), mBadgeText);
        } else {
            contentDescription = mDefaultContentDescription;
        }
        getButton().setDescription(contentDescription);
    }

    /**
     * @return The scaling of the icon.
     */
    public final float getIconScaling() {
        return mIconView.getScaling();
    }

    /**
     * @return The image showing the icon.
     */
    public final Image getImage() {
        return mIconView;
    }

    /**
     * Provides access to the text label image.
     * 
     * @return The image for the label.
     */
    public final Image getLabelView() {
        return mLabelView;
    }

    @Override
    public final CharSequence getText() {
        return mLabel;
    }

    @Override
    public final boolean hasNotificationBadge() {
        return mBadgeView != null;
    }

    /**
     * @return Whether the icon can be used as a transfer image.
     */
    public boolean isAllowedToUseIconAsTransferImage() {
        // Not final, so a subclass can forbid using its icon as the transfer image.
        return true;
    }

    @Override
    public final boolean onDispatchHoverEvent(TouchEvent event) {
        // Hover and touch events dispatched to this component are handed to the item's button.
        return mButton.onHoverEvent(event);
    }

    @Override
    public final boolean onDispatchTouchEvent(TouchEvent event) {
        return mButton.onTouchEvent(event);
    }

    @Override
    public void onLayout(int width, int height, int colSpan, int rowSpan) {
        // Set icon bitmap.
        setIcon(mIcon);
        // Set the label icon.
        if (mIconLabelViewWidth != width) {
            // Dropping the cached label makes the code below render it again at the new width.
            mLabelBitmap = null;
            mIconLabelViewWidth = width;
        }
        boolean useLabel = isVisibleForOrientation(LayoutUtils.isLandscapeScene(getScene()));
        mTextView.setText(mLabel);

        // Single-line labels start-align; labels whose first strong character is right-to-left end
        // with an ellipsis within the line limit, while others use a single-line marquee.
        if (mNumberOfLines == 1 && mLabel != null) {
            mTextView.setGravity(Gravity.START);
            boolean isRtl = TextDirectionHeuristics.FIRSTSTRONG_RTL.isRtl(mLabel, 0,
                    mLabel.length());
            if (isRtl) {
                mTextView.setEllipsize(TextUtils.TruncateAt.END);
                mTextView.setSingleLine(false);
                mTextView.setMaxLines(mNumberOfLines);
            } else {
                mTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                mTextView.setSingleLine();
            }
        }
        if (mLabel != null) {
            // A hidden label frees its bitmap and reserves no height, so centered layout positions
            // the icon alone.
            if (!useLabel) {
                mLabelBitmap = null;
                mMaxTextHeight = 0;
            } else if (mLabelBitmap == null) {
                // Rendered at 95% of the view width in ARGB_4444.
                mLabelBitmap = Utils.createBitmapFromView(mTextView,
                        (int) (getWidth() * 0.95f), -1, Bitmap.Config.ARGB_4444);
                int textHeight;
                if (mLayoutNumberOfLines == 1) {
                    // Example for the multi-line formula below: top -24 and ascent -20 add 4,
                    // bottom 6 and descent 5 add 1, and two lines of height 18 add 36, giving 41
                    // pixels.
                    textHeight = mTextView.getHeight();
                } else {
                    mTextView.getPaint().getFontMetricsInt(sFontMetricsInt);
                    // Add font vertical padding for multiple line icon labels.
                    textHeight = -(sFontMetricsInt.top - sFontMetricsInt.ascent)
                            + (sFontMetricsInt.bottom - sFontMetricsInt.descent)
                            + mTextView.getLineHeight() * mLayoutNumberOfLines;
                }
                mMaxTextHeight = textHeight;
            }
            mLabelView.setVisible(useLabel);
        } else {
            mLabelBitmap = null;
            mLabelView.setVisible(false);
        }
        // Applied even when the bitmap is null, so a hidden or missing label leaves the label
        // image empty.
        mLabelView.setBitmap(mLabelBitmap);
        mScene.invalidateComponent(mLabelView);

        // Runs after mMaxTextHeight is updated, because centered placement depends on it.
        placeLabelAndIcon();

        // Badges are placed after the icon because their positions are derived from the icon's
        // position and scaling.
        if (hasUnavailableBadge()) {
            layoutBadge(mUnavailableBadgeView);
        }

        if (mHasDotBadge) {
            layoutDotBadge(mBadgeView);
        } else {
            layoutBadge(mBadgeView);
        }
    }

    @Override
    public void onRelease() {
        // Override for your own purposes.
    }

    @Override
    public final void setClickColorFilter(ColorFilter colorFilter) {
        // The click filter tints the icon, the notification badge and the badge icon; the label
        // and the unavailable badge keep their colours.
        mIconView.getPaint().setColorFilter(colorFilter);

        if (mBadgeView != null) {
            mBadgeView.getPaint().setColorFilter(colorFilter);
        }

        if (mBadgeIconView != null) {
            mBadgeIconView.getPaint().setColorFilter(colorFilter);
        }
    }

    public final void setContentDescription(String contentDescription) {
        // TextUtils.equals treats two nulls as equal; the description is recomputed only on a real
        // change and is applied only while no badge text is set.
        if (!TextUtils.equals(mDefaultContentDescription, contentDescription)) {
            mDefaultContentDescription = contentDescription;
            updateContentDescription();
        }
    }

    /**
     * Set the icon for this item.
     * 
     * @param bitmap The icon to show for this item.
     */
    public final void setIcon(Bitmap bitmap) {
        // The comparison is by reference, so passing the same bitmap object again does nothing; a
        // new bitmap, or null in place of one, rescales, places and redraws the icon.
        if (((bitmap == null) && (mIcon != null)) || ((bitmap != null) && (bitmap != mIcon))) {
            mIcon = bitmap;
            mIconView.setBitmap(mIcon);
            scaleIconAndBadges();
            placeLabelAndIcon();
            mScene.invalidateComponent(mIconView);
        }
    }

    public final void setLabel(String text) {
        setLabel(text, mNumberOfLines);
    }

    /**
     * Sets the label string for the view.
     * 
     * @param text The new label, or null to keep the current label.
     * @param maxLayoutNumberOfLines Maximum number of text lines that will be used for layout.
     */
    public final void setLabel(String text, int maxLayoutNumberOfLines) {
        // A null text keeps the current label, and maxLayoutNumberOfLines is then used directly as
        // the line count instead of being derived from the text.
        int numberOfLines = maxLayoutNumberOfLines;

        // Label text.
        if (text != null) {
            mLabel = text;
            setName(mLabel);
            numberOfLines = TextViewUtilities.calculateNumberOfLinesFromLabel(text,
                    maxLayoutNumberOfLines);
        }
        // Line settings on the TextView change only when the count differs from its current
        // maximum line count.
        boolean numberOfLinesChanged = numberOfLines != mTextView.getMaxLines();

        if (numberOfLinesChanged) {
            if (numberOfLines > 1) {
                mTextView.setSingleLine(false);
                mTextView.setMaxLines(numberOfLines);
                mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                mTextView.setSingleLine(true);
                mTextView.setGravity(Gravity.START);
            }
        }

        boolean layoutLinesChanged = mLayoutNumberOfLines != maxLayoutNumberOfLines;
        // The cached label is dropped when text is null, when it differs from the TextView's text,
        // or when either line setting changed; onLayout renders it again.
        if (text == null || !text.equals(mTextView.getText())
                || numberOfLinesChanged || layoutLinesChanged) {
            mLabelBitmap = null;
        }

        mLayoutNumberOfLines = maxLayoutNumberOfLines;
        mNumberOfLines = numberOfLines;

        invalidate();
    }

    public void setLabelVisibility(int visibility) {
        // Only the mask is stored; the new visibility takes effect the next time onLayout or
        // placeLabelAndIcon runs.
        mLabelVisibility = visibility;
    }

    public final void setMaxIconSize(float size) {
        // Exact float comparison; any change rescales the icon and both badges and may change the
        // badge dpi.
        if (size != mMaxIconSize) {
            mMaxIconSize = size;
            scaleIconAndBadges();
        }
    }

    public final void setMaxTextSize(int maxTextSize) {
        if (maxTextSize != mMaxTextSize) {
            mMaxTextSize = maxTextSize;
            // The label uses the smaller of the requested size and the cap, for example min(12,
            // 14) = 12, and the cached label is dropped only when the TextView's size actually
            // changes.
            int textSize = Math.min(mMaxTextSize, mTextSize);
            if (!Utils.equals(mTextView.getTextSize(), textSize)) {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                mLabelBitmap = null;
            }
        }
    }

    public final void setNotificationBadge(BadgeData badgeData, Bitmap badgeIcon) {
        // Badge data is compared with equals and the badge icon by reference; unchanged input
        // leaves badges and description untouched.
        if (!Objects.equals(mBadgeData, badgeData) || mBadgeIcon != badgeIcon) {
            mBadgeData = badgeData;
            mBadgeIcon = badgeIcon;
            if (badgeData == null) {
                mBadgeText = null;
                mHasDotBadge = false;
            } else if (badgeData.mBadgeType == 1) {
                mHasDotBadge = true;
                mBadgeText = null;
            } else if (badgeData.mBadgeType == 0) {
                mHasDotBadge = false;
                final Scene scene = getScene();
                final Context context = scene.getContext();
                StorageManager.getBadgeManager(context);
                mBadgeText =
                        BadgeManager.getBadgeTextFromCountLocalized(context, badgeData.mBadgeCount);
            }

            updateBadges();
            updateContentDescription();
        }
    }

    public final void setTextColor(int color) {
        // The cached label bitmap is not cleared here, so the new colour appears in the label
        // image the next time that bitmap is rendered.
        mTextView.setTextColor(color);
    }

    public final void setTextShadowLayer(float radius, float dx, float dy, int color) {
        mTextView.setShadowLayer(radius, dx, dy, color);
    }

    public final void setTextSize(int textSize) {
        // The cached label is dropped only when the TextView's pixel size actually changes.
        if (textSize != mTextSize) {
            mTextSize = textSize;
            if (!Utils.equals(mTextView.getTextSize(), mTextSize)) {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                mLabelBitmap = null;
            }
        }
    }

    public final void setUnavailableBadge(boolean show) {
        // Work is done only when the flag flips; updateBadges then shows or removes the
        // unavailable badge and restores or hides the other badges.
        if (mHasUnavailableBadge != show) {
            mHasUnavailableBadge = show;
            updateBadges();
            updateContentDescription();
        }
    }
}
