/*
 * Works out how a title and up to two notification labels fit into the context menu, and builds
 * the "+N" text for events not shown. Each constructor measures text with the given Paint,
 * reserves room for the "+N" suffix on a label line, and turns widths into line counts. All fields
 * are fixed at construction.
 */
package com.velnenor.home.badge;

import android.graphics.Paint;
import android.text.TextUtils;

import com.velnenor.flix.util.Utils;

import java.util.Locale;

/**
 * Contains text data to display in the {@link com.velnenor.home.shortcut.AppContextMenuView}.
 * Data is set using a {@link android.service.notification.StatusBarNotification} object.
 */
public final class NotificationTextData {

    public final String title;
    public final int titleLineCount;
    public final String label1;
    public final int label1LineCount;
    public final String label2;
    public final int label2LineCount;
    public final String remainingEventsCountText;

    /**
     * Single-label layout: one event is shown, so numberOfEvents - 1 remain; for example 4 events
     * give "+3", and its measured width is taken off the available width. With both a title and a
     * label, the title gets one line and the label one or two; a lone title or lone label may take
     * two or three lines.
     */
    public NotificationTextData(String title, String label1, int numberOfEvents,
            int maxTextWidth, Paint titlePaint, Paint expandedTextPaint) {
        int remainingEventsCount = numberOfEvents - 1;
        remainingEventsCountText = getRemainingEventsCountText(remainingEventsCount);
        int remainingEventsCountTextWidth = 0;
        if (remainingEventsCount > 0) {
            remainingEventsCountTextWidth = getTextWidth(remainingEventsCountText,
                    expandedTextPaint);
        }

        this.title = title;
        this.label1 = label1;
        this.label2 = "";
        label2LineCount = 0;

        boolean hasTitle = !TextUtils.isEmpty(title);
        boolean hasLabel1 = !TextUtils.isEmpty(label1);

        if (hasTitle && hasLabel1) {
            titleLineCount = 1;
            label1LineCount = calculateTextLineCount(this.label1, 1, 2,
                    expandedTextPaint, maxTextWidth - remainingEventsCountTextWidth);
        } else if (hasTitle && !hasLabel1) {
            titleLineCount = calculateTextLineCount(title, 2, 3,
                    titlePaint, maxTextWidth - remainingEventsCountTextWidth);
            label1LineCount = 0;
        } else if (!hasTitle && hasLabel1) {
            titleLineCount = 0;
            label1LineCount = calculateTextLineCount(this.label1, 2, 3,
                    expandedTextPaint, maxTextWidth - remainingEventsCountTextWidth);
        } else {
            titleLineCount = 0;
            label1LineCount = 0;
        }
    }

    /**
     * Two-label layout with a one-line title: if label1 needs two lines, label2 is dropped and
     * numberOfEvents - 1 events remain; otherwise label2 takes one line and numberOfEvents - 2
     * remain, so 5 events with both labels give "+3". The width kept free for the suffix is always
     * measured for the numberOfEvents - 1 count.
     */
    public NotificationTextData(String title, String label1, String label2, int numberOfEvents,
            int maxTextWidth, Paint expandedTextPaint) {
        boolean hasTitle = !TextUtils.isEmpty(title);
        this.title = title;
        titleLineCount = hasTitle ? 1 : 0;
        this.label1 = label1;

        int remainingEventsCount = numberOfEvents - 1;
        int remainingEventsCountTextWidth = 0;
        if (remainingEventsCount > 0) {
            String remainingEventsCountText = getRemainingEventsCountText(remainingEventsCount);
            remainingEventsCountTextWidth = getTextWidth(remainingEventsCountText,
                    expandedTextPaint);

        }
        label1LineCount = calculateTextLineCount(label1, 1, 2,
                expandedTextPaint, maxTextWidth - remainingEventsCountTextWidth);
        if (label1LineCount > 1) {
            this.label2 = "";
            label2LineCount = 0;
        } else {
            this.label2 = label2;
            label2LineCount = 1;
            remainingEventsCount = numberOfEvents - 2;
        }
        remainingEventsCountText = getRemainingEventsCountText(remainingEventsCount);
    }

    /**
     * Scales the measured width by 1.02 as a margin, with the compound assignment truncating back
     * to int, then divides by the available width; for example 350 px of text in 200 px gives 357
     * and 1 + 357 / 200 = 2 lines. The count then goes through Utils.clamp with the given minimum
     * and maximum.
     */
    private static int calculateTextLineCount(String text, int minLineCount, int maxLineCount,
            Paint expandedTextPaint, int maxTextWidth) {
        int textWidth = getTextWidth(text, expandedTextPaint);
        // Optimal line count to get the full text to fit.
        textWidth *= 1.02f;
        int optimalLineCount = 1 + textWidth / maxTextWidth;
        return Utils.clamp(optimalLineCount, minLineCount, maxLineCount);
    }

    /**
     * Zero or negative counts give an empty string, so no suffix is drawn.
     */
    private static String getRemainingEventsCountText(int remainingEventsCount) {
        if (remainingEventsCount > 0) {
            return String.format(Locale.getDefault(), "+%d", remainingEventsCount);
        }
        return "";
    }

    /**
     * The measured float width is rounded up so the space kept for the text is never smaller than
     * the text itself.
     */
    private static int getTextWidth(String text, Paint expandedTextPaint) {
        return (int) Math.ceil(expandedTextPaint.measureText(text));
    }

    @Override
    public String toString() {
        return "NotificationTextData{"
                + "title='" + title + '\''
                + ", titleLineCount=" + titleLineCount
                + ", label1='" + label1 + '\''
                + ", label1LineCount=" + label1LineCount
                + ", label2='" + label2 + '\''
                + ", label2LineCount=" + label2LineCount
                + ", remainingEventsCountText='" + remainingEventsCountText + '\''
                + '}';
    }
}
