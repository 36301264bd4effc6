/*
 * Draws a text string inside a Scene through a shared TextPaint, either with direct
 * canvas.drawText calls on a String or through an android.text.Layout (BoringLayout, StaticLayout,
 * or a one-line Layout built for Spannable text). Each setter stores its value and then calls
 * autoRefreshLayout, which does nothing until init has finished; after that, every change rebuilds
 * the measurements at once. refreshLayout chooses the path, sets the component size through
 * setSize, and builds a fade gradient when the text is wider than the maximum width. onDraw reads
 * what refreshLayout left in mTextLayout, mNbrCharsToDraw and mLinearGradient to decide how to
 * paint.
 */
package com.velnenor.flix.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.home.R;

import java.lang.reflect.Field;

/**
 * Displays a short text string.
 */
public final class Label extends Component implements Component.TextComponent {

    /**
     * Extra room for the text shadow; null until setTextShadow. Only the direct-draw path adds it
     * to ascent, descent and width.
     */
    protected RectF mShadowPadding;
    /**
     * Positive distance from the baseline to the top of the font (the paint ascent negated), used
     * as the baseline y in onDraw.
     */
    protected float mAscent;
    protected float mDescent;
    /**
     * -1 means draw the whole string; otherwise this is the number of characters breakText fitted
     * into mMaxWidth.
     */
    protected int mNbrCharsToDraw;

    /**
     * Kept apart from the paint color because the direct-draw path overwrites the paint color with
     * white while fading.
     */
    protected int mTextColor;
    /**
     * Shader that fades a strip one text-size wide at the trailing edge to transparent; null when
     * no fade is needed.
     */
    protected LinearGradient mLinearGradient;
    /**
     * Metrics object passed back into BoringLayout.isBoring for reuse; it is zeroed before each
     * reuse.
     */
    protected BoringLayout.Metrics mSavedLayoutMetrics;
    protected CharSequence mText;
    /**
     * Stays null in the direct-draw path; the layout path also sets it to null for empty text.
     */
    protected Layout mTextLayout;
    /**
     * Pixel limit, rounded up by setTextMaxWidth; 0 or less means no limit.
     */
    protected int mMaxWidth;
    /**
     * 0 means no line limit; 1 keeps String text on the direct-draw path.
     */
    protected int mMaxLines;
    protected Layout.Alignment mLayoutAlignment;
    protected float mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd;
    protected boolean mEdgeFade;
    /**
     * False while init runs, so each setter called there does not rebuild the layout on its own.
     */
    protected boolean mAutoRefreshLayout;
    /**
     * Selects the Layout-based path in refreshLayout. Code here only ever sets it to true.
     */
    protected boolean mLayoutedTextEnabled;
    protected float mTopline;

    /**
     * Creates a new Label with a null text string.
     * @param scene The Scene this component will be added to.
     */
    public Label(Scene scene) {
        super(scene);
        // Null text becomes the empty string in setText.
        init(scene, null);
    }

    /**
     * Creates a new Label with a specified text string.
     * @param scene The Scene this component will be added to.
     * @param textStringResId The ID of the string resource to display.
     */
    public Label(Scene scene, int textStringResId) {
        super(scene);

        Resources res = scene.getContext().getResources();
        // Resolves the string through the scene's context before init stores it.
        init(scene, res.getString(textStringResId));
    }

    /**
     * Becomes a real refresh only after init sets mAutoRefreshLayout at its end.
     */
    private void autoRefreshLayout() {
        if (mAutoRefreshLayout) {
            refreshLayout();
        }
    }

    /**
     * Reflective handle to StaticLayout's private line count, shared by all Labels. It stays null
     * if the lookup fails, and the next call tries again.
     */
    private static Field sFieldLineCount;

    /**
     * Builds a StaticLayout limited to maxLines, where 0 means unlimited. On API 23 and up it uses
     * the Builder. Below that, it lays out every line and then writes min(lineCount, maxLines)
     * into the private count, so text that wraps to 5 lines with maxLines 3 reports 3 lines, and
     * the height derived from the line count shrinks with it.
     */
    private static StaticLayout createStaticLayout(CharSequence text,
                                                   TextPaint textPaint,
                                                   int width,
                                                   Layout.Alignment alignment,
                                                   float spacingMult,
                                                   float spacingAdd,
                                                   int maxLines) {
        StaticLayout staticLayout;
        if (Build.VERSION.SDK_INT < 23) {
            // includePad false matches setIncludePad(false) below, so both branches size lines the
            // same way.
            staticLayout = new StaticLayout(text,
                    textPaint, width, alignment, spacingMult, spacingAdd, false);
            if (maxLines > 0) {
                if (Build.VERSION.SDK_INT >= 23) {
                    throw new IllegalStateException();
                } else {
                    // The field is looked up once per process and then cached.
                    if (sFieldLineCount == null) {
                        try {
                            sFieldLineCount = StaticLayout.class
                                    .getDeclaredField("mLineCount");
                            sFieldLineCount.setAccessible(true);
                        } catch (NoSuchFieldException e) {
                            // A failed lookup is reported only in debug builds; the layout then
                            // keeps all of its lines.
                            if (FlixConfiguration.isDebugEnabled()) {
                                FlixUsageWarnings.PlatformWarnings
                                        .reflectionAccessFailed();
                            }
                        }
                    }
                    if (sFieldLineCount != null) {
                        try {
                            // Writing the smaller value means a limit larger than the real line
                            // count leaves the count unchanged.
                            sFieldLineCount.setInt(staticLayout, Math.min(
                                    staticLayout.getLineCount(), maxLines));
                        } catch (IllegalArgumentException e) {
                            if (FlixConfiguration.isDebugEnabled()) {
                                FlixUsageWarnings.PlatformWarnings
                                        .reflectionAccessFailed();
                            }
                        } catch (IllegalAccessException e) {
                            if (FlixConfiguration.isDebugEnabled()) {
                                FlixUsageWarnings.PlatformWarnings
                                        .reflectionAccessFailed();
                            }
                        }
                    }
                }
            }
        } else {
            // The Builder's setLineSpacing takes (add, multiplier), the reverse of the old
            // constructor's argument order.
            StaticLayout.Builder builder =
                    StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width)
                            .setAlignment(alignment)
                            .setLineSpacing(spacingAdd, spacingMult)
                            .setIncludePad(false);
            // With maxLines 0 the Builder keeps its default of no limit.
            if (maxLines > 0) {
                builder.setMaxLines(maxLines);
            }
            staticLayout = builder.build();
        }
        return staticLayout;
    }

    private void init(Scene scene, CharSequence initText) {
        // The paint must exist before the template, typeface and size calls below touch it.
        this.prepareForDrawing();
        // A template Label stored on the scene supplies the paint settings. The size and color set
        // later in init replace the template's values.
        Label template =
                (Label) scene.getProperty("flix.components.Label#DefaultTemplate");
        if (template != null) {
            mPaint.setTypeface(template.mPaint.getTypeface());
            mPaint.setTextSize(template.mPaint.getTextSize());
            mPaint.setColor(template.mPaint.getColor());
            mPaint.setSubpixelText(template.mPaint.isSubpixelText());
            mPaint.setTextScaleX(template.mPaint.getTextScaleX());
        }

        // Use the global typeface as a default for label, can be overridden
        // per label later.
        Typeface defaultTypeface =
                (Typeface) scene.getProperty("flix.components.Label#DefaultTypeFace");
        if (defaultTypeface != null) {
            mPaint.setTypeface(defaultTypeface);
        }
        // mAutoRefreshLayout is still false here, so setText only stores the text.
        this.setText(initText);
        if (mScene != null && mScene.getContext() != null) {
            // 14sp is converted to pixels with the display metrics; without a context the raw
            // value 14 is used as pixels.
            setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 14,
                    mScene.getContext().getResources().getDisplayMetrics()));
        } else {
            setTextSize(14);
        }
        this.setTextColor(0xffffffff);
        // mMaxLines starts at 0, so this stores 1 and leaves String text on the direct-draw path.
        this.setTextMaxLines(1);
        mEdgeFade = true;
        // Has no effect during init because mAutoRefreshLayout is false; the explicit refresh
        // below builds the layout once.
        autoRefreshLayout();

        setLayoutAlignment(Layout.Alignment.ALIGN_NORMAL);
        mLayoutLineSpacingMultiply = 1;
        mLayoutLineSpacingAdd = 0;
        autoRefreshLayout();
        if (!mAutoRefreshLayout) {
            refreshLayout();
        }
        // From here on, every setter rebuilds the layout immediately.
        mAutoRefreshLayout = true;
    }

    /**
     * The first strongly directional character decides. In "42 abc" the digits are skipped and 'a'
     * gives false; text with no strong character also gives false.
     */
    private static boolean isRtl(CharSequence text) {
        final int length = text.length();
        for (int i = 0; i < length; i++) {
            switch (Character.getDirectionality(text.charAt(i))) {
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                    return false;
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                    return true;
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                    return false;
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                    return true;
            }
        }
        return false;
    }

    /**
     * Uses the Layout path when mLayoutedTextEnabled is set, and otherwise measures a String
     * directly. Both paths end by calling setSize.
     */
    private void refreshLayout() {
        mTopline = -1;

        if (this.mLayoutedTextEnabled) {
            // The natural one-line width, rounded up; for example, 52.3 becomes 53.
            int desiredWidth = (int) Math.ceil(Layout.getDesiredWidth(mText, (TextPaint) mPaint));
            int workingWidth;

            // Single-line or unbounded text is laid out at its natural width, so it never wraps;
            // clipping to mMaxWidth is handled by ellipsisMaxLines and the fade.
            if (mMaxLines == 1 || mMaxWidth <= 0) {
                workingWidth = desiredWidth;
            } else {
                workingWidth = mMaxWidth;
            }

            int ellipsisMaxLines;
            float maxWidth = 0f;

            if (mText.length() == 0) {
                ellipsisMaxLines = 0;
                // Empty text takes zero width and the height of one line of the font.
                setSize(0, mPaint.descent() - mPaint.ascent());
            } else if (mText instanceof Spannable) {
                ellipsisMaxLines = 0;

                mTextLayout = new Layout(mText, (TextPaint) mPaint,
                        workingWidth,
                        mLayoutAlignment,
                        mLayoutLineSpacingMultiply,
                        mLayoutLineSpacingAdd) {

                    // Line metrics and directions of the single styled line
                    private final StaticLayout mLine = createStaticLayout(getText(),
                            getPaint(), getWidth(), getAlignment(),
                            getSpacingMultiplier(), getSpacingAdd(), 1);

                    @Override
                    public int getBottomPadding() {
                        return 0;
                    }

                    @Override
                    public int getEllipsisCount(int line) {
                        return 0;
                    }

                    @Override
                    public int getEllipsisStart(int line) {
                        return 0;
                    }

                    @Override
                    public int getEllipsizedWidth() {
                        return this.getWidth();
                    }

                    @Override
                    public int getLineCount() {
                        return 1;
                    }

                    // Clamping to 1 makes the top of any later line equal the bottom of the first
                    // line, so the layout height is one line tall.
                    @Override
                    public int getLineTop(int line) {
                        return mLine.getLineTop(Math.min(line, 1));
                    }

                    @Override
                    public int getLineDescent(int line) {
                        return mLine.getLineDescent(0);
                    }

                    @Override
                    public int getLineStart(int line) {
                        return line == 0 ? 0 : getText().length();
                    }

                    @Override
                    public int getParagraphDirection(int line) {
                        return mLine.getParagraphDirection(0);
                    }

                    @Override
                    public Directions getLineDirections(int line) {
                        return mLine.getLineDirections(0);
                    }

                    @Override
                    public int getTopPadding() {
                        return 0;
                    }

                    @Override
                    public boolean getLineContainsTab(int line) {
                        return mLine.getLineContainsTab(0);
                    }

                    @Override
                    public float getLineMax(int line) {
                        // Reports the full text width, even when that is wider than the layout.
                        return Layout.getDesiredWidth(getText(),
                                getPaint());
                    }
                };

                float realWidth = desiredWidth;
                // For example, desired 300 and max 200 give size 200 and turn on the fade.
                if (mMaxWidth > 0 && desiredWidth > mMaxWidth) {
                    ellipsisMaxLines = 1;
                    realWidth = mMaxWidth;
                }
                setSize(realWidth, mTextLayout.getHeight());
            } else {
                ellipsisMaxLines = 0;
                // Zeroes the reused metrics before isBoring fills them again.
                if (mSavedLayoutMetrics != null) {
                    mSavedLayoutMetrics.top = 0;
                    mSavedLayoutMetrics.ascent = 0;
                    mSavedLayoutMetrics.descent = 0;
                    mSavedLayoutMetrics.bottom = 0;
                }

                // Returns null when BoringLayout cannot handle the text as a single simple line.
                BoringLayout.Metrics metrics = BoringLayout.isBoring(
                        mText, ((TextPaint) mPaint), mSavedLayoutMetrics);
                // With no width limit, mMaxWidth is 0 or less, so any non-boring or nonzero-width
                // text with mMaxLines other than 1 takes this StaticLayout branch.
                if (mMaxLines != 1
                        && (metrics == null || metrics.width > mMaxWidth)) {
                    // We can't use BoringLayout if text didn't fit or if it
                    // should be multiline.

                    Context context = getScene().getContext();
                    Layout.Alignment alignment = mLayoutAlignment;
                    CharSequence text = mText;
                    // On API 17 and up, when the screen direction differs from the text's own
                    // direction, NORMAL and OPPOSITE are swapped and CENTER is left as is. Hebrew
                    // text on a left-to-right screen with ALIGN_NORMAL therefore becomes
                    // ALIGN_OPPOSITE.
                    if (Build.VERSION.SDK_INT >= 17) {
                        boolean screenLocaleRtl =
                                context.getResources().getConfiguration().getLayoutDirection()
                                        == View.LAYOUT_DIRECTION_RTL;
                        if (screenLocaleRtl != isRtl(text)) {
                            if (alignment == Layout.Alignment.ALIGN_NORMAL) {
                                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                            } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
                                alignment = Layout.Alignment.ALIGN_NORMAL;
                            }
                        }
                    }

                    // The first pass has no line limit and only measures how the text wraps at
                    // workingWidth.
                    mTextLayout = createStaticLayout(mText, (TextPaint) mPaint,
                            workingWidth, alignment,
                            mLayoutLineSpacingMultiply,
                            mLayoutLineSpacingAdd,
                            0);

                    // Only the lines that will be kept count toward the widest line.
                    int nbrLines = mTextLayout.getLineCount();
                    if (mMaxLines > 0 && mMaxLines < nbrLines) {
                        nbrLines = mMaxLines;
                    }

                    for (int i = 0; i < nbrLines; i++) {
                        float width = mTextLayout.getLineMax(i);
                        if (width > maxWidth) {
                            maxWidth = width;
                        }
                    }
                    // The second pass wraps at the widest kept line, rounded up, so the label is
                    // no wider than its text: lines of 120.4 and 98 give width 121.
                    float totalWidth = (float) Math.ceil(maxWidth);
                    mTextLayout = createStaticLayout(mText, (TextPaint) mPaint,
                            (int) totalWidth, alignment,
                            mLayoutLineSpacingMultiply,
                            mLayoutLineSpacingAdd,
                            mMaxLines);
                    setSize(totalWidth, mTextLayout.getHeight());
                } else {
                    // Stored for reuse on the next refresh; it may be null.
                    mSavedLayoutMetrics = metrics;
                    if (metrics == null) {
                        // Fallback metrics built from the paint are used when isBoring gives null.
                        // The paint ascent is negative, and Math.ceil moves it toward zero.
                        metrics = new BoringLayout.Metrics();
                        metrics.width = desiredWidth;
                        metrics.ascent = (int) Math.ceil(mPaint.ascent());
                        metrics.descent = (int) Math.ceil(mPaint.descent());
                    }

                    if (mTextLayout instanceof BoringLayout) {
                        // replaceOrMake reuses the existing BoringLayout object instead of
                        // allocating a new one.
                        mTextLayout = ((BoringLayout) mTextLayout).replaceOrMake(mText,
                                (TextPaint) mPaint, workingWidth,
                                Layout.Alignment.ALIGN_NORMAL,
                                mLayoutLineSpacingMultiply,
                                mLayoutLineSpacingAdd, metrics, false);
                    } else {
                        mTextLayout = BoringLayout.make(mText,
                                (TextPaint) mPaint, workingWidth,
                                Layout.Alignment.ALIGN_NORMAL,
                                mLayoutLineSpacingMultiply,
                                mLayoutLineSpacingAdd, metrics, false);
                    }
                    // A width of 250 with a max of 200 gives ellipsisMaxLines 1 and size 200.
                    ellipsisMaxLines = (mMaxWidth > 0
                            && metrics.width > mMaxWidth) ? 1 : 0;
                    maxWidth = ellipsisMaxLines != 0 ? mMaxWidth : metrics.width;
                    setSize(maxWidth, mTextLayout.getHeight());
                }
            }
            // The gradient covers the last text-size pixels of the width. With max 200 and size
            // 20, a left-to-right line goes from the text color at x=180 to the same RGB with zero
            // alpha at x=200. Right-to-left text fades at the left edge instead. Masking with
            // 0x00ffffff keeps the RGB and clears the alpha.
            if (mEdgeFade && ellipsisMaxLines != 0) {
                int textColor = mTextColor;
                if (isRtl(mText)) {
                    mLinearGradient = new LinearGradient(0, 0,
                            mPaint.getTextSize(), 0,
                            textColor & 0x00ffffff, textColor,
                            Shader.TileMode.CLAMP);
                } else {
                    mLinearGradient = new LinearGradient(
                            mMaxWidth - mPaint.getTextSize(), 0, mMaxWidth, 0,
                            textColor, textColor & 0x00ffffff,
                            Shader.TileMode.CLAMP);
                }
                if (mText.length() == 0) {
                    // If empty string, we should not try to
                    // draw it in the rendering loop.
                    mTextLayout = null;
                }
            } else {
                mLinearGradient = null;
            }
            // Stops here so the direct-draw code below is skipped.
            return;
        }

        // The direct-draw path casts mText to String; setText switches to the layout path for any
        // other CharSequence.
        mAscent = -mPaint.ascent();
        mDescent = mPaint.descent();

        mNbrCharsToDraw = -1;

        // When the text is cut, the label keeps exactly mMaxWidth.
        float measuredWidth = mMaxWidth;

        if (mMaxWidth > 0) {
            // Counts how many leading characters fit within mMaxWidth, measuring forward.
            int nbrChars =
                    mPaint.breakText((String) mText, true, mMaxWidth, null);
            if (nbrChars < this.mText.length()) {
                mNbrCharsToDraw = nbrChars;
                if (mEdgeFade) {
                    // The real color stays in mTextColor and is restored below once the text fits
                    // again.
                    mPaint.setColor(0xffffffff); // For use by LinearGradient
                    if (isRtl(mText)) {
                        mLinearGradient = new LinearGradient(0, 0,
                                mPaint.getTextSize(), 0,
                                mTextColor & 0x00ffffff, mTextColor,
                                Shader.TileMode.CLAMP);
                    } else {
                        mLinearGradient = new LinearGradient(
                                mMaxWidth - mPaint.getTextSize(), 0,
                                mMaxWidth, 0, mTextColor,
                                mTextColor & 0x00ffffff,
                                Shader.TileMode.CLAMP);
                    }
                }
            }
        }

        // The text fits or has no limit, so the label takes its natural width and any fade state
        // is dropped.
        if (mNbrCharsToDraw == -1) {
            measuredWidth = mPaint.measureText((String) mText);
            if (mLinearGradient != null) {
                mLinearGradient = null;
                mPaint.setColor(mTextColor);
            }
        }

        // setTextShadow sets this to bottom 2 and width 2, so width 100 becomes 102 and the height
        // gains 2.
        if (mShadowPadding != null) {
            mAscent += mShadowPadding.top;
            mDescent += mShadowPadding.bottom;
            measuredWidth += mShadowPadding.width();
        }

        setSize(measuredWidth, mAscent + mDescent);
    }

    private void setText(CharSequence text) {
        // Null and empty both become "", and the old layout and reused metrics are dropped.
        if (text == null || text.length() == 0) {
            mText = "";
            mTextLayout = null;
            mSavedLayoutMetrics = null;
        } else {
            // Equal text returns early and skips the refresh.
            if (text.equals(mText)) {
                return;
            }
            mText = text;
            // Any non-String text switches the label to the layout path for good.
            if (!(mText instanceof String)) {
                this.mLayoutedTextEnabled = true;
            }
        }
        autoRefreshLayout();
    }

    @Override
    public CharSequence getText() {
        return mText;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Order of checks: a built layout first, then the whole string, then a cut prefix; a
        // prefix of 0 characters draws nothing.
        if (mText.length() != 0) {
            if (mTextLayout != null) {
                // The fade shader is applied only to BoringLayout; the previous shader is put back
                // afterwards so later paint users are unaffected.
                if (mEdgeFade && mTextLayout instanceof BoringLayout) {
                    // Draw the layout with the fade gradient as shader
                    Shader prev = mPaint.getShader();
                    mPaint.setShader(mLinearGradient);
                    mTextLayout.draw(canvas);
                    mPaint.setShader(prev);
                } else {
                    mTextLayout.draw(canvas);
                }
            } else if (this.mNbrCharsToDraw < 0) {
                canvas.drawText((String) this.mText, 0, this.mAscent, this.mPaint);
            } else if (this.mNbrCharsToDraw > 0) {
                if (this.mEdgeFade) {
                    Shader prev = this.mPaint.getShader();
                    this.mPaint.setShader(mLinearGradient);
                    // Draws one character more than breakText fitted, under the gradient. This
                    // stays within bounds because the count is below the text length.
                    canvas.drawText(this.mText, 0, this.mNbrCharsToDraw + 1, 0,
                            this.mAscent, this.mPaint);
                    this.mPaint.setShader(prev);
                } else {
                    canvas.drawText(this.mText, 0, this.mNbrCharsToDraw, 0,
                            this.mAscent, this.mPaint);
                }
            }
        } else if (FlixConfiguration.isDebugEnabled()) {
            // Empty text draws nothing and only warns in debug builds.
            FlixUsageWarnings.ComponentWarnings.drawNull(this);
        }
    }

    @Override
    public final void prepareForDrawing() {
        // Creates the TextPaint lazily; the (TextPaint) casts in refreshLayout depend on this
        // type.
        if (mPaint == null) {
            setPaint(new TextPaint(
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }
    }

    /**
     * Sets the alignment of the text when it is wrapping in multiple lines.
     * @param alignment The alignment to set.
     */
    public void setLayoutAlignment(Layout.Alignment alignment) {
        // Used by the StaticLayout and styled-text layouts; the BoringLayout always uses
        // ALIGN_NORMAL.
        mLayoutAlignment = alignment;
        autoRefreshLayout();
    }

    /**
     * Activates use of Android text wrapping and line breaking.
     */
    public void setLayoutedTextEnabled() {
        // Does not refresh; the layout path takes effect on the next refresh.
        mLayoutedTextEnabled = true;
    }

    /**
     * Sets the text string to display.
     * @param res The Resources associated with the context.
     * @param textStringResId The ID of the string resource to display.
     */
    public void setText(Resources res, int textStringResId) {
        setText(res.getString(textStringResId));
    }

    /**
     * Sets the text color.
     * @param textColor The text color in ARGB format. 0xFFFF0000 is opaque red.
     */
    public void setTextColor(int textColor) {
        mTextColor = textColor;
        // Does not refresh, so an existing fade gradient keeps its old color until the next
        // rebuild.
        mPaint.setColor(mTextColor);
    }

    /**
     * Specifies the maximum number of lines the text can wrap within.
     * Any value other than 1 makes the label use
     * <code>android.text.Layout</code> for the text.
     *
     * @param maxLines The maximum number of lines. Can be 0 to specify no limit.
     */
    public void setTextMaxLines(int maxLines) {
        // Negative values are clamped to 0 (no limit).
        if (maxLines < 0) {
            maxLines = 0;
        }
        if (maxLines != mMaxLines) {
            mMaxLines = maxLines;
            // Any value other than 1 enables the layout path for good; setting 1 again later does
            // not turn it off.
            if (mMaxLines != 1) {
                this.mLayoutedTextEnabled = true;
            }
            autoRefreshLayout();
        }
    }

    /**
     * Specifies the maximum width (in pixels)
     * that the text and this label can have.
     * @param maxWidth The maximum width (in pixels).
     */
    public void setTextMaxWidth(float maxWidth) {
        // Rounded up, so 150.2 becomes 151; an unchanged integer skips the refresh.
        int maxWidthInt = (int) Math.ceil(maxWidth);
        if (maxWidthInt != mMaxWidth) {
            mMaxWidth = maxWidthInt;
            autoRefreshLayout();
        }
    }

    /**
     * Sets the text shadow. Shadows are implemented 
     * as a blurred copy of the text in a different color.
     * @param alpha The opacity of the text shadow (0f to 1f).
     * @param color Base RGB color of the shadow (e.g. 0x00FF00 for green).
     */
    public void setTextShadow(float alpha, int color) {
        // Alpha 0.5 gives round(127.5) = 128, so the color 0x00FF00 becomes 0x8000FF00. The shadow
        // has blur radius 2 and offset (1, 1).
        int alphaInt = Math.round(alpha * 255);
        mPaint.setShadowLayer(2.f, 1.f, 1.f, (alphaInt << 24) | (color & 0x00ffffff));
        if (mShadowPadding == null) {
            mShadowPadding = new RectF();
        }
        // Only the direct-draw path reads this padding.
        mShadowPadding.set(0.f, 0.f, 2.f, 2.f);
        autoRefreshLayout();
    }

    /**
     * Sets the text size.
     * @param textSize The text size in pixels.
     */
    public void setTextSize(float textSize) {
        // An unchanged size skips the refresh.
        if (textSize != mPaint.getTextSize()) {
            mPaint.setTextSize(textSize);
            autoRefreshLayout();
        }
    }

    /**
     * Sets the text size based on a dimension resource.
     */
    public void setTextSizeDimen() {
        // getDimension returns the resource's value already converted to pixels.
        float mainTextSize = mScene.getContext().getResources().getDimension(
                R.dimen.delete_dropzone_text_size);
        setTextSize(mainTextSize);
    }

    /**
     * Sets the text typeface.
     * @param tf The typeface.
     */
    public void setTextTypeface(Typeface tf) {
        // Refreshes every time, even when the typeface is unchanged.
        mPaint.setTypeface(tf);
        autoRefreshLayout();
    }

    @Override
    public String toShortString() {
        return super.toShortString() + ": " + mText;
    }
}
