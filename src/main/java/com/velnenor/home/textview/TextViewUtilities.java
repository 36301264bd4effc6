package com.velnenor.home.textview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Creates the off-screen text views whose drawing becomes label bitmaps.
 */
public final class TextViewUtilities {

    private TextViewUtilities() {
    }

    /**
     * Creates a single line text view.
     *
     * @param context The context.
     * @param textSize The text size in pixels.
     * @return The text view.
     */
    public static TextView createTextView(Context context, float textSize) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setIncludeFontPadding(false);
        textView.setSingleLine(true);
        // Drawn outside a window, the view is never scrolled to its text: the line is laid out
        // within the view's width instead, so that it is centred and ellipsized there.
        textView.setHorizontallyScrolling(false);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        return textView;
    }

    /**
     * Creates a single line text view with the given typeface style.
     *
     * @param context The context.
     * @param textSize The text size in pixels.
     * @param style The typeface style, such as {@link Typeface#BOLD}.
     * @return The text view.
     */
    public static TextView createTextView(Context context, float textSize, int style) {
        TextView textView = createTextView(context, textSize);
        textView.setTypeface(Typeface.defaultFromStyle(style));
        return textView;
    }

    /**
     * Creates a text view of up to the given number of centered lines.
     *
     * @param context The context.
     * @param textSize The text size in pixels.
     * @param maxLines The maximum number of lines.
     * @param singleLine true for one line that does not wrap.
     * @return The text view.
     */
    public static TextView createTextView(Context context, float textSize, int maxLines,
            boolean singleLine) {
        TextView textView = createTextView(context, textSize);
        if (!singleLine) {
            textView.setSingleLine(false);
            textView.setMaxLines(maxLines);
        }
        return textView;
    }

    /**
     * Creates a text view holding the text, of up to the given number of left aligned lines.
     *
     * @param context The context.
     * @param text The text.
     * @param textSize The text size in pixels.
     * @param maxLines The maximum number of lines.
     * @param textColor The text color.
     * @param padding The padding around the text.
     * @param typeface The typeface.
     * @return The text view.
     */
    public static TextView createTextView(Context context, String text, float textSize,
            int maxLines, int textColor, Rect padding, Typeface typeface) {
        TextView textView = createTextView(context, textSize, maxLines, false);
        textView.setGravity(Gravity.START);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        textView.setTypeface(typeface);
        return textView;
    }

    /**
     * A label of one word gets one line, so the word is not broken. Longer labels may use up to
     * the maximum. Example: "Camera" gives 1, "Photo editor" with a maximum of 2 gives 2.
     *
     * @param label The label.
     * @param maxLines The maximum number of lines.
     * @return The number of lines to show the label on.
     */
    public static int calculateNumberOfLinesFromLabel(CharSequence label, int maxLines) {
        if (label == null) {
            return 1;
        }
        String trimmed = label.toString().trim();
        for (int i = 0; i < trimmed.length(); i++) {
            if (Character.isWhitespace(trimmed.charAt(i))) {
                return maxLines;
            }
        }
        return 1;
    }
}
