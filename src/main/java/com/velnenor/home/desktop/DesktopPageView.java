package com.velnenor.home.desktop;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.R;
import com.velnenor.home.ui.pageview.PageItemView;

/**
 * A single page of the desktop.
 */
public final class DesktopPageView extends BackplatePageView {
    protected final SelectHomePageView mSelectHomePageView;
    protected final AccessibleButton mEmptyPageViewFocusHolder;

    /**
     * True while the fade task is queued. The listener clears it when the animation finishes.
     */
    boolean mScrollBackplateAnimationRunning = false;
    protected final DeletePageButton mDeletePageButton;
    private ComponentAnimation mScrollBackplateAnimation;
    private NinePatchImage mScrollBackplate;

    // Grid dividers
    private boolean mEnableGridDividers;
    private int mGridDividerWidth;
    private int mGridDividerHeight;

    /**
     * Creates a {@link DesktopPageView}.
     * @param scene The scene the view should be part of.
     * @param index The index of this page view.
     * @param width Page width.
     * @param height Page height.
     * @param nbrRows (or number of columns when isLandscape=true) Number of rows.
     * @param paddingY Vertical offset of the backplate.
     * @param shadowPadding Padding to use to expand the backplate to make room for its shadow.
     */
    public DesktopPageView(Scene scene, int index, float width, float height, float nbrRows,
            float paddingY, float shadowPadding) {
        // A static helper is used because the image must be built inside the super() argument,
        // before the instance exists.
        super(scene, index, createNinePatchImage(scene, R.drawable.desktop_pane));
        setName("Desktop page view");

        // The backplate spans nbrRows cells plus shadow padding on each side. Example: width 300,
        // height 100, 4 rows, padding 10 gives 320 x 420.
        mBackplate.setSize(width + 2 * shadowPadding, height * nbrRows + 2 * shadowPadding);
        mBackplate.setName("Desktop page view backplate");
        Layouter.place(mBackplate, 0.5f, 0.5f, this, 0.5f, 0.5f);
        // The backplate is centred on the page and then shifted down by paddingY.
        mBackplate.move(0, paddingY);
        // Add the select home page icon.
        mSelectHomePageView = new SelectHomePageView(scene);
        mSelectHomePageView.setVisible(false);
        mContent.addChild(mSelectHomePageView);
        // The select button is pinned to the backplate's top-left corner, and the delete button to
        // its top-right.
        Layouter.place(mSelectHomePageView, 0.0f, 0.0f, mBackplate, 0.0f, 0.0f);

        // Add the select delete page button.
        mDeletePageButton = new DeletePageButton(scene);
        mDeletePageButton.setVisible(false);
        mContent.addChild(mDeletePageButton);

        // Gives an empty page a focusable element. Touch is disabled so it does not intercept
        // touches.
        mEmptyPageViewFocusHolder = new AccessibleButton(scene, width, height);
        mEmptyPageViewFocusHolder.setTouchEnabled(false);
        updateEmptyPageViewHolderVisibility();
        mEmptyPageViewFocusHolder.setName("Empty page view focus holder");
        mContent.addChild(mEmptyPageViewFocusHolder);

        Layouter.place(mDeletePageButton, 1.0f, 0.0f,
                mBackplate, 1.0f, 0.0f);

        int color = ContextCompat.getColor(scene.getContext(), R.color.cui_grid_size_preview_divider_color);
        int hairline = scene.getContext().getResources().getDimensionPixelSize(R.dimen.desktop_grid_divider_stroke_width);

        prepareForDrawing();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(hairline);
    }

    private static NinePatchImage createNinePatchImage(Scene scene, int drawable) {
        return new NinePatchImage(scene, drawable);
    }

    private void updateEmptyPageViewHolderVisibility() {
        // This class refreshes visibility only after add and removeAllItems.
        boolean shouldBeVisible = mPageItems.getNbrChildren() == 0;
        if (shouldBeVisible) {
            mEmptyPageViewFocusHolder.setVisible(true);
        } else {
            mEmptyPageViewFocusHolder.setVisible(false);
        }
    }

    @Override
    public void add(PageItemView itemView) {
        super.add(itemView);
        updateEmptyPageViewHolderVisibility();
    }

    @Override
    public void addChild(Component component) {
        if (component instanceof ResizableFrame) {
            // Place the frame below the page buttons and let the buttons keep receiving touches.
            mContent.addChildAt(mSelectHomePageView.getIndexInParent(), component);
            ResizableFrame frame = (ResizableFrame) component;
            frame.addTouchOverride(mSelectHomePageView);
            frame.addTouchOverride(mDeletePageButton);
        } else {
            super.addChild(component);
        }
    }

    /**
     * Display grid dividers.
     */
    public void enableGridDividers(int dividerDistWidth, int dividerDistHeight) {
        mEnableGridDividers = true;
        mGridDividerWidth = dividerDistWidth;
        mGridDividerHeight = dividerDistHeight;

        mScene.invalidateComponent(this);
    }

    /**
     * Disable grid dividers.
     */
    public void disableGridDividers() {
        mEnableGridDividers = false;

        mScene.invalidateComponent(this);
    }

    @Override
    public void onDraw(Canvas c) {
        // The positive checks keep the divisions below from dividing by zero.
        if (mEnableGridDividers && mGridDividerWidth > 0 && mGridDividerHeight > 0) {
            // Counts interior grid lines. Example: width 400 with divider distance 100 gives 3, at
            // x = 100, 200 and 300.
            int gdw = Math.round(getWidth() / mGridDividerWidth) - 1;
            int gdh = Math.round(getHeight() / mGridDividerHeight) - 1;
            // Each arm of a cross is 2% of the shorter side. Example: a 400 x 600 page gives 8 px
            // each way, so each cross is 16 px long.
            int linewidth = (int) (0.02f * Math.min(getWidth(), getHeight()));
            int x = 0;
            int y;

            final int length = gdw;
            // Only small crosses are drawn at interior intersections, not full grid lines.
            for (int i = 0; i < length; i++) {
                x = x + mGridDividerWidth;
                y = 0;
                for (int j = 0; j < gdh; j++) {
                    y = y + mGridDividerHeight;

                    // Horizontal dividers
                    c.drawLine(x - linewidth, y, x + linewidth, y, mPaint);
                    // Vertical dividers
                    c.drawLine(x, y - linewidth, x, y + linewidth, mPaint);
                }
            }
        }
        // Dividers are drawn first, so page content paints over them.
        super.onDraw(c);
    }

    /**
     * Sets background alpha on component and adjust button icons opacity.
     * @see #setButtonsAlpha(float)
     */
    @Override
    public void setBackplateAlpha(float alpha) {
        super.setBackplateAlpha(alpha);
        mSelectHomePageView.setDescendantAlpha(alpha);
        mDeletePageButton.setDescendantAlpha(alpha);
    }

    /**
     * Sets only buttons alphas while keeps its background.
     * Note! Use {@link #setBackplateAlpha(float)} for setting background alpha as well.
     */
    public void setButtonsAlpha(float alpha) {
        mSelectHomePageView.setAlpha(alpha);
        mDeletePageButton.setAlpha(alpha);
    }

    /**
     * Fade in the scroll backplate in a short animation.
     */
    public void showScrollBackplate() {
        // A running fade is cancelled so it restarts from the current alpha. Otherwise the
        // backplate and its animation are created once, on first use.
        if (mScrollBackplateAnimationRunning) {
            mScene.removeTask(mScrollBackplateAnimation);
        } else if (mScrollBackplate == null) {
            mScrollBackplate = createNinePatchImage(mScene, R.drawable.desktop_scroll_backplate);
            mScrollBackplate.setContentSize(getWidth(), getHeight());
            mScrollBackplate.setAlpha(0);
            mContent.addChildAfter(mBackplate, mScrollBackplate);
            Layouter.place(mScrollBackplate, 0.5f, 0.5f, this, 0.5f, 0.5f);
            mScrollBackplateAnimation = new ComponentAnimation(mScrollBackplate);
            mScrollBackplateAnimation.addListener(new ComponentAnimation.Listener.Adapter() {
                @Override
                public void onFinish(ComponentAnimation animation) {
                    mScrollBackplateAnimationRunning = false;
                    // The small tolerance covers float alpha that does not land exactly on 0. A
                    // fully faded backplate is then hidden.
                    if (mScrollBackplate.getAlpha() < 0.001f) {
                        mScrollBackplate.setVisible(false);
                    }
                }
            });
        }
        mScrollBackplateAnimation.reset();
        mScrollBackplateAnimation.setDuration(50);
        // Starting from the current alpha lets an interrupted fade-out reverse without a jump.
        mScrollBackplateAnimation.setAlpha(mScrollBackplate.getAlpha(), 1);
        mScene.addTask(mScrollBackplateAnimation);
        mScrollBackplateAnimationRunning = true;
    }

    /**
     * Fade out the scroll backplate.
     * @param duration Duration of the animation.
     */
    public void hideScrollBackplate(long duration) {
        // The old task is removed first, so two tasks never animate the same image.
        if (mScrollBackplateAnimationRunning) {
            mScene.removeTask(mScrollBackplateAnimation);
        }
        if (mScrollBackplate != null) {
            float alpha = mScrollBackplate.getAlpha();
            // An already transparent backplate needs no fade task.
            if (alpha != 0) {
                mScrollBackplateAnimation.reset();
                mScrollBackplateAnimation.setDuration(duration);
                mScrollBackplateAnimation.setAlpha(alpha, 0);
                mScene.addTask(mScrollBackplateAnimation);
                mScrollBackplateAnimationRunning = true;
            }
        }
    }

    @Override
    public void removeAllItems() {
        super.removeAllItems();
        updateEmptyPageViewHolderVisibility();
    }

    /**
     * Updates Desktop's page size according to input paramaters.
     * @param maxIconWidth width of Desktop's page.
     * @param maxIconHeight height of Desktop's page.
     * @param nbrRows number of rows.
     * @param paddingY constant padding between Desktop body and page
     * @param shadowPadding how much Desktop body backplate will be scaled.
     */
    public void updatePageSize(float maxIconWidth, float maxIconHeight, float nbrRows, float paddingY,
            float shadowPadding) {
        // Same sizing rule as the constructor: rows times cell height, plus shadow padding on both
        // sides.
        mBackplate.setSize(maxIconWidth + 2 * shadowPadding,
                maxIconHeight * nbrRows + 2 * shadowPadding);

        Layouter.place(mBackplate, 0.5f, 0.5f, this, 0.5f, 0.5f);
        mBackplate.move(0, paddingY);

        mEmptyPageViewFocusHolder.setSize(maxIconWidth, maxIconHeight);

        // Moved select home page icon.
        Layouter.place(mSelectHomePageView, 0.0f, 0.0f, mBackplate, 0.0f, 0.0f);
        Layouter.place(mDeletePageButton, 1.0f, 0.0f, mBackplate, 1.0f, 0.0f);
        if (mScrollBackplate != null) {
            mScrollBackplate.setContentSize(maxIconWidth, maxIconHeight);
            // On resize, the scroll backplate is reset to fully transparent.
            mScrollBackplate.setAlpha(0);
            Layouter.place(mScrollBackplate, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
    }
}
