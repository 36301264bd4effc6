/*
 * Turns a posted status bar notification into display-ready values for the app context menu: text,
 * an icon, colors, flags, the channel and the identifying key. The constructor reads everything
 * once from the Notification and its extras. getTextList picks per-event lines from messaging data
 * or inbox lines, getIconDrawable chooses and loads an icon, and tintIcon recolors small icons
 * against the menu background. Text layout is handed to NotificationTextData, which uses the given
 * width and paints to decide line counts. Equality and hashing rest only on the notification key,
 * so two snapshots of the same posted notification compare equal.
 */
package com.velnenor.home.badge;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat.MessagingStyle;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;

import com.velnenor.home.R;
import com.velnenor.home.shortcut.AppContextMenuView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains data to display in the {@link com.velnenor.home.shortcut.AppContextMenuView}.
 * Data is set using a {@link StatusBarNotification} object.
 */
@TargetApi(Build.VERSION_CODES.M)
public final class NotificationData {

    /**
     * The package name for this notification data.
     */
    public final String packageName;
    /**
     * A {@link Drawable} containing the notification icon.
     */
    public final Drawable iconDrawable;
    /**
     * The color that should be used when rendering the drawable.
     */
    public final int color;
    /**
     * A {@link PendingIntent} for the notification.
     */
    public final PendingIntent intent;
    /**
     * Whether the notification is auto cancelable.
     */
    public final boolean autoCancel;
    /**
     * Whether the notification is dismissable by the user.
     */
    public final boolean dismissable;
    /**
     * Notification rank is used for sorting the notifications.
     */
    public final int rank;
    /**
     * The key for the notification. This is a short string description which uniquely identifies
     * this record.
     */
    public final String key;
    /**
     * The channel id of the notification, or null if not available.
     */
    public final String channelId;
    /**
     * The notification counter.
     */
    public final int numberOfEvents;

    /**
     * The text data for this notification
     */
    public final NotificationTextData textData;

    /**
     * Constructs a new NotificationData object.
     * @param sbn The status bar notification to construct the notification data.
     * @param rank An integer presenting the rank of the notification, used for sorting.
     * @param maxTextWidth The maximum width allowed for the notification text (depending on the
     *                     number of lines).
     * @param titlePaint The paint used for the title text.
     * @param labelPaint The paint used for the expanded text.
     * @param context The context to use for texts and icon.
     */
    public NotificationData(StatusBarNotification sbn, int rank, int maxTextWidth, Paint titlePaint,
            Paint labelPaint, Context context) {
        Notification notification = sbn.getNotification();

        // Missing title or text extras become empty strings, so later code can compare them and
        // measure their widths without null checks.
        CharSequence titleText = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        String title = titleText != null ? titleText.toString() : "";
        CharSequence labelText = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        String label = labelText != null ? labelText.toString() : "";

        // This is the counter set by the posting app; it only reaches the text layout when fewer
        // than two event texts are found.
        numberOfEvents = notification.number;

        // With two or more event texts, the last one becomes the first label and the one before it
        // the second label, and the list size is passed as the event count; for example five
        // messages give label1 = message 5, label2 = message 4 and numberOfEvents = 5.
        List<String> eventTexts = getTextList(notification, title);
        if (eventTexts.size() > 1) {
            textData = new NotificationTextData(title,
                    eventTexts.get(eventTexts.size() - 1), eventTexts.get(eventTexts.size() - 2),
                    eventTexts.size(), maxTextWidth, labelPaint);
        } else {
            // Otherwise the plain title and text extras are laid out, and the notification's own
            // counter decides the +N suffix.
            textData = new NotificationTextData(title, label, numberOfEvents,
                    maxTextWidth, titlePaint, labelPaint);
        }

        iconDrawable = getIconDrawable(notification, context);
        // COLOR_DEFAULT means the app set no accent color, so a color from resources is used
        // instead.
        color = notification.color == Notification.COLOR_DEFAULT ?
                context.getResources().getColor(
                        R.color.app_context_menu_notification_counter_text_default_color)
                : notification.color;
        intent = notification.contentIntent;
        // Both values are bit tests on the flags mask: ongoing notifications count as not
        // dismissable, all others as dismissable.
        autoCancel = (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0;
        dismissable = (notification.flags & Notification.FLAG_ONGOING_EVENT) == 0;
        // Notification channels only exist from API 26, so older platforms store null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = notification.getChannelId();
        } else {
            channelId = null;
        }

        this.rank = rank;
        key = sbn.getKey();
        packageName = sbn.getPackageName();
    }

    /**
     * Picks an icon in a fixed order of preference and returns null when every source fails,
     * including the platform default app icon.
     */
    private static Drawable getIconDrawable(Notification notification,
            Context context) {
        Drawable drawable = null;

        // From API 26 an app can ask for its small icon to be the badge icon; that icon is tinted
        // with the notification color before use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notification.getBadgeIconType() == Notification.BADGE_ICON_SMALL) {
            Icon icon = notification.getSmallIcon();
            if (icon != null) {
                Drawable temp = icon.loadDrawable(context);
                if (temp != null) {
                    drawable = tintIcon(temp, context, notification);
                }
            }
        }

        // A large icon, if set, is used without tinting; the small icon is only tried when no
        // large icon exists, so a large icon that fails to load goes straight to the default app
        // icon.
        if (drawable == null) {
            Icon icon = notification.getLargeIcon();
            if (icon != null) {
                drawable = icon.loadDrawable(context);
            } else {
                icon = notification.getSmallIcon();
                if (icon != null) {
                    Drawable temp = icon.loadDrawable(context);
                    if (temp != null) {
                        drawable = tintIcon(temp, context, notification);
                    }
                }
            }
        }

        // Last resort is the platform default launcher icon, loaded at the density returned by
        // AppContextMenuView.getShortcutIconDensity.
        if (drawable == null) {
            try {
                int density = AppContextMenuView.getShortcutIconDensity();
                drawable = context.getResources().getDrawableForDensity(
                        android.R.mipmap.sym_def_app_icon, density);
            } catch (Resources.NotFoundException ignored) {
                // No fallback icon available, leave the drawable null.
            }
        }

        return drawable;
    }

    /**
     * Collects one display string per event, trying three sources in turn and returning the first
     * that yields any non-empty entry: MessagingStyle messages, then the raw EXTRA_MESSAGES
     * bundles on API 24 and up, then inbox-style EXTRA_TEXT_LINES. Entries keep the order of their
     * source, and an empty list means no per-event text was found.
     */
    private static List<String> getTextList(
            Notification notification,
            String title) {
        MessagingStyle messagingStyle = MessagingStyle
                .extractMessagingStyleFromNotification(notification);
        if (messagingStyle != null) {
            List<MessagingStyle.Message> messages = messagingStyle.getMessages();
            // A conversation counts as a group chat when any message has a non-empty sender that
            // differs from the title; only then are senders prefixed, so a chat whose title equals
            // its one sender shows just the message texts.
            boolean isGroupChat = false;
            for (MessagingStyle.Message message : messages) {
                CharSequence sender = message.getSender();
                if (!TextUtils.isEmpty(sender) && !title.equals(sender.toString())) {
                    isGroupChat = true;
                    break;
                }
            }
            List<String> eventTexts = new ArrayList<>(messages.size());
            for (MessagingStyle.Message message : messages) {
                String linkedText = "";
                if (isGroupChat) {
                    CharSequence sender = message.getSender();
                    if (!TextUtils.isEmpty(sender)) {
                        // Sender and text are joined by two spaces, giving "sender  text"; a
                        // message whose sender and text are both empty is dropped.
                        linkedText += sender + "  ";
                    }
                }
                CharSequence text = message.getText();
                if (!TextUtils.isEmpty(text)) {
                    linkedText += text;
                }
                if (!TextUtils.isEmpty(linkedText)) {
                    eventTexts.add(linkedText);
                }
            }
            // If every message was empty, fall through to the next source instead of returning an
            // empty list.
            if (!eventTexts.isEmpty()) {
                return eventTexts;
            }
        }
        // Same logic as above, but reading the Bundle form of each message with the "sender" and
        // "text" keys; entries that are not Bundles are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Parcelable[] messages = notification.extras
                    .getParcelableArray(Notification.EXTRA_MESSAGES);
            if (messages != null && messages.length > 0) {
                boolean isGroupChat = false;
                for (int i = 0; i < messages.length; i++) {
                    if (messages[i] instanceof Bundle) {
                        Bundle messageBundle = (Bundle) messages[i];
                        CharSequence sender = messageBundle.getCharSequence("sender", "");
                        if (!TextUtils.isEmpty(sender) && !title.equals(sender.toString())) {
                            isGroupChat = true;
                            break;
                        }
                    }
                }
                List<String> eventTexts = new ArrayList<>(messages.length);
                for (int i = 0; i < messages.length; i++) {
                    if (messages[i] instanceof Bundle) {
                        Bundle messageBundle = (Bundle) messages[i];
                        String linkedText = "";
                        if (isGroupChat) {
                            CharSequence sender = messageBundle.getCharSequence("sender", "");
                            if (!TextUtils.isEmpty(sender)) {
                                linkedText += sender + "  ";
                            }
                        }
                        CharSequence text = messageBundle.getCharSequence("text", "");
                        if (!TextUtils.isEmpty(text)) {
                            linkedText += text;
                        }
                        if (!TextUtils.isEmpty(linkedText)) {
                            eventTexts.add(linkedText);
                        }
                    }
                }
                if (!eventTexts.isEmpty()) {
                    return eventTexts;
                }
            }
        }
        // Inbox-style lines carry no sender, so only the non-empty lines are copied.
        CharSequence[] textLines = notification.extras
                .getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (textLines != null && textLines.length > 0) {
            List<String> eventTexts = new ArrayList<>(textLines.length);
            for (int i = 0; i < textLines.length; i++) {
                if (!TextUtils.isEmpty(textLines[i])) {
                    eventTexts.add(textLines[i].toString());
                }
            }
            if (!eventTexts.isEmpty()) {
                return eventTexts;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Recolors the drawable with the notification color, or a default, so it reaches a contrast
     * ratio above 4.5 against the menu background, keeping the LAB a and b values and only
     * lowering lightness when needed.
     */
    private static Drawable tintIcon(
            Drawable drawable, Context context, Notification notification) {
        Resources r = context.getResources();
        int backgroundColor;
        // The background color is sampled at the horizontal middle of the second pixel row of the
        // bottom menu background; decodeResource returns null for a resource that is not a bitmap,
        // and then the plain menu background color is used.
        Bitmap b = BitmapFactory.decodeResource(r, R.drawable.context_menu_bottom_bg);
        if (b != null) {
            backgroundColor = b.getPixel(b.getWidth() / 2, 1);
        } else {
            backgroundColor = r.getColor(R.color.app_context_menu_bg_color);
        }
        // Alpha is forced to 255 because ColorUtils.calculateContrast rejects a translucent
        // background color.
        backgroundColor = Color.argb(255,
                Color.red(backgroundColor),
                Color.green(backgroundColor),
                Color.blue(backgroundColor));
        int iconColor = notification.color;
        if (iconColor == Notification.COLOR_DEFAULT) {
            iconColor = context.getResources().getColor(
                    R.color.app_context_menu_notification_icon_default_color);
        }
        double contrast = ColorUtils.calculateContrast(iconColor, backgroundColor);
        // Binary search on LAB lightness between 0 and the icon's own lightness: a shade with
        // contrast above 4.5 raises the lower bound, any other shade lowers the upper bound.
        // Starting from L = 60, 15 halvings leave a gap of about 60 / 32768 ≈ 0.0018, so the
        // 0.00001 limit rarely stops the loop sooner. The result is the lightest passing shade
        // found, or lightness 0 if no tested shade passed.
        if (contrast < 4.5) {
            double[] lab = new double[3];
            ColorUtils.colorToLAB(iconColor, lab);
            double lowerBound = 0.0;
            double upperBound = lab[0];
            double a = lab[1];
            double b2 = lab[2];
            int iterationCount = 15;
            int i = 0;
            while (i < iterationCount && upperBound - lowerBound > 0.00001) {
                double currentL = (lowerBound + upperBound) / 2.0;
                int tmpColor = ColorUtils.LABToColor(currentL, a, b2);
                contrast = ColorUtils.calculateContrast(tmpColor, backgroundColor);
                if (contrast > 4.5) {
                    lowerBound = currentL;
                } else {
                    upperBound = currentL;
                }
                i++;
            }
            iconColor = ColorUtils.LABToColor(lowerBound, a, b2);
        }
        // mutate gives this drawable its own state so the tint does not carry over to other
        // drawables loaded from the same resource; any existing tint list is cleared before the
        // single tint is set.
        Drawable tintedDrawable = drawable.mutate();
        tintedDrawable.setTintList(null);
        tintedDrawable.setTint(iconColor);
        return tintedDrawable;
    }

    /**
     * Check if two instances represent the same notification.
     *
     * @param other The instance comparing and checked against.
     * @return true if the two notifications refer to the same notification.
     */
    @Override
    public boolean equals(Object other) {
        // Identity rests on the key alone, so a reposted notification with changed text still
        // equals the earlier snapshot, which keeps equals consistent with hashCode.
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        NotificationData that = (NotificationData) other;

        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        // The color prints in hex, so an opaque color shows as something like 0xff2196f3.
        return new StringBuilder(getClass().getSimpleName()).append("{")
                .append("textData=" + textData)
                .append(", iconDrawable=" + iconDrawable)
                .append(", " + String.format("color=0x%x", color))
                .append(", intent=" + (intent != null ? intent.toString() : intent))
                .append(", autoCancel=" + autoCancel)
                .append(", dismissable=" + dismissable)
                .append(", rank=" + rank)
                .append(", key=" + key)
                .append(", numberOfEvents=" + numberOfEvents)
                .append(", channelId=" + channelId)
                .append('}').toString();
    }

}
