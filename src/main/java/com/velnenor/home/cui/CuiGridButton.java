/*
 * Builds an apply button from a nine-patch background, an accessible touch child and a centered
 * text label, sized between a minimum and a maximum width. The constructor takes the maximum width
 * from the grid type in landscape layout, or from a fraction of the scene width otherwise. It then
 * wires click, press and release handling. layoutButton must be called after content changes to
 * size the background, the touch area and the label. enableButton changes touch, click sound, text
 * colour and mEnabled together, and clicks reach the listener only while mEnabled is true.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.R;
import com.velnenor.home.presenter.view.HomeAccessibleButton;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.util.LayoutUtils;

/**
 * Button shown in CUI grids.
 */
public final class CuiGridButton extends NinePatchImage {

    /**
     * Shared by all buttons; it is created from the font name resource when the first button is
     * constructed and reused afterwards.
     */
    private static Typeface sFont;
    private HomeAccessibleButton mButtonView;
    private Label mLabelView;
    protected final int mGridType;
    final CuiGridButtonListener mListener;
    public boolean mEnabled;
    private float mMaxWidth;
    private float mMinWidth;
    private float mHorizontalMargin;
    /**
     * layoutButton adds twice this margin to the width and twice mHorizontalMargin to the height.
     */
    float mVerticalMargin;
    /**
     * Tint applied to the background while pressed and cleared on release; the zero add term means
     * colours are only multiplied.
     */
    ColorFilter mPressedButtonStateColorFilter;
    private int mEnabledTextColor;
    private int mDisabledTextColor;

    /**
     * Interface be notified when the button is clicked.
     */
    public interface CuiGridButtonListener {

        /**
         * Invoked when the CUI grid button is clicked.
         * @param gridItemId id of the button.
         * @param gridType type of the grid.
         */
        void onCuiGridButtonClicked(int gridItemId, int gridType);
    }

    /**
     * Creates a new CuiGridButton.
     * @param gridType the grid type the button is attached to; in landscape layout it decides
     *        the maximum width of the button.
     * @param listener the listener to notify about CUI grid button clicks.
     * @param enabled if the button is enabled or not.
     * @param stringResource the resource ID for a string to show on the button.
     * @param maxWidth button max width fraction of scene.
     */
    public CuiGridButton(Scene scene, int gridType,
            CuiGridButtonListener listener, boolean enabled, int stringResource,
            float maxWidth) {
        super(scene, R.drawable.grid_apply_button);

        mGridType = gridType;
        mListener = listener;
        mEnabled = enabled;

        Context context = mScene.getContext();
        Resources resources = context.getResources();

        mHorizontalMargin = resources
                .getDimensionPixelSize(R.dimen.cui_grid_apply_button_horizontal_margin);
        mVerticalMargin = resources
                .getDimensionPixelSize(R.dimen.cui_grid_apply_button_default_vertical_margin);

        if (LayoutUtils.useLandscapeLayout(mScene)) {
            switch (mGridType) {
                // Grid type 5 allows two standard cell widths.
                case 5:
                    mMaxWidth = 2 * resources
                            .getDimensionPixelSize(R.dimen.cui_grid_size_cell_width);
                    break;
                // Width of the transition grid: for example, 7 transitions in 2 rows give ceil(7 /
                // 2) = 4 columns times the transition cell width.
                case 6:
                    int transitions = UserSettings.PageTransition.values().length;
                    int rows = resources.getInteger(R.integer.cui_transition_grid_rows);
                    int columns = (int) Math.ceil((double) transitions / rows);
                    int transitionWidth = resources
                            .getDimensionPixelSize(R.dimen.cui_transition_cell_width);
                    mMaxWidth = columns * transitionWidth;
                    break;
                // Any other grid type uses the wallpaper column count times the wallpaper cell
                // dimension.
                default:
                    int wallpaperWidth = resources
                            .getDimensionPixelSize(R.dimen.cui_grid_height_wallpaper);
                    mMaxWidth = resources.getInteger(R.integer.cui_wallpaper_grid_columns)
                            * wallpaperWidth;
                    break;
            }
        } else {
            // Outside landscape layout, maxWidth is a fraction of the scene width: 0.5 on a
            // 1080-pixel scene allows 540 pixels. The parameter is ignored in landscape.
            mMaxWidth = mScene.getWidth() * maxWidth;
        }

        // Capping the minimum at the maximum keeps the minimum from exceeding the allowed width on
        // narrow layouts.
        mMinWidth = Math.min(
                resources.getDimensionPixelSize(R.dimen.cui_grid_apply_button_min_width),
                mMaxWidth);

        mPressedButtonStateColorFilter = new LightingColorFilter(ContextCompat.getColor(context,
                R.color.cui_grid_apply_button_pressed_state_color), 0);
        mEnabledTextColor = ContextCompat.getColor(context,
                R.color.cui_grid_apply_button_enabled_text_color);
        mDisabledTextColor = ContextCompat.getColor(context,
                R.color.cui_grid_apply_button_disabled_text_color);

        mButtonView = new HomeAccessibleButton(mScene);
        mButtonView.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick() {
                // This check keeps clicks from reaching the listener whenever mEnabled is false,
                // whatever triggers onClick.
                if (mEnabled) {
                    mListener.onCuiGridButtonClicked(CuiGridButton.this.getId(), mGridType);
                }
            }

            @Override
            public void onPress() {
                // Press and release only change the background tint and request a redraw,
                // regardless of mEnabled.
                getPaint().setColorFilter(mPressedButtonStateColorFilter);
                mScene.invalidateComponent(CuiGridButton.this);
            }

            @Override
            public void onRelease() {
                getPaint().setColorFilter(null);
                mScene.invalidateComponent(CuiGridButton.this);
            }
        });
        addChild(mButtonView);
        mButtonView.setTouchEnabled(mEnabled);
        mButtonView.mClickSoundEnabled = mEnabled;
        mButtonView.setName("CuiWysiwygGridAccessibleButton");
        mButtonView.setDescription(stringResource);
        mButtonView.setProperty("KeyboardFocusGroup", "ApplyCuiGridViewGroup");

        mLabelView = new Label(mScene, stringResource);
        resources = mScene.getContext().getResources();
        if (sFont == null) {
            sFont = Typeface.create(
                    resources.getString(R.string.cui_grid_button_font_name), Typeface.NORMAL);
        }
        mLabelView.setTextTypeface(sFont);
        mLabelView.setTextSize(resources
                .getDimensionPixelSize(R.dimen.cui_grid_apply_button_text_size));
        mLabelView.setTextColor(mEnabled ? mEnabledTextColor : mDisabledTextColor);

        mButtonView.addChild(mLabelView);

        setName(getClass().getSimpleName());
    }

    /**
     * This can be called at any time after construction. Updating mEnabled keeps the click handler
     * in step, and the invalidate redraws the new text colour.
     */
    public final void enableButton(boolean enabled) {
        mButtonView.setTouchEnabled(enabled);
        mButtonView.mClickSoundEnabled = enabled;
        if (enabled) {
            mLabelView.setTextColor(mEnabledTextColor);
        } else {
            mLabelView.setTextColor(mDisabledTextColor);
        }
        mEnabled = enabled;
        mScene.invalidateComponent(CuiGridButton.this);
    }

    public final int getButtonGridType() {
        return mGridType;
    }

    /**
     * Layouts the button. Should be called after every change of content in this button, otherwise
     * the button will not be displayed until a relayout happens.
     */
    public final void layoutButton() {
        Rect padding = getNinePatchPadding();
        // The text may use the maximum width minus both margins and the nine-patch padding: 600
        // max, margin 20 and padding 10 per side leave 600 - 40 - 20 = 540.
        float availableTextWidth = mMaxWidth - (mVerticalMargin * 2) - padding.right
                - padding.left;

        mLabelView.setTextMaxWidth(availableTextWidth);
        float labelWidth = mLabelView.getWidth();
        float labelHeight = mLabelView.getHeight();

        // The content width is the label plus margins, but never less than the minimum width minus
        // the nine-patch padding.
        float width = Math.max(labelWidth + (mVerticalMargin * 2), mMinWidth
                - padding.right - padding.left);
        setContentSize(width, labelHeight + (mHorizontalMargin * 2));

        // The touch area grows by 30% of the height set just above, in both dimensions, so the hit
        // target is larger than the visible background.
        float touchPadding = getHeight() * 0.3f;
        mButtonView.setSize(width + touchPadding, labelHeight
                + (mHorizontalMargin * 2) + touchPadding);
        // Both children are centered on this button, so the larger touch area extends equally on
        // every side.
        Layouter.place(mButtonView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.place(mLabelView, 0.5f, 0.5f, this, 0.5f, 0.5f);
    }
}
